/*
 * Search form that collects a query, a search mode, date bounds, size bounds and three checkboxes,
 * and passes them to a SearchListener when OK is pressed. The checkboxes and the mode combo save
 * their state right away through static setters called by the small shared listener classes. Each
 * setter rewrites the search_options properties in settings, so the choices carry over to the next
 * dialog. Date fields keep their value in milliseconds in their view tag, which
 * DatePickClickListener reads. Sizes are entered as numbers and multiplied by the chosen unit's
 * byte count at submit.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.SettingKeys;
import app.util.ViewTinter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.fenbemex.AppImpl;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.resources.AppSettings;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCombo;
import com.fenbemex.widgets.MiEditText;
import com.fenbemex.widgets.MiTextView;

import java.text.SimpleDateFormat;
import java.util.Properties;

public final class SearchDialog extends FormDialog implements View.OnClickListener {
    private final long defaultDateMillis = 18000000;
    /**
     * Formats initial dates for the date fields as year/month/day in the system locale.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", ResourceHelper.systemLocale);
    private MiCombo alignCombo;
    private MiTextView afterDate;
    private MiEditText biggerInput;
    private MiCombo biggerUnit;
    private MiTextView beforeDate;
    private CheckBox archiveFoldersCheck;
    private CheckBox currentFolderCheck;
    private CheckBox fileContentCheck;
    private MiEditText searchInput;
    private MiEditText smallerInput;
    private MiCombo smallerUnit;
    /**
     * Set while OK is being handled, so a second OK click only dismisses instead of searching
     * twice.
     */
    private boolean submitting = false;
    private SearchListener listener;
    /**
     * One listener shared by both date fields; it reads and passes on whichever field was clicked.
     */
    private final View.OnClickListener datePickListener = new DatePickClickListener(this);

    public interface SearchListener {
        void onSearch(String query, String extraQuery, boolean recursive, int mode, long before, long after, long minSize, long maxSize, boolean fileContents, boolean archiveFolders);
    }

    public SearchDialog(Context context, String initialText, long initialBeforeDate, long initialAfterDate, long initialBiggerBytes, long initialSmallerBytes, SearchListener listener) {
        super(context, true);
        setContentView(R.layout.dialog_search);
        setTitleRes(R.string.search_recursively);
        this.listener = listener;
        this.searchInput = (MiEditText) findViewById(R.id.input_text);
        this.searchInput.setHint(ResourceHelper.getText(R.string.type_the_word));
        if (!TextUtils.isEmpty(initialText)) {
            this.searchInput.setText(initialText);
        }
        this.searchInput.setOnEditorActionListener(getEditorListener());
        this.searchInput.requestFocus();
        this.currentFolderCheck = findCheckBox(R.id.search_current_dir);
        this.currentFolderCheck.setTypeface(Theme.popupFont);
        this.currentFolderCheck.setText(ResourceHelper.getText(R.string.current_folder));
        // Each checkbox is set from its saved option before its listener is attached, so restoring
        // the value does not write it back.
        this.currentFolderCheck.setChecked(Boolean.parseBoolean(getOption("CURRENT_FOLDER", "false")));
        this.currentFolderCheck.setOnCheckedChangeListener(CurrentFolderCheckListener.currentFolderListener);
        this.fileContentCheck = findCheckBox(R.id.file_contents);
        this.fileContentCheck.setTypeface(Theme.popupFont);
        this.fileContentCheck.setText(ResourceHelper.getText(R.string.file_contents));
        this.fileContentCheck.setChecked(Boolean.parseBoolean(getOption("FILE_CONTENT", "false")));
        this.fileContentCheck.setOnCheckedChangeListener(FileContentCheckListener.fileContentListener);
        this.archiveFoldersCheck = findCheckBox(R.id.archive_folders);
        this.archiveFoldersCheck.setTypeface(Theme.popupFont);
        this.archiveFoldersCheck.setText(ResourceHelper.getText(R.string.archive_folders));
        this.archiveFoldersCheck.setChecked(Boolean.parseBoolean(getOption("ARCHIVE_FOLDERS", "false")));
        this.archiveFoldersCheck.setOnCheckedChangeListener(ArchiveFoldersCheckListener.archiveFoldersListener);
        this.alignCombo = (MiCombo) findViewById(R.id.search_align);
        this.alignCombo.setItems(ArchiveResolver.getSearchModeNames(), SearchAlignSelectListener.alignListener);
        // Integer.valueOf throws NumberFormatException if the saved SEARCH_ALIGN is not a whole
        // number.
        this.alignCombo.setSelection(Integer.valueOf(getOption("SEARCH_ALIGN", "0")).intValue());
        // The tag keeps the raw initial millis even when 0 or less; text is written only for a
        // positive date, and otherwise the placeholder is set further down.
        this.beforeDate = createDateField(R.id.input_before, initialBeforeDate);
        if (initialBeforeDate > 0) {
            this.beforeDate.setText(this.dateFormat.format(Long.valueOf(initialBeforeDate)));
        }
        this.afterDate = createDateField(R.id.input_after, initialAfterDate);
        if (initialAfterDate > 0) {
            this.afterDate.setText(this.dateFormat.format(Long.valueOf(initialAfterDate)));
        }
        this.biggerInput = (MiEditText) findViewById(R.id.input_bigger);
        this.biggerInput.setText(String.valueOf(initialBiggerBytes));
        // An empty field is refilled with 0 once focus moves away.
        this.biggerInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                MiEditText editText = (MiEditText) view;
                Editable et = editText.getText();
                if (!hasFocus && TextUtils.isEmpty(et)) {
                    editText.setText("0");
                }
            }
        });
        String[] units = SettingKeys.sizeUnits();
        this.biggerUnit = (MiCombo) findViewById(R.id.bigger_unit);
        this.biggerUnit.setItems(units, null);
        // Both unit combos open on index 1 of the unit list, whatever initial byte counts were
        // passed, so the initial numbers are shown, and later multiplied, in that unit.
        this.biggerUnit.setSelection(1);
        this.smallerInput = (MiEditText) findViewById(R.id.input_smaller);
        this.smallerInput.setText(String.valueOf(initialSmallerBytes));
        this.smallerInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                MiEditText editText = (MiEditText) view;
                Editable et = editText.getText();
                if (!hasFocus && TextUtils.isEmpty(et)) {
                    editText.setText("0");
                }
            }
        });
        this.smallerUnit = (MiCombo) findViewById(R.id.smaller_unit);
        this.smallerUnit.setItems(units, null);
        this.smallerUnit.setSelection(1);
        setTextResource(R.id.size_bigger_text, R.string.size_bigger);
        setTextResource(R.id.size_smaller_text, R.string.size_smaller);
        setTextResource(R.id.date_before_text, R.string.date_before);
        setTextResource(R.id.date_after_text, R.string.date_after);
        // Sets the placeholder text of date fields with no initial date.
        if (initialBeforeDate <= 0) {
            setTextResource(R.id.input_before, R.string.not_specified);
        }
        if (initialAfterDate <= 0) {
            setTextResource(R.id.input_after, R.string.not_specified);
        }
        setOkTextRes(R.string.go);
    }

    /**
     * Tints the field as a spinner, opens the date picker on click, and stores dateMillis in the
     * tag that submit reads back.
     */
    private MiTextView createDateField(int resId, long dateMillis) {
        MiTextView view = (MiTextView) findViewById(resId);
        ViewTinter.setBackground(view, Theme.getSpinner());
        view.setOnClickListener(this.datePickListener);
        view.setTag(Long.valueOf(dateMillis));
        return view;
    }

    /**
     * Maps the saved SEARCH_ALIGN index to a search mode without needing a dialog instance.
     */
    public static final int getSearchMode() {
        return ArchiveResolver.toSearchMode(CommonUtils.parseInt(getOption("SEARCH_ALIGN", "0")));
    }

    /**
     * Updates one key, then serializes the whole search-options Properties into the search_options
     * preference and commits it.
     */
    public static final void saveOption(String key, String value) {
        AppImpl.settings.getSearchOptionsProps().setProperty(key, value);
        AppSettings settings = AppImpl.settings;
        Properties properties = settings.getSearchOptionsProps();
        settings.editor.putString("search_options", AppUtils.propertiesToString(properties));
        settings.editor.commit();
        settings.searchOptionsProps = properties;
    }

    /**
     * Reads from the same Properties that saveOption writes, returning defaultVal for a missing
     * key.
     */
    private static final String getOption(String key, String defaultVal) {
        return AppImpl.settings.getSearchOptionsProps().getProperty(key, defaultVal);
    }

    static final void setArchiveFolders(boolean value) {
        saveOption("ARCHIVE_FOLDERS", String.valueOf(value));
    }

    static final void setFileContent(boolean value) {
        saveOption("FILE_CONTENT", String.valueOf(value));
    }

    static final void setCurrentFolder(boolean value) {
        saveOption("CURRENT_FOLDER", String.valueOf(value));
    }

    static final void setSearchAlign(int value) {
        saveOption("SEARCH_ALIGN", String.valueOf(value));
    }

    /**
     * Empty text counts as 0; other non-numeric text makes Long.valueOf throw
     * NumberFormatException.
     */
    private static long sizeValue(MiEditText input) {
        String s = input.getText().toString();
        return s.length() == 0 ? 0 : Long.valueOf(s).longValue();
    }

    /**
     * Finds a checkbox and gives it the theme's check drawable.
     */
    private CheckBox findCheckBox(int resId) {
        CheckBox checkBox = (CheckBox) findViewById(resId);
        checkBox.setButtonDrawable(Theme.getCheckBoxBackground());
        return checkBox;
    }

    @Override
    public final void onVisibilityChanged(boolean shown) {
        // Kept on the activity so isShowBlocked can stop a second search dialog from opening.
        this.activity.searchDialogShown = shown;
    }

    @Override
    public final boolean isShowBlocked() {
        return this.activity.searchDialogShown;
    }

    @Override
    public final void onClick(View v) {
        // The keyboard is hidden on every click, including cancel.
        AppUtils.updateKeyboard(AppImpl.getContext(), this.searchInput, false);
        // Any button other than OK, or OK pressed again while submitting, just closes the dialog.
        if (v.getId() != R.id.ok || this.submitting) {
            dismiss();
            return;
        }
        this.submitting = true;
        String text = this.searchInput.getText().toString();
        // An empty query keeps the dialog open with a prompt and clears submitting so OK works
        // again.
        if (text.length() <= 0) {
            this.submitting = false;
            AppUtils.postToast(Integer.valueOf(R.string.type_the_word));
            return;
        }
        // recursive is the inverse of the current-folder box, the mode comes from the combo's
        // index, and the dates come from the field tags. Each size is its number times its unit: 5
        // with a unit worth 1024 bytes gives 5120.
        this.listener.onSearch(text, "", !this.currentFolderCheck.isChecked(), ArchiveResolver.toSearchMode(this.alignCombo.getSelectedIndex()), Long.valueOf(this.beforeDate.getTag().toString()).longValue(), Long.valueOf(this.afterDate.getTag().toString()).longValue(), sizeValue(this.biggerInput) * SettingKeys.unitToBytes((String) this.biggerUnit.getSelectedItem()), sizeValue(this.smallerInput) * SettingKeys.unitToBytes((String) this.smallerUnit.getSelectedItem()), this.fileContentCheck.isChecked(), this.archiveFoldersCheck.isChecked());
        dismiss();
    }
}
