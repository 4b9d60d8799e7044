/*
 * Builds a themed Android dialog whose form body is assembled in code. Callers give a title
 * through setTitleText or setTitleRes, which run setupLayout, then append check boxes, radio
 * groups, text inputs, combos, seek bars, buttons and text rows, and finally show the dialog.
 * Every add method passes through addView, which places the view in customContainer, else the row
 * opened by addRow, else contentContainer, and records it as lastAddedView. The footer OK and
 * cancel buttons and the optional header close button send their clicks to onClick, which runs
 * okListener, cancelListener or closeListener and decides whether to dismiss. Check box and radio
 * choices can be saved in AppSettings under keys that start with RADIO_. setupLayout must run
 * after the content view is set and before any method that uses the buttons or contentContainer.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;
import app.util.ViewTinter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.BaseActivity;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.AppSettings;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiButton;
import com.fenbemex.widgets.MiCombo;
import com.fenbemex.widgets.MiEditText;
import com.fenbemex.widgets.MiImageView;
import com.fenbemex.widgets.MiScrollView;
import com.fenbemex.widgets.MiSeekBar;
import com.fenbemex.widgets.MiTextView;
import com.fenbemex.widgets.NestedRadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * okButton, cancelButton and closeButton register this instance as their click listener in
 * setupLayout, so onClick sees all three.
 */
