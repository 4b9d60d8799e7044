/*
 * Replaces the current dialog with an EXIF viewer for one file. It opens the file's EXIF reader
 * through ExifWriter, walks the attribute name list, formats shutter speed, dates and orientation
 * specially, and adds one edit row per shown value with a running index. GPS coordinates and JPEG
 * quality follow, then every attribute without a shown value as an empty row. The viewer gets a
 * remove-all button and a save action; any failure is only logged, and a set selection callback is
 * notified with null afterwards.
 */
package com.fenbemex.resources;

import app.util.DebugLog;
import app.util.ExifWriter;
import app.util.PathUtils;
import app.util.RemoveAllClickListener;
import app.util.ExifSaveClickListener;
import app.tagging.TagHelper;

import android.text.TextUtils;
import android.view.View;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

final class ExifInfoClickListener implements View.OnClickListener {
    private final FormDialog dialog;
    private final FileInfo file;
    private final TagHelper.SelectionListener callback;

    ExifInfoClickListener(FormDialog dialog, FileInfo file, TagHelper.SelectionListener callback) {
        this.dialog = dialog;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        FormDialog exifDialog = this.dialog;
        FileInfo fileInfo = this.file;
        TagHelper.SelectionListener selectionListener = this.callback;
        // The calling dialog is dismissed first, so a failure below leaves no dialog open, only a
        // log entry.
        exifDialog.dismiss();
        FormDialog infoDialog = new AlertDialog(AppImpl.getCurrentActivity(), "EXIF", null);
        try {
            android.a.b.a_2 reader = ExifWriter.openExif(fileInfo);
            List<String> removeList = new ArrayList<String>();
            String[] attributes = android.a.b.a_2.d();
            int index = 0;
            // Reads exactly the first 150 names, so the array must hold at least 150; a shorter
            // one throws, which the catch turns into a log entry.
            for (int position = 0; position < 150; position++) {
                String attribute = attributes[position];
                String formattedValue;
                // Passed as addEditText's last argument; true by default, false only for a
                // formatted shutter speed and for orientation.
                boolean fallbackDateFormat = true;
                String attrValue = reader.a(attribute);
                if (TextUtils.isEmpty(attrValue)) {
                    removeList.add(attribute);
                } else {
                    switch (attribute) {
                        case "ShutterSpeedValue": {
                            // APEX value v becomes an exposure of 1/2^v: v = 7 gives "1/128 sec",
                            // v = 6.5 gives about 90.51, shown as "1/90.5 sec"; zero or below
                            // leaves the text empty.
                            double shutterSpeed = reader.b("ShutterSpeedValue");
                            formattedValue = "";
                            if (shutterSpeed > 0.0d) {
                                NumberFormat fmt = DecimalFormat.getNumberInstance();
                                fmt.setMaximumFractionDigits(1);
                                formattedValue = "1/" + fmt.format(Math.pow(2.0d, shutterSpeed)) + " sec";
                                fallbackDateFormat = false;
                            }
                            break;
                        }
                        // Raw GPS fields always come out empty and so land in the empty list;
                        // coordinates come from reader.c() below instead.
                        case "GPSLatitudeRef":
                        case "GPSLongitudeRef":
                        case "GPSLatitude":
                        case "GPSLongitude":
                            formattedValue = "";
                            break;
                        case "DateTime":
                        case "DateTimeOriginal":
                        case "DateTimeDigitized": {
                            // A positive time is formatted in the default locale's date-time
                            // style; zero, a negative time or a formatting error leaves the text
                            // empty.
                            long timeMs = reader.c(attrValue);
                            if (timeMs > 0L) {
                                try {
                                    formattedValue = DateFormat.getDateTimeInstance().format(timeMs);
                                } catch (Throwable ignored) {
                                    formattedValue = "";
                                }
                                break;
                            } else {
                                DebugLog.logErrorTag("EXIF", "Failed to format the date");
                                formattedValue = "";
                                break;
                            }
                        }
                        case "Orientation":
                            // Shows what reader.a() returns rather than the raw attribute string.
                            formattedValue = reader.a() + "";
                            fallbackDateFormat = false;
                            break;
                        default:
                            formattedValue = attrValue;
                            break;
                    }
                    // Each shown row takes the next index, so rows keep the order in which they
                    // are added.
                    if (!TextUtils.isEmpty(formattedValue)) {
                        infoDialog.addEditText(index, attribute, formattedValue, fallbackDateFormat);
                        index++;
                    } else {
                        removeList.add(attribute);
                    }
                }
            }
            double[] latLong = reader.c();
            // Both rows appear only when the pair has two entries and both are positive; a
            // negative latitude or longitude skips both.
            if (latLong != null && latLong.length == 2 && latLong[0] > 0.0d && latLong[1] > 0.0d) {
                infoDialog.addEditText(index, "Latitude", "" + latLong[0], true);
                index++;
                infoDialog.addEditText(index, "Longitude", "" + latLong[1], true);
                index++;
            }
            if (reader.j > 0) {
                infoDialog.addEditText(index, "JPEG Quality", "" + reader.j, false);
                index++;
            }
            // attributes without a shown value are listed last with an empty value
            for (String attrName : removeList) {
                infoDialog.addEditText(index, attrName, "", true);
                index++;
            }
            // The remove-all and save listeners both get the viewer dialog and the file.
            infoDialog.addButton(R.string.remove_all, new RemoveAllClickListener(infoDialog, fileInfo));
            infoDialog.okListener = new ExifSaveClickListener(infoDialog, fileInfo);
            FormDialog saveDialog = infoDialog.setOkTextRes(R.string.save).setCancelVisible(true);
            saveDialog.dismissOnOk = false;
            saveDialog.show();
        } catch (Throwable error) {
            DebugLog.logErrorTag("EXIF", PathUtils.getErrorMessage(error));
        }
        // Runs after success and failure alike, always passing null.
        if (selectionListener != null) {
            selectionListener.onSelected(null);
        }
    }
}
