/*
 * Keeps the playback queue, the prepared current item and the link to the bound PlayerService for
 * the media player screen. loadFromIntent fills the queue from an intent and prepares one item;
 * the service connection then attaches the listener and calls playCurrent at the saved position.
 * playCurrent picks a URI for the current item and hands it to the service. Player events come
 * back through mediaListener, which forwards them to the PlaybackListener and on completion
 * replays the item or advances through the queue. The queue is mutated under its own lock because
 * loadFromIntent runs on a worker thread.
 */
package com.fenbemex.resources;

import app.charset.Charsets;
import playlists.Playlist;
import playlists.parser.PlaylistParser;
import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.ImageUtils;
import app.util.IntentUtils;
import app.util.MimeTypes;
import app.util.PathUtils;
import app.util.Schemes;
import app.util.SettingKeys;
import app.util.UriUtils;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.BaseActivity;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.addons.Codecs;
import com.fenbemex.addons.Tagger;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.imaging.decode.DecodeMode;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.services.PlayerService;
import com.fenbemex.stream.server.StreamServer;
import com.fenbemex.test.R;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class NowPlaying {
    public static boolean initialized;

    /**
     * The prepared current item; playCurrent, reprepareCurrent and the move methods read it, so
     * one of the prepare paths must have run first.
     */
    public Track state;

    /**
     * Locked by every add, remove and clear here, since loadFromIntent fills it on a worker thread
     * while other methods read it.
     */
    public final List<FileInfo> playlist = new ArrayList<>();
    /**
     * Preferences key "index-" plus the playlist file's hash key; set only when a playlist file is
     * parsed, so setCurrentItem saves nothing for plain folders.
     */
    public String playlistKey;
    public int lastIndex;
    /**
     * Bridges player callbacks to the listener; each forward is skipped while no listener is set,
     * but completion still advances or repeats.
     */
    private final Codecs.MediaListener mediaListener = new Codecs.MediaListener() {

        @Override
        public final void onVideoSizeChanged(int width, int height) {
            if (listener != null) {
                listener.onVideoSizeChanged2(width, height);
            }
        }

        @Override
        public final void onPrepared() {
            if (listener != null) {
                listener.onPrepared2();
            }
        }

        @Override
        public final void onError(String msg) {
            if (listener != null) {
                listener.onError2(msg);
            }
        }

        @Override
        public final void onCompletion() {
            if (listener != null) {
                listener.onCompletion2();
            }
            // Repeat gives a 15 ms vibration and replays the same item from 0; otherwise playNext
            // wraps from the last item back to the first.
            if (repeat) {
                AppUtils.vibrate2(15);
                restartCurrent();
            } else {
                playNext();
            }
        }

        @Override
        public final void onBufferingUpdate(int percent) {
        }

        @Override
        public final void onBufferingStart() {
            if (listener != null) {
                listener.onBufferingStart2();
            }
        }

        @Override
        public final void onBufferingEnd() {
            if (listener != null) {
                listener.onBufferingEnd2();
            }
        }
    };
    /**
     * Cached until refreshInfo clears it; loadCoverArt does not check which track it belongs to,
     * so the clear on each playCurrent keeps it current.
     */
    private Bitmap coverArt;
    public SharedPreferences prefs;
    public PlayerService service;
    public Charset charset;
    /** Plays through Android's MediaPlayer even when the codecs add-on is installed. */
    public boolean selectTrack;
    public float playbackSpeed;
    /** The video renderer; 65536 draws the video through a GL view. */
    public int renderer;
    public int cachedCount;
    public int retryCount;
    public boolean resumeEnabled;
    public boolean autoPlay;
    public boolean shuffle;
    public boolean repeat;
    public boolean preferStream;
    public boolean seekable;
    public boolean pendingResume;
    public ServiceConnection connection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With service null, every method guarded by a service check becomes a no-op until the
            // next connection.
            if (service != null) {
                service = null;
            }
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The listener is reattached before playing so the video view and mediaListener are
            // bound to the fresh service; state must already be prepared, because playCurrent
            // reads it.
            NowPlaying.this.service = ((PlayerService.PlayerBinder) service).getService();
            setListener(listener);
            playCurrent(getSavedPosition());
        }
    };
    public PlaybackListener listener;

    /**
     * Builds a fresh Track for a queue position; the index must be within the playlist, otherwise
     * playlist.get throws. The caption is numeric first: index 2 in a list of 7 gives 2 + 1 = 3,
     * then "3/7".
     */
    private void prepareItem(int index) {
        state = new Track();
        state.index = index;
        synchronized (playlist) {
            state.item = playlist.get(index);
        }
        final File itemFile = new File(state.item.path);
        state.remote = AppUtils.isWebUrl(state.item.path);
        state.readable = state.item.directory && itemFile.exists() && itemFile.canRead() ? true : false;
        state.hasCover = state.readable && MimeTypes.isAudioOrVideo(state.item.getMimeType()) ? true : false;
        state.title = state.item.getName();
        state.caption = state.index + 1 + "/" + playlist.size();
    }

    /**
     * Clamps a stale index after the queue shrank: index 5 with 3 items becomes 2. An empty queue
     * clamps to 0 and still fails in prepareItem.
     */
    private void reprepareCurrent() {
        int index = state.index;
        if (index >= playlist.size()) {
            index = playlist.size() - 1;
        }
        if (index < 0) {
            index = 0;
        }
        prepareItem(index);
    }

    /**
     * Clears cached art, then overrides the title and appends the artist from the file's metadata,
     * e.g. caption "3/7" becomes "3/7 - Artist". Without a listener the notification is refreshed
     * instead.
     */
    private void refreshInfo() {
        if (coverArt != null) {
            coverArt = null;
        }
        if (state != null && state.item.directory) {
            final String[] nameArtist = MetadataHelper.extractTitleAndArtist(state.item.path);
            if (!TextUtils.isEmpty(nameArtist[0])) {
                state.title = nameArtist[0];
            }
            if (!TextUtils.isEmpty(nameArtist[1])) {
                state.caption = state.caption + " - " + nameArtist[1];
            }
        }
        if (listener != null) {
            listener.onInfoChanged();
        } else {
            refreshPlayer();
        }
    }

    /**
     * Wraps backwards: from index 0 in a list of 5 it prepares index 4. Needs a non-empty queue.
     */
    public final void moveToPrevious() {
        int index = state.index - 1;
        if (index < 0) {
            index = playlist.size() - 1;
        }
        prepareItem(index);
    }

    /**
     * Returns the remaining count; state.index is not adjusted, so reprepareCurrent is what pulls
     * it back into range.
     */
    public final int removeItem(FileInfo item) {
        synchronized (playlist) {
            playlist.remove(item);
            return playlist.size();
        }
    }

    /**
     * One prepared queue entry plus its display text and subtitle data; replaced as a whole by
     * prepareItem rather than edited in place.
     */
    public final class Track {
        public FileInfo item;
        public int index;
        /**
         * Alternative files for the item, grouped under labels.
         */
        public Map<ItemLabel, Map<String, FileInfo>> variants;
        public boolean remote;
        public boolean hasCover;
        public boolean readable;
        public String title;
        public String caption;
        /** The text of the loaded subtitle file, and its cues by start time in ms. */
        public String subtitleData;
        public TreeMap<Long, String> subtitleEntries;
    }

    /**
     * A subtitle source for the current item: a track inside the media (id) or a file beside it.
     */
    public static final class SubtitleTrack {
        public final int id;
        public final FileInfo file;
        public final String name;

        public SubtitleTrack(int id, FileInfo file, String name) {
            this.id = id;
            this.file = file;
            this.name = name;
        }

        @Override
        public final String toString() {
            return name;
        }
    }

    /**
     * Plays the item at index from its start.
     */
    public final void play(int index) {
        // Does nothing while disconnected; the queue position is left unchanged too.
        if (service != null) {
            prepareItem(index);
            playCurrent(0);
        }
    }

    /**
     * Remembers the track as the last played item of the open playlist file.
     */
    public final void setCurrentItem(Track track) {
        if (prefs != null && playlistKey != null && track != null) {
            prefs.edit().putInt(playlistKey, track.index).apply();
        }
    }

    /**
     * Wraps forwards: from the last index of 5 (4) it prepares index 0.
     */
    public final void moveToNext() {
        int index = state.index + 1;
        if (index >= playlist.size()) {
            index = 0;
        }
        prepareItem(index);
    }

    /**
     * A label whose key is its text minus the first character, or "def" for empty text with a
     * localized default label.
     */
    public static final class ItemLabel implements Comparable<Object> {
        public String key;
        public String label;

        public ItemLabel(String text) {
            if (!TextUtils.isEmpty(text)) {
                key = text.substring(1);
                String[] names = ResourceHelper.getLocaleNames(text);
                label = names[1];
            } else {
                key = "def";
                label = ResourceHelper.getText(R.string.def);
            }
        }

        @Override
        public final String toString() {
            return label;
        }

        @Override
        public final int compareTo(Object another) {
            // Ordering and equality both go through the key's hash, so any two labels whose keys
            // hash alike compare as equal.
            return Integer.compare(hashCode(), another.hashCode());
        }

        @Override
        public final int hashCode() {
            return HashUtils.javaHash(key);
        }

        @Override
        public final boolean equals(Object another) {
            return another != null && another.hashCode() == hashCode();
        }

    }

    /**
     * Returns an empty map rather than null when disconnected or the player reports none.
     */
    public final Map<Integer, String> getAudioTracks() {

        Map<Integer, String> tracks = null;

        if (service != null) {
            tracks = service.getPlayer().getAudioTracks();
        }

        return tracks == null ? new LinkedHashMap<Integer, String>() : tracks;
    }

    public final Map<Integer, String> getSubtitleTracks() {
        Map<Integer, String> tracks = null;

        if (service != null) {
            tracks = service.getPlayer().getSubtitleTracks();
        }

        return tracks == null ? new LinkedHashMap<Integer, String>() : tracks;
    }

    /**
     * Returns the cached bitmap if set, ignoring the state argument; otherwise loads one with a
     * size bound 16 units of SizeUtils.size10 for full size versus 10, i.e. 1.6 times larger.
     */
    public final Bitmap loadCoverArt(Track state, boolean isFullSize) {

        if (coverArt == null) {
            int maxSize = isFullSize ? SizeUtils.size10 * 16 : SizeUtils.size10 * 10;
            if (state.item.type == 65536) {

                // Art may come from the file itself only when the item is flagged local and its
                // provider supports neither search nor sharing; otherwise the tagger is told to
                // treat it as non-local.
                final boolean localDir = state.item.directory && !state.item.provider.supportsSearch() && !state.item.provider.supportsSharing();
                LoadResult<Bitmap> result = null;

                if (AddonRegistry.taggerAddon.isInstalled((PackageInfo) null)) {
                    final Tagger mediaTagger = new Tagger();
                    final Bitmap data = mediaTagger.getArtwork(state.item, maxSize, !localDir);
                    result = ImageUtils.wrapCropped(data);
                }

                // The thumbnail fallback only runs when the tagger add-on is missing or produced
                // nothing, and only for local items.
                if (result == null && localDir) {
                    final Bitmap thumb = ImageUtils.loadThumbnail(state.item.path, maxSize);
                    result = ImageUtils.wrapCropped(thumb);
                }

                coverArt = result != null ? result.getResult() : null;

            } else if (state.item.type == 32768) {
                final LoadResult<Bitmap> result = ImageUtils.loadAnyThumbnail(state.item.path, maxSize, DecodeMode.DEFAULT);
                coverArt = result != null ? result.getResult() : null;
            }
            // Falls back to the icon for the file extension, so a non-null bitmap is returned
            // whenever the icon cache has one.
            if (coverArt == null) {
                coverArt = AppImpl.iconCache.getExtensionBitmap(state.item.extension);
            }
        }
        return coverArt;
    }

    /**
     * Returns false when the worker is interrupted or nothing playable was found, true after an
     * item is prepared. Clearing the queue and state under the lock first means readers never see
     * a mix of old and new items.
     */
    public final boolean loadFromIntent(Intent intent, Thread worker) {
        List<FileInfo> list = null;
        synchronized (playlist) {
            playlist.clear();
            state = null;
        }
        Uri uri = IntentUtils.getUri(intent);
        final ArrayList<String> uris = intent.getStringArrayListExtra("mix.intent.uris");
        if (uris != null && uris.size() > 0) {
            // A single URI in the extra replaces the intent URI and takes the single-item path
            // below; two or more build the queue directly.
            if (uris.size() == 1) {
                uri = UriUtils.parseUri(uris.get(0));
            } else {
                for (String uriString : uris) {
                    if (worker.isInterrupted()) {
                        return false;
                    }
                    // Each content URI is resolved to a path and wrapped with its archive-aware
                    // provider before the type check.
                    final String path = UriUtils.toPath(AppUtils.resolveContentUri(UriUtils.parseUri(uriString)));
                    final FileInfo info = FileInfo.create(ArchiveResolver.resolve(path, true), path, false);
                    // only items of the two media types go into a multi-item list
                    if (info.type == 32768 || info.type == 65536 || uris.size() == 1) {
                        synchronized (playlist) {
                            playlist.add(info);
                        }
                    }
                }
                if (worker.isInterrupted()) {
                    return false;
                }
                if (playlist.size() <= 0) {
                    return false;
                }
                prepareItem(0);
                return true;
            }
        }

        if (uri == null) {
            return false;
        }

        final FileInfo item = BaseActivity.resolveItem(intent, uri, false);

        // The path of the opened item decides the mode: a playlist file is parsed; anything else
        // uses the folder selection or the item alone.
        String baseName = item.fileName;
        final String parentPath = item.getParentPath();
        int nowPlayingIndex = 0;

        if (MimeTypes.isPlaylist(PathUtils.getExtension(baseName))) {
            playlistKey = "index-" + item.hashKey;
            DebugLog.logInfoTag("Player", "Parsing playlist...");
            InputStream is = null;

            try {
                final FileInfo playlistFile = FileInfo.create(item.provider, item.path, false);
                // Detection reads from one stream; parsing gets a second stream opened at offset 0
                // so it starts from the beginning.
                final Charset charset = Charsets.detectStreamCharset(playlistFile.openStream(0), Charsets.UTF8);
                is = playlistFile.openStream(0);
                new PlaylistParser();
                final Playlist parsed = new Playlist();
                PlaylistParser.parse(item.path, null, is, parsed, charset);

                for (int index = 0; index < parsed.entries.size(); index++) {
                    if (worker.isInterrupted()) {
                        return false;
                    }
                    String entryPath = parsed.entries.get(index).getAttribute("uri");
                    DebugLog.logInfoFormat("Player", "PLAYLIST", entryPath);
                    // Backslashes become slashes first so the prefix tests below work for paths
                    // written with either separator.
                    entryPath = entryPath.replace("\\", "/");
                    // resolve the entry against the playlist's folder
                    if (entryPath.startsWith("file://")) {
                        entryPath = entryPath.substring(7);
                    } else if (entryPath.startsWith("../")) {
                        // "../a.mp3" keeps "/a.mp3" and is joined to the parent of the playlist's
                        // folder.
                        entryPath = AppUtils.joinPath(AppUtils.getParentPath(parentPath), entryPath.substring(2));
                    } else if (entryPath.startsWith("./")) {
                        entryPath = AppUtils.joinPath(parentPath, entryPath.substring(1));
                    } else if (entryPath.startsWith("/") && !Storages.isPathInside(entryPath, parentPath)) {
                        final Storages.Storage mount = AppImpl.storages.getStorageForPath(entryPath);
                        if (mount == null || mount.path.equals("/") && !new File(entryPath).exists()) {
                            entryPath = AppUtils.joinPath(parentPath, entryPath);
                        }
                    } else if (!Storages.isPathInside(entryPath, parentPath) && Schemes.getScheme(entryPath) == null) {
                        entryPath = AppUtils.joinPath("/", entryPath);
                        if (!Storages.isPathInside(entryPath, parentPath)) {
                            final Storages.Storage mount = AppImpl.storages.getStorageForPath(entryPath);
                            if (mount == null || mount.path.equals("/") && !new File(entryPath).exists()) {
                                entryPath = AppUtils.joinPath(parentPath, entryPath);
                            }
                        }
                    }
                    synchronized (this.playlist) {
                        this.playlist.add(FileInfo.create(ArchiveResolver.getProvider(entryPath), entryPath, false));
                    }
                }

                // Restores the last index saved by setCurrentItem, falling back to 0 when it is
                // absent or beyond the new list.
                if (prefs != null && prefs.contains(playlistKey)) {
                    nowPlayingIndex = prefs.getInt(playlistKey, 0);
                } else {
                    nowPlayingIndex = 0;
                }
                if (this.playlist.size() <= 0 || nowPlayingIndex >= this.playlist.size()) {
                    nowPlayingIndex = 0;
                }
            } catch (Exception e) {
                DebugLog.logErrorFormat("Player", "Couldn't parse playlist!", PathUtils.getErrorMessage(e));
                AppUtils.postToast(R.string.failed);
                nowPlayingIndex = 0;
            } finally {
                CommonUtils.closeQuietly(is);
            }

            if (playlist.size() <= 0) {
                // The pending toast is cancelled so the "no item" message replaces any failure
                // toast.
                AppUtils.cancelToast();
                AppUtils.postToast(R.string.no_item);
                return false;
            }

        } else {
            // Only when the intent carries a positive folder extra is the shared selection used as
            // the queue source.
            if (intent.getIntExtra("current_folder", -1) > 0) {
                list = SettingKeys.selectedItems;
            }
            if (list != null) {
                final boolean parentHidden = AppImpl.database.isHidden(parentPath);
                boolean found = false;
                int i = 0;
                // i counts only added items, so nowPlayingIndex is a queue position: for
                // [notes.txt, a.mp3, b.mp4] opened on b.mp4, the queue is [a.mp3, b.mp4] and the
                // index is 1.
                for (FileInfo f : list) {
                    if (worker.isInterrupted()) {
                        return false;
                    }
                    if (!f.remote && (f.type == 65536 || f.type == 32768)) {
                        if (!AppUtils.isVisibleItem(f, parentHidden)) {
                            continue;
                        }
                        if (!found && f.hashKey == item.hashKey) {
                            nowPlayingIndex = i;
                            found = true;
                        }
                        synchronized (playlist) {
                            playlist.add(f);
                        }
                        ++i;
                    }
                }
            }

            // If filtering left nothing, the opened item plays alone.
            if (playlist.size() <= 0) {
                synchronized (playlist) {
                    playlist.add(item);
                }
            }
        }

        // A last interrupt check so a cancelled load does not replace state.
        if (worker.isInterrupted()) {
            return false;
        }

        prepareItem(nowPlayingIndex);

        return true;
    }

    public final void pause() {
        if (service != null) {
            service.getPlayer().pause();
        }
    }

    public final void play() {
        if (service != null) {
            service.getPlayer().start();
        }
    }

    public interface PlaybackListener {
        public abstract View getVideoView();

        public abstract void onPrepared2();

        public abstract void onPositionChanged(long position);

        public abstract void onInfoChanged();

        public abstract void onError2(String msg);

        public abstract void onCompletion2();

        public abstract void onBufferingStart2();

        public abstract void onBufferingEnd2();

        public abstract void onVideoSizeChanged2(int width, int height);
    }

    public final void stop() {
        if (service != null) {
            service.getPlayer().release();
        }
    }

    /**
     * Despite its name, forwards the value to the service's seekTo.
     */
    public final void selectTrack(int track) {
        if (service != null) {
            service.seekTo(track);
        }
    }

    public final long getPosition() {

        if (service != null) {
            return service.getPlayer().getPosition();
        }

        return 0;
    }

    public final long getDuration() {
        if (service != null) {
            return service.getPlayer().getDuration();
        }
        return 0;
    }

    public final void seekTo(long pos) {
        if (service != null) {
            service.getPlayer().seekTo(pos);
        }
    }

    /**
     * Also rebinds the video view and mediaListener on the service; passing null detaches the
     * view.
     */
    public final void setListener(PlaybackListener listener) {
        this.listener = listener;
        if (service != null) {
            service.attachView(listener == null ? null : listener.getVideoView(), mediaListener);
        }
    }

    public final boolean isConnected() {
        return service != null;
    }

    public final boolean isPlaying() {
        return service != null && service.getPlayer().isPlaying();
    }

    public final void restartCurrent() {

        if (service != null) {
            reprepareCurrent();
            playCurrent(0);
        }
    }

    public final void playNext() {
        if (service != null) {
            moveToNext();
            playCurrent(0);
        }
    }

    public final void playCurrent(long position) {

        refreshInfo();

        if (listener != null) {
            listener.onPositionChanged(position);
        }

        if (listener != null && listener.getVideoView() != null) {
            // The view is shown only for type 65536 items and hidden for all others.
            listener.getVideoView().setVisibility(state.item.type == 65536 ? View.VISIBLE : View.GONE);
        }
        final String path = state.item.getResolvedPath();
        final boolean isVideo = state.item.type != 65536;
        String uriString = null;

        if (!state.remote) {
            if (!state.readable || preferStream && AndroidVersion.atLeastSdk21()) {
                if (path.toLowerCase().startsWith("rtsp://") || path.toLowerCase().startsWith("mms://")) {
                    uriString = UriUtils.toUriString(path);
                } else {
                    uriString = StreamServer.getInstance().getStreamUrl(state.item);
                }
            } else {
                uriString = UriUtils.toUriString("file://" + path);
            }
        } else {
            uriString = UriUtils.toUriString(path);
        }

        if (service != null) {
            service.playUri(UriUtils.parseUri(uriString), isVideo);
        }
    }

    /**
     * Stops the service before unbinding; the unbind error is swallowed so release still proceeds,
     * e.g. when nothing was bound, and stopService runs last.
     */
    public final void release() {
        if (service != null) {
            service.hideNotification();
            service.stopSelf();
            service = null;
        }
        try {
            CommonUtils.context.unbindService(connection);
        } catch (Exception e) {
            // Ignore
        }
        CommonUtils.context.stopService(new Intent(CommonUtils.context, PlayerService.class));
    }

    /**
     * Returns 0 when resume is off, no "pos-" key exists for the item, or reading fails, including
     * when state is still null.
     */
    public final long getSavedPosition() {
        if (resumeEnabled) {
            try {
                final String posKey = "pos-" + state.item.hashKey;
                if (prefs != null && prefs.contains(posKey)) {
                    return prefs.getLong(posKey, 0);
                }
            } catch (Throwable e) {
                DebugLog.logErrorTag("Player", PathUtils.describeError(e));
            }
        }
        return 0;
    }

    /**
     * Only shows the service notification; while disconnected, nothing happens.
     */
    public final void refreshPlayer() {
        if (service != null) {
            service.showNotification();
        }
    }

}
