/*
 * Saves edited PDF metadata when clicked. It copies the form's text fields into fixed slots of the
 * shared values array, parses the two date fields into Calendar objects, and passes the array with
 * an output stream for a new sibling file to the addon's savePdf method. After the stream is
 * closed, the original file is deleted and, only if that succeeds, the new file takes the original
 * name. Any failure ends in a failed toast.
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

final class SavePdfClickListener implements View.OnClickListener {
    private final FileInfo file;
    /**
     * Changed in place: slots 2 to 11 are overwritten from the fields, slots 4 and 5 only for
     * non-empty dates, and slots 0 and 1 are left as given.
     */
    private final Object[] values;
    private final MiEditText titleField;
    private final MiEditText authorField;
    private final MiEditText creationDateField;
    private final MiEditText modDateField;
    private final MiEditText subjectField;
    private final MiEditText keywordsField;
    private final MiEditText creatorField;
    private final MiEditText producerField;
    private final MiEditText notesField;
    private final MiEditText extraField;
    private final MetadataAddon addons;

    SavePdfClickListener(FileInfo file, Object[] values, MiEditText titleField, MiEditText authorField, MiEditText creationDateField, MiEditText modDateField, MiEditText subjectField, MiEditText keywordsField, MiEditText creatorField, MiEditText producerField, MiEditText notesField, MiEditText extraField, MetadataAddon addons) {
        this.file = file;
        this.values = values;
        this.titleField = titleField;
        this.authorField = authorField;
        this.creationDateField = creationDateField;
        this.modDateField = modDateField;
        this.subjectField = subjectField;
        this.keywordsField = keywordsField;
        this.creatorField = creatorField;
        this.producerField = producerField;
        this.notesField = notesField;
        this.extraField = extraField;
        this.addons = addons;
    }

    @Override
    public final void onClick(View view) {
        FileInfo file = this.file;
        Object[] values = this.values;
        MiEditText titleField = this.titleField;
        MiEditText authorField = this.authorField;
        MiEditText creationDateField = this.creationDateField;
        MiEditText modDateField = this.modDateField;
        MiEditText subjectField = this.subjectField;
        MiEditText keywordsField = this.keywordsField;
        MiEditText creatorField = this.creatorField;
        MiEditText producerField = this.producerField;
        MiEditText notesField = this.notesField;
        MiEditText extraField = this.extraField;
        FileInfo fileInfo;
        OutputStream outputStream = null;

        try {
            // the metadata is written to a timestamped copy, which replaces the original once it is deleted
            fileInfo = FileInfo.fromPath(file.provider, AppUtils.joinPath(file.getParentPath(), System.currentTimeMillis() + "-" + file.getName()), false);
            outputStream = fileInfo.openOutputStream(false);
            Calendar calendar = Calendar.getInstance();
            values[2] = "" + titleField.getText();
            values[3] = "" + authorField.getText();
            String dateText = "" + creationDateField.getText();
            if (!TextUtils.isEmpty(dateText)) {
                // Parsed with the default date-time format; text it cannot parse throws, which
                // ends in the failed toast.
                calendar.setTime(ResourceHelper.getDefaultDateTimeFormat().parse(dateText));
                values[4] = calendar;
            }

            dateText = "" + modDateField.getText();
            if (!TextUtils.isEmpty(dateText)) {
                // A new Calendar is needed so slots 4 and 5 do not share one instance; reusing the
                // first would overwrite the creation date.
                calendar = Calendar.getInstance();
                calendar.setTime(ResourceHelper.getDefaultDateTimeFormat().parse(dateText));
                values[5] = calendar;
            }

            values[6] = "" + subjectField.getText();
            values[7] = "" + keywordsField.getText();
            values[8] = "" + creatorField.getText();
            values[9] = "" + producerField.getText();
            values[10] = "" + notesField.getText();
            values[11] = "" + extraField.getText();
            // The addon method is looked up by name with parameter types Object[] and
            // OutputStream.
            addons.callMethod("savePdf", new Class[] { Object[].class, OutputStream.class }, new Object[] { values, outputStream });
            // The variable is cleared before close, so if close throws, the finally block sees
            // null and does not close again.
            OutputStream savedStream = outputStream;
            outputStream = null;
            savedStream.close();
            // The rename happens only when deleting the original succeeds; otherwise the
            // timestamped copy stays beside it.
            if (file.delete()) {
                fileInfo.provider.rename(fileInfo, file.getName());
            }
        } catch (Throwable error) {
            // Any pending toast is cancelled before the failure toast is posted.
            AppUtils.cancelToast();
            AppUtils.postToast(R.string.failed);
        } finally {
            // The stream is closed here on paths that end before it was closed above.
            CommonUtils.closeQuietly(outputStream);
        }
    }
}
