/*
 * Click handler for a hash page's copy link: it joins the current text of each hash row into
 * labeled lines, copies them to the clipboard and shows a copied toast.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;

import android.view.View;
import android.widget.TextView;

import com.fenbemex.test.R;

final class CopyAllListener implements View.OnClickListener {

    private final HashDialog hashDialog;
    /**
     * A null view stands for a hash type disabled on the page, and its line is left out.
     */
    private final TextView crc32View;
    private final TextView md5View;
    private final TextView sha1View;
    private final TextView sha256View;
    private final TextView sha384View;
    private final TextView sha512View;

    CopyAllListener(HashDialog dialog, TextView crc32, TextView md5, TextView sha1, TextView sha256, TextView sha384, TextView sha512) {
        hashDialog = dialog;
        crc32View = crc32;
        md5View = md5;
        sha1View = sha1;
        sha256View = sha256;
        sha384View = sha384;
        sha512View = sha512;
    }

    @Override
    public final void onClick(View v) {
        HashDialog dialog = hashDialog;
        TextView crc32 = crc32View;
        TextView md5 = md5View;
        TextView sha1 = sha1View;
        TextView sha256 = sha256View;
        TextView sha384 = sha384View;
        TextView sha512 = sha512View;

        // Text is read at click time, so a row still computing contributes the computing text.
        // Example with only MD5 and SHA1 shown: "MD5: x\nSHA1: y\n"; only the SHA512 line has no
        // trailing newline.
        String copied = "";
        if (crc32 != null) copied += "CRC32: " + crc32.getText().toString() + "\n";
        if (md5 != null) copied += "MD5: " + md5.getText().toString() + "\n";
        if (sha1 != null) copied += "SHA1: " + sha1.getText().toString() + "\n";
        if (sha256 != null) copied += "SHA256: " + sha256.getText().toString() + "\n";
        if (sha384 != null) copied += "SHA384: " + sha384.getText().toString() + "\n";
        if (sha512 != null) copied += "SHA512: " + sha512.getText().toString();

        AppUtils.copyToClipboard(copied);
        AppUtils.showToast(dialog.activity, R.string.text_copied, 0, true);
    }
}
