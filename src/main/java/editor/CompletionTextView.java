/*
 * Builds a code editor view that offers word completions from a SQLite word table. After each
 * layout change it takes the letters before the cursor, loads up to 20 stored words starting with
 * them into the adapter, places the popup under that word and runs the adapter's filter. The
 * filter result then opens or closes the popup through updatePopupForFilter. List clicks and the
 * Tab, Enter and Center keys end in performCompletion, which replaces the word via insertText; the
 * input method's commitCompletion calls the popup's item click listener. pendingShow,
 * performingCompletion and wasPopupShowing tie these paths together: hidePopup clears pendingShow,
 * and performingCompletion makes the editor callbacks return early while insertText runs.
 */
package editor;

import app.util.AndroidVersion;
import app.util.CommonUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.widgets.ActionPopup;

import java.lang.ref.WeakReference;

/**
 * Auto complete text view.
 */

@SuppressLint("ViewConstructor")
public class CompletionTextView extends CodeEditView implements Filter.FilterListener {
  /**
   * An interface for validating completions.
   */
  public interface Validator {
    /**
     * Checks if the current text is valid.
     */
    public boolean isValid();

    /**
     * Returns a fixed-up version of the text.
     *
     * @return The fixed-up text
     */
    public CharSequence getFixupText();
  }

  /**
   * Splits text into completion tokens.
   */
  public interface Tokenizer {
    /**
     * Returns the start of the token that ends at offset cursor within text.
     *
     * @return The start of the token
     */
    public int findTokenStart(CharSequence text, int cursor);

    /**
     * Returns the end of the token that begins at offset cursor within text.
     *
     * @return The end of the token
     */
    public int findTokenEnd(CharSequence text, int cursor);

    /**
     * Adds trailing punctuation to the given text.
     *
     * @return The text with correct punctuation
     */
    public CharSequence terminateToken(CharSequence text);
  }

  /**
   * Simple Tokenizer that breaks up letter words.
   */
  public static final class WordTokenizer implements Tokenizer {
    /**
     * Walks back from cursor over letters, so the result is the start of the letter run ending at
     * cursor, or cursor itself when the character before it is no letter; for "ab cd" with cursor
     * 5 it returns 3, and with cursor 3 it also returns 3, a zero-length token.
     */
    @Override
    public final int findTokenStart(CharSequence text, int cursor) {
      int i = cursor;

      while (i > 0 && Character.isLetter(text.charAt(i - 1))) {
        i--;
      }
      while (i < cursor && !Character.isLetter(text.charAt(i))) {
        i++;
      }

      return i;
    }

    /**
     * Returns the index of the first non-letter at or after cursor, or the text length when
     * letters run to the end; for "foo bar" from 0 it returns 3.
     */
    @Override
    public final int findTokenEnd(CharSequence text, int cursor) {
      int i = cursor;
      int len = text.length();

      while (i < len) {
        if (!Character.isLetter(text.charAt(i))) {
          return i;
        } else {
          i++;
        }
      }

      return len;
    }

