/*
 * Starts a global search from a form dialog by reading the query and the maximum number of results
 * from its fields. It packs these with the file category into an ACTION_SEARCH intent for
 * BrowseActivity, launches that intent and closes the dialog.
 */
package com.fenbemex.resources;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import app.util.CommonUtils;
import app.util.IntentUtils;
import app.util.UriUtils;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;

public final class SearchClickListener implements OnClickListener {

    private final BrowseActivity activity;
    private final int fileCategory;
    private final FormDialog dialog;

    public SearchClickListener(BrowseActivity activity, int fileCategory, FormDialog dialog) {
        this.activity = activity;
        this.fileCategory = fileCategory;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        BrowseActivity activity = this.activity;
        int fileCategory = this.fileCategory;
        FormDialog dialog = this.dialog;
        // Fields are found by the string resource id they were registered under, and concatenating
        // with "" turns the editable text into a String.
        String query = "" + ((EditText) FormDialog.findView(view, R.string.global_search_hint)).getText();
        // Text that cannot be parsed falls back to the default passed in, 100000.
        int maxResults = CommonUtils.parseIntOrDefault("" + ((EditText) FormDialog.findView(view,
                R.string.max)).getText(), 100000);
        Intent intent = new Intent(activity, BrowseActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);

        Bundle appData = new Bundle();
        // The category is stored as the index returned by MediaStoreHelper, not as the raw value
        // this listener was given.
        appData.putInt("fc", MediaStoreHelper.categoryIndex(fileCategory));
        appData.putInt("search_max", maxResults);

        intent.putExtra(SearchManager.APP_DATA, appData);
        intent.putExtra(SearchManager.QUERY, UriUtils.encodeQuery(query));
        // SINGLE_TOP lets an existing BrowseActivity at the top receive the search instead of a
        // new one being stacked on it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        IntentUtils.launch(activity, intent);
        // The dialog is dismissed only after the launch call returns.
        dialog.dismiss();
    }

}
