/*
 * Saves edited EPUB metadata when clicked. It reads every text field into the shared values array
 * and has the metadata addon write the book to a new timestamped file in the same folder, then
 * removes the original item. A failure to create the file, open its stream, parse a date or run
 * the addon ends in a failure toast. The stream is closed on both paths.
 */
package com.fenbemex.resources;

import app.util.AppUtils;
import app.util.CommonUtils;

import android.text.TextUtils;
import android.view.View;

import com.fenbemex.addons.MetadataAddon;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;

import java.io.OutputStream;
import java.util.Calendar;

final class EpubSaveClickListener implements View.OnClickListener {
   private final FileInfo item;
   /**
    * Shared metadata array: indexes 2 to 7 receive text and 8 to 10 receive parsed dates, while
    * other slots are left as given.
    */
   private final Object[] values;
   private final MiEditText titleEdit;
   private final MiEditText authorEdit;
   private final MiEditText publisherEdit;
   private final MiEditText isbnEdit;
   private final MiEditText languageEdit;
   private final MiEditText subjectEdit;
   private final MiEditText dateEdit;
   private final MiEditText modifiedEdit;
   private final MiEditText createdEdit;
   private final MetadataAddon addon;

   EpubSaveClickListener(FileInfo fileInfo, Object[] objects, MiEditText titleView, MiEditText authorView, MiEditText publisherView, MiEditText isbnView, MiEditText languageView, MiEditText subjectsView, MiEditText dateView, MiEditText modifiedView, MiEditText createdView, MetadataAddon metadataAddon) {
      this.item = fileInfo;
      this.values = objects;
      this.titleEdit = titleView;
      this.authorEdit = authorView;
      this.publisherEdit = publisherView;
      this.isbnEdit = isbnView;
      this.languageEdit = languageView;
      this.subjectEdit = subjectsView;
      this.dateEdit = dateView;
      this.modifiedEdit = modifiedView;
      this.createdEdit = createdView;
      this.addon = metadataAddon;
   }

   @Override
   public final void onClick(View view) {
      FileInfo fileInfo = this.item;
      Object[] objects = this.values;
      MiEditText titleView = this.titleEdit;
      MiEditText authorView = this.authorEdit;
      MiEditText publisherView = this.publisherEdit;
      MiEditText isbnView = this.isbnEdit;
      MiEditText languageView = this.languageEdit;
      MiEditText subjectsView = this.subjectEdit;
      MiEditText dateView = this.dateEdit;
      MiEditText modifiedView = this.modifiedEdit;
      MiEditText createdView = this.createdEdit;
      MetadataAddon metadataAddon = this.addon;
      OutputStream stream = null;

      // leaving this block by break means the save failed
      save: {
         FileInfo tempFile;
         try {
            // The temporary name puts the current time in milliseconds before the original name,
            // e.g. 12345-book.epub, so it differs from the original's name in the same parent
            // folder.
            tempFile = FileInfo.create(fileInfo.provider, AppUtils.joinPath(fileInfo.getParentPath(), System.currentTimeMillis() + "-" + fileInfo.getName()), false);
            stream = tempFile.openOutputStream(false);
         } catch (Throwable e) {
            break save;
         }

         try {
            // Concatenating with an empty string turns the text into a String, and a null text
            // becomes the word null.
            objects[2] = "" + titleView.getText();
            objects[3] = "" + authorView.getText();
            objects[4] = "" + publisherView.getText();
            objects[5] = "" + isbnView.getText();
            objects[6] = "" + languageView.getText();
            objects[7] = "" + subjectsView.getText();
            // One Calendar is reused for all three dates, but getTime hands each slot its own
            // Date, so later parses do not alter earlier slots.
            Calendar calendar = Calendar.getInstance();
            String date = "" + dateView.getText();
            // An empty field leaves slot 8 as it was rather than clearing it, and text that fails
            // to parse throws and ends in the failure toast.
            if (!TextUtils.isEmpty(date)) {
               calendar.setTime(ResourceHelper.getDefaultDateTimeFormat().parse(date));
               objects[8] = calendar.getTime();
            }

            String modified = "" + modifiedView.getText();
            if (!TextUtils.isEmpty(modified)) {
               calendar.setTime(ResourceHelper.getDefaultDateTimeFormat().parse(modified));
               objects[9] = calendar.getTime();
            }

            String created = "" + createdView.getText();
            if (!TextUtils.isEmpty(created)) {
               calendar.setTime(ResourceHelper.getDefaultDateTimeFormat().parse(created));
               objects[10] = calendar.getTime();
            }

            // The method is named by string together with its parameter types, Object[] then
            // OutputStream, and receives the filled array and the open temp stream.
            metadataAddon.callMethod("saveEPub", new Class[]{Object[].class, OutputStream.class}, new Object[]{objects, stream});
            // The original is removed only after the addon returns without throwing; if delete
            // returns false, nothing more happens and the temp file stays.
            if (fileInfo.delete()) {
               tempFile.provider.createFolder(tempFile, fileInfo.getName());
            }
         } catch (Throwable e) {
            break save;
         }

         // On success, close the temp stream and return without any toast.
         CommonUtils.closeQuietly(stream);
         return;
      }

      try {
         // Any pending toast is cancelled before the failure message is posted.
         AppUtils.cancelToast();
         AppUtils.postToast(R.string.failed);
      } catch (Throwable e) {
         // If showing the toast itself throws, the stream is still closed before the error
         // propagates.
         CommonUtils.closeQuietly(stream);
         throw e;
      }

      CommonUtils.closeQuietly(stream);
   }
}
