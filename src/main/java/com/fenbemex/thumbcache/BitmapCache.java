/*
 * Keeps decoded thumbnails in an insertion-ordered LinkedHashMap and tracks their summed byte size
 * in totalSize. get, put and remove are routed to synchronized methods. putEntry, removeEntry,
 * trimUnused and eviction adjust totalSize and recycle the bitmaps they drop. After a new key is
 * added, removeEldestEntry frees entries without users until the total falls under the limit, so
 * entries in use can leave the cache above it.
 */
package com.fenbemex.thumbcache;

import app.util.DebugLog;

import com.fenbemex.image.ImageDecoder;
import com.fenbemex.resources.SizeUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BitmapCache<K, V extends CachedBitmap> extends LinkedHashMap<K, V> {

    private final int targetSize;
    private int maxSize = ImageDecoder.getInstance().cacheConfig.heapSize;
    private int totalSize;

    BitmapCache() {
        // The configured heap size grows by half, e.g. 8,000,000 becomes 12,000,000 bytes.
        maxSize = maxSize * 3 / 2;
        targetSize = maxSize;
        DebugLog.logDebugTag("THUMB", "HEAP SIZE >> " + SizeUtils.formatSize(maxSize));
    }

    public synchronized V getEntry(Object key) {
        return super.get(key);
    }

    public synchronized V putEntry(K key, V value) {
        // Added before super.put, so removeEldestEntry, which put runs after inserting a new key,
        // already counts this bitmap.
        totalSize += value.getSize();
        V old = super.put(key, value);
        if (old != null) {
            totalSize -= old.getSize();
            // The replaced bitmap is recycled only if it is another object with no users.
            if (old != value && !old.isInUse() && !old.isRecycled()) {
                old.recycle();
            }
        }
        return old;
    }

    public synchronized void trimUnused() {
        Iterator<Map.Entry<K, V>> it = entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, V> e = it.next();
            if (!e.getValue().isInUse()) {
                // Entries removed through the iterator skip removeEntry, so they are released here.
                release(e.getValue());
                it.remove();
            }
        }
    }

    public synchronized V removeEntry(Object key) {
        V value = super.remove(key);
        if (value != null) {
            release(value);
        }
        return value;
    }

    /** Takes the bitmap's size off totalSize, read before recycle sets it to 0, and recycles it. */
    private void release(V bitmap) {
        totalSize -= bitmap.getSize();
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public synchronized void clear() {
        Iterator<Map.Entry<K, V>> it = entrySet().iterator();
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
        totalSize = 0;
        super.clear();
    }

    @Override
    public V get(Object key) {
        return getEntry(key);
    }

    @Override
    public V put(K key, V value) {
        return putEntry(key, value);
    }

    @Override
    public V remove(Object key) {
        return removeEntry(key);
    }

    public V evict(Object key) {
        return removeEntry(key);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {

        // size < threshold?
        if (totalSize < maxSize) {
            return false;
        }

        V eldestBitmap = eldest.getValue();
        // An eldest entry with users is kept; only other entries are then freed, and false is
        // returned.
        boolean eldestEligible = !eldestBitmap.isInUse();

        if (eldestEligible) {
            // Released here so totalSize already excludes it; returning true lets the map unlink
            // it.
            release(eldestBitmap);

            if (totalSize < maxSize) {
                // short circuit and return early
                return true;
            }
        }

        Iterator<Map.Entry<K, V>> it = entrySet().iterator();

        // Frees unused entries from the oldest on until totalSize drops below targetSize. E.g.
        // with a 12 MB limit and 13 MB held, three unused 400 KB entries go, leaving 11.8 MB.
        while (it.hasNext() && totalSize >= targetSize) {
            Map.Entry<K, V> e = it.next();
            V bitmap = e.getValue();

            // Don't free eldest entry
            if (eldestBitmap == bitmap) {
                continue;
            }

            if (!bitmap.isInUse()) {
                // Iterator removal skips removeEntry, so the bitmap is released here.
                release(bitmap);
                it.remove();
            }
        }

        // True only when the eldest was released above.
        return eldestEligible;
    }
}
