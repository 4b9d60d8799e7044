package com.fenbemex;

import android.view.View;

import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.TaskTypes;

/**
 * Handles the per-row button in the task popup. It reads the row position from the view's tag,
 * removes the matching task after cancelling its pending messages, and closes the popup.
 */
final class PopupItemClickListener implements View.OnClickListener
{
    private final MenuItemAdapter adapter;
    private final ButtonsManager buttons;

    PopupItemClickListener(final ButtonsManager buttons, final MenuItemAdapter adapter) {
        this.buttons = buttons;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final View view) {
        final ButtonsManager manager = this.buttons;
        // The tag must hold the row position as decimal text. A non-numeric tag throws
        // NumberFormatException, and a null tag throws NullPointerException.
        final ListItem listItem = (ListItem) this.adapter.getItem(Integer.parseInt(view.getTag().toString()));
        if (listItem != null) {
            final TaskTypes.OperationTask task = AppImpl.tasks.getTask(listItem.id);
            // A row whose id is not a task only closes the popup.
            if (task != null) {
                manager.taskHandler.removeMessages(task.id);
                manager.owner.removeTask(task);
            }
            manager.owner.activity.popup.window.dismiss();
        }
    }
}