public class FormDialog extends Dialog //
		implements OnClickListener, OnKeyListener {

	/**
	 * Parent that receives added views when no row or custom container is open. It is chosen in
	 * setupLayout and is null until then, so the add methods, getTextViews and getEditTexts need
	 * setupLayout to have run.
	 */
	public ViewGroup contentContainer;

	/**
	 * Row opened by addRow. While it is non-null, addView puts new views into it side by side
	 * until clearRowContainer resets it.
	 */
	public ViewGroup rowContainer;

	/**
	 * The last view passed to addView, whichever container it went to.
	 */
	public View lastAddedView;

	/**
	 * When set, this container takes priority over both rowContainer and contentContainer in
	 * addView.
	 */
	public ViewGroup customContainer;

	/**
	 * Read by onClick. When false, a cancel-button click that has a cancelListener runs the
	 * listener and leaves the dialog open.
	 */
	public boolean dismissOnCancel = true;

	/**
	 * Read by onClick. When false, an OK click that has an okListener runs the listener without
	 * dismissing.
	 */
	public boolean dismissOnOk = true;

	private final LayoutInflater inflater;

	public final BaseActivity activity;

	/**
	 * Copy of the value passed to setCancelable, kept so updateCloseButton can show or hide the
	 * header close button.
	 */
	private boolean cancelable;

	/**
	 * Copy of the value passed to setCanceledOnTouchOutside, read by setCancelTextRes to decide
	 * whether the default cancel button is shown.
	 */
	private boolean canceledOnTouchOutside;

	/**
	 * The footer buttons are found in setupLayout and are null before it runs, so setOkText,
	 * setCancelText and the visibility setters need it first.
	 */
	MiButton okButton;

	public MiButton cancelButton;

	/**
	 * Looked up only when the theme puts a close control in the header. It stays null otherwise,
	 * and onClick and updateCloseButton both handle null.
	 */
	private android.widget.ImageView closeButton;

	public android.view.View.OnClickListener okListener;

	public android.view.View.OnClickListener cancelListener;

	public android.view.View.OnClickListener closeListener;

	/**
	 * Created once by getEditorListener and shared by every edit text in this dialog.
	 */
	private TextView.OnEditorActionListener editorActionListener;

	/**
	 * Edit text that last requested focus in createEditText. hideKeyboard passes it to
	 * AppUtils.updateKeyboard.
	 */
	EditText focusedEditText;

	/**
	 * Set by showForced and never cleared in this class, so after one forced show every later
	 * show() call also takes the debounced forced path.
	 */
	boolean forceShow;

	public FormDialog(Context context, boolean cancel) {
		// One flag sets both back-key cancel and cancel on outside touch.
		this(context, cancel, cancel);
	}

	public FormDialog(Context context, boolean cancel, boolean cancelTouch) {
		// The window style is picked from the animations setting.
		this(context, cancel, cancelTouch, AppImpl.settings.getAnimations() ? R.style.Dialog : R.style.Dialog_NoAnimation);
	}

	private FormDialog(Context context, boolean cancel, boolean cancelTouch, int windowAnim) {
		super(context, windowAnim);
		// The cast means the context must be a BaseActivity. show() also reads and writes the
		// activity's startTime.
		this.activity = (BaseActivity) context;
		// Window features must be requested before a content view is set, and this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Runs before setCancelable. closeButton is still null here, so the updateCloseButton
		// calls inside both overrides do nothing until setupLayout finds the button.
		setCanceledOnTouchOutside(cancelTouch);
		setCancelable(cancel);
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Wraps the character set and the flag in a TextInputFilter. The noSlash and noFileName
	 * helpers below pass false.
	 */
	public static InputFilter createCharFilter(final String chars, final boolean enabled) {
		return new TextInputFilter(chars, enabled);
	}

	/**
	 * Builds a themed check box without attaching it. When prefKey is non-empty, the first state
	 * comes from AppSettings.getRadioFlag, and each change is written back as boolean
	 * RADIO_<prefKey> and committed. With an empty or null key, defChecked is used and nothing is
	 * stored. The supplied listener runs after the save.
	 */
	final CheckBox createCheckBox(final String prefKey, int id, String text, boolean defChecked, //
			final OnCheckedChangeListener checkListener, int margin) {

		LinearLayout.LayoutParams checkWrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		checkWrapParams.topMargin = SizeUtils.size2;
		checkWrapParams.bottomMargin = SizeUtils.size2;

		checkWrapParams.leftMargin = margin;
		checkWrapParams.rightMargin = margin;
		CheckBox checkBox = new CheckBox(activity);
		checkBox.setTypeface(Theme.popupFont);
		checkBox.setId(id);
		checkBox.setEnabled(true);
		checkBox.setText(text);
		checkBox.setTextColor(Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));
		checkBox.setButtonDrawable(Theme.getCheckBoxBackground());
		checkBox.setLayoutParams(checkWrapParams);
		checkBox.setGravity(Gravity.CENTER_VERTICAL);
		checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.primaryTextSize);

		defChecked = !TextUtils.isEmpty(prefKey) ? AppImpl.settings.getRadioFlag(prefKey, defChecked) : defChecked;
		checkBox.setChecked(defChecked);
		checkBox.setPadding(checkBox.getPaddingLeft(), SizeUtils.size5, SizeUtils.size5, SizeUtils.size5);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean checked) {
				if (!TextUtils.isEmpty(prefKey)) {
					AppSettings settings = AppImpl.settings;
					settings.editor.putBoolean("RADIO_".concat(String.valueOf(prefKey)), checked);
					settings.editor.commit();
				}
				if (checkListener != null) {
					checkListener.onCheckedChanged(btn, checked);
				}
			}
		});
		return checkBox;
	}

	/**
	 * Every add-check-box path comes through here to addCheckBoxWithMargin, which passes a null
	 * key, so none of them persist the checked state.
	 */
	private CheckBox addCheckBoxRow(int id, String text, boolean defChecked, //
			OnCheckedChangeListener checkListener, int margin) {
		return addCheckBoxWithMargin(id, text, defChecked, checkListener, margin);
	}

	/**
	 * The label comes from the string resource with the same id as the button, so each id must
	 * also be a text resource.
	 */
	private RadioButton createRadioButton(int id, int textColor, android.widget.LinearLayout.LayoutParams params) {
		RadioButton radioButton = new RadioButton(activity);
		radioButton.setTypeface(Theme.popupFont);
		radioButton.setId(id);
		radioButton.setText(ResourceHelper.getText(id));
		radioButton.setTextColor(textColor);
		radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.primaryTextSize);
		radioButton.setButtonDrawable(Theme.getRadioBackground());
		radioButton.setLayoutParams(params);
		radioButton.setGravity(Gravity.CENTER_VERTICAL);
		int i = SizeUtils.size5;
		radioButton.setPadding(radioButton.getPaddingLeft(), i, i, SizeUtils.size5);
		return radioButton;
	}

	/**
	 * Casts the view found under v to TextView, so id must name a TextView inside v. The popup
	 * font is applied before the text is set.
	 */
	static TextView findTextView(View v, int id, String s) {
		TextView textView = (TextView) v.findViewById(id);
		textView.setTypeface(Theme.popupFont);
		textView.setText(s);
		return textView;
	}

	/**
	 * Adds the field with withRefresh and withoutLabel both false, so it gets no extra weight and
	 * keeps the default gravity.
	 */
	private FormDialog addTextInputRow(int fid, String def, boolean enabled, int inputType, String hint, //
			InputFilter[] filter, String appendText, int selStart, int selEnd, boolean single, int width, TextWatcher callback) {

		return addTextInputFull(fid, def, enabled, inputType, hint, filter, appendText, selStart, selEnd, single, width, callback, false, false);
	}

	/**
	 * The resource text for fid becomes the first string argument of addTextInputWithWrap, which
	 * ends up as the field hint. The hint argument ends up as the initial text, following
	 * createEditText's parameter order.
	 */
	private FormDialog addTextInputByResource(int fid, boolean enabled, int inputType, String hint, //
			InputFilter[] filter, String appendText, int selStart, int selEnd, boolean single, boolean fill, TextWatcher callback) {

		String def = ResourceHelper.getText(fid);
		return addTextInputWithWrap(fid, def, enabled, inputType, hint, filter, appendText, selStart, selEnd, single, fill, callback);
	}

	/**
	 * Passes withoutLabel true to addInputFull. That value reaches addTextInputByResource as fill,
	 * so the field spans the full width.
	 */
	private FormDialog addTypedTextInput(int id, int inputType, String hint, InputFilter[] filter, int selStart, int selEnd, boolean single) {
		return addInputFull(id, inputType, hint, filter, null, selStart, selEnd, single, true, null);
	}

	/**
	 * Styles the inflated dialog layout and wires the footer. minWidth is raised to at least 40%
	 * of the display width: a 1080 px display gives 432, so a request of 300 becomes 432.
	 * contentContainer is the scroll view's first child, then the items_holder view, then the body
	 * itself, checked in that order. Every lookup uses findViewById, so the content view must
	 * already be set.
	 */
	final FormDialog setupLayout(String title, int minWidth) {
		ViewGroup dialogView = (ViewGroup) findViewById(R.id.dialog_view);
		if (dialogView != null) {
			int min = (int) (AppImpl.getDisplaySize().x / 2.5f);
			minWidth = Math.max(minWidth, min);
			dialogView.setMinimumWidth(minWidth);
		}
		ViewGroup bodyViewGroup = (ViewGroup) findViewById(R.id.body_view);
		ViewTinter.resetBackground(bodyViewGroup);
		ViewTinter.setBackground(bodyViewGroup, Theme.getDrawable(R.drawable.bg_dialog_body, false));
		View itemOrScroll = bodyViewGroup.getChildAt(0);
		if (itemOrScroll instanceof MiScrollView) {
			// The scroll view fills its viewport so short forms still stretch to the body height.
			contentContainer = (ViewGroup) ((ViewGroup) itemOrScroll).getChildAt(0);
			((MiScrollView) itemOrScroll).setFillViewport(true);
		} else if (itemOrScroll.getId() == R.id.items_holder) {
			contentContainer = (ViewGroup) itemOrScroll;
		} else {
			contentContainer = bodyViewGroup;
		}
		// List and scanner dialogs do not get the extra size10 + size3 horizontal padding added on
		// both sides here.
		if (!(this instanceof ListDialog) && !(this instanceof ScannerDialog)) {
			contentContainer.setPadding(contentContainer.getPaddingLeft() + SizeUtils.size10 + SizeUtils.size3, //
					contentContainer.getPaddingTop(), //
					contentContainer.getPaddingRight() + SizeUtils.size10 + SizeUtils.size3, //
					contentContainer.getPaddingBottom() //
			);
		}

		ViewGroup footerViewGroup = (ViewGroup) findViewById(R.id.dialog_footer);
		ViewTinter.setBackground(footerViewGroup, Theme.getDrawable(R.drawable.bg_dialog_footer, false));
		// Only the footer's left padding grows, by size10 + size5.
		footerViewGroup.setPadding(SizeUtils.size10 + SizeUtils.size5 + footerViewGroup.getPaddingLeft(), footerViewGroup.getPaddingTop(), footerViewGroup.getPaddingRight(), footerViewGroup.getPaddingBottom());
		
		// Recolours every text view already in the body. Views added later get their colour from
		// their own create methods.
		setTextColorRecursive(bodyViewGroup, Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));
		setHeaderText(title);
		ViewTinter.setBackground(findViewById(R.id.button_separator), Theme.getDrawable(R.drawable.dialog_button_separator, true));
		android.widget.LinearLayout.LayoutParams buttonParams;
		// Right-aligned footers use wrap-content buttons with no weight. Otherwise, zero width
		// with weight 1 makes the two buttons split the footer evenly.
		if (Theme.dialogFooterRight) {
			buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonParams.weight = 0.0f;
		} else {
			buttonParams = new LinearLayout.LayoutParams(0, -2);
			buttonParams.weight = 1.0f;
		}

		// Both buttons share the same LayoutParams instance.
		okButton = (MiButton) findViewById(R.id.ok);
		okButton.setTypeface(Theme.titleFont);
		okButton.setLayoutParams(buttonParams);
		// Sets the default labels. setCancelTextRes also decides the cancel button's visibility
		// from canceledOnTouchOutside and the theme.
		setOkTextRes(R.string.ok);

		cancelButton = (MiButton) findViewById(R.id.cancel);
		cancelButton.setTypeface(Theme.titleFont);
		cancelButton.setLayoutParams(buttonParams);
		setCancelTextRes(R.string.cancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// The close button exists only for themes with a header close. Its visibility follows
		// cancelable through updateCloseButton.
		if (Theme.dialogCloseInHeader) {
			closeButton = (android.widget.ImageView) findViewById(R.id.close);
			ViewTinter.setBackground(closeButton, Theme.getHighlightedEmptyDrawable());
			closeButton.setImageDrawable(Theme.getDrawable(R.drawable.icon_cancel, false));
			closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			closeButton.setOnClickListener(this);
			updateCloseButton();
		}
		return this;
	}

	/**
	 * Builds a clickable themed text row without attaching it. When args is null, the text is the
	 * plain resource for id; otherwise it is the formatted string with args, and an empty args
	 * array still takes the formatted path. The icon goes on the start side: the left slot in
	 * left-to-right layouts and the right slot in right-to-left layouts.
	 */
	private MiTextView createClickableText(int id, View.OnClickListener clickListener, Drawable iconDrawable, boolean bold, int topMargin, int width, Object... args) {

		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -2, 16.0f);
		params.topMargin = topMargin;
		params.bottomMargin = SizeUtils.size3;

		MiTextView textView = new MiTextView(activity);
		textView.setId(id);
		textView.setText(args != null ? ResourceHelper.getString(id, args) : ResourceHelper.getText(id));
		textView.setTextColor(Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));
		textView.setLayoutParams(params);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.primaryTextSize);
		if (bold) {
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
		}
		if (clickListener != null) {
			textView.setOnClickListener(clickListener);
		}
		if (iconDrawable != null) {
			textView.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.isRtl ? null : iconDrawable, null, ResourceHelper.isRtl ? iconDrawable : null, null);
		}
		return textView;
	}

	/**
	 * The separator is shown only when both footer buttons are visible.
	 */
	private void updateButtonSeparator() {
		if (okButton.getVisibility() == View.GONE || cancelButton.getVisibility() == View.GONE) {
			findViewById(R.id.button_separator).setVisibility(View.GONE);
		} else {
			findViewById(R.id.button_separator).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the close button only while the dialog is cancelable. Does nothing before setupLayout
	 * has found the button.
	 */
	private void updateCloseButton() {
		if (closeButton != null) {
			closeButton.setVisibility(cancelable ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Called from onClick and dismiss with the last focused field, which is null when no field
	 * asked for focus.
	 */
	private void hideKeyboard() {
		AppUtils.updateKeyboard(activity, focusedEditText, false);
	}

	public static InputFilter[] noSlashFilters() {
		return new InputFilter[] { createCharFilter("/", false) };
	}

	public static InputFilter[] noFileNameFilters() {
		return new InputFilter[] { createCharFilter("\\/:*?\"<>|", false) };
	}

	/**
	 * Returns the same filter set as noFileNameFilters.
	 */
	public static InputFilter[] nameFilters() {
		return noFileNameFilters();
	}

	// Returns "" to reject the input if it contains one of the chars (or, when exclude is set, any char outside them)
	final static CharSequence filterChars(String allowedChars, boolean exclude, CharSequence source, int start, int end) {
		// Stops at the first offending character in source[start, end) and rejects the whole
		// chunk. Returning null lets the InputFilter contract accept the chunk unchanged. With
		// exclude false and allowedChars "/", source "a/b" returns "" at index 1. With exclude
		// true and allowedChars "0123456789", "12a" returns "" at index 2, while "123" returns
		// null.
		for (int i = start; i < end; i++) {
			boolean contains = allowedChars.contains(Character.toString(source.charAt(i)));
			boolean shouldBlock = false;
			if (!exclude && contains) {
				shouldBlock = true;
			} else if (exclude && !contains) {
				shouldBlock = true;
			}
			if (shouldBlock) {
				return "";
			}
		}
		return null;
	}

	/**
	 * Collects only direct RadioButton children. The buttons of a horizontal group from
	 * addRadioGroup sit inside row layouts, so none of them are returned.
	 */
	public static List<RadioButton> getRadioButtons(RadioGroup radioGroup) {
		final int max = radioGroup.getChildCount();
		final List<RadioButton> buttons = new ArrayList<RadioButton>();
		for (int i = 0; i < max; i++) {
			View out = radioGroup.getChildAt(i);
			if (out instanceof RadioButton) {
				buttons.add((RadioButton) out);
			}
		}
		return buttons;
	}

	/**
	 * Returns true when the field is empty, after focusing it and showing the message, so callers
	 * stop on true. A non-empty field returns false with no side effects.
	 */
	public static boolean requireNonEmpty(Context c, EditText focusView, int msgID) {
		if (TextUtils.isEmpty(focusView.getText())) {
			focusView.requestFocus();
			focusView.requestFocusFromTouch();
			AppUtils.showToast(c, Integer.valueOf(msgID));
			return true;
		}
		return false;
	}

	/**
	 * Searches the subtree of child's grandparent. child needs two ancestors, and the second must
	 * be a View, or the cast fails.
	 */
	public static View findViewFromGrandparent(View child, int id) {
		View grandParent = (View) child.getParent().getParent();
		return grandParent.findViewById(id);
	}

	public static View findView(View child, int id) {
		return findViewFromGrandparent(child, id);
	}

	/**
	 * Gives the same result as requireNonEmpty: true means the field is empty.
	 */
	public static boolean isInvalid(Context c, EditText focusView, int msgID) {
		return requireNonEmpty(c, focusView, msgID);
	}

	public static boolean isInputEmpty(Context c, EditText focusView, int msgID) {
		return requireNonEmpty(c, focusView, msgID);
	}

	/**
	 * The enabled argument is used as the initial checked state.
	 */
	public final CheckBox addCheckBox(int fid, String text, boolean enabled, OnCheckedChangeListener callback) {
		return addCheckBoxRow(fid, text, enabled, callback, 0);
	}

	/**
	 * Passes a null preference key, so the checked state is not persisted. The box goes through
	 * addView like every other row.
	 */
	public final CheckBox addCheckBoxWithMargin(int id, String text, boolean defChecked, final OnCheckedChangeListener checkListener, int margin) {
		CheckBox checkBox = createCheckBox(null, id, text, defChecked, checkListener, margin);
		addView(checkBox, null);
		return checkBox;
	}

	/**
	 * The label comes from the resource with the same id, and the box starts unchecked.
	 */
	public final CheckBox addCheckBoxFromRes(int fid) {
		String s = ResourceHelper.getText(fid);
		return addCheckBoxRow(fid, s, false, null, 0);
	}

	public final FormDialog addCheckBoxNamed(int fid, String text, boolean enabled, OnCheckedChangeListener callback) {
		addCheckBoxRow(fid, text, enabled, callback, 0);
		return this;
	}

	public final FormDialog addCheckBoxWithMarginRes(int fid, int margin) {
		String text = ResourceHelper.getText(fid);
		addCheckBoxRow(fid, text, false, null, margin);
		return this;
	}

	public final FormDialog addCheckBoxWithListener(int fid, OnCheckedChangeListener callback) {
		String text = ResourceHelper.getText(fid);
		addCheckBoxRow(fid, text, false, callback, 0);
		return this;
	}

	/**
	 * A length of zero or less adds no filter. The resource text for fid becomes the field hint,
	 * and focus makes the field request focus and become focusedEditText.
	 */
	public final FormDialog addLengthLimitedInput(int fid, int inputType, int length, boolean focus) {
		String def = ResourceHelper.getText(fid);
		InputFilter lengthFilter = length > 0 ? new InputFilter.LengthFilter(length) : null;
		InputFilter[] lengthFilters = lengthFilter != null ? new InputFilter[] { lengthFilter } : null;
		return addTextInputWithWrap(fid, def, true, inputType, null, lengthFilters, null, -1, -1, focus, true, null);
	}

	/**
	 * Here the hint argument lands in the hint slot, so the field starts empty with that hint. The
	 * maxLength filter applies to all input.
	 */
	public final FormDialog addLengthLimitedTextInput(int fid, String hint, int maxLength) {
		return addTextInputWithWrap(fid, hint, true, -1, null, new InputFilter[] { new InputFilter.LengthFilter(maxLength) }, null, -1, -1, false, true, null);
	}

	/**
	 * val becomes the initial text and the resource text for fid becomes the hint. No filters,
	 * selection or focus are applied.
	 */
	public final FormDialog addInput(int fid, int inputType, String val) {
		return addInputWithType(fid, inputType, val, -1, -1, false);
	}

	/**
	 * appendEmptyLine travels down to createEditText's requestFocus parameter.
	 */
	public final FormDialog addInputWithType(int fid, int inputType, String val, int selStart, int selEnd, boolean appendEmptyLine) {
		return addInputWithFilters(fid, inputType, val, null, selStart, selEnd, appendEmptyLine);
	}

	public final FormDialog addInputWithFilters(int fid, int inputType, String val, InputFilter[] filters, int selStart, int selEnd, boolean appendEmptyLine) {
		return addTypedTextInput(fid, inputType, val, filters, selStart, selEnd, appendEmptyLine);
	}

	/**
	 * charWhiteList becomes a DigitsKeyListener that limits typeable characters. withoutLabel
	 * selects full width through the fill flag.
	 */
	public final FormDialog addInputFull(int fid, int inputType, String val, InputFilter[] filters, String charWhiteList, int selStart, int selEnd, boolean appendEmptyLine, boolean withoutLabel, TextWatcher textWatcher) {
		return addTextInputByResource(fid, true, inputType, val, filters, charWhiteList, selStart, selEnd, appendEmptyLine, withoutLabel, textWatcher);
	}

	/**
	 * The text comes from the resource with the same id as the button.
	 */
	public final FormDialog addButton(int fid, View.OnClickListener onClickListener) {
		String text = ResourceHelper.getText(fid);
		return addButtonText(fid, text, onClickListener);
	}

	/**
	 * Builds a combo with width -1 and no item listener. The list is copied into an array first.
	 */
	public final FormDialog addChoiceList(int fid, int defSelect, List<?> items) {
		return addComboWithItems(fid, defSelect, items.toArray(new Object[items.size()]), -1, null, false);
	}

	/**
	 * Works like addChoiceList but with width -2 and an item-click listener.
	 */
	public final FormDialog addComboList(int fid, int defSelect, List<?> items, AdapterView.OnItemClickListener onItemClickListener) {
		return addComboWithItems(fid, defSelect, items.toArray(new Object[items.size()]), -2, onItemClickListener, false);
	}

	/**
	 * Passes width -1 to addButtonWithIcon.
	 */
	public final FormDialog addButtonAutoWidth(int fid, View.OnClickListener onClickListener, Drawable drawable, boolean boldText, int topMargin, Object... args) {
		return addButtonWithIcon(fid, onClickListener, drawable, boldText, topMargin, -1, args);
	}

	public final FormDialog addButtonWithIcon(int fid, View.OnClickListener onClickListener, Drawable drawable, boolean boldText, int topMargin, int width, Object... args) {
		MiTextView button = createClickableText(fid, onClickListener, drawable, boldText, topMargin, width, args);
		addView(button, null);
		return this;
	}

	public final FormDialog addButtonText(int fid, CharSequence text, View.OnClickListener onClickListener) {
		return addButtonWithDrawable(fid, text, onClickListener, null, null);
	}

	/**
	 * Adds bold, unclickable text from the resource with a size10 top margin. The explicit null
	 * args array makes createClickableText use the plain resource text.
	 */
	public final FormDialog addButtonPlaceholder(int fid) {
		return addButtonAutoWidth(fid, null, null, true, SizeUtils.size10, (Object[]) null);
	}

	/**
	 * inputType -1 keeps the layout's own input type.
	 */
	public final FormDialog addTextInputSimple(int fid, int maxLength, boolean appendEmptyLine) {
		return addLengthLimitedInput(fid, -1, maxLength, appendEmptyLine);
	}

	public final FormDialog addInputFromRes(int fid) {
		return addInput(fid, -1, null);
	}

	/**
	 * The resource text for fid becomes the hint and the hint argument becomes the initial text.
	 * The field is enabled, gets weight 1 and keeps the default gravity.
	 */
	public final MiEditText addCapitalizedInput(int fid, String hint) {
		return createAndAddEditText(fid, ResourceHelper.getText(fid), true, 8193, hint, null, null, -1, -1, false, -1, null, true, false);
	}

	/**
	 * Uses bottom margin size10, no top margin, gravity 16 and width -1.
	 */
	public final FormDialog addButtonWithDrawable(int fid, CharSequence text, final View.OnClickListener clickListener, Drawable drawable, Object tag) {
		return addButtonWithLayout(fid, text, clickListener, drawable, tag, SizeUtils.size10, 0, 16, -1);
	}

	public final FormDialog addButtonWithLayout(int id, CharSequence text, final View.OnClickListener clickListener, Drawable drawable, Object tag, int bottomMargin, int topMargin, int gravity, int width) {
		createButtonView(id, text, clickListener, drawable, tag, bottomMargin, topMargin, gravity, width);
		return this;
	}

	/**
	 * Uses width -1.
	 */
	public final FormDialog addTextRow(int id, CharSequence text, boolean appendEmptyLine) {
		return addTextRowWithGravity(id, text, appendEmptyLine, -1);
	}

	/**
	 * appendEmptyLine is passed on as highlightLabel, which skips the key/value colouring in
	 * createKeyValueText when true.
	 */
	public final FormDialog addTextRowWithGravity(int id, CharSequence text, boolean appendEmptyLine, int width) {
		addTextWithWidth(id, text, appendEmptyLine, width);
		return this;
	}

	/**
	 * hint becomes the field hint and appendText becomes the initial text. Input is capped at 500
	 * characters.
	 */
	public final FormDialog addLimitedTextInput(int fid, String hint, int inputType, String appendText) {
		return addTextInputWithWrap(fid, hint, true, inputType, appendText, new InputFilter[] { new InputFilter.LengthFilter(500) }, null, -1, -1, false, true, null);
	}

	/**
	 * Numeric field with the resource text as hint and the hint argument as initial text. It is
	 * capped at maxLength and gets weight 1 and centred text.
	 */
	public final FormDialog addLimitedNumberInput(int fid, String hint, int maxLength, int width) {
		return addTextInputFull(fid, ResourceHelper.getText(fid), true, InputType.TYPE_CLASS_NUMBER, hint, new InputFilter[] { new InputFilter.LengthFilter(maxLength) }, null, -1, -1, false, width, null, true, true);
	}

	/**
	 * inputType -1 keeps the layout type and the field spans the full width. The hint argument
	 * becomes the initial text, as in addTextInputByResource.
	 */
	public final FormDialog addTextInputNoFilter(int fid, boolean enabled, String hint, boolean appendEmptyLine) {
		return addTextInputByResource(fid, enabled, -1, hint, null, null, -1, -1, appendEmptyLine, true, null);
	}

	/**
	 * fill chooses match-parent or wrap-content width; nothing else is changed.
	 */
	public final FormDialog addTextInputWithWrap(int fid, String def, boolean enabled, int inputType, String hint, //
			InputFilter[] filter, String appendText, int selStart, int selEnd, boolean single, boolean fill, TextWatcher callback) {
		return addTextInputRow(fid, def, enabled, inputType, hint, filter, appendText, selStart, selEnd, single, fill ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, callback);
	}

	/**
	 * Arguments go straight to createAndAddEditText, whose second and fifth parameters are hint
	 * and text. So def becomes the hint, hint the initial text, appendText the character whitelist
	 * and single the focus request.
	 */
	public final FormDialog addTextInputFull(int fid, String def, boolean enabled, int inputType, String hint, //
			InputFilter[] filter, String appendText, int selStart, int selEnd, boolean single, int width, //
			TextWatcher callback, boolean withRefresh, boolean withoutLabel) {

		createAndAddEditText(fid, def, enabled, inputType, hint, filter, appendText, selStart, selEnd, single, width, callback, withRefresh, withoutLabel);
		return this;
	}

	/**
	 * Selects the first option.
	 */
	public final FormDialog addChoiceItems(int fid, Object[] options) {
		return addComboWithItems(fid, 0, options, -1, null, false);
	}

	public final FormDialog addComboWithItems(int fid, int defSelect, Object[] options, int width, android.widget.AdapterView.OnItemClickListener lsnr, boolean owbr) {
		createCombo(fid, defSelect, options, width, lsnr, owbr);
		return this;
	}

	/**
	 * Builds and attaches a MiCombo. The selection is applied after the items are set, so
	 * defSelect indexes into options.
	 */
	public final MiCombo createCombo(int fid, int defSelect, Object[] options, int width, android.widget.AdapterView.OnItemClickListener lsnr, boolean owbr) {
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -2, 16.0f);
		MiCombo combo = new MiCombo(activity);
		combo.setId(fid);
		combo.setLayoutParams(params);
		combo.setTextColor(Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));
		combo.setItems(options, lsnr, owbr);
		combo.setSelection(defSelect);
		addView(combo, null);
		return combo;
	}

	/**
	 * Only stores the listener; onClick runs it when the OK button is clicked.
	 */
	public final FormDialog setOkListener(View.OnClickListener onClickListener) {
		okListener = onClickListener;
		return this;
	}

	/**
	 * Uses an equal margin on all four sides and passes the params to addView explicitly.
	 */
	public final FormDialog addViewWithMargin(View view, int width, int height, int margin) {
		android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height, 17.0f);
		layoutParams.leftMargin = margin;
		layoutParams.topMargin = margin;
		layoutParams.rightMargin = margin;
		layoutParams.bottomMargin = margin;
		addView(view, layoutParams);
		return this;
	}

	/**
	 * A null text clears the label. Otherwise the label is upper-cased when the theme asks for
	 * uppercase buttons.
	 */
	public final FormDialog setOkText(CharSequence text) {
		String label = text == null ? null : (Theme.uppercaseButtons ? text.toString().toUpperCase() : text.toString());
		okButton.setText(label);
		return this;
	}

	public final FormDialog setPositiveButton(int textRes) {
		return setOkTextRes(textRes);
	}

	public final FormDialog setNegativeButton(int textRes) {
		return setCancelTextRes(textRes);
	}

	/**
	 * With visible the keyboard opens together with the dialog, for dialogs that start with typing.
	 */
	public final FormDialog setSoftInputVisible(boolean visible) {
		getWindow().setSoftInputMode(visible ? android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				: android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		return this;
	}

	public final FormDialog setPositiveVisible(boolean visible) {
		return setOkVisible(visible);
	}

	public final FormDialog setNegativeVisible(boolean visible) {
		return setCancelVisible(visible);
	}

	public final FormDialog setOkTextRes(int textRes) {
		String text = ResourceHelper.getText(textRes);
		setOkText(text);
		return this;
	}

	/**
	 * Setting a title runs the whole layout setup with the default minimum width. Each call adds
	 * the container, footer and header padding again, so repeated calls widen them.
	 */
	final FormDialog setTitleText(String title) {
		return setupLayout(title, SizeUtils.minDialogWidth);
	}

	protected final FormDialog setTitleRes(int titleRes) {
		String text = ResourceHelper.getText(titleRes);
		return setTitleText(text);
	}

	public final TextView setTextResource(int tvId, int resId) {
		String text = ResourceHelper.getText(resId);
		return setTextById(tvId, text);
	}

	/**
	 * tvId must name a TextView in the dialog's content.
	 */
	public final TextView setTextById(int tvId, String text) {
		TextView tv = (TextView) findViewById(tvId);
		tv.setTypeface(Theme.popupFont);
		tv.setText(text);
		return tv;
	}

	/**
	 * withPrompt decides whether the field is enabled. hint and text become the hint and the
	 * initial text.
	 */
	public final MiEditText addEditText(int id, String hint, String text, boolean withPrompt) {
		return createAndAddEditText(id, hint, withPrompt, -1, text, null, null, -1, -1, false, -1, null, false, false);
	}

	/**
	 * Creates the field and attaches it with addView.
	 */
	public final MiEditText createAndAddEditText(int id, String hint, boolean withPrompt, int inputType, String text, InputFilter[] filter, String charWhiteList, int selectionStart, int selectionEnd, boolean isTextAreaWrap, int width, TextWatcher watcher, boolean withRefresh, boolean withoutLabel) {
		MiEditText editText = createEditText(id, hint, withPrompt, inputType, text, filter, charWhiteList, selectionStart, selectionEnd, isTextAreaWrap, width, watcher, withRefresh, withoutLabel);
		addView(editText, null);
		return editText;
	}

	/**
	 * Inflates and configures an edit text without attaching it. By position: prompt is the hint,
	 * enabled toggles editing, type -1 keeps the layout's input type and s is the initial text.
	 * whiteList limits typeable characters, requestFocus makes it the focused field, fillWeight
	 * adds weight 1 and auto centres the text horizontally.
	 */
	@SuppressLint("ClickableViewAccessibility")
	final MiEditText createEditText(final int id, final String prompt, final boolean enabled, int type, String s, InputFilter[] arr, String whiteList, int selStart, int selEnd, boolean requestFocus, int width, TextWatcher textWatcher, final boolean fillWeight, boolean auto) {
		final android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(width, -2, 16.0f);
		lp.bottomMargin = SizeUtils.size10;
		if (fillWeight) {
			lp.weight = 1.0f;
		}
		// Inflated with a null parent, so the layout params are set by hand just below.
		final MiEditText editText = (MiEditText) inflater.inflate(R.layout.text_input, null);
		editText.setLayoutParams(lp);
		editText.setId(id);
		if (auto) {
			editText.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		// Filters replace the layout's own filters only when an array is given.
		if (arr != null) {
			editText.setFilters(arr);
		}
		// A negative type keeps the input type from the text_input layout.
		if (type >= 0) {
			editText.setInputType(type);
			// Multi-line fields grow to 10 lines and align text to the top.
			if ((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE) {
				editText.setMaxLines(10);
				editText.setGravity(editText.getGravity() | Gravity.TOP);
			}
		}
		// A DigitsKeyListener accepts only the listed characters from the keyboard.
		if (!TextUtils.isEmpty(whiteList)) {
			editText.setKeyListener(DigitsKeyListener.getInstance(whiteList));
		}
		// The text is set before the selection check, because that check measures this text.
		if (!TextUtils.isEmpty(s)) {
			editText.setText(s);
		}
		if (!TextUtils.isEmpty(prompt)) {
			editText.setHint(prompt);
		}
		if (textWatcher != null) {
			editText.addTextChangedListener(textWatcher);
		}
		// Selection applies only when 0 <= selStart <= selEnd <= text length, so the -1 defaults
		// skip it. For "report.txt" (length 10), a range of 0..6 is applied and 0..12 is skipped.
		// Any failure of setSelection is swallowed.
		if (selStart >= 0 && selEnd >= 0 && selEnd >= selStart && editText.getText().length() >= selEnd) {
			try {
				editText.setSelection(selStart, selEnd);
			} catch (Throwable th) {

			}
		}
		TextView.OnEditorActionListener onEditorActionListener = getEditorListener();
		editText.setOnEditorActionListener(onEditorActionListener);
		if (!enabled) {
			editText.setEnabled(false);
		}
		// Focus is requested before the view is attached, and a HintRunnable is posted on the view
		// 300 ms later.
		if (requestFocus) {
			focusedEditText = editText;
			focusedEditText.requestFocus();
			editText.postDelayed(new HintRunnable(this), 300L);
		}
		return editText;
	}

	/**
	 * width and height go straight into the params, and the click listener is set even when null.
	 */
	public final MiImageView addImageButton(int fid, Drawable normalBg, Drawable image, int width, int height, View.OnClickListener onClickListener) {
		android.widget.LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, height);
		MiImageView imageBtn = new MiImageView(activity);
		imageBtn.setId(fid);
		if (normalBg != null) {
			ViewTinter.setBackground(imageBtn, normalBg);
		}
		if (image != null) {
			imageBtn.setImageDrawable(image);
		}
		imageBtn.setOnClickListener(onClickListener);
		imageBtn.setLayoutParams(linearParams);
		imageBtn.setAdjustViewBounds(true);
		imageBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		addView(imageBtn, null);
		return imageBtn;
	}

	/**
	 * Thumb and progress drawables come from the theme, and the change listener is set even when
	 * null.
	 */
	public final MiSeekBar addSeekBar(int id, int max, int progress, SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16.0f);
		params.bottomMargin = SizeUtils.size10;
		MiSeekBar sbar = (MiSeekBar) inflater.inflate(R.layout.seekbar, null);
		sbar.setId(id);
		sbar.setLayoutParams(params);
		sbar.setMax(max);
		sbar.setProgress(progress);
		sbar.setThumb(Theme.getDrawable(R.drawable.progress_handle, false));
		sbar.setProgressDrawable(Theme.getProgressDrawable());
		sbar.setOnSeekBarChangeListener(seekBarChangeListener);
		addView(sbar, null);
		return sbar;
	}

	/**
	 * Adds a horizontal row and makes it the target of later addView calls until
	 * clearRowContainer. The row is attached through addView itself, so calling addRow while
	 * another row is open nests the new row inside it. An id of zero or less leaves the row
	 * without an id.
	 */
	public final ViewGroup addRow(int id) {
		android.widget.LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16.0f);
		LinearLayout linear = new LinearLayout(activity);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		linear.setLayoutParams(linearParams);
		if (id > 0) {
			linear.setId(id);
		}
		addView(linear, null);
		rowContainer = linear;
		return rowContainer;
	}

	/**
	 * Later views go back to contentContainer, or to customContainer when it is set.
	 */
	public final FormDialog clearRowContainer() {
		rowContainer = null;
		return this;
	}

	/**
	 * Uses a bottom margin of size3.
	 */
	public final MiTextView addTextWithWidth(int id, CharSequence text, boolean highlightLabel, int width) {
		return addTextWithMargins(id, text, highlightLabel, width, SizeUtils.size3);
	}

	public final MiTextView addTextWithMargins(int id, CharSequence text, boolean highlightLabel, int width, int margins) {
		MiTextView textView = createKeyValueText(id, text, highlightLabel, width, margins);
		addView(textView, null);
		return textView;
	}

	/**
	 * Builds a text view without attaching it. Unless highlightLabel is true or the text is empty,
	 * the part after the first colon is drawn in the secondary colour at medium size. For "Size:
	 * 12 KB" the colon is at index 4, so the span covers 5..11. Text with no colon, or with the
	 * colon as its last character, is shown unchanged.
	 */
	public final MiTextView createKeyValueText(int id, CharSequence text, boolean highlightLabel, int width, int margins) {
		android.widget.LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, -2);
		linearParams.bottomMargin = margins;
		MiTextView textView = new MiTextView(activity);
		textView.setId(id);
		textView.setTextColor(Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));
		textView.setLayoutParams(linearParams);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.primaryTextSize);
		textView.setText(text);
		// Link movement lets clickable spans in the text react to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		if (highlightLabel || TextUtils.isEmpty(text)) {
			return textView;
		}
		// The coloured copy is built from toString(), so spans already in text are not carried
		// into it.
		String plainText = text.toString();
		int colonIdx = plainText.indexOf(":");
		if (colonIdx >= 0 && plainText.length() > colonIdx + 1) {
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder(plainText);
			int textColor = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");
			int keyEndIdx = colonIdx + 1;
			stringBuilder.setSpan(new ForegroundColorSpan(textColor), keyEndIdx, plainText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			stringBuilder.setSpan(new AbsoluteSizeSpan(SizeUtils.mediumTextSize), keyEndIdx, plainText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			stringBuilder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), keyEndIdx, plainText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(stringBuilder);
		}
		return textView;
	}

	/**
	 * Builds a radio group from resource ids whose strings are the labels. With a non-empty key,
	 * the stored RADIO_<key> value picks the first checked button, and each change is saved under
	 * that key before the caller's listener runs. Vertical groups stack one button per line.
	 * Horizontal groups put two buttons per row, so ids a, b, c give rows [a, b] and [c]. When
	 * nothing ends up checked, the first id is checked.
	 */
	public final NestedRadioGroup addRadioGroup(final String key, final RadioGroup.OnCheckedChangeListener onCheckedChangeListener, boolean vertical, int... ids) {
		android.widget.LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
		if (vertical) {
			radioParams.bottomMargin = SizeUtils.size10;
			radioParams.leftMargin = SizeUtils.size10 + SizeUtils.size5;
		}
		NestedRadioGroup radioGroup = new NestedRadioGroup(activity);
		// The group is attached before its layout params are set, so addView's left-margin
		// adjustment for open rows does not apply to it.
		addView(radioGroup, null);
		radioGroup.setOrientation(android.widget.LinearLayout.VERTICAL);
		radioGroup.setLayoutParams(radioParams);
		radioGroup.setGravity(Gravity.TOP);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (!TextUtils.isEmpty(key)) {
					AppSettings settings = AppImpl.settings;
					settings.editor.putInt("RADIO_".concat(String.valueOf(key)), checkedId);
					settings.editor.commit();
				}
				if (onCheckedChangeListener != null) {
					onCheckedChangeListener.onCheckedChanged(group, checkedId);
				}
			}
		});
		// With no ids, the group is returned empty and unchecked.
		if (ids.length <= 0) {
			return radioGroup;
		}
		int textColor = Theme.getColorOrBlack("TEXT_POPUP_PRIMARY");
		// Without a key the default is 0. Unless one of the ids equals it, the fallback below
		// checks the first id.
		int defChecked = !TextUtils.isEmpty(key) ? AppImpl.settings.getRadioValue(key) : 0;
		// The same params object is shared by every button.
		android.widget.LinearLayout.LayoutParams params = vertical ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16.0f) : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int i = 0;
		while (i < ids.length) {
			int id = ids[i];
			if (vertical) {
				radioGroup.addView(createRadioButton(id, textColor, params));
				if (id == defChecked) {
					radioGroup.check(defChecked);
				}
			} else {
				LinearLayout rl = new LinearLayout(activity);
				RadioButton rb0 = createRadioButton(id, textColor, params);
				rl.addView(rb0);
				// The index moves to the pair's second id here and again at the end of the loop,
				// so each pass consumes two ids.
				i++;
				if (i >= ids.length) {
					radioGroup.addView(rl);
					if (id == defChecked) {
						radioGroup.check(defChecked);
					}
				} else {
					int id2 = ids[i];
					RadioButton rb = createRadioButton(id2, textColor, params);
					rl.addView(rb);
					radioGroup.addView(rl);
					if (id == defChecked || id2 == defChecked) {
						radioGroup.check(defChecked);
					}
				}
			}
			i++;
		}
		// A checked id of zero or less counts as nothing checked.
		if (radioGroup.getCheckedRadioButtonId() <= 0) {
			radioGroup.check(ids[0]);
		}
		return radioGroup;
	}

	/**
	 * Unboxes the ids into an array and builds a vertical group with no persistence key or
	 * listener. A null element throws while unboxing.
	 */
	public final NestedRadioGroup addRadioGroupFromIds(Integer... ids) {
		final int[] intIds = new int[ids.length];
		int i = 0;
		for (Integer id : ids) {
			int i2 = i + 1;
			intIds[i] = id.intValue();
			i = i2;
		}
		return addRadioGroup(null, null, true, intIds);
	}

	/**
	 * Recursively collects TextViews, descending into every ViewGroup child. Only the first
	 * argument is used, and with none the search starts at contentContainer. EditText extends
	 * TextView, so edit texts are included.
	 */
	public final List<TextView> getTextViews(ViewGroup... parentGroups) {
		List<TextView> out = new ArrayList<TextView>();
		ViewGroup container = parentGroups.length <= 0 ? contentContainer : parentGroups[0];
		int max = container.getChildCount();
		for (int i = 0; i < max; i++) {
			View v = container.getChildAt(i);
			if (v instanceof ViewGroup) {
				out.addAll(getTextViews((ViewGroup) v));
			} else if (v instanceof TextView) {
				out.add((TextView) v);
			}
		}
		return out;
	}

	/**
	 * Recolours TextViews at any depth. A child that is a TextView is coloured and not searched
	 * further.
	 */
	final void setTextColorRecursive(View parent, int textColor) {
		if (parent instanceof ViewGroup) {
			ViewGroup vgp = (ViewGroup) parent;
			int count = vgp.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = vgp.getChildAt(i);
				if (child instanceof TextView) {
					((TextView) child).setTextColor(textColor);
				} else if (child instanceof ViewGroup) {
					setTextColorRecursive(child, textColor);
				}
			}
		} else if (parent instanceof TextView) {
			((TextView) parent).setTextColor(textColor);
		}
	}

	/**
	 * Walks the tree the same way as getTextViews but keeps only EditTexts.
	 */
	public final List<EditText> getEditTexts(ViewGroup... parentGroups) {
		List<EditText> out = new ArrayList<EditText>();
		ViewGroup container = parentGroups.length <= 0 ? contentContainer : parentGroups[0];
		int max = container.getChildCount();
		for (int i = 0; i < max; i++) {
			View v = container.getChildAt(i);
			if (v instanceof ViewGroup) {
				out.addAll(getEditTexts((ViewGroup) v));
			} else if (v instanceof EditText) {
				out.add((EditText) v);
			}
		}
		return out;
	}

	/**
	 * Appends v to customContainer, else to the open row, else to contentContainer. In a row, each
	 * view after the first gets a size10 left margin, but only if it already has LinearLayout
	 * params. Explicit layoutParams then replace the view's params, so that margin is lost when
	 * they are given. The view is recorded as lastAddedView in every case.
	 */
	public final void addView(View v, android.view.ViewGroup.LayoutParams layoutParams) {
		if (customContainer != null) {
			if (layoutParams != null) {
				customContainer.addView(v, -1, layoutParams);
			} else {
				customContainer.addView(v, -1);
			}
		} else if (rowContainer != null) {
			if (rowContainer.getChildCount() > 0 && v.getLayoutParams() != null && (v.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
				((LinearLayout.LayoutParams) v.getLayoutParams()).leftMargin = SizeUtils.size10;
			}
			if (layoutParams != null) {
				rowContainer.addView(v, -1, layoutParams);
			} else {
				rowContainer.addView(v, -1);
			}
		} else {
			if (layoutParams != null) {
				contentContainer.addView(v, -1, layoutParams);
			} else {
				contentContainer.addView(v, -1);
			}
		}
		lastAddedView = v;
	}

	/**
	 * Hook called with true just before the window shows and with false when dismissing. It does
	 * nothing here.
	 */
	public void onVisibilityChanged(boolean show) {
	}

	/**
	 * Hook checked by show(). Returning true stops shows that are not forced.
	 */
	public boolean isShowBlocked() {
		return false;
	}

	/**
	 * An empty title hides the whole header. Otherwise, padding is added by side. In left-to-right
	 * layouts with a header close, only the left side gets paddingTotal. In right-to-left layouts
	 * with a header close, only the right side gets it. Without a header close, both sides get it.
	 */
	final void setHeaderText(String text) {
		View headerParent = findViewById(R.id.dialog_header);
		if (!TextUtils.isEmpty(text)) {
			setTitleWithSubtitle(text, null);
			ViewTinter.setBackground(headerParent, Theme.getDrawable(R.drawable.bg_dialog_header, false));
			int right = 0;
			int left = (!ResourceHelper.isRtl || !Theme.dialogCloseInHeader) ? SizeUtils.paddingTotal : 0;
			headerParent.setPadding(headerParent.getPaddingLeft() + left, headerParent.getPaddingTop(), headerParent.getPaddingRight() + ((ResourceHelper.isRtl || !Theme.dialogCloseInHeader) ? SizeUtils.paddingTotal : right), headerParent.getPaddingBottom());
		} else {
			headerParent.setVisibility(View.GONE);
		}
	}

	/**
	 * With a subtitle, the text is title + " " + subTitle, and the subtitle, starting one past the
	 * title, gets the secondary colour and primary text size. For "Copy" and "3 files", the
	 * subtitle spans 5..12 and the header colour spans 0..4.
	 */
	final void setTitleWithSubtitle(String title, String subTitle) {

		SpannableStringBuilder stringBuilder;
		if (TextUtils.isEmpty(subTitle)) {
			stringBuilder = new SpannableStringBuilder(title);
		} else {
			int subTitleStartIndex = title.length() + 1;
			String secondary = title + " " + subTitle;
			stringBuilder = new SpannableStringBuilder(secondary);
			int textColorSecondary = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");
			stringBuilder.setSpan(new ForegroundColorSpan(textColorSecondary), subTitleStartIndex, subTitleStartIndex + subTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			stringBuilder.setSpan(new AbsoluteSizeSpan(SizeUtils.primaryTextSize), subTitleStartIndex, subTitleStartIndex + subTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		int textColorHeader = Theme.getColorOrBlack("TEXT_POPUP_HEADER");
		stringBuilder.setSpan(new ForegroundColorSpan(textColorHeader), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView titleView = (TextView) findViewById(R.id.dialog_title);
		titleView.setTypeface(Theme.titleFont);
		titleView.setText(stringBuilder);
	}

	/**
	 * Builds a link-coloured text button and attaches it. gravity also aligns the text. The icon
	 * goes in the left slot in every layout direction, with size5 padding.
	 */
	public final TextView createButtonView(int fid, CharSequence text, final View.OnClickListener clickListener, Drawable icon, Object tag, int bottomMargin, int topMargin, int gravity, int width) {
		android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, -2, gravity);
		layoutParams.topMargin = topMargin;
		layoutParams.bottomMargin = bottomMargin;
		layoutParams.rightMargin = 0;
		layoutParams.leftMargin = 0;
		TextView button = new TextView(activity);
		button.setTypeface(Theme.popupFont);
		button.setId(fid);
		button.setTextColor(Theme.getLinkColors());
		button.setText(text);
		button.setLayoutParams(layoutParams);
		button.setGravity(gravity);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.primaryTextSize);
		if (tag != null) {
			button.setTag(tag);
		}
		if (clickListener != null) {
			button.setOnClickListener(clickListener);
		}
		if (icon != null) {
			button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			button.setCompoundDrawablePadding(SizeUtils.size5);
		}
		addView(button, null);
		return button;
	}

	/**
	 * Creates one SubmitActionListener bound to this dialog on first use and reuses it afterwards.
	 */
	final TextView.OnEditorActionListener getEditorListener() {
		if (editorActionListener == null) {
			editorActionListener = new SubmitActionListener(this);
		}
		return editorActionListener;
	}

	/**
	 * Returning false means the search key does not start a search from this dialog.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Handles only the back key: it runs cancelListener when the event came from the cancel
	 * button, then dismisses. Every key, back or not, is reported as consumed.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (v == cancelButton && cancelListener != null) {
				cancelListener.onClick(v);
			}
			dismiss();
		}
		return true;
	}

	/**
	 * The keyboard is hidden first in every case. OK with an okListener runs it and dismisses only
	 * if dismissOnOk; OK without a listener just dismisses. Close with a closeListener runs it,
	 * then dismisses. Cancel with a cancelListener runs it and dismisses only if dismissOnCancel.
	 * Close without a closeListener, while cancel is hidden, runs cancelListener and dismisses.
	 * Any other click dismisses.
	 */
	@Override
	public void onClick(View v) {
		hideKeyboard();
		if (v == okButton && okListener != null) {
			okListener.onClick(v);
			if (dismissOnOk) {
				dismiss();
			}
			return;
		} else if (v == closeButton && closeListener != null) {
			closeListener.onClick(v);
		} else if (cancelListener != null && (v == cancelButton || (v == closeButton && cancelButton.getVisibility() == View.GONE))) {
			cancelListener.onClick(v);
			if (v != cancelButton || dismissOnCancel) {
				dismiss();
			}
			return;
		}
		dismiss();
	}

	/**
	 * The title is aligned to the start side and vertically centred
	 * next to the icon.
	 */
	final void setHeaderIcon(FileInfo bookmark) {
		((TextView) findViewById(R.id.dialog_title)).setGravity((ResourceHelper.isRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
		// The icon view is made visible before iconProvider fills it from the FileInfo.
		ImageView imageView = (ImageView) findViewById(R.id.dialog_icon);
		imageView.setVisibility(View.VISIBLE);
		AppImpl.iconProvider.getThumbnail(imageView, bookmark);
	}

	/**
	 * Hides the keyboard and reports the hidden state before the window goes away.
	 */
	@Override
	public void dismiss() {
		hideKeyboard();
		onVisibilityChanged(false);
		super.dismiss();
	}

	/**
	 * Keeps the separator in step with the buttons.
	 */
	public final FormDialog setOkVisible(boolean visible) {
		okButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		updateButtonSeparator();
		return this;
	}

	/**
	 * Adds non-bold, unclickable text formatted from the resource with args, with a size10 top
	 * margin. With no args an empty array is passed, which still takes the formatted path.
	 */
	public final FormDialog addTextWithArgs(int fid, Object... args) {
		return addButtonAutoWidth(fid, null, null, false, SizeUtils.size10, args);
	}

	/**
	 * Uses the fixed input type 129, with no initial text and no focus.
	 */
	public final FormDialog addPasswordInput(int fid) {
		return addInputWithType(fid, 129, null, -1, -1, false);
	}

	/**
	 * Goes through the override, so canceledOnTouchOutside is updated too.
	 */
	public final FormDialog enableOutsideCancel() {
		setCanceledOnTouchOutside(true);
		return this;
	}

	public final FormDialog setCancelText(CharSequence text) {
		String label = text == null ? null : (Theme.uppercaseButtons ? text.toString().toUpperCase() : text.toString());
		cancelButton.setText(label);
		return this;
	}

	/**
	 * The cancel button is hidden only when all three hold: the label is the default cancel
	 * string, the dialog cancels on outside touch and the theme has a header close. Any other
	 * label keeps it visible. The flag is read at call time, so later setCanceledOnTouchOutside
	 * calls do not change it.
	 */
	public final FormDialog setCancelTextRes(int cancelTextRes) {
		setCancelVisible(cancelTextRes != R.string.cancel || !canceledOnTouchOutside || !Theme.dialogCloseInHeader);
		String text = ResourceHelper.getText(cancelTextRes);
		return setCancelText(text);
	}

	public final FormDialog setCancelVisible(boolean visible) {
		cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		updateButtonSeparator();
		return this;
	}

	/**
	 * Records the flag so the header close button follows it.
	 */
	@Override
	public void setCancelable(boolean cancel) {
		super.setCancelable(cancel);
		cancelable = cancel;
		updateCloseButton();
	}

	/**
	 * Records the flag for setCancelTextRes; updateCloseButton itself depends only on cancelable.
	 */
	@Override
	public void setCanceledOnTouchOutside(boolean cancelTouch) {
		super.setCanceledOnTouchOutside(cancelTouch);
		canceledOnTouchOutside = cancelTouch;
		updateCloseButton();
	}

	/**
	 * Bypasses isShowBlocked but is still subject to the 700 ms gap enforced in show().
	 */
	public final void showForced() {
		forceShow = true;
		show();
	}

	/**
	 * A blocked dialog is skipped unless forced. Forced shows are spaced at least 700 ms apart
	 * using the activity's startTime, which each forced show updates. If startTime is 1000, a call
	 * at 1500 returns without showing, and a call at 1800 shows and stores 1800.
	 * onVisibilityChanged(true) runs before the window appears.
	 */
	@Override
	public void show() {
		if (isShowBlocked() && !forceShow) {
			return;
		}
		if (forceShow) {
			long currentTimeMillis = System.currentTimeMillis();
			if (currentTimeMillis - activity.startTime < 700) {
				return;
			}
			activity.startTime = currentTimeMillis;
		}
		onVisibilityChanged(true);
		super.show();
	}
}