    @Override
    public final CharSequence terminateToken(CharSequence text) {
      int i = text.length();

      while (i > 0 && !Character.isLetter(text.charAt(i - 1))) {
        i--;
      }

      if (i > 0 && !Character.isLetter(text.charAt(i - 1))) {
        return text;
      } else {
        // Spanned input is rebuilt as a SpannableString with the space appended and its spans
        // copied at offsets 0 to the old length, so styling on the inserted word is kept.
        if (text instanceof Spanned) {
          SpannableString sp = new SpannableString(text + " ");
          TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
              Object.class, sp, 0);
          return sp;
        } else {
          return text + " ";
        }
      }
    }
  }

  /**
   * Reflects changes in the data set onto the suggestions popup menu content.
   */
  static final class AdapterObserver extends DataSetObserver {
    /**
     * Runs later on the view's message queue. It reads the owner and adapter again because either
     * may be gone by then, and passes the adapter's current count to updatePopupForFilter. The one
     * instance is reused for every post.
     */
    private final Runnable updateRunnable = new Runnable() {
      @Override
      public void run() {
        final CompletionTextView castView = ownerRef.get();
        if (castView == null) {
          return;
        }

        final MenuItemAdapter adapter = castView.adapter;
        if (adapter == null) {
          return;
        }

        castView.updatePopupForFilter(adapter.getCount());
      }
    };
    /**
     * Weak so that a registered observer does not keep a discarded view reachable through the
     * adapter; once the view is collected, callbacks return without acting.
     */
    private final WeakReference<CompletionTextView> ownerRef;

    private AdapterObserver(CompletionTextView view) {
      ownerRef = new WeakReference<CompletionTextView>(view);
    }

    /**
     * Defers the popup update with post instead of running it inside the adapter's change
     * notification.
     */
    @Override
    public void onChanged() {
      final CompletionTextView castView = ownerRef.get();
      if (castView == null) {
        return;
      }

      final MenuItemAdapter adapter = castView.adapter;
      if (adapter == null) {
        return;
      }

      castView.post(updateRunnable);
    }
  }

  /**
   * The constructor installs this object through super.setOnClickListener, and setOnClickListener
   * only stores the caller's listener in userClickListener, so the popup handling here always runs
   * first.
   */
  final class ViewClickListener implements View.OnClickListener {
    private View.OnClickListener userClickListener;

    private ViewClickListener() {
    }

    @Override
    public void onClick(final View view) {
      // isPopupShowing() is true only while the popup window is showing, so a click never opens a
      // closed popup. The user's own listener runs afterwards in every case.
      final boolean validInvocation = isPopupShowing();

      if (validInvocation) {
        popup.setPositionMode(1);
        if (popup.alwaysVisible || enoughToFilter()) {
          showPopup();
        }
      }

      if (userClickListener != null) {
        userClickListener.onClick(view);
      }
    }
  }

  /**
   * Forwards popup list clicks to performCompletion with the clicked view, position and id.
   */
  final class ItemClickListener implements AdapterView.OnItemClickListener {
    private ItemClickListener() {
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view,
        final int position, final long id) {
      performCompletion(view, position, id);
    }
  }

  /**
   * Declares no methods; setOnDismissListener wraps it in DismissListenerWrapper before handing it
   * to the popup.
   */
  public interface DismissListener {
  }

  private final Tokenizer tokenizer = new WordTokenizer();
  /**
   * Minimum token length in characters before enoughToFilter allows a lookup; setThreshold keeps
   * it at 1 or more.
   */
  private int threshold;
  private AdapterObserver adapterObserver;
  private MenuItemAdapter adapter;
  private final ViewClickListener clickListener;
  private final ActionPopup popup;
  /**
   * Holds the key code only while super.onKeyDown runs and is reset to KEYCODE_UNKNOWN right
   * after.
   */
  private int lastKeyCode = KeyEvent.KEYCODE_UNKNOWN;
  /**
   * When true, performCompletion hides the popup after a pick unless the popup is set always
   * visible.
   */
  private boolean dismissOnCompletion;
  private Validator validator = null;
  /**
   * Snapshot of the popup's visibility taken in onEditorStateChanged and compared in
   * onLayoutChanged to detect a popup closed since the edit.
   */
  private boolean wasPopupShowing;
  private AdapterView.OnItemClickListener onItemClickListener;
  private AdapterView.OnItemSelectedListener onItemSelectedListener;
  private int dropDownAnchorId;
  /**
   * Filter results open the popup only while this is true; hidePopup clears it, and
   * onLayoutChanged or the closing branch of updatePopupForFilter sets it again.
   */
  private boolean pendingShow;
  /**
   * True only during the insertText call in performCompletion, so editor callbacks caused by that
   * insertion are ignored.
   */
  private boolean performingCompletion;
  /**
   * Source of the stored words queried in onLayoutChanged.
   */
  private WordDbHelper suggestionDb;

  /**
   * Configures the popup before any listener can run: popup item clicks go to performCompletion,
   * width and height wrap content, and the threshold starts at 1 so a single letter is enough to
   * query words.
   */
  public CompletionTextView(final Context context, final EditorProps props, final long screenDensity,
      final KeyHandler keyHandler, String suggestionDbPath) {
    super(context, props, screenDensity, keyHandler);
    dismissOnCompletion = true;
    pendingShow = true;
    suggestionDb = new WordDbHelper(context, suggestionDbPath);

    popup = new ActionPopup(context);
    popup.popupWindow.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    popup.inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED;
    popup.setOnItemClickListener(new ItemClickListener());
    popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT, new Rect());
    popup.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    dropDownAnchorId = View.NO_ID;
    threshold = 1;
    setFocusable(true);
    clickListener = new ViewClickListener();
    // Calls super because this class's own setOnClickListener only stores a user listener inside
    // clickListener.
    super.setOnClickListener(clickListener);
  }

  /**
   * Needs a non-null adapter; the adapter's filter turns an item into the text that is inserted or
   * offered to the input method.
   */
  private CharSequence convertToString(final Object selectedItem) {
    return adapter.getFilter().convertResultToString(selectedItem);
  }

  @Override
  public CharSequence getAccessibilityClassName() {
    return CompletionTextView.class.getName();
  }

  public MenuItemAdapter getAdapter() {
    return adapter;
  }

  public int getDropDownAnchor() {
    return dropDownAnchorId;
  }

  public int getDropDownAnimationStyle() {
    return popup.popupWindow.getAnimationStyle();
  }

  public Drawable getDropDownBackground() {
    return popup.popupWindow.getBackground();
  }

  public int getDropDownHeight() {
    return popup.height;
  }

  public int getDropDownHorizontalOffset() {
    return popup.horizontalOffset;
  }

  public int getDropDownVerticalOffset() {
    // Reports 0 when the popup has its vertical offset disabled, whatever value is stored.
    return popup.verticalOffsetEnabled ? popup.verticalOffset : 0;
  }

  public int getDropDownWidth() {
    return popup.width;
  }

  public int getListSelection() {
    return popup.getSelectedItemPosition();
  }

  public AdapterView.OnItemClickListener getOnItemClickListener() {
    return onItemClickListener;
  }

  public AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
    return onItemSelectedListener;
  }

  public int getThreshold() {
    return threshold;
  }

  public Validator getValidator() {
    return validator;
  }

  /**
   * Acts only while the popup is showing. A null item logs a warning and returns before the hide
   * step, while a call with the popup already closed still reaches the hide step at the end.
   */
  private void performCompletion(final View selectedView, final int position,
      final long id) {
    if (isPopupShowing()) {
      Object selectedItem;
      // A negative position means "use the popup's current selection"; completeWithSelection passes -1
      // for the keyboard path.
      if (position < 0) {
        selectedItem = popup.getSelectedItem();
      } else {
        selectedItem = adapter.getItem(position);
      }
      if (selectedItem == null) {
        Log.w("AutoCompleteTextView",
            "performCompletion: no selected item");
        return;
      }
      // The flag brackets insertText so onEditorStateChanged and onLayoutChanged return early
      // instead of starting another lookup for the inserted word.
      performingCompletion = true;
      insertText(convertToString(selectedItem));
      performingCompletion = false;

      if (onItemClickListener != null) {
        final ActionPopup list = popup;
        View v = selectedView;
        int p = position;
        long i = id;

        // Keyboard completions carry no view or position, so the popup's selected view, position
        // and id are reported instead.
        if (v == null || p < 0) {
          v = list.getSelectedView();
          p = list.getSelectedItemPosition();
          i = list.getSelectedItemId();
        }
        onItemClickListener.onItemClick(list.listView, v, p, i);
      }
    }
    if (dismissOnCompletion && !popup.alwaysVisible) {
      hidePopup();
    }
  }

  @Override
  public void onFilterComplete(final int count) {
    updatePopupForFilter(count);
  }

  /**
   * Records whether the popup is open at the time of an edit, which onLayoutChanged uses to avoid
   * reopening a popup closed since then.
   */
  @Override
  protected final void onEditorStateChanged() {
    if (adapter == null) {
      return;
    }
    
    if (performingCompletion) {
      return;
    }

    wasPopupShowing = popup.popupWindow.isShowing();
  }

  /**
   * Runs the word lookup for the letters before the cursor: for "int fo" with the cursor at 6 and
   * threshold 1, the token starts at 4, the prefix is "fo", and the query asks for at most 20
   * words matching "fo%" in ascending order.
   */
  @Override
  protected final void onLayoutChanged() {
    if (adapter == null) {
      return;
    }

    if (performingCompletion) {
      return;
    }

    // The popup was closed since the last edit
    if (wasPopupShowing && !popup.popupWindow.isShowing()) {
      return;
    }

    if (enoughToFilter()) {
      // Re-arms showing, since hidePopup clears this flag and updatePopupForFilter shows nothing
      // until it is set again.
      pendingShow = true;

      final SpannedText spans = getText();

      if (enoughToFilter()) {
        final int end = getSelectionEnd();
        int start = tokenizer.findTokenStart(spans, end);
        String prefix = TextUtils.substring(spans, start, end);

        // Load the stored words starting with the prefix into the adapter
        final WordDbHelper db = this.suggestionDb;
        final MenuItemAdapter suggestions = this.adapter;
        suggestions.clear();
        // The prefix is bound as a query parameter; it holds only letters found by WordTokenizer,
        // so it carries no LIKE wildcard of its own. LIMIT 0,20 matches the 20-entry cap in
        // notifyInputMethodCompletions.
        final String query = "SELECT * FROM " + db.tableName
            + " WHERE " + db.columnName + " LIKE ?"
            + " ORDER BY " + db.columnName + " ASC"
            + " LIMIT 0,20";
        Cursor cursor = null;
        SQLiteDatabase database = null;
        // Cursor and database are closed in finally even when the query throws, in which case the
        // adapter keeps only the words added before the failure.
        try {
          database = db.getWritableDatabase();
          cursor = database.rawQuery(query, new String[] {prefix + "%"});
          if (cursor.moveToFirst()) {
            do {
              suggestions.add(cursor.getString(cursor.getColumnIndex(db.columnName)));
            } while (cursor.moveToNext());
          }
        } finally {
          CommonUtils.closeQuietly(cursor);
          CommonUtils.closeQuietly(database);
        }

        EditorInputView host = editorInput;
        // pointAt(start) gives the token start in layout coordinates; adding the host's window
        // position and offsetX, minus SizeUtils.size10 and clamped at 0, yields the popup's left
        // edge.
        final PointF scroll = host.view.getLayout().pointAt(start);

        final float x = scroll.x;
        final float y = scroll.y;

        final int[] locationOnScreen = new int[2];
        host.getLocationInWindow(locationOnScreen);
        final Point p = new Point((int) Math.max(0.0F, locationOnScreen[0] + x + host.offsetX - SizeUtils.size10), (locationOnScreen[1] + (int) y));
        this.setDropDownHorizontalOffset(p.x);
        // Adds half the drop-down height; with the default WRAP_CONTENT height of -2 that term is
        // -1. The filter call that follows reports back through onFilterComplete.
        this.setDropDownVerticalOffset(p.y + this.getDropDownHeight() / 2 + SizeUtils.size5);

        // Filter to perform suggesting
        adapter.getFilter().filter(prefix, this);
      } else {
        hidePopup();
        adapter.getFilter().filter(null);
      }
    } else {
      // With too few letters the popup closes unless set always visible, and filter(null) resets
      // the adapter's filter.
      if (!popup.alwaysVisible) {
        hidePopup();
      }
      adapter.getFilter().filter(null);
    }
  }

  /**
   * Receives counts from onFilterComplete and AdapterObserver. It opens the popup only with
   * matches or always-visible mode, enough letters, view and window focus, and pendingShow set;
   * otherwise it closes a showing popup and sets pendingShow again so the next matching result can
   * reopen it.
   */
  private void updatePopupForFilter(final int count) {
    // Nothing changes while the window is GONE.
    if (getWindowVisibility() == View.GONE) {
      return;
    }

    final boolean alwaysVisible = popup.alwaysVisible;
    final boolean needsLayout = enoughToFilter();

    if ((count > 0 || alwaysVisible) && needsLayout) {
      if (hasFocus() && hasWindowFocus() && pendingShow) {
        showPopup();
      }
    } else {
      if (alwaysVisible || !isPopupShowing()) return;
      hidePopup();
      pendingShow = true;
    }
  }

  /**
   * Compares the letter run before the selection end to the threshold: with threshold 1, "ab|"
   * gives 2 and passes, "ab |" gives 0 and fails, and a negative selection end fails.
   */
  private boolean enoughToFilter() {
    int end = getSelectionEnd();

    return end >= 0 && tokenizer != null
        && end - tokenizer.findTokenStart(getText(), end) >= getThreshold();
  }

  private boolean isPopupShowing() {
    return popup.popupWindow.isShowing();
  }

  /**
   * Passes position -1 so performCompletion takes the popup's selected item.
   */
  private void completeWithSelection() {
    performCompletion(null, -1, -1);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Closes the popup before detaching so it does not stay shown after the view leaves its
    // window.
    hidePopup();
    super.onDetachedFromWindow();
  }

  /**
   * Hides the popup when the view is hinted invisible, unless it is always visible.
   */
  @Override
  protected void onDisplayHint(final int hint) {
    super.onDisplayHint(hint);
    switch (hint) {
      case INVISIBLE:
        if (!popup.alwaysVisible) {
          hidePopup();
        }
        break;
    }
  }

  @Override
  protected void onFocusChanged(final boolean focused, final int direction,
      final Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    // Skip validation while the view is only temporarily detached
    if (!(AndroidVersion.atLeastSdk24() && isTemporarilyDetached())) {
      // Losing focus runs validation first, then hides the popup unless it is always visible.
      if (!focused) {
        fixInvalidText();
      }
      if (!focused && !popup.alwaysVisible) {
        hidePopup();
      }
    }
  }

  /**
   * Also clears the input method's completion list by passing null, and clears pendingShow so
   * later filter results stay hidden until something sets it again.
   */
  private void hidePopup() {
    final Object service = getContext().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    final InputMethodManager imm = (InputMethodManager) service;

    if (imm != null) {
      imm.displayCompletions(this, null);
    }

    popup.dismiss();
    pendingShow = false;
  }

  /**
   * Sends the current items to the input method first, then resolves the anchor once: the view
   * with dropDownAnchorId found from the root view, or this view when no id is set.
   */
  private void showPopup() {
    notifyInputMethodCompletions();

    if (popup.anchorView == null) {
      if (dropDownAnchorId != View.NO_ID) {
        popup.anchorView = getRootView().findViewById(dropDownAnchorId);
      } else {
        popup.anchorView = this;
      }
    }

    // Position and animation modes are set only when opening, not when an open popup is refreshed.
    if (!isPopupShowing()) {
      popup.setPositionMode(1);
      popup.animationMode = 3;
    }

    popup.show();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      popup.listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }
  }

  /**
   * Offers at most the first 20 adapter items and numbers each CompletionInfo by its index among
   * the kept items: with 5 items where item 2 is disabled, 4 completions result, numbered 0 to 3.
   */
  private void notifyInputMethodCompletions() {
    if (this.adapter != null) {
      final InputMethodManager imm = (InputMethodManager) getContext()
          .getSystemService(Context.INPUT_METHOD_SERVICE);

      if (imm != null) {
        int total = adapter.getCount();
        int completionCount = Math.min(total, 20);
        final CompletionInfo[] completions = new CompletionInfo[completionCount];
        int current = 0;

        for (int i = 0; i < completionCount; i++) {
          if (adapter.isEnabled(i)) {
            Object item = adapter.getItem(i);
            long id = adapter.getItemId(i);
            // Disabled items are skipped.
            completions[current] =
                new CompletionInfo(id, current, convertToString(item));
            current++;
          }
        }

        final CompletionInfo[] mycompletions;
        if (current != completionCount) {
          // Trim the array to the enabled items
          final int size = current;
          mycompletions = new CompletionInfo[size];

          System.arraycopy(completions, 0, mycompletions, 0, size);
        } else {
          mycompletions = completions;
        }

        imm.displayCompletions(this, mycompletions);
      }
    }
  }

  /**
   * Walks tokens from the end of the text toward the start and replaces each one the validator
   * rejects with its fixup text plus terminator; isValid gets no token, so the validator's own
   * state decides for each one. pos drops on every pass, so the loop ends: for "ab cd", pos 5
   * checks "cd" from 3, pos 3 steps to 2, then "ab" from 0 is checked and pos reaches 0.
   */
  private void fixInvalidText() {
    final Validator local = getValidator();

    if (local == null || tokenizer == null) {
      return;
    }

    final Editable editable = getText();
    int pos = getText().length();

    while (pos > 0) {
      final int termEnd = tokenizer.findTokenStart(editable, pos);

      if (termEnd == pos) {
        pos--;
        continue;
      }

      final CharSequence token = editable.subSequence(termEnd,
          tokenizer.findTokenEnd(editable, termEnd));

      if (TextUtils.isEmpty(token)) {
        editable.replace(termEnd, pos, "");
      } else {
        if (!local.isValid()) {
          final CharSequence corrected = tokenizer.terminateToken(
              local.getFixupText());

          editable.replace(termEnd, pos, corrected);
        }
      }

      pos = termEnd;
    }
  }

  /**
   * Gives the popup the first chance at the key.
   */
  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    if (popup.onKeyDown(keyCode, event)) {
      return true;
    }

    // With the popup closed, an unmodified D-pad down runs text validation.
    if (!popup.popupWindow.isShowing()) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_DOWN:
          if (event.hasNoModifiers()) {
            fixInvalidText();
          }
      }
    }

    // Tab is swallowed on key down while the popup shows and event.hasNoModifiers() holds, so onKeyUp can
    // complete with it.
    if (popup.popupWindow.isShowing() && keyCode == KeyEvent.KEYCODE_TAB
        && event.hasNoModifiers()) {
      return true;
    } else {
      lastKeyCode = keyCode;
      final boolean handled = super.onKeyDown(keyCode, event);
      lastKeyCode = KeyEvent.KEYCODE_UNKNOWN;

      // A handled key with the popup open refreshes its list.
      if (handled && popup.popupWindow.isShowing()) {
        popup.refreshList();
      }

      return handled;
    }
  }

  /**
   * Takes Back before the input method while a hideable popup is open: the first key down starts
   * tracking and is consumed, and the matching up event hides the popup only if tracked and not
   * canceled, so that press does not reach the input method.
   */
  @Override
  public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && popup.popupWindow.isShowing() && !popup.alwaysVisible) {
      if (event.getAction() == KeyEvent.ACTION_DOWN
          && event.getRepeatCount() == 0) {
        final KeyEvent.DispatcherState state = getKeyDispatcherState();
        if (state != null) {
          state.startTracking(event, this);
        }
        return true;
      } else if (event.getAction() == KeyEvent.ACTION_UP) {
        final KeyEvent.DispatcherState state = getKeyDispatcherState();
        if (state != null) {
          state.handleUpEvent(event);
        }
        if (event.isTracking() && !event.isCanceled()) {
          hidePopup();
          return true;
        }
      }
    }
    return super.onKeyPreIme(keyCode, event);
  }

  /**
   * Lets the list take the key up first only while it has a selected item; a consumed confirm key
   * dismisses it through popup.dismiss, which leaves pendingShow and the input method's list
   * unchanged.
   */
  @Override
  public boolean onKeyUp(final int keyCode, final KeyEvent event) {
    final ActionPopup list = popup;
    boolean consumed;

    // Let the list handle the key first while an item is selected
    if (list.popupWindow.isShowing() && list.listView.getSelectedItemPosition() >= 0) {
      consumed = list.listView.onKeyUp(keyCode, event);
      if (consumed && ActionPopup.isConfirmKey(keyCode)) {
        list.dismiss();
      }
    } else {
      consumed = false;
    }

    if (consumed) {
      switch (keyCode) {
        // Center, Tab and Enter complete with the current selection through completeWithSelection.
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_TAB:
        case KeyEvent.KEYCODE_ENTER:
          if (event.hasNoModifiers()) {
            completeWithSelection();
          }
          return true;

        default:
          break;
      }
    }

    // Tab arrives here as a key up after onKeyDown swallowed its key down, and completes with the
    // current selection.
    if (popup.popupWindow.isShowing() && keyCode == KeyEvent.KEYCODE_TAB
        && event.hasNoModifiers()) {
      completeWithSelection();
      return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onWindowFocusChanged(final boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (!hasFocus && !popup.alwaysVisible) {
      hidePopup();
    }
  }

  /**
   * Keeps one observer: it is unregistered from the old adapter before the field is replaced,
   * since only the old reference can remove it, then registered on the new one. Null detaches the
   * observer and empties the popup list.
   */
  public <T extends MenuItemAdapter & Filterable> void setAdapter(
      final T adapter) {
    if (adapter == null) {
      if (this.adapter != null) {
        if (adapterObserver != null) {
          this.adapter.unregisterDataSetObserver(adapterObserver);
        }
        adapterObserver = null;
      }
      popup.setAdapter((ListAdapter) null);
      this.adapter = null;
    } else {
      if (adapterObserver == null) {
        adapterObserver = new AdapterObserver(this);
      } else if (this.adapter != null) {
        this.adapter.unregisterDataSetObserver(adapterObserver);
      }

      this.adapter = adapter;
      adapter.registerDataSetObserver(adapterObserver);

      popup.setAdapter(this.adapter);
    }
  }

  /**
   * Sets whether the drop-down should stay visible instead of being hidden
   * when the text or focus changes.
   *
   * @param dropDownAlwaysVisible Whether to keep the drop-down visible.
   */
  public void setDropDownAlwaysVisible(final boolean dropDownAlwaysVisible) {
    popup.alwaysVisible = dropDownAlwaysVisible;
  }

  /**
   * Clearing anchorView makes showPopup look the anchor up by id on the next show.
   */
  public void setDropDownAnchor(final int id) {
    dropDownAnchorId = id;
    popup.anchorView = null;
  }

  public void setDropDownAnimationStyle(final int animationStyle) {
    popup.setAnimationStyle(animationStyle);
  }

  public void setDropDownBackgroundDrawable(final Drawable d) {
    popup.setBackgroundDrawable(d);
  }

  public void setDropDownBackgroundResource(final int id) {
    popup.setBackgroundDrawable(Theme.getDrawable(id, false));
  }

  public void setDropDownDismissedOnCompletion(final boolean dropDownDismissedOnCompletion) {
    dismissOnCompletion = dropDownDismissedOnCompletion;
  }

  public void setDropDownHeight(final int height) {
    popup.height = height;
  }

  public void setDropDownHorizontalOffset(final int offset) {
    popup.horizontalOffset = offset;
  }

  public void setDropDownVerticalOffset(final int offset) {
    popup.setVerticalOffset(offset);
  }

  public void setDropDownWidth(final int width) {
    popup.setWidth(width, new Rect());
  }

  public void setForceIgnoreOutsideTouch(
      final boolean forceIgnoreOutsideTouch) {
    popup.forceIgnoreOutsideTouch = forceIgnoreOutsideTouch;
  }

  public void setListSelection(final int position) {
    popup.setSelection(position);
  }

  /**
   * Does not replace the view's listener; clickListener runs the caller's listener after its popup
   * handling.
   */
  @Override
  public void setOnClickListener(final View.OnClickListener listener) {
    clickListener.userClickListener = listener;
  }

  public void setOnDismissListener(final DismissListener dismissLister) {
    final PopupWindow.OnDismissListener listener;
    if (dismissLister != null) {
      listener = DismissListenerWrapper.wrap(dismissLister);
    } else {
      listener = null;
    }
    popup.setOnDismissListener(listener);
  }

  public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
    onItemClickListener = listener;
  }

  public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
    onItemSelectedListener = listener;
  }

  /**
   * Values of 0 and below become 1; for example 0 or -3 both store 1.
   */
  public void setThreshold(int threshold) {
    if (threshold <= 0) {
      threshold = 1;
    }
    this.threshold = threshold;
  }

  public void setValidator(final Validator validator) {
    this.validator = validator;
  }

  /**
   * Called with the input method's chosen completion while the popup is open; it finds the
   * on-screen child for that position relative to the first visible row and passes it, with the
   * adapter's item id, to the popup's item click listener.
   */
  @Override
  public final void commitCompletion(final CompletionInfo completion) {
    if (isPopupShowing()) {
      final ActionPopup list = popup;
      final int position = completion.getPosition();
      if (list.popupWindow.isShowing() && list.itemClickListener != null) {
        final ActionPopup.DropDownListView listView = list.listView;
        final View child = listView.getChildAt(position - listView.getFirstVisiblePosition());
        final ListAdapter listAdapter = listView.getAdapter();
        list.itemClickListener.onItemClick(listView, child, position, listAdapter.getItemId(position));
      }
    }
  }

  /**
   * Replaces the letters before the cursor with the chosen text plus the tokenizer's terminator:
   * for "int fo|" and "foo", the range 4 to 6 becomes "foo ". Composing spans are removed first,
   * and markAsReplaced records the old letters over the region.
   */
  @Override
  public final void insertText(final CharSequence text) {
    BaseInputConnection.removeComposingSpans(getText());

    final int end = getSelectionEnd();
    int start = tokenizer.findTokenStart(getText(), end);
    final Editable content = getText();

    QwertyKeyListener.markAsReplaced(content, start, end,
        TextUtils.substring(content, start, end));
    content.replace(start, end, tokenizer.terminateToken(text));
  }
}
