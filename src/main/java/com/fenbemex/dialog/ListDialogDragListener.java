/*
 * Drag listener bound to a ListDialog; its onItemMoved body is empty, so moves it receives change
 * no dialog state.
 */
package com.fenbemex.dialog;

import com.fenbemex.widgets.MiDraggableListView;

public final class ListDialogDragListener implements MiDraggableListView.DragListener
{
    final ListDialog dialog;
    
    public ListDialogDragListener(ListDialog listDialog) {
        this.dialog = listDialog;
    }
    
    @Override
    public final void onItemMoved(final ListItem from, final ListItem to, final int fromPosition, final int toPosition) {
    }
}
