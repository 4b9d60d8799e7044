/*
 * Manages the undo records kept in each storage's recycle directory. Each batch is a folder named
 * "<time>.<type>" whose "data" file lists the affected items. loadBatch parses that file into a
 * Batch of RecycleItem records, keeping only those under the given storage root. listBatches
 * gathers batches from all storages, newest first. showUndoDialog lets the user pick one and hands
 * it to a BatchCallback. restoreItem undoes a single item with a step chosen by batch type.
 * groupBatches and rewriteDataFiles rewrite data files so that selected records are split off or
 * cut out.
 */
package com.fenbemex.resources;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;

import android.app.Activity;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.test.R;

import errors.AuthException2;
import errors.CryptoException;
import errors.DecodeException;

import errors.AuthException;
import transport.ParseException2;
import java.net.ProtocolException;
import transport.TransportException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public final class RecycleHelper {
  private static final String TAG = "RecycleHelper";

  /**
   * One undo batch: infoItem is the batch folder and dataItem its data file. type and time come
   * from the folder name, and counts holds files in x and directories in y for the label.
   */
  public final class Batch {
    //@formatter:off
    public FileInfo infoItem;
    String label;
    public FileInfo dataItem;
    public final Set<RecycleItem> items = new HashSet<RecycleItem>();
    public long time;
    public int type;
    final Point counts = new Point();
    /**
     * Cleared by groupBatches when any of this batch's records are written back to the data file
     * instead of staying in items.
     */
    public boolean valid = true;
    //@formatter:on

    Batch(FileInfo infoItem, FileInfo dataItem, int type, long time) {
      this.infoItem = infoItem;
      this.dataItem = dataItem;
      this.time = time;
      this.type = type;
    }

    /**
     * Hashes by the batch folder's hashKey when one is present; showUndoDialog uses this value as
     * the list item id.
     */
    @Override
    public final int hashCode() {
      if (infoItem != null) {
        return infoItem.hashKey;
      }

      return super.hashCode();
    }

    @Override
    public final String toString() {
      // The label is built lazily and cached. Every path that changes counts resets label to null,
      // so the next call rebuilds it from the current counts.
      if (label == null) {
        String infoString = ResourceHelper.formatItemCount(counts);
        label = ResourceHelper.getCompletedMessage(type, infoString);
      }

      return label;
    }
  }

  /**
   * One record from a data file. record holds the raw text, which is two lines for types 2 and 4.
   * parentPath is a full item path whose last segment is used as the item's file name.
   */
  public static final class RecycleItem {
    //@formatter:off
    public final String name;
    public final boolean directory;
    public final long size;
    public final long modified;
    public final String parentPath;
    public final String record;
    public final long batchTime;
    //@formatter:on

    public RecycleItem(boolean dir, long siz, long mod, String fn, String pp, long time, String rec) {
      directory = dir;
      size = siz;
      modified = mod;
      parentPath = pp;
      name = fn;
      batchTime = time;
      record = rec;
    }

    /**
     * Ensures a trailing newline, so "a|0|5|9|/s/x" becomes "a|0|5|9|/s/x\n". This matches the
     * record as it sits in the data file, and rewriteDataFiles relies on that form to cut it out
     * with a plain replace.
     */
    final String toRecord() {
      String newl = (record.endsWith("\n") ? "" : "\n");
      return record + newl;
    }
  }

  public interface BatchCallback {
    public void onSelected(List<Batch> selected);
  }

  /**
   * Reports oldi replaced by newi: removal first, then addition, each mirrored into the media
   * store. Either side may be null. With a null callback nothing happens, including the media
   * store update.
   */
  private static void applyResult(final FileInfo oldi, final FileInfo newi,
      final TaskTypes.Callbacks callback) {

    if (callback != null) {
      if (oldi != null) {
        callback.onRemoved(oldi);
        MediaStoreHelper.removeMediaEntry(oldi);
      }
      if (newi != null) {
        callback.onAdded(newi);
        MediaStoreHelper.addMediaEntry(newi, true);
      }
    }
  }
  
  /**
   * Maps each batch folder path to the recycled items chosen from it. For each folder it reads
   * "<folder>/data", cuts each item's record out and writes the rest back, or deletes the whole
   * folder when only whitespace remains. Each list must be non-empty, because get(0) runs outside
   * the try and supplies the provider. Failures inside one batch are only logged.
   */
  static void rewriteDataFiles(Map<String, List<FileInfo>> dataFiles) {
    for (String dataFile : dataFiles.keySet()) {
      final List<FileInfo> items = dataFiles.get(dataFile);
      final FileInfo item = items.get(0);

      try {
        final FileInfo infoDataFile = FileInfo.create(item.provider, dataFile + "/data", false);
        String data = StreamUtils.readTextBuffered(infoDataFile.openStream(0), 1024);
        for (FileInfo infoItem : items) {
          // fri is set by flattenItems; the record is matched literally, so it must equal the
          // stored text including its newline.
          String st = infoItem.fri.toRecord();
          data = data.replace(st, "");
        }

        if (TextUtils.isEmpty(data.trim())) {
          FileOperations.deleteRecursively(dataFile);
          continue;
        }

        StreamUtils.writeBytes(infoDataFile.openOutputStream(false), data.getBytes());
      } catch (Throwable e) {
        DebugLog.logDebug("REWRITE_DATA_FILE");
      }
    }
  }

  /**
   * Undoes a type 4 item: asks the provider to create a folder named recycleItem.name under the
   * item at parentPath. On success it reports that item replaced by the new folder; a null result
   * or any exception gives false.
   */
  private static boolean moveItem(Batch batch, RecycleItem recycleItem,
      final TaskTypes.Callbacks callback) {
    FileInfo info = FileInfo.create(batch.infoItem.provider, recycleItem.parentPath,
        recycleItem.directory);
    info.extraSize = recycleItem.size;
    info.setSize(recycleItem.modified);

    FileInfo info2 = null;
    try {
      info2 = batch.infoItem.provider.createFolder(info, recycleItem.name);
    } catch (Throwable e) {
    }

    if (info2 == null) {
      return false;
    }

    applyResult(info, info2, callback);
    return true;
  }

  /**
   * Parses one batch folder and returns null on any failure. A missing data stream or a batch with
   * no usable records raises IllegalStateException, which deletes the folder. Other errors, such
   * as a name without a dot or a non-numeric part, are only logged and leave the folder in place.
   */
  final Batch loadBatch(FileInfo dataFile, String storageRoot) {
    final Batch batch;
    try {
      // The file name is "<time>.<type>"
      final int index = dataFile.getName().lastIndexOf(".");
      // For "123.3", index is 3, giving time 123 and type 3.
      final long time = Long.parseLong(dataFile.getName().substring(0, index));
      final int type = Integer.parseInt(dataFile.getName().substring(index + 1));
      final FileInfo dataItem = FileInfo.create(dataFile.provider, dataFile.path + "/data", false);
      batch = new Batch(dataFile, dataItem, type, time);

      InputStream in = null;
      BufferedReader reader = null;
      try {
        in = dataItem.openStream(0);
        if (in == null) {
          throw new IllegalStateException("No data!");
        }

        reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {
          // Records are '|'-separated; types 2 and 4 keep one more path on the next line
          final String[] parts = AppUtils.splitIntoParts(line.trim(), "|");

          try {
            // Fields are name, directory flag ("1" means directory), size, modified time and item
            // path. A line with fewer than five parts throws and is skipped by the empty catch
            // below.
            final String parentPath = parts[4].trim();

            // Records outside this storage are ignored, so a batch loaded for the wrong storage
            // can end up empty and be deleted.
            if (!Storages.isPathInside(parentPath, storageRoot)) {
              continue;
            }

            RecycleItem item = null;
            switch (type) {
            case 1:
            case 3:
              // For types 1 and 3, parts[0] is joined to the batch folder path to locate the
              // stored copy.
              item = new RecycleItem("1".equals(parts[1]), Long.parseLong(parts[2]),
                  Long.parseLong(parts[3]), dataFile.path + "/" + parts[0], parentPath, batch.time,
                  line);
              break;
            case 2:
            case 4:
              // A missing second line makes trim throw, which drops that record. The stored record
              // keeps both lines so toRecord can match them together later.
              final String nextLine = reader.readLine();
              final String name = nextLine.trim();
              item = new RecycleItem("1".equals(parts[1]), Long.parseLong(parts[2]),
                  Long.parseLong(parts[3]), name, parentPath, batch.time, line + "\n" + nextLine);
              break;
            }

            // Types outside 1 to 4 leave item null, so such a batch has no items and is deleted
            // below.
            if (item != null) {
              batch.items.add(item);
              if (item.directory) {
                batch.counts.y++;
              } else {
                batch.counts.x++;
              }
              batch.label = null;
            }
          } catch (Throwable e) {
          }
        }
      } finally {
        CommonUtils.closeQuietly(in);
        CommonUtils.closeQuietly(reader);
      }

      if (batch.items.size() == 0) {
        throw new IllegalStateException("No item!");
      }
    } catch (final IllegalStateException e) {
      DebugLog.logErrorTag(TAG, PathUtils.describeError(e));
      dataFile.delete();
      return null;
    } catch (final Throwable e) {
      DebugLog.logErrorTag(TAG, PathUtils.describeError(e));
      return null;
    }
    return batch;
  }

  /**
   * Lists every item of type 3 batches as a FileInfo at name plus the last segment of parentPath.
   * For example, name "/r/123.3/0" with parentPath "/s/a/b.txt" gives "/r/123.3/0/b.txt". fri
   * keeps the source record for rewriteDataFiles.
   */
  final List<FileInfo> flattenItems() {
    final List<Batch> batches = listBatches(3);
    final List<FileInfo> ret = new ArrayList<FileInfo>();

    for (Batch batch : batches) {
      for (RecycleItem recycleItem : batch.items) {
        FileInfo item = FileInfo.create(batch.infoItem.provider,
            recycleItem.name + "/" + PathUtils.getFileName(recycleItem.parentPath),
            recycleItem.directory);
        item.extraSize = recycleItem.size;
        item.setSize(recycleItem.modified);
        item.fri = recycleItem;
        ret.add(item);
      }
    }
    return ret;
  }

  /**
   * Collects batches of the given type, or of all types when type is 0, and returns them newest
   * first. Existence is checked with SafHelper for secondary storages and java.io.File otherwise.
   * A failure while scanning one storage skips only that storage.
   */
  public final List<Batch> listBatches(final int type) {
    final List<Batch> batches = new ArrayList<Batch>();
    List<Storages.Storage> storages = AppImpl.storages.getStorages(true);

    for (Storages.Storage storage : storages) {
      String recycleRoot = Storages.getRecycleDir(storage);
      boolean exists = AppImpl.storages.isSecondaryPath(storage.path)
          ? SafHelper.exists(recycleRoot)
          : new File(recycleRoot).exists();
      if (!exists) {
        continue;
      }

      try {
        // The filter works by side effect: it loads each entry as a batch for this storage and
        // returns false, accepting nothing.
        ArchiveResolver.resolveNoCreate(recycleRoot).findItem(recycleRoot, new CloudService.ItemFilter() {
          @Override
          public boolean acceptItem(FileInfo data) {
            Batch batch = loadBatch(data, storage.path);
            if (batch != null && (type == 0 || batch.type == type)) {
              batches.add(batch);
            }
            return false;
          }
        });
      } catch (Exception e) {
      }
    }

    Collections.sort(batches, TimeComparator.INSTANCE);
    return batches;
  }

  /**
   * Takes items shaped as flattenItems builds them and loads each one's batch. Selected records
   * stay in batch.items. Records of unselected items are removed from items and written to the
   * data file, which marks the batch invalid.
   */
  public final List<Batch> groupBatches(final Set<FileInfo> items) throws IOException {
    final List<Batch> batches = new ArrayList<Batch>();
    final List<FileInfo> used = new ArrayList<FileInfo>();

    for (FileInfo curItem : items) {
      if (used.contains(curItem)) {
        continue;
      }

      final Storages.Storage vol = AppImpl.storages.getStorageForPath(curItem.path);
      // For "/r/123.3/0/b.txt" the parent is "/r/123.3/0", and its parent "/r/123.3" is the batch
      // folder.
      final String dataPath = AppUtils.getParentPath(curItem.getParentPath());
      final FileInfo infoDataFile = FileInfo.create(curItem.provider, dataPath, true);
      final Batch batch = loadBatch(infoDataFile, vol.path);
      if (batch == null) {
        continue;
      }
      batches.add(batch);

      OutputStream out = null;
      BufferedWriter bw = null;
      try {
        out = batch.dataItem.openOutputStream(false);
        bw = new BufferedWriter(new OutputStreamWriter(out));
        final Iterator<RecycleItem> it = batch.items.iterator();

        while (it.hasNext()) {
          final RecycleItem recycleItem = it.next();
          // The record whose stored copy contains curItem stays in the batch and is not written
          // out.
          if (curItem.path.startsWith(recycleItem.name + "/")) {
            continue;
          }

          FileInfo info = FileInfo.create(curItem.provider,
              recycleItem.name + "/" + PathUtils.getFileName(recycleItem.parentPath),
              recycleItem.directory);
          // Other selected items of the same batch also stay, and are added to used so the outer
          // loop skips them.
          if (items.contains(info)) {
            used.add(info);
            continue;
          }

          batch.valid = false;
          it.remove();
          bw.write(recycleItem.toRecord());
        }

        // Counts are reset to a single entry: y when curItem.remote, x otherwise. Clearing label
        // makes toString show the new count.
        if (curItem.remote) {
          batch.counts.y = 1;
        } else {
          batch.counts.x = 1;
        }

        batch.label = null;

      } finally {
        CommonUtils.closeQuietly(bw);
        CommonUtils.closeQuietly(out);
      }
    }

    return batches;
  }

  /**
   * Shows all batches newest first, each labelled by its counts and time, or only a toast when
   * there are none. A tap passes that one batch to cb, and a long tap opens a read-only list of
   * its items. OK, labelled remove all, empties every recycle folder.
   */
  public final void showUndoDialog(final Activity activity, final BatchCallback cb) {
    final List<Batch> batches = listBatches(0);
    if (batches.size() == 0) {
      AppUtils.showToast(activity, R.string.no_item);
      return;
    }

    final ListDialog ld = new ListDialog(activity, ResourceHelper.getText(R.string.undo), null);
    final List<ListItem> items = new ArrayList<ListItem>();
    for (Batch batch : batches) {
      items.add(new ListItem(batch.hashCode(), null, "" + batch,
          ResourceHelper.formatDateTimeFull(batch.time)));
    }

    ld.setList(items, new ListDialog.ItemListener() {
      @Override
      public void onItemClicked(View v, int index) {
        final Batch sel = batches.get(index);
        final List<Batch> ret = new ArrayList<Batch>();
        ret.add(sel);
        cb.onSelected(ret);
      }

      @Override
      public boolean onItemLongClicked(int index) {
        Batch batch = batches.get(index);
        ListDialog ld2 = new ListDialog(activity, ResourceHelper.getText(R.string.files), null);
        final List<ListItem> items = new ArrayList<ListItem>();
        for (RecycleItem recItem : batch.items) {
          String name = PathUtils.getFileName(recItem.parentPath);
          String desc = "";
          // The detail line depends on type: parents of name and parentPath for 1 and 2,
          // parentPath's parent for 3, full name plus parentPath's parent for 4. Unknown types
          // show a blank name.
          switch (batch.type) {
          case 1:
          case 2:
            desc = AppUtils.getParentPath(recItem.name) + "\n"
                + AppUtils.getParentPath(recItem.parentPath);
            break;
          case 3:
            desc = AppUtils.getParentPath(recItem.parentPath);
            break;
          case 4:
            desc = recItem.name + "\n" + AppUtils.getParentPath(recItem.parentPath);
            break;

          default:
            name = "";
            break;
          }

          items.add(new ListItem(recItem.hashCode(), null, name, desc));
        }

        ld2.setList(items, new ListDialog.ItemListener() {

          @Override
          public void onItemClicked(View v, int index) {
          }
        }, true);

        // The detail dialog hides both buttons and ignores item taps, so touching an item leaves
        // it open.
        ld2.okListener = NoOpListener.NO_OP;
        ld2.dismissOnItemClick = false;
        ld2.setCancelVisible(false).setOkVisible(false).showForced();

        return true;
      }
    }, true);

    ld.okListener = ClearAllListener.CLEAR_ALL;
    ld.setCancelVisible(false).setOkTextRes(R.string.remove_all).show();
  }

  /**
   * Undoes a type 2 item. It first fetches the folder holding parentPath and reports each fetched
   * entry as added. Then it renames the item at parentPath to recycleItem.name and reports the
   * swap; a null result or any exception gives false.
   */
  private boolean copyItem(Batch batch, RecycleItem recycleItem, final TaskTypes.Callbacks cb) {

    batch.infoItem.provider.fetchItem(AppUtils.getParentPath(recycleItem.parentPath), new ProgressListener() {
      @Override
      public void onProgressFi(FileInfo item) {
        if (cb != null) {
          cb.onAdded(item);
        }
      }
    });

    FileInfo oldParent = FileInfo.create(batch.infoItem.provider, recycleItem.parentPath,
        recycleItem.directory);
    oldParent.extraSize = recycleItem.size;
    oldParent.setSize(recycleItem.modified);

    FileInfo newParent = null;
    try {
      newParent = batch.infoItem.provider.renameItem(oldParent, recycleItem.name, new ProgressListener() {
      });

    } catch (Throwable e) {
    }

    if (newParent == null) {
      return false;
    }

    applyResult(oldParent, newParent, cb);
    return true;
  }

  /**
   * Undoes a type 3 item by renaming its stored copy back to parentPath, after fetching
   * parentPath's folder and reporting its entries as added. On success the stored folder, name, is
   * refreshed and reported removed, then the copy is reported replaced by the restored item. A
   * failed rename is logged and gives false.
   */
  private boolean restoreFolder(Batch batch, RecycleItem recycleItem, final TaskTypes.Callbacks cb)
      throws com.jcraft.jsch.JSchException, CryptoException, DecodeException, AuthException2, ParseException2,
      ProtocolException, AuthException, TransportException, IOException, NoSuchMethodException, JSONException {

    batch.infoItem.provider.fetchItem(AppUtils.getParentPath(recycleItem.parentPath), new ProgressListener() {
      @Override
      public void onProgressFi(FileInfo item) {
        if (cb != null) {
          cb.onAdded(item);
        }
      }
    });

    FileInfo newParent = FileInfo.create(batch.infoItem.provider,
        recycleItem.name + "/" + PathUtils.getFileName(recycleItem.parentPath),
        recycleItem.directory);
    newParent.extraSize = recycleItem.size;
    newParent.setSize(recycleItem.modified);

    FileInfo oldParent = null;
    try {
      oldParent = batch.infoItem.provider.renameItem(newParent, recycleItem.parentPath, null);
    } catch (Throwable e) {
      DebugLog.logErrorTag(TAG, PathUtils.describeError(e));
    }

    if (oldParent == null) {
      return false;
    }

    FileInfo infoWatchChanges = FileInfo.create(batch.infoItem.provider, recycleItem.name, true);
    batch.infoItem.provider.refreshItem(infoWatchChanges, 0, null, false);
    if (cb != null) {
      cb.onRemoved(infoWatchChanges);
    }

    applyResult(newParent, oldParent, cb);
    return true;
  }

  /**
   * Picks the undo step from the batch type: copyItem for 2, moveItem for 4 and restoreFolder for
   * 3. Type 1 deletes the item at parentPath and reports it removed. Unknown types give false, and
   * so does any thrown error, which is logged.
   */
  public final boolean restoreItem(final RecycleHelper.Batch batch,
      final RecycleHelper.RecycleItem recycleItem, final TaskTypes.Callbacks cb) {
    try {
      switch (batch.type) {
      case 2:
        return copyItem(batch, recycleItem, cb);

      case 4:
        return moveItem(batch, recycleItem, cb);

      case 1:
        final FileInfo info = FileInfo.create(batch.infoItem.provider, recycleItem.parentPath,
            recycleItem.directory);
        info.extraSize = recycleItem.size;
        info.setSize(recycleItem.modified);

        if (info.delete()) {
          applyResult(info, null, cb);
          return true;
        }

        return false;

      case 3:
        return restoreFolder(batch, recycleItem, cb);
      }
    } catch (final Throwable e) {
      DebugLog.logErrorTag(TAG, PathUtils.describeError(e));
    }
    return false;
  }
}
