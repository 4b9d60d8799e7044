/*
 * Builds a floating, horizontally scrollable row of text actions (cut, copy, paste, share and
 * select all) for the editor. Each button uses its string resource id as its view id, and onClick
 * switches on that id to call the Actions listener. Clicks do nothing while listener is null. When
 * a cut, copy, paste or share handler returns true, onDone(false) closes the flow; select all
 * never does. showAsDropDown drops any throwable from showing the popup.
 */
package editor;

import app.util.ViewTinter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

public final class TextSelectionPopup extends PopupWindow implements View.OnClickListener {
    View copyView;
    View cutView;
    private View selectAllView;
    View shareView;
    View pasteView;
    Actions listener;
    private int[] location;
    boolean inSelection;

    public TextSelectionPopup(Context context) {
	super(context, null, 0);
	setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
	setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
	setClippingEnabled(true);
	location = new int[2];
	setBackgroundDrawable(Theme.getDrawable(R.drawable.bg_popup_shadow, false));
	// With no input method and no focus, key input keeps going to the window underneath instead of
	// the popup.
	setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
	setFocusable(false);

	HorizontalScrollView scroll = new HorizontalScrollView(context);
	scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
	LinearLayout rootLayout = new LinearLayout(context);
	rootLayout.setGravity(Gravity.CENTER_VERTICAL);
	rootLayout.setOrientation(LinearLayout.HORIZONTAL);
	ViewTinter.setBackground(rootLayout, Theme.getDrawable(R.drawable.bg_popup, false));
	scroll.addView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

	// The first and last buttons get an extra size3 of padding on the row's outer edges: cut on
	// the left and select all on the right.
	int padding = SizeUtils.size10;
	cutView = addItem(context, rootLayout, R.string.cut, padding + SizeUtils.size3, padding);
	copyView = addItem(context, rootLayout, R.string.copy, padding, padding);
	pasteView = addItem(context, rootLayout, R.string.paste, padding, padding);
	shareView = addItem(context, rootLayout, R.string.share, padding, padding);
	selectAllView = addItem(context, rootLayout, R.string.select_all, padding, padding + SizeUtils.size3);

	setContentView(scroll);
    }

    /**
     * The string id doubles as the view id, which is what onClick matches on. Height is 8*size5
     * and minimum width 9*size5; a size5 of 5 px gives 40 by 45 px.
     */
    private View addItem(Context context, LinearLayout rootView, int id, int paddingLeft, int paddingRight) {
	TextView view = new TextView(context);
	view.setId(id);
	view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 8 * SizeUtils.size5));
	view.setMinimumWidth(9 * SizeUtils.size5);
	view.setGravity(Gravity.CENTER);
	view.setSingleLine(true);
	// toUpperCase() with no argument uses the default locale.
	view.setText(ResourceHelper.getText(id).toUpperCase());
	view.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.mediumTextSize);
	view.setTextColor(Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));
	ViewTinter.setBackground(view, Theme.getHighlightedEmptyDrawable());
	view.setPadding(paddingLeft, 0, paddingRight, 0);
	view.setOnClickListener(this);
	rootView.addView(view);
	return view;
    }

    @Override
    public void onClick(View v) {
	if (listener == null) {
	    return;
	}
	boolean close = false;
	switch (v.getId()) {
	case R.string.share:
	    close = listener.onShare();
	    break;
	case R.string.copy:
	    close = listener.onCopy();
	    break;
	case R.string.cut:
	    close = listener.onCut();
	    break;
	case R.string.paste:
	    close = listener.onPaste();
	    break;
	// Returns early, so the popup stays open and the boolean from onSelectAll is ignored.
	case R.string.select_all:
	    listener.onSelectAll();
	    return;
	}
	// A false result, such as a paste that returned false, leaves the popup open.
	if (close) {
	    listener.onDone(false);
	}
    }

    /**
     * Any throwable from showing is swallowed, so a failed show neither crashes nor reports
     * anything.
     */
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
	try {
	    super.showAsDropDown(anchor, xoff, yoff);
	} catch (Throwable th) {
	    // ignore
	}
    }

    /**
     * Callbacks for the popup's buttons; a true result from cut, copy, paste or share makes the
     * popup call onDone(false).
     */
    public static interface Actions {
	void onDone(boolean cancel);

	boolean canUndo();

	boolean canRedo();

	boolean onCut();

	boolean onPaste();

	boolean onCopy();

	boolean onShare();

	boolean onSelectAll();
    }
}
