/*
 * Builds a form for creating an archive, fills it from options stored in AppImpl.settings, and on
 * OK turns the chosen values into an ArchiveSettings handed to the ArchiveCallback. The
 * constructor loads the last format position and that format's option string, builds every
 * control, then lets applyFormatVisibility decide which controls show and what the method, level,
 * encryption, dictionary and word lists hold. Picking another format reaches onItemClick, which
 * clears the cached options, records the new position and repeats the visibility pass and the name
 * extension sync. The settings field and the savedOptions cache are shared by all these steps, so
 * settings.format must hold the current position before getSetting is first called.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.PathUtils;
import app.util.SettingKeys;
import app.util.ViewTinter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbemex.AppImpl;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCombo;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the dialog buttons and as the item listener of the format
 * combo.
 */
public final class ArchiveDialog extends FormDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    static final String noneLabel = ResourceHelper.getText(R.string.none);
    /**
     * Holds the archive base name; syncExtension may add or strip the source extension, and
     * onClick appends the archive suffix.
     */
    final EditText nameField;
    /**
     * Must be assigned before OK is pressed; onClick calls it and turns any exception, including
     * the NullPointerException a null callback raises, into a toast.
     */
    public ArchiveCallback callback;
    /**
     * Working copy of the choices; its format field holds the format combo position (0 Zip up to
     * 10 ZStd), not the archive id that onClick puts into the result.
     */
    ArchiveSettings settings;
    private final EditText keyField;
    private final EditText keyConfirmField;
    private final EditText splitLengthField;
    private final MiCombo splitUnitCombo;
    private final CheckBox encryptNamesCheck;
    private final MiCombo formatCombo;
    private final MiCombo encryptionCombo;
    private final MiCombo levelCombo;
    private final TextView dictSizeLabel;
    final MiCombo dictSizeCombo;
    private final TextView wordSizeLabel;
    final MiCombo wordSizeCombo;
    final MiCombo methodCombo;
    private final TextView blockSizeLabel;
    final MiCombo solidSizeCombo;
    private final TextView threadCountLabel;
    private final MiCombo threadCountCombo;
    /**
     * Prefix of the settings keys: keyPrefix + "-FORMAT" gives "ARCHIVE--FORMAT" for the last
     * position, and keyPrefix + position, e.g. "ARCHIVE-1", names that format's option string.
     */
    private String keyPrefix = "ARCHIVE-";
    /**
     * Extension of the source passed in; syncExtension adds or removes it, and an empty or null
     * value turns that sync off.
     */
    private String extension;
    /**
     * Cache of the current format's "|"-separated option string, filled lazily by getSetting and
     * replaced by saveOptions; null means not loaded yet. Field order: method index, level,
     * encryption, encrypt-names flag, dictionary index, word index, block size, thread count.
     */
    private String[] savedOptions;

    /**
     * hasMultipleFiles and enableSplitArchiving decide which formats are offered; with split
     * archiving off only Zip is listed and the split length field starts hidden.
     */
    public ArchiveDialog(Context activity, String initialName, String sourceExt, boolean hasMultipleFiles, boolean enableSplitArchiving) {
        super(activity, true);
        setContentView(R.layout.dialog_archive);
        setTitleRes(R.string.archive);
        extension = sourceExt;
        settings = new ArchiveSettings();
        // The format position is read first because every getSetting call below uses it to choose
        // the option string, and that string is cached on the first call; e.g. a stored "1" makes
        // the options come from "ARCHIVE-1".
        settings.format = CommonUtils.parseIntOrDefault(AppImpl.settings.getString(keyPrefix + "-FORMAT"), 0);
        // Each stored field is parsed directly, so it must be a numeric string; a missing field
        // falls back to the default given here.
        settings.level = Integer.parseInt(getSetting("level", "5"));
        settings.encryption = Integer.parseInt(getSetting("encryption", "0"));
        // Boolean.parseBoolean yields false for anything other than "true" in any letter case.
        settings.encryptNames = Boolean.parseBoolean(getSetting("encrypt", "false"));
        settings.blockSize = Integer.parseInt(getSetting("block_size", "12"));
        // Defaults when nothing is stored: level 5, encryption 0, names unencrypted, block size
        // index 12, one thread.
        settings.threadCount = Integer.parseInt(getSetting("thread_count", "1"));

        // bind UI
        nameField = (EditText) findViewById(R.id.archive_name);
        nameField.setHint(ResourceHelper.getText(R.string.enter_name));
        nameField.setFilters(FormDialog.noFileNameFilters());
        nameField.setOnEditorActionListener(getEditorListener());
        nameField.setText(initialName);
        // Selecting the whole initial name lets the first keystroke replace it.
        if (!TextUtils.isEmpty(initialName)) {
            nameField.setSelection(0, initialName.length());
        }
        // Runs before the format combo exists; it needs only settings.format and extension, so the
        // name already carries or lacks the extension when the form appears.
        syncExtension();
        keyField = (EditText) findViewById(R.id.archive_key);
        keyField.setHint(ResourceHelper.getText(R.string.enter_key));
        keyField.setOnEditorActionListener(getEditorListener());
        keyConfirmField = (EditText) findViewById(R.id.archive_key_reenter);
        keyConfirmField.setHint(ResourceHelper.getText(R.string.reenter));
        keyConfirmField.setOnEditorActionListener(getEditorListener());
        splitLengthField = (EditText) findViewById(R.id.archive_split_length);
        if (enableSplitArchiving) {
            splitLengthField.setHint(ResourceHelper.getText(R.string.archive_split_length));
            splitLengthField.setOnEditorActionListener(getEditorListener());
        } else {
            // The split field stays hidden here until applyFormatVisibility shows
            // it again for Zip or 7z.
            splitLengthField.setVisibility(View.GONE);
        }
        splitUnitCombo = (MiCombo) findViewById(R.id.archive_split_unit);
        ViewTinter.applyBackground(splitUnitCombo, Theme.getSpinner());
        splitUnitCombo.setItems(new String[]{"KB", "MB", "GB"}, null);
        // MB, index 1, is preselected as the split unit.
        splitUnitCombo.setSelection(1);
        encryptNamesCheck = (CheckBox) findViewById(R.id.archive_encrypt_filenames);
        encryptNamesCheck.setButtonDrawable(Theme.getCheckBoxBackground());
        encryptNamesCheck.setText(ResourceHelper.getText(R.string.encrypt_file_names));
        encryptNamesCheck.setTextColor(Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));
        encryptNamesCheck.setChecked(settings.encryptNames);
        encryptNamesCheck.setOnCheckedChangeListener(new CheckedChangeListener(this));
        formatCombo = (MiCombo) findViewById(R.id.archive_format);
        ViewTinter.applyBackground(formatCombo, Theme.getSpinner());
        // ListItem ids are not combo positions: Zip has id 0 and 7z id 2, but the rest of the
        // dialog keys on positions, 0 Zip, 1 7z, 2 Tar, 3 Wim, up to 10 ZStd when all eleven are
        // listed.
        List<ListItem> formats = new ArrayList<>();
        formats.add(new ListItem(0, null, "Zip"));
        if (enableSplitArchiving) {
            formats.add(new ListItem(2, null, "7z"));
            formats.add(new ListItem(3, null, "Tar"));
            formats.add(new ListItem(4, null, "Wim"));
            // The single-stream formats from Gzip to ZStd are offered only when hasMultipleFiles
            // is true, and every format past Zip only with split archiving enabled.
            if (hasMultipleFiles) {
                formats.add(new ListItem(5, null, "Gzip"));
                formats.add(new ListItem(6, null, "BZip2"));
                formats.add(new ListItem(7, null, "XZ"));
                formats.add(new ListItem(8, null, "Lizard"));
                formats.add(new ListItem(9, null, "Lz4"));
                formats.add(new ListItem(10, null, "Lz5"));
                formats.add(new ListItem(11, null, "ZStd"));
            }
        }
        formatCombo.setItems(formats.toArray(new ListItem[formats.size()]), this);
        // The stored position is clamped to the list end; e.g. a stored 6 with only Zip, 7z, Tar
        // and Wim listed selects position 3.
        formatCombo.setSelection(Math.min(formats.size() - 1, settings.format));
        syncExtension();
        encryptionCombo = (MiCombo) findViewById(R.id.archive_encryption);
        ViewTinter.applyBackground(encryptionCombo, Theme.getSpinner());
        encryptionCombo.setListener(new ItemIndexListener(this));
        levelCombo = (MiCombo) findViewById(R.id.archive_level);
        ViewTinter.applyBackground(levelCombo, Theme.getSpinner());
        levelCombo.setListener(new PresetSelectListener(this));
        levelCombo.setItems(CompressionLevels.getLevelNames(), null);
        // The stored level is turned into a combo index through CompressionLevels.mapLevel.
        levelCombo.setSelection(CompressionLevels.mapLevel(settings.level));
        dictSizeLabel = setTextResource(R.id.archive_dict_size_label, R.string.dictionary_size);
        dictSizeCombo = (MiCombo) findViewById(R.id.archive_dict_size);
        ViewTinter.applyBackground(dictSizeCombo, Theme.getSpinner());
        dictSizeCombo.setListener(new UpdateClickListener(this));
        wordSizeLabel = setTextResource(R.id.archive_word_size_label, R.string.word_size);
        wordSizeCombo = (MiCombo) findViewById(R.id.archive_word_size);
        ViewTinter.applyBackground(wordSizeCombo, Theme.getSpinner());
        wordSizeCombo.setListener(new ReloadClickListener(this));
        methodCombo = (MiCombo) findViewById(R.id.archive_method);
        ViewTinter.applyBackground(methodCombo, Theme.getSpinner());
        methodCombo.setListener(new ResetClickListener(this));
        blockSizeLabel = setTextResource(R.id.archive_block_size_label, R.string.block_size);
        solidSizeCombo = (MiCombo) findViewById(R.id.archive_solid_size);
        ViewTinter.applyBackground(solidSizeCombo, Theme.getSpinner());
        solidSizeCombo.setListener(new ThreadCountListener(this));
        solidSizeCombo.setItems(DictionarySizes.getDictionarySizes(), null);
        // blockSize is used directly as an index into the dictionary size list; the default 12
        // picks its thirteenth entry.
        solidSizeCombo.setSelection(settings.blockSize);
        threadCountLabel = setTextResource(R.id.archive_thread_count_label, R.string.thread_count);
        threadCountCombo = (MiCombo) findViewById(R.id.archive_thread_count);
        ViewTinter.applyBackground(threadCountCombo, Theme.getSpinner());
        threadCountCombo.setListener(new OffsetListener(this));
        // Offers thread counts 1 to cpuCount; e.g. with 4 cores the items are 1, 2, 3, 4, and a
        // stored count of 3 selects index 2.
        Integer[] threadItems = new Integer[CommonUtils.cpuCount];
        for (int i = 0; i < threadItems.length; i++) {
            int value = i + 1;
            threadItems[i] = value;
        }
        threadCountCombo.setItems(threadItems, null);
        threadCountCombo.setSelection(settings.threadCount - 1);
        // Uses the clamped combo position, which also fills the method, level, encryption,
        // dictionary and word lists for it.
        applyFormatVisibility(formatCombo.getSelectedIndex());
        nameField.requestFocus();
        nameField.postDelayed(new ToastRunnable(this), 300);
    }

    /**
     * Converts a level picked in the dialog into the level range of the codec named by a format id
     * as produced by formatIdFromExtension (7 gz, 9 bz2, 22 xz, 39 Lizard, 40 lz4, 41 lz5, 42
     * zstd); every other id returns the level unchanged. methodName is read only for id 39.
     */
    public static int adjustLevel(int methodId, String methodName, int levelIn) {
        switch (methodId) {
            // gz: 0 becomes 1, 1 becomes 5, 3 becomes 7, and 5, 7 or 9 become 9; other values pass
            // through, e.g. 2 stays 2.
            case 7: {
                if (levelIn == 3) {
                    return 7;
                }
                if (levelIn == 5 || levelIn == 7 || levelIn == 9) {
                    return 9;
                }
                switch (levelIn) {
                    case 0: {
                        return 1;
                    }
                    case 1: {
                        return 5;
                    }
                    default: {
                        return levelIn;
                    }
                }
            }
            // bz2: 0 becomes 1, 1 becomes 3, 3 becomes 5, 5 becomes 7, and 7 or 9 become 9.
            case 9: {
                if (levelIn == 3) {
                    return 5;
                }
                if (levelIn == 5) {
                    return 7;
                }
                if (levelIn == 7 || levelIn == 9) {
                    return 9;
                }
                switch (levelIn) {
                    case 0: {
                        return 1;
                    }
                    case 1: {
                        return 3;
                    }
                    default: {
                        return levelIn;
                    }
                }
            }
            // xz: only 0 is raised to 1.
            case 22: {
                if (levelIn == 0) {
                    return 1;
                }
                return levelIn;
            }
            // Lizard: the variant adds a base of 10, 20, 30 or 40; e.g. Lizard_LIZv1 at level 5
            // gives 25, and an unknown variant keeps the level. methodName must not be null here,
            // since switching on a null String throws NullPointerException.
            case 39: {
                switch (methodName) {
                    case "Lizard_FastLZ4": {
                        return levelIn + 10;
                    }
                    case "Lizard_LIZv1": {
                        return levelIn + 20;
                    }
                    case "Lizard_FastLZ4_Huffman": {
                        return levelIn + 30;
                    }
                    case "Lizard_LIZv1_Huffman": {
                        return levelIn + 40;
                    }
                    default: {
                        return levelIn;
                    }
                }
            }
            // lz4: 5 becomes 6, 7 becomes 9, 9 becomes 12.
            case 40: {
                if (levelIn == 5) {
                    return 6;
                }
                if (levelIn == 7) {
                    return 9;
                }
                if (levelIn == 9) {
                    return 12;
                }
                return levelIn;
            }
            // lz5: 5 becomes 7, 7 becomes 11, 9 becomes 15.
            case 41: {
                if (levelIn == 5) {
                    return 7;
                }
                if (levelIn == 7) {
                    return 11;
                }
                if (levelIn == 9) {
                    return 15;
                }
                return levelIn;
            }
            // zstd: 3 becomes 5, 5 becomes 11, 7 becomes 17, 9 becomes 22.
            case 42: {
                if (levelIn == 3) {
                    return 5;
                }
                if (levelIn == 5) {
                    return 11;
                }
                if (levelIn == 7) {
                    return 17;
                }
                if (levelIn == 9) {
                    return 22;
                }
                return levelIn;
            }
            default: {
                return levelIn;
            }
        }
    }

    /**
     * Maps a method label to its codec name: "Zstandard" becomes "ZSTD", the four Lizard variants
     * collapse to "LIZARD", and any other label such as "LZMA2" comes back unchanged. The argument
     * must not be null, since switching on a null String throws.
     */
    public static String toCodecName(String methodName) {
        switch (methodName) {
            case "Zstandard": {
                return "ZSTD";
            }
            default: {
                switch (methodName) {
                    case "Lizard_FastLZ4":
                    case "Lizard_LIZv1":
                    case "Lizard_FastLZ4_Huffman":
                    case "Lizard_LIZv1_Huffman": {
                        return "LIZARD";
                    }
                    default: {
                        return methodName;
                    }
                }
            }
        }
    }

    /**
     * Maps an extension, without dot and in any letter case, to the same format ids onClick
     * produces; e.g. "GZ" gives 7. Anything not listed gives 10, the 7z id.
     */
    public static int formatIdFromExtension(String ext) {
        switch (ext.toLowerCase()) {
            case "zip": {
                return 0;
            }
            case "7z": {
                return 10;
            }
            case "tar": {
                return 1;
            }
            case "wim": {
                return 20;
            }
            case "gz": {
                return 7;
            }
            case "bz2": {
                return 9;
            }
            case "xz": {
                return 22;
            }
            case "liz": {
                return 39;
            }
            case "lz4": {
                return 40;
            }
            case "lz5": {
                return 41;
            }
            case "zstd": {
                return 42;
            }
            default: {
                return 10;
            }
        }
    }

    /**
     * Returns one named field of the current format's option string. The string is read once per
     * format and cached in savedOptions; a missing or empty stored string, an unknown name or too
     * few fields yields the fallback. E.g. a stored "1|5|0|false" answers "level" with "5" and
     * "dict_size" with the fallback.
     */
    private String getSetting(String name, String fallback) {
        // The key depends on settings.format, so a cache filled for one format keeps answering for
        // it until onItemClick clears savedOptions.
        String keyName = keyPrefix + settings.format;
        if (savedOptions == null) {
            String value = AppImpl.settings.getString(keyName);
            if (!TextUtils.isEmpty(value)) {
                savedOptions = PathUtils.splitByPattern(value, "\\|");
            }
        }
        if (savedOptions == null) {
            return fallback;
        }
        switch (name) {
            case "method": {
                if (savedOptions.length > 0) {
                    return savedOptions[0];
                }
                return fallback;
            }
            case "level": {
                if (savedOptions.length > 1) {
                    return savedOptions[1];
                }
                return fallback;
            }
            case "encryption": {
                if (savedOptions.length > 2) {
                    return savedOptions[2];
                }
                return fallback;
            }
            case "encrypt": {
                if (savedOptions.length > 3) {
                    return savedOptions[3];
                }
                return fallback;
            }
            case "dict_size": {
                if (savedOptions.length > 4) {
                    return savedOptions[4];
                }
                return fallback;
            }
            case "word_size": {
                if (savedOptions.length > 5) {
                    return savedOptions[5];
                }
                return fallback;
            }
            case "block_size": {
                if (savedOptions.length > 6) {
                    return savedOptions[6];
                }
                return fallback;
            }
            case "thread_count": {
                if (savedOptions.length > 7) {
                    return savedOptions[7];
                }
                return fallback;
            }
            default: {
                return fallback;
            }
        }
    }

    /**
     * Returns display labels for dictionary sizes 1m to 1024m, 20 entries; when includeExtended is
     * false it adds 64k in front and 1536m at the end, 22 entries. The labels come from
     * SizeFormatter.formatDictSize, and onClick converts the selected one back into a token.
     */
    private static List<String> buildDictSizes(boolean includeExtended) {
        List<String> sizes = new ArrayList<>();
        if (!includeExtended) {
            sizes.add(SizeFormatter.formatDictSize("64k"));
        }
        sizes.add(SizeFormatter.formatDictSize("1m"));
        sizes.add(SizeFormatter.formatDictSize("2m"));
        sizes.add(SizeFormatter.formatDictSize("3m"));
        sizes.add(SizeFormatter.formatDictSize("4m"));
        sizes.add(SizeFormatter.formatDictSize("6m"));
        sizes.add(SizeFormatter.formatDictSize("8m"));
        sizes.add(SizeFormatter.formatDictSize("12m"));
        sizes.add(SizeFormatter.formatDictSize("16m"));
        sizes.add(SizeFormatter.formatDictSize("24m"));
        sizes.add(SizeFormatter.formatDictSize("32m"));
        sizes.add(SizeFormatter.formatDictSize("48m"));
        sizes.add(SizeFormatter.formatDictSize("64m"));
        sizes.add(SizeFormatter.formatDictSize("96m"));
        sizes.add(SizeFormatter.formatDictSize("128m"));
        sizes.add(SizeFormatter.formatDictSize("192m"));
        sizes.add(SizeFormatter.formatDictSize("256m"));
        sizes.add(SizeFormatter.formatDictSize("384m"));
        sizes.add(SizeFormatter.formatDictSize("512m"));
        sizes.add(SizeFormatter.formatDictSize("768m"));
        sizes.add(SizeFormatter.formatDictSize("1024m"));
        if (!includeExtended) {
            sizes.add(SizeFormatter.formatDictSize("1536m"));
        }
        return sizes;
    }

    /**
     * Resets the form to a base state with every option hidden and only the thread count shown,
     * then reveals the controls and collects the method and encryption lists for one format
     * position. Tar (2) and Wim (3) match no case and keep the base state.
     */
    private void applyFormatVisibility(int format) {
        if (methodCombo.getVisibility() != View.GONE) {
            methodCombo.setVisibility(View.GONE);
        }
        if (levelCombo.getVisibility() != View.GONE) {
            levelCombo.setVisibility(View.GONE);
        }
        if (keyField.getVisibility() != View.GONE) {
            keyField.setVisibility(View.GONE);
        }
        if (keyConfirmField.getVisibility() != View.GONE) {
            keyConfirmField.setVisibility(View.GONE);
        }
        if (splitLengthField.getVisibility() != View.GONE) {
            splitLengthField.setVisibility(View.GONE);
        }
        if (splitUnitCombo.getVisibility() != View.GONE) {
            splitUnitCombo.setVisibility(View.GONE);
        }
        if (encryptionCombo.getVisibility() != View.GONE) {
            encryptionCombo.setVisibility(View.GONE);
        }
        if (encryptNamesCheck.getVisibility() != View.GONE) {
            encryptNamesCheck.setVisibility(View.GONE);
        }
        if (dictSizeLabel.getVisibility() != View.GONE) {
            dictSizeLabel.setVisibility(View.GONE);
        }
        if (wordSizeLabel.getVisibility() != View.GONE) {
            wordSizeLabel.setVisibility(View.GONE);
        }
        if (blockSizeLabel.getVisibility() != View.GONE) {
            blockSizeLabel.setVisibility(View.GONE);
        }
        if (dictSizeCombo.getVisibility() != View.GONE) {
            dictSizeCombo.setVisibility(View.GONE);
        }
        if (wordSizeCombo.getVisibility() != View.GONE) {
            wordSizeCombo.setVisibility(View.GONE);
        }
        if (solidSizeCombo.getVisibility() != View.GONE) {
            solidSizeCombo.setVisibility(View.GONE);
        }
        if (threadCountLabel.getVisibility() != View.VISIBLE) {
            threadCountLabel.setVisibility(View.VISIBLE);
        }
        if (threadCountCombo.getVisibility() != View.VISIBLE) {
            threadCountCombo.setVisibility(View.VISIBLE);
        }

        List<String> methods = new ArrayList<>();
        List<ListItem> encryptions = new ArrayList<>();

        // Cases are format positions: 10 ZStd, 8 Lz4, 9 Lz5, 6 XZ, 5 BZip2, 4 Gzip, 7 Lizard, 1
        // 7z, 0 Zip.
        switch (format) {
            case 10: {
                if (levelCombo.getVisibility() != View.VISIBLE) {
                    levelCombo.setVisibility(View.VISIBLE);
                }
                if (methodCombo.getVisibility() != View.VISIBLE) {
                    methodCombo.setVisibility(View.VISIBLE);
                }
                methods.add("Zstandard");
            }
            break;
            case 8: {
                if (levelCombo.getVisibility() != View.VISIBLE) {
                    levelCombo.setVisibility(View.VISIBLE);
                }
                if (methodCombo.getVisibility() != View.VISIBLE) {
                    methodCombo.setVisibility(View.VISIBLE);
                }
                methods.add("LZ4");
            }
            break;
            case 9: {
                if (levelCombo.getVisibility() != View.VISIBLE) {
                    levelCombo.setVisibility(View.VISIBLE);
                }
                if (methodCombo.getVisibility() != View.VISIBLE) {
                    methodCombo.setVisibility(View.VISIBLE);
                }
                methods.add("LZ5");
            }
            break;
            // XZ is the only single-stream format that shows dictionary and word size controls,
            // both for its one method LZMA2.
            case 6: {
                if (levelCombo.getVisibility() != View.VISIBLE) {
                    levelCombo.setVisibility(View.VISIBLE);
                }
                if (methodCombo.getVisibility() != View.VISIBLE) {
                    methodCombo.setVisibility(View.VISIBLE);
                }
                if (dictSizeLabel.getVisibility() != View.VISIBLE) {
                    dictSizeLabel.setVisibility(View.VISIBLE);
                }
                if (wordSizeLabel.getVisibility() != View.VISIBLE) {
                    wordSizeLabel.setVisibility(View.VISIBLE);
                }
                if (dictSizeCombo.getVisibility() != View.VISIBLE) {
                    dictSizeCombo.setVisibility(View.VISIBLE);
                }
                if (wordSizeCombo.getVisibility() != View.VISIBLE) {
                    wordSizeCombo.setVisibility(View.VISIBLE);
                }
                methods.add("LZMA2");
            }
            break;
            case 5: {
                if (levelCombo.getVisibility() != View.VISIBLE) {
                    levelCombo.setVisibility(View.VISIBLE);
                }
                if (methodCombo.getVisibility() != View.VISIBLE) {
                    methodCombo.setVisibility(View.VISIBLE);
                }
                methods.add("BZip2");
            }
            break;
            case 4: {
                if (levelCombo.getVisibility() != View.VISIBLE) {
                    levelCombo.setVisibility(View.VISIBLE);
                }
                if (methodCombo.getVisibility() != View.VISIBLE) {
                    methodCombo.setVisibility(View.VISIBLE);
                }
                methods.add("Deflate");
            }
            break;
            case 7: {
                if (levelCombo.getVisibility() != View.VISIBLE) {
                    levelCombo.setVisibility(View.VISIBLE);
                }
                if (methodCombo.getVisibility() != View.VISIBLE) {
                    methodCombo.setVisibility(View.VISIBLE);
                }
                methods.add("Lizard_FastLZ4");
                methods.add("Lizard_LIZv1");
                methods.add("Lizard_FastLZ4_Huffman");
                methods.add("Lizard_LIZv1_Huffman");
            }
            break;
            // 7z shows every control, offers fourteen methods and one encryption choice; position
            // 1 is also one of the two formats updateDictionaryCombos fills.
            case 1: {
                if (methodCombo.getVisibility() != View.VISIBLE) {
                    methodCombo.setVisibility(View.VISIBLE);
                }
                if (levelCombo.getVisibility() != View.VISIBLE) {
                    levelCombo.setVisibility(View.VISIBLE);
                }
                if (dictSizeLabel.getVisibility() != View.VISIBLE) {
                    dictSizeLabel.setVisibility(View.VISIBLE);
                }
                if (wordSizeLabel.getVisibility() != View.VISIBLE) {
                    wordSizeLabel.setVisibility(View.VISIBLE);
                }
                if (dictSizeCombo.getVisibility() != View.VISIBLE) {
                    dictSizeCombo.setVisibility(View.VISIBLE);
                }
                if (wordSizeCombo.getVisibility() != View.VISIBLE) {
                    wordSizeCombo.setVisibility(View.VISIBLE);
                }
                if (keyField.getVisibility() != View.VISIBLE) {
                    keyField.setVisibility(View.VISIBLE);
                }
                if (keyConfirmField.getVisibility() != View.VISIBLE) {
                    keyConfirmField.setVisibility(View.VISIBLE);
                }
                if (encryptNamesCheck.getVisibility() != View.VISIBLE) {
                    encryptNamesCheck.setVisibility(View.VISIBLE);
                }
                if (blockSizeLabel.getVisibility() != View.VISIBLE) {
                    blockSizeLabel.setVisibility(View.VISIBLE);
                }
                if (solidSizeCombo.getVisibility() != View.VISIBLE) {
                    solidSizeCombo.setVisibility(View.VISIBLE);
                }
                if (splitLengthField.getVisibility() != View.VISIBLE) {
                    splitLengthField.setVisibility(View.VISIBLE);
                }
                if (splitUnitCombo.getVisibility() != View.VISIBLE) {
                    splitUnitCombo.setVisibility(View.VISIBLE);
                }
                if (encryptionCombo.getVisibility() != View.VISIBLE) {
                    encryptionCombo.setVisibility(View.VISIBLE);
                }
                methods.add("LZMA2");
                methods.add("LZMA");
                methods.add("Zstandard");
                methods.add("Brotli");
                methods.add("LZ4");
                methods.add("LZ5");
                methods.add("Lizard_FastLZ4");
                methods.add("Lizard_LIZv1");
                methods.add("Lizard_FastLZ4_Huffman");
                methods.add("Lizard_LIZv1_Huffman");
                methods.add("PPMd");
                methods.add("Deflate");
                methods.add("Deflate64");
                methods.add("BZip2");
                encryptions.add(new ListItem(1, null, "AES-256"));
            }
            break;
            // Zip offers only Deflate and two encryption choices, and hides the thread count that
            // the base state showed; it then falls through to the default break.
            case 0: {
                if (methodCombo.getVisibility() != View.VISIBLE) {
                    methodCombo.setVisibility(View.VISIBLE);
                }
                if (levelCombo.getVisibility() != View.VISIBLE) {
                    levelCombo.setVisibility(View.VISIBLE);
                }
                if (keyField.getVisibility() != View.VISIBLE) {
                    keyField.setVisibility(View.VISIBLE);
                }
                if (keyConfirmField.getVisibility() != View.VISIBLE) {
                    keyConfirmField.setVisibility(View.VISIBLE);
                }
                if (splitLengthField.getVisibility() != View.VISIBLE) {
                    splitLengthField.setVisibility(View.VISIBLE);
                }
                if (splitUnitCombo.getVisibility() != View.VISIBLE) {
                    splitUnitCombo.setVisibility(View.VISIBLE);
                }
                if (encryptionCombo.getVisibility() != View.VISIBLE) {
                    encryptionCombo.setVisibility(View.VISIBLE);
                }
                methods.add("Deflate");
                encryptions.add(new ListItem(1, null, "ZipCrypto"));
                encryptions.add(new ListItem(2, null, "AES-256"));
                if (threadCountLabel.getVisibility() != View.GONE) {
                    threadCountLabel.setVisibility(View.GONE);
                }
                if (threadCountCombo.getVisibility() != View.GONE) {
                    threadCountCombo.setVisibility(View.GONE);
                }
            }
            default:
                break;
        }

        // The stored level is clamped to 0..5 before use as an index; e.g. a stored 9 selects
        // index 5 and a missing value selects 0.
        if (levelCombo.getVisibility() == View.VISIBLE) {
            int savedLevel = Integer.parseInt(getSetting("level", "0"));
            CompressionLevels.getLevelNames();
            int mapped = Math.max(0, Math.min(5, savedLevel));
            levelCombo.setSelection(mapped);
        }

        if (methodCombo.getVisibility() == View.VISIBLE) {
            // The method items must be set before updateDictionaryCombos, because the dictionary
            // and word lists depend on the selected method.
            methodCombo.setItems(methods.toArray(new String[methods.size()]), null);
            int savedMethod = Integer.parseInt(getSetting("method", "0"));
            // A stored method index past the list end is clamped; e.g. 7z with stored 3 selects
            // Brotli, while Lizard with stored 12 selects its fourth entry.
            int mapped = Math.max(0, Math.min(methods.size() - 1, savedMethod));
            methodCombo.setSelection(mapped);
            updateDictionaryCombos();
        }

        // Encryption lists are filled only when shown, which is Zip and 7z.
        if (encryptionCombo.getVisibility() == View.VISIBLE) {
            encryptionCombo.setItems(encryptions.toArray(new ListItem[encryptions.size()]), null);
            // settings.encryption is clamped to the list end; e.g. a value of 2 on 7z, which lists
            // only AES-256, selects index 0.
            encryptionCombo.setSelection(Math.min(encryptions.size() - 1, settings.encryption));
        }
    }

    /**
     * Adds ".extension" to the name for format positions 5 and up and strips it below 5, so the
     * single-stream formats from BZip2 on keep the source extension inside the name. E.g. with
     * "txt", "notes" at position 6 becomes "notes.txt", and switching back to 0 gives "notes".
     * Nothing happens when extension is empty or null.
     */
    private void syncExtension() {
        if (!TextUtils.isEmpty(extension)) {
            // Concatenating with "" turns the field text into a String.
            String current = "" + nameField.getText();
            if (settings.format >= 5 && !current.endsWith("." + extension)) {
                nameField.setText(current + "." + extension);
                return;
            }
            if (settings.format < 5 && current.endsWith("." + extension)) {
                // Cuts the extension and its dot; e.g. "notes.txt" gives end 9 - 3 - 1 = 5,
                // leaving "notes".
                int end = current.length() - extension.length() - 1;
                nameField.setText(current.substring(0, end));
            }
        }
    }

    /**
     * Mirrors the dialog's visibility into the activity's showBlocked flag, which isShowBlocked
     * reads back.
     */
    @Override
    public final void onVisibilityChanged(boolean visible) {
        activity.showBlocked = visible;
    }

    @Override
    public final boolean isShowBlocked() {
        return activity.showBlocked;
    }

    /**
     * Refills the dictionary and word size combos for the selected method, only for positions 1
     * (7z) and 6 (XZ); other formats leave both combos untouched. Each list is rebuilt and the
     * stored index for the current format is clamped to it.
     */
    final void updateDictionaryCombos() {
        if (settings.format == 1 || settings.format == 6) {
            // Read once for both lists; methods outside the switches below, such as Zstandard or
            // LZ4, keep methodId -1 and get empty lists.
            String method = (String) methodCombo.getSelectedItem();
            if (dictSizeCombo.getVisibility() == View.VISIBLE) {
                List<String> dictSizes = new ArrayList<>();
                int methodId = -1;
                switch (method) {
                    case "LZMA2": {
                        methodId = 0;
                        break;
                    }
                    case "LZMA": {
                        methodId = 1;
                        break;
                    }
                    case "PPMd": {
                        methodId = 2;
                        break;
                    }
                    case "Deflate": {
                        methodId = 3;
                        break;
                    }
                    case "Deflate64": {
                        methodId = 4;
                        break;
                    }
                    case "BZip2": {
                        methodId = 5;
                        break;
                    }
                }

                // LZMA2 and LZMA get the 22-entry list followed by the 20-entry one; PPMd only the
                // 20-entry one; Deflate and Deflate64 one fixed size each; BZip2 nine sizes from
                // 100k to 900k.
                switch (methodId) {
                    case 0:
                    case 1: {
                        dictSizes.addAll(buildDictSizes(false));
                        dictSizes.addAll(buildDictSizes(true));
                    }
                    break;
                    case 2: {
                        dictSizes.addAll(buildDictSizes(true));
                    }
                    break;
                    case 3: {
                        dictSizes.add(SizeFormatter.formatDictSize("32k"));
                    }
                    break;
                    case 4: {
                        dictSizes.add(SizeFormatter.formatDictSize("64k"));
                    }
                    break;
                    case 5: {
                        dictSizes.add(SizeFormatter.formatDictSize("100k"));
                        dictSizes.add(SizeFormatter.formatDictSize("200k"));
                        dictSizes.add(SizeFormatter.formatDictSize("300k"));
                        dictSizes.add(SizeFormatter.formatDictSize("400k"));
                        dictSizes.add(SizeFormatter.formatDictSize("500k"));
                        dictSizes.add(SizeFormatter.formatDictSize("600k"));
                        dictSizes.add(SizeFormatter.formatDictSize("700k"));
                        dictSizes.add(SizeFormatter.formatDictSize("800k"));
                        dictSizes.add(SizeFormatter.formatDictSize("900k"));
                    }
                    break;
                }

                dictSizeCombo.setItems(dictSizes.toArray(new String[dictSizes.size()]), null);
                // With an empty list the clamp gives max(0, -1) = 0. The default index 8 means 16m
                // for LZMA2 (64k, then 1m, 2m and so on), 24m for PPMd and 900k for BZip2, while
                // Deflate clamps to its only entry.
                int savedIndex = Integer.parseInt(getSetting("dict_size", "8"));
                int mapped = Math.max(0, Math.min(dictSizes.size() - 1, savedIndex));
                dictSizeCombo.setSelection(mapped);
            }

            if (wordSizeCombo.getVisibility() == View.VISIBLE) {
                List<Integer> wordSizes = new ArrayList<>();
                // BZip2 is not matched in this switch, so it gets an empty word list while its
                // dictionary list has nine entries.
                int methodId = -1;
                switch (method) {
                    case "LZMA2": {
                        methodId = 0;
                        break;
                    }
                    case "LZMA": {
                        methodId = 1;
                        break;
                    }
                    case "PPMd": {
                        methodId = 2;
                        break;
                    }
                    case "Deflate": {
                        methodId = 3;
                        break;
                    }
                    case "Deflate64": {
                        methodId = 4;
                        break;
                    }
                }

                // For LZMA2 and LZMA the list holds 12 word sizes.
                switch (methodId) {
                    case 0:
                    case 1: {
                        wordSizes.add(8);
                        wordSizes.add(12);
                        wordSizes.add(16);
                        wordSizes.add(24);
                        wordSizes.add(32);
                        wordSizes.add(48);
                        wordSizes.add(64);
                        wordSizes.add(96);
                        wordSizes.add(128);
                        wordSizes.add(192);
                        wordSizes.add(256);
                        wordSizes.add(273);
                    }
                    break;
                    // PPMd lists 14 values from 2 to 32.
                    case 2: {
                        wordSizes.add(2);
                        wordSizes.add(3);
                        wordSizes.add(4);
                        wordSizes.add(5);
                        wordSizes.add(6);
                        wordSizes.add(7);
                        wordSizes.add(8);
                        wordSizes.add(10);
                        wordSizes.add(12);
                        wordSizes.add(14);
                        wordSizes.add(16);
                        wordSizes.add(24);
                        wordSizes.add(28);
                        wordSizes.add(32);
                    }
                    break;
                    // Deflate ends at 258 and Deflate64 at 257; below that both use the same steps
                    // as LZMA.
                    case 3: {
                        wordSizes.add(8);
                        wordSizes.add(12);
                        wordSizes.add(16);
                        wordSizes.add(24);
                        wordSizes.add(32);
                        wordSizes.add(48);
                        wordSizes.add(64);
                        wordSizes.add(96);
                        wordSizes.add(128);
                        wordSizes.add(192);
                        wordSizes.add(256);
                        wordSizes.add(258);
                    }
                    break;
                    case 4: {
                        wordSizes.add(8);
                        wordSizes.add(12);
                        wordSizes.add(16);
                        wordSizes.add(24);
                        wordSizes.add(32);
                        wordSizes.add(48);
                        wordSizes.add(64);
                        wordSizes.add(96);
                        wordSizes.add(128);
                        wordSizes.add(192);
                        wordSizes.add(256);
                        wordSizes.add(257);
                    }
                    break;
                }

                wordSizeCombo.setItems(wordSizes.toArray(new Integer[wordSizes.size()]), null);
                // The default index 4 selects 32 for the LZMA and Deflate lists and 6 for PPMd.
                int savedIndex = Integer.parseInt(getSetting("word_size", "4"));
                int mapped = Math.max(0, Math.min(wordSizes.size() - 1, savedIndex));
                wordSizeCombo.setSelection(mapped);
            }
        }
    }

    /**
     * Persists the current position under keyPrefix + "-FORMAT" and the eight option fields under
     * keyPrefix + position, in the order getSetting reads them, and keeps the new array as the
     * cache. Level goes through CompressionLevels.mapLevel; thread count is stored as the selected
     * value, e.g. 4, which the constructor turns back into index 3.
     */
    final void saveOptions() {
        AppImpl.settings.putString(keyPrefix + "-FORMAT", "" + settings.format);
        String entry = keyPrefix + settings.format;
        savedOptions = new String[]{
                "" + methodCombo.getSelectedIndex(),
                "" + CompressionLevels.mapLevel(settings.level),
                "" + settings.encryption,
                "" + settings.encryptNames,
                "" + dictSizeCombo.getSelectedIndex(),
                "" + wordSizeCombo.getSelectedIndex(),
                "" + settings.blockSize,
                "" + threadCountCombo.getSelectedItem()
        };
        // The "|" separator is the one getSetting splits on, so no field may contain it.
        String joined = TextUtils.join("|", savedOptions);
        AppImpl.settings.putString(entry, joined);
    }

    /**
     * OK validates the form, builds the result and hands it to callback; any other view goes to
     * FormDialog's handler. The keyboard is hidden first for every click.
     */
    @Override
    public final void onClick(View v) {
        AppUtils.updateKeyboard(AppImpl.getAppContext(), nameField, false);
        if (v.getId() == R.id.ok) {
            CharSequence name = nameField.getText();
            // An empty name returns without feedback and leaves the dialog open.
            if (TextUtils.isEmpty(name)) {
                return;
            }
            int formatIndex = formatCombo.getSelectedIndex();
            String key = keyField.getText().toString();
            String confirmKey = keyConfirmField.getText().toString();
            // Keys are compared even when the key fields are hidden; two empty fields count as a
            // match.
            if (!confirmKey.equals(key)) {
                AppUtils.postToast(Integer.valueOf(R.string.key_not_matched));
                return;
            }
            // Every format except Zip at position 0 requires the archive addon; without it the
            // install prompt is shown instead.
            if (formatIndex != 0 && !AddonRegistry.archiveAddon.isInstalled((PackageInfo) null)) {
                AddonRegistry.archiveAddon.showInstallPrompt();
                return;
            }
            // The split text is read whatever the field's visibility. A size under 65536 bytes (64
            // KiB) is refused with a toast; text that fails to parse is swallowed by the catch and
            // leaves splitSize at 0.
            CharSequence splitValue = splitLengthField.getText();
            long splitSize = 0;
            try {
                if (!TextUtils.isEmpty(splitValue)) {
                    String unit = (String) splitUnitCombo.getSelectedItem();
                    splitSize = Long.valueOf(splitValue.toString()) * SettingKeys.unitToBytes(unit);
                    if (splitSize < 65536) {
                        AppUtils.postToast(Integer.valueOf(R.string.archive_split_length));
                        return;
                    }
                }
            } catch (Throwable e) {
            }

            // Turns the position into the format id that adjustLevel and formatIdFromExtension
            // use; e.g. Tar at position 2 becomes 1, and 7z at position 1 takes the default 10.
            int sevenZFormatId;
            switch (formatIndex) {
                case 2: {
                    sevenZFormatId = 1;
                }
                break;
                case 3: {
                    sevenZFormatId = 20;
                }
                break;
                case 5: {
                    sevenZFormatId = 9;
                }
                break;
                case 7: {
                    sevenZFormatId = 39;
                }
                break;
                case 4: {
                    sevenZFormatId = 7;
                }
                break;
                case 8: {
                    sevenZFormatId = 40;
                }
                break;
                case 9: {
                    sevenZFormatId = 41;
                }
                break;
                case 10: {
                    sevenZFormatId = 42;
                }
                break;
                case 6: {
                    sevenZFormatId = 22;
                }
                break;
                case 0: {
                    sevenZFormatId = 0;
                }
                break;
                default: {
                    sevenZFormatId = 10;
                }
            }
            // "NONE" is sent only when the method combo holds no items.
            String methodName = "NONE";
            if (methodCombo.getItemCount() > 0) {
                methodName = (String) methodCombo.getSelectedItem();
            }
            String dictSizeValue = "";
            // Converts the display label back into a short size token; it relies on formatDictSize
            // producing text such as "16 MB" or "900 KB", and any label outside this table gives
            // an empty string.
            if (dictSizeCombo.getItemCount() > 0) {
                String displayValue = (String) dictSizeCombo.getSelectedItem();
                switch (displayValue) {
                    case "900 KB": {
                        dictSizeValue = "900k";
                    }
                    break;
                    case "800 KB": {
                        dictSizeValue = "800k";
                    }
                    break;
                    case "700 KB": {
                        dictSizeValue = "700k";
                    }
                    break;
                    case "600 KB": {
                        dictSizeValue = "600k";
                    }
                    break;
                    case "500 KB": {
                        dictSizeValue = "500k";
                    }
                    break;
                    case "400 KB": {
                        dictSizeValue = "400k";
                    }
                    break;
                    case "300 KB": {
                        dictSizeValue = "300k";
                    }
                    break;
                    case "200 KB": {
                        dictSizeValue = "200k";
                    }
                    break;
                    case "100 KB": {
                        dictSizeValue = "100k";
                    }
                    break;
                    case "1536 MB": {
                        dictSizeValue = "1536m";
                    }
                    break;
                    case "1024 MB": {
                        dictSizeValue = "1024m";
                    }
                    break;
                    case "768 MB": {
                        dictSizeValue = "768m";
                    }
                    break;
                    case "512 MB": {
                        dictSizeValue = "512m";
                    }
                    break;
                    case "384 MB": {
                        dictSizeValue = "384m";
                    }
                    break;
                    case "256 MB": {
                        dictSizeValue = "256m";
                    }
                    break;
                    case "192 MB": {
                        dictSizeValue = "192m";
                    }
                    break;
                    case "128 MB": {
                        dictSizeValue = "128m";
                    }
                    break;
                    case "96 MB": {
                        dictSizeValue = "96m";
                    }
                    break;
                    case "64 MB": {
                        dictSizeValue = "64m";
                    }
                    break;
                    case "48 MB": {
                        dictSizeValue = "48m";
                    }
                    break;
                    case "32 MB": {
                        dictSizeValue = "32m";
                    }
                    break;
                    case "24 MB": {
                        dictSizeValue = "24m";
                    }
                    break;
                    case "16 MB": {
                        dictSizeValue = "16m";
                    }
                    break;
                    case "12 MB": {
                        dictSizeValue = "12m";
                    }
                    break;
                    case "8 MB": {
                        dictSizeValue = "8m";
                    }
                    break;
                    case "6 MB": {
                        dictSizeValue = "6m";
                    }
                    break;
                    case "4 MB": {
                        dictSizeValue = "4m";
                    }
                    break;
                    case "3 MB": {
                        dictSizeValue = "3m";
                    }
                    break;
                    case "2 MB": {
                        dictSizeValue = "2m";
                    }
                    break;
                    case "1 MB": {
                        dictSizeValue = "1m";
                    }
                    break;
                    case "64 KB": {
                        dictSizeValue = "64k";
                    }
                    break;
                    case "32 KB": {
                        dictSizeValue = "32k";
                    }
                    break;
                    default: {
                        dictSizeValue = "";
                    }
                }
            }
            // Stays 0 when the word combo holds no items.
            int wordSizeValue = 0;
            if (wordSizeCombo.getItemCount() > 0) {
                wordSizeValue = (Integer) wordSizeCombo.getSelectedItem();
            }

            // The result carries the format id rather than the position, plus the method,
            // dictionary token and word size read from the combos; the remaining values come from
            // the working settings.
            ArchiveSettings result = new ArchiveSettings();
            result.format = sevenZFormatId;
            result.method = methodName;
            result.dictSize = dictSizeValue;
            result.wordSize = wordSizeValue;
            result.level = settings.level;
            result.encryption = settings.encryption;
            result.encryptNames = settings.encryptNames;
            result.blockSize = settings.blockSize;
            result.threadCount = settings.threadCount;
            result.splitSize = splitSize;
            // The key may be an empty string when none was typed.
            result.password = key;

            // The name is trimmed and gets the suffix of the chosen position; since syncExtension
            // may already have added the source extension, "notes.txt" at BZip2 ends as
            // "notes.txt.bz2".
            String entryName = name.toString().trim();
            switch (formatIndex) {
                case 0: {
                    entryName = entryName + ".zip";
                }
                break;
                case 1: {
                    entryName = entryName + ".7z";
                }
                break;
                case 2: {
                    entryName = entryName + ".tar";
                }
                break;
                case 3: {
                    entryName = entryName + ".wim";
                }
                break;
                case 4: {
                    entryName = entryName + ".gz";
                }
                break;
                case 5: {
                    entryName = entryName + ".bz2";
                }
                break;
                case 6: {
                    entryName = entryName + ".xz";
                }
                break;
                case 7: {
                    entryName = entryName + ".liz";
                }
                break;
                case 8: {
                    entryName = entryName + ".lz4";
                }
                break;
                case 9: {
                    entryName = entryName + ".lz5";
                }
                break;
                case 10: {
                    entryName = entryName + ".zst";
                }
                break;
            }
            result.outputName = entryName;
            try {
                // Only an exception changes the flow: it is shown as a toast and the dialog stays
                // open; otherwise the dialog is dismissed whatever boolean the callback returns.
                callback.onArchive(result);
            } catch (Exception e) {
                AppUtils.postToast(e.toString());
                return;
            }
            dismiss();
        } else {
            super.onClick(v);
        }
    }

    /**
     * i is the combo position. savedOptions is cleared before settings.format changes so the next
     * getSetting reads the new format's key, and the position is stored at once so it survives a
     * cancel. applyFormatVisibility must come after both, since it calls getSetting and
     * updateDictionaryCombos checks settings.format.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        savedOptions = null;
        settings.format = i;
        AppImpl.settings.putString(keyPrefix + "-FORMAT", "" + settings.format);
        applyFormatVisibility(i);
        syncExtension();
    }

    /**
     * Plain value holder used both as the dialog's working state and as the result passed to
     * ArchiveCallback; in the working copy format is the combo position, in the result it is the
     * id from onClick's table.
     */
    public static final class ArchiveSettings {
        /**
         * Text of the key field, possibly empty.
         */
        public String password;
        public int format;
        /**
         * method, dictSize and wordSize keep these defaults in the working copy; onClick sets them
         * only on the result it builds.
         */
        public String method = "NONE";
        public String dictSize = "";
        public int wordSize = 0;
        public int level = 5;
        public int encryption;
        public boolean encryptNames;
        public int blockSize;
        /**
         * Split size in bytes, 0 when the split field is empty or unparsable.
         */
        public long splitSize;
        public int threadCount = 1;
        /**
         * Trimmed name plus the suffix of the chosen format, set by onClick.
         */
        public String outputName;
    }

    /**
     * Receives the finished settings once OK passes validation; onClick shows any exception it
     * throws as a toast and keeps the dialog open.
     */
    public interface ArchiveCallback {
        boolean onArchive(ArchiveSettings options);
    }
}
