/*
 * Sets or confirms the key for a path. The entered key is hashed with MD5 over its UTF-8 bytes. An
 * existing record must already hold the same hash, while a missing record is created with it. The
 * key itself is then encrypted and cached under the record's URI, and finally the grid is
 * refreshed and the dialog closed.
 */
package com.fenbemex;

import android.view.View;
import android.widget.EditText;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.HashUtils;
import crypto.Crypto;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.resources.UriDatabase;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;
import app.charset.Charsets;

final class SetKeyClickListener implements View.OnClickListener
{
    private final NavigationHub owner;
    private final UriRecord info;
    private final String id;
    private final PageGridView panel;
    private final FormDialog dialog;

    SetKeyClickListener(
            NavigationHub nav, UriRecord record, String path,
            PageGridView grid, FormDialog dlg)
    {
        owner = nav;
        info = record;
        id = path;
        panel = grid;
        dialog = dlg;
    }

    @Override
    public final void onClick(View p0)
    {
        NavigationHub activity = owner;
        UriRecord uri = info;
        String path = id;
        PageGridView gridView = panel;
        FormDialog dialogLocal = dialog;

        EditText input = (EditText) FormDialog.findView(p0, R.string.enter_key);
        if (FormDialog.isInvalid(activity.activity, input, R.string.enter_key))
        {
            return;
        }

        String key = "" + input.getText();
        String hash = HashUtils.md5(CommonUtils.toBytes(key, Charsets.UTF8));

        // With an existing record the key only unlocks: a hash mismatch shows the wrong-key toast
        // and keeps the dialog open.
        if (uri != null && !hash.equals(uri.label))
        {
            AppUtils.postToast(Integer.valueOf(R.string.wrong_key));
            return;
        }
        else if (uri == null)
        {
            // The hash is stored in the record's label, the field compared above and in
            // RemoveKeyClickListener; a null result aborts with the failure toast.
            uri = AppImpl.uriDatabase.addUri(0, path, "", "", hash, "");
            if (uri == null)
            {
                AppUtils.postToast(Integer.valueOf(R.string.failed));
                return;
            }
        }

        // The cache holds the key encrypted with Crypto.getKey, not the raw key, under the
        // record's URI text.
        AppImpl.keyCache.put(
                "" + uri.uri, UriDatabase.encryptValue(key, Crypto.getKey()));

        activity.refreshNavigation(gridView);
        activity.finishLoad(gridView, null);

        dialogLocal.dismiss();
    }
}
