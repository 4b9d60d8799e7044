/*
 * Applies EXIF edits to a file. It reads the file's metadata, applies each input's hint and value,
 * writes a copy to a temporary sibling file, and then replaces the original.
 */
package app.util;

import android.text.TextUtils;
import android.widget.EditText;

import com.fenbemex.MediaNotifier;
import com.fenbemex.fileinfo.FileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class ExifWriter {
   public static android.a.b.a_2 openExif(FileInfo fileInfo) throws IOException {
      InputStream is = null;
      try {
         is = fileInfo.openStream(0L);
         return new android.a.b.a_2(is, false);
      } finally {
         CommonUtils.closeQuietly(is);
      }
   }

   static boolean writeExif(FileInfo fileInfo, List<EditText> inputs) {
      try {
         android.a.b.a_2 exif = openExif(fileInfo);
         for (EditText e : inputs) {
            // The hint names the tag. Concatenating with "" turns a null hint or null text into
            // the string "null" instead of throwing.
            String name = "" + e.getHint();
            String value = "" + e.getText();
            // An empty value is passed as null.
            exif.a(name, TextUtils.isEmpty(value) ? null : value);
         }
         // Write into a temporary sibling file, then put it in place of the original
         FileInfo out = FileInfo.create(
                 fileInfo.provider,
                 fileInfo.path + System.currentTimeMillis(),
                 false);
         // A second, fresh stream of the original is opened for the copy, because the stream used
         // by openExif is already closed.
         InputStream is = fileInfo.openStream(0L);
         OutputStream os = out.openOutputStream(false);
         boolean failed = false;
         try {
            exif.a(is, os);
            if (fileInfo.delete()) {
               out.provider.createFolder(out, fileInfo.getName());
               MediaNotifier.notifyAdded(out.provider.getItemMetadata(fileInfo.path));
            }
         } catch (Throwable th) {
            failed = true;
            throw th;
         } finally {
            CommonUtils.closeQuietly(os);
            if (failed) {
               CommonUtils.closeQuietly(is);
            }
         }
         CommonUtils.closeQuietly(is);
         return true;
      } catch (Throwable err) {
         // Any failure, including one rethrown from the inner block, is logged under EXIF, and
         // false is returned, so callers keep their dialog open.
         DebugLog.logErrorTag("EXIF", PathUtils.getErrorMessage(err));
         return false;
      }
   }
}
