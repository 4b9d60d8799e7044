/*
 * Sets a file as the default ringtone, notification sound or alarm, chosen by mediaType 4, 5 or
 * any other value. setAs registers the file in MediaStore through insertMediaStore; if that yields
 * no Uri, resolveRingtoneFile copies the file into a Ringtones, Notifications or Alarms folder and
 * the copy is registered instead. The resulting Uri is then written through RingtoneManager and
 * Settings.System, and failures of either are only logged.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.fenbemex.AppImpl;
import com.fenbemex.MediaNotifier;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.Storages;

import java.io.File;

public final class RingtoneSetter {
  private static Uri insertMediaStore(Context context, File file, int mediaType) {
    // The title is the file name without its extension and with underscores turned into spaces, so
    // my_song.mp3 becomes my song.
    String name = AppUtils.stripExtension(file.getName()).replace('_', ' ');
    Uri contentUriForPath = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
    // delete existing content
    ContentResolver contentResolver = context.getContentResolver();
    // Removing any row for the same path first stops a repeated call from leaving duplicate rows
    // for one file.
    contentResolver.delete(contentUriForPath, "_data=?", new String[]{file.getAbsolutePath()});
    ContentValues contentValues = new ContentValues();
    contentValues.put("_data", file.getAbsolutePath());
    contentValues.put("title", name);
    contentValues.put("mime_type", MimeTypes.getMimeType(PathUtils.getExtension(file.getName())));
    contentValues.put("_size", Long.valueOf(file.length()));
    // Values other than 4, 5 and 6 set none of the three flags, though setAs still treats them as
    // alarms.
    switch (mediaType) {
      case 4:
        contentValues.put("is_ringtone", true);
        break;
      case 5:
        contentValues.put("is_notification", true);
        break;
      case 6:
        contentValues.put("is_alarm", true);
        break;
    }
    return context.getContentResolver().insert(contentUriForPath, contentValues);
  }

  public static Uri setAs(Context context, String path, int mediaType) {
    File file = new File(path);
    // Files over 20 MiB (20971520 bytes) are refused before MediaStore is touched; a missing file
    // has length 0 and passes this check.
    if (file.length() > 20971520) {
      DebugLog.logDebugTag("SetAs", "Large file: " + file.length());
      return null;
    }
    Uri uri = insertMediaStore(context, file, mediaType);
    if (uri == null) {
      File copiedFile = resolveRingtoneFile(file, mediaType);
      if (copiedFile == null) {
        return null;
      }
      uri = insertMediaStore(context, copiedFile, mediaType);
    }
    if (uri != null) {
      // Maps mediaType onto RingtoneManager types: 4 to TYPE_RINGTONE (1), 5 to TYPE_NOTIFICATION
      // (2), anything else to TYPE_ALARM (4).
      int ringtoneType = mediaType == 4 ? 1 : mediaType == 5 ? 2 : 4;
      try {
        RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, uri);
        try {
          String settingName = "alarm_alert";
          if(mediaType == 4)
              settingName = "ringtone";
          else if(mediaType == 5)
              settingName = "notification_sound";
            
          Settings.System.putString(context.getContentResolver(), settingName, uri.toString());}
        catch(Exception e){
          DebugLog.logErrorThrowable("SetAs", "WRITE_SETTINGS", e);
        }
      } catch(Exception e){
          DebugLog.logErrorThrowable("SetAs", "RINGTONE_URI", e);
      }
      // The Uri is returned whenever an insert worked, even if the RingtoneManager call or the
      // settings write threw.
      return uri;
    }
    return null;
  }

  private static File resolveRingtoneFile(File sourceFile, int mediaType) {
    File storageDir;
    // Paths outside the known storages map to a system audio folder, which is neither checked nor
    // created here.
    if (AppImpl.storages.isOutsideStorages(sourceFile.getAbsolutePath(), false)) {
      storageDir = new File("/system/media/audio/" + (mediaType == 4 ? "ringtones" : mediaType == 5 ? "notifications" : "alarms"));
    } else {
      Storages.Storage storageInfo = AppImpl.storages.getStorageForPath(sourceFile.getPath());
      if (storageInfo == null) {
          DebugLog.logDebugTag("LOG", "StorageInfo null");
          return null;
      }

      String folderName;
      if (mediaType == 4) {
          folderName= "Ringtones";
      }
      else {
          if(mediaType == 5)
              folderName= "Notifications";
          else
              folderName= "Alarms";
      }

      storageDir = new File(storageInfo.path + "/" + folderName);

      if (!storageDir.exists()) {
          storageDir.mkdirs();
      }
    }
    
    File destFile= new File(storageDir, sourceFile.getName());
    try {
        // A file already known at the destination is reused as it is, with no copy and no content
        // comparison.
        if(FileOperations.findInfo(destFile.getPath())!=null)
            return destFile;
            
        FileInfo sourceEntry= FileSystemProvider.toFileInfo(sourceFile);
        StreamChunker chunker= StreamChunker.of(new FileChunkSource(sourceEntry));

        String path= destFile.getPath();
        // Copies by streaming the source through FileChunkSource to the destination path; a null
        // result or any exception falls through to returning null.
        FileInfo ret= ArchiveResolver.resolveNoCreate(path).uploadFile(chunker, path, null,null);
        if(ret!=null) {
            MediaNotifier.notifyAdded(ret);
            return destFile;
        }
    }
    catch(Exception e) {
        DebugLog.logError(e);
    }
    
    return null;
  }
}
