package com.fenbemex;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.TaskTypes;

import java.util.Iterator;
import java.util.List;

/**
 * Long-pressing a task row expands or collapses that task's file rows. Child rows are inserted
 * into or removed from the shared list in place, and the adapter is notified afterwards.
 */
final class ItemLongClickToggleListener implements AdapterView.OnItemLongClickListener
{
    private final List items;
    private final MenuItemAdapter adapter;
    private final ButtonsManager buttons;

    ItemLongClickToggleListener(final ButtonsManager buttons, final List items, final MenuItemAdapter adapter) {
        this.buttons = buttons;
        this.items = items;
        this.adapter = adapter;
    }

    @Override
    public final boolean onItemLongClick(final AdapterView adapterView, final View view, int position, final long rowId) {
        boolean handled = false;
        final List list = this.items;
        final MenuItemAdapter menuItemAdapter = this.adapter;
        final int id = ((ListItem) adapterView.getAdapter().getItem(position)).id;

        final TaskTypes.OperationTask task = AppImpl.tasks.getTask(id);
        // Only top-level tasks toggle. Child tasks, rows that are not tasks and tasks that are not
        // expandable return false, so the long press is left unconsumed.
        if (task != null && task.parentId <= 0) {
            if (!ButtonsManager.isExpandable(task)) {
                handled = false;
            } else {
                // Collapsing removes every row whose data[0] equals this task id, which is the tag
                // that buildSelectionItems gives to the rows it creates.
                if (task.expanded) {
                    task.expanded = false;
                    final Iterator<ListItem> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        final ListItem listItem = iterator.next();
                        if (listItem.data != null && listItem.data.length > 0 && (int) listItem.data[0] == task.id) {
                            iterator.remove();
                        }
                    }
                } else {
                    task.expanded = true;
                    // The children go right after the parent row. For example, a parent at
                    // position 2 with three files fills positions 3 to 5.
                    list.addAll(position + 1, ButtonsManager.buildSelectionItems(task.getFiles(), task.id));
                }
                // The list was changed in place, so the adapter must be told to redraw.
                menuItemAdapter.notifyDataSetChanged();
                handled = true;
            }
        }
        return handled;
    }
}
