/*
 * A shared, stateless item listener that saves the chosen search-mode position through
 * SearchDialog each time an entry in its combo is picked.
 */
package com.fenbemex.dialog;

import android.view.View;
import android.widget.AdapterView;

final class SearchAlignSelectListener implements AdapterView.OnItemClickListener {
    static final AdapterView.OnItemClickListener alignListener = new SearchAlignSelectListener();

    private SearchAlignSelectListener() {
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SearchDialog.setSearchAlign(position);
    }
}
