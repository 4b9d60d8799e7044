/*
 * Item-click handler for a menu grid. It maps the clicked position to the matching ListItem and
 * passes it, along with the grid and adapter, to the hub's menu handling.
 */
package com.fenbemex;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.widgets.PageGridView;

import java.util.List;

final class GridItemClickListener implements AdapterView.OnItemClickListener {
    private final NavigationHub owner;
    private final PageGridView grid;
    private final List itemList;
    private final MenuItemAdapter adapter;

    GridItemClickListener(NavigationHub owner, PageGridView grid, List itemList, MenuItemAdapter adapter) {
        this.owner = owner;
        this.grid = grid;
        this.itemList = itemList;
        this.adapter = adapter;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        NavigationHub owner = this.owner;
        PageGridView grid = this.grid;
        List itemList = this.itemList;
        MenuItemAdapter adapter = this.adapter;
        // The position indexes itemList directly, so the list must match the adapter's items in
        // order and length; a position outside the list throws.
        owner.handleMenuClick(grid, (ListItem) itemList.get(position), adapter);
    }
}
