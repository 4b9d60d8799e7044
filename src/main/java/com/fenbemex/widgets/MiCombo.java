/*
 * A button that works as a drop-down: it shows the selected item's text, and a click, handled by
 * ComboClickListener, opens a PopupMenuHelper list backed by a MenuItemAdapter. Each items setter
 * builds an adapter and resets the selection to the first entry. Picking a row updates the text,
 * forwards the click to the optional listener and dismisses the popup. selectedIndex is the shared
 * state, and onDraw pushes it into the popup list so the highlighted row follows the button.
 */
package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import app.util.ViewTinter;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.dialog.PopupMenuHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import java.util.List;

public class MiCombo extends Button implements AdapterView.OnItemClickListener {

    /**
     * -1 marks an empty adapter.
     */
    private int selectedIndex = 0;

    private MenuItemAdapter adapter;

    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Gives the new adapter to both this combo and the dropdown; a null listener keeps the
     * previous one. An empty adapter shows the no-item text, sets the index to -1 and leaves
     * showArrow unapplied. Otherwise the first item is selected and shown. setSelection and
     * getSelectedItem rely on an adapter set here.
     */
    private void setAdapter(MenuItemAdapter<?> adapter, AdapterView.OnItemClickListener listener,
            boolean showArrow) {
        this.adapter = adapter;
        if (listener != null) {
            this.itemClickListener = listener;
        }
        dropdown.setAdapter(adapter, 0);
        Object item;
        if (adapter.getCount() <= 0) {
            selectedIndex = -1;
            item = ResourceHelper.getText(R.string.no_item);
        } else {
            this.adapter.showArrow = showArrow;
            selectedIndex = 0;
            item = adapter.getItem(selectedIndex);
        }
        setItemText(item);
    }

    /**
     * Created in the constructor; its popup is used both to dismiss the list and to sync the
     * highlighted row.
     */
    PopupMenuHelper dropdown;

    @Override
    public void onItemClick(AdapterView<?> parent, View rootView, int position, long id) {
        // Selection and text are updated before the external listener runs, so that listener can
        // read getSelectedIndex.
        setSelection(position);
        if (this.itemClickListener != null) {
            this.itemClickListener.onItemClick(parent, rootView, position, id);
        }
        this.dropdown.popup.dismiss();
    }

    private void setItemText(Object item) {
        // ListItems show their label and any other object shows its toString.
        super.setText(item instanceof ListItem ? ((ListItem) item).getLabel() : item.toString());
    }

    public MiCombo(Context context) {
        this(context, null);
    }

    public MiCombo(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.WidgetSpinner);
    }

    public MiCombo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewTinter.tint(this, Theme.getSpinner());
        // Opening the dropdown on click is handled by ComboClickListener.
        setOnClickListener(new ComboClickListener(this));
        setTypeface(Theme.popupFont);
        this.dropdown = new PopupMenuHelper(context);
        // Row clicks come back to this combo, which forwards them on.
        this.dropdown.setOnItemClickListener((AdapterView.OnItemClickListener) this);
    }

    public final void setItems(List<ListItem> items) {
        // The list variant passes the popup item height dimension; the array variants pass only
        // the items.
        setAdapter(new MenuItemAdapter<>(getContext(), items, R.dimen.popup_item_height, 0), null,
                false);
    }

    public final void setArrayItems(Object[] items, AdapterView.OnItemClickListener listener) {
        setAdapter(new MenuItemAdapter<>(getContext(), items), listener, false);
    }

    public final void setItemsWithSelection(Object[] items, AdapterView.OnItemClickListener listener,
            boolean showArrow) {
        setAdapter(new MenuItemAdapter<>(getContext(), items), listener, showArrow);
    }

    /**
     * Same as setArrayItems.
     */
    public final void setItems(Object[] items, AdapterView.OnItemClickListener listener) {
        setArrayItems(items, listener);
    }

    /**
     * Same as setItemsWithSelection.
     */
    public final void setItems(Object[] items, AdapterView.OnItemClickListener listener, boolean showArrow) {
        setItemsWithSelection(items, listener, showArrow);
    }

    public int getItemCount() {
        if (this.adapter != null) {
            return this.adapter.getCount();
        }
        return 0;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public Object getSelectedItem() {
        if (this.adapter != null && this.selectedIndex >= 0) {
            return this.adapter.getItem(this.selectedIndex);
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The popup's list may not exist yet, which gives -1. With selectedIndex 2, for example,
        // -1 differs from 2, so selectPosition(2) is called.
        int selectedIndex = this.dropdown.popup.listView != null
                ? this.dropdown.popup.listView.getSelectedItemPosition() : -1;
        if (selectedIndex != this.selectedIndex) {
            PopupMenuHelper popupMenuHelper = this.dropdown;
            int i = this.selectedIndex;
            ActionPopup actionPopup = popupMenuHelper.popup;
            actionPopup.selectPosition(i);
        }
    }

    public void setListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * A position past the end shows the no-item text but leaves selectedIndex unchanged. A
     * negative position sets the index to 0 without changing the text. A valid position whose item
     * is null updates only the index. An adapter must already be set.
     */
    public void setSelection(int pos) {
        Object item;
        if (pos >= this.adapter.getCount()) {
            item = ResourceHelper.getText(R.string.no_item);
            setItemText(item);
        } else if (pos < 0) {
            this.selectedIndex = 0;
        } else {
            this.selectedIndex = pos;
            item = this.adapter.getItem(pos);
            if (item == null) {
                return;
            }
            setItemText(item);
        }
    }

}
