/*
 * Handles a choice in the compression level list: turns the list position into a level and stores
 * it. For LZMA or LZMA2 it also fills in matching dictionary, word and block sizes and moves the
 * three size combos to match. The options are saved after every choice.
 */
package com.fenbemex.dialog;

import android.view.View;
import android.widget.AdapterView;

final class PresetSelectListener implements AdapterView.OnItemClickListener {
    private final ArchiveDialog owner;

    PresetSelectListener(ArchiveDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int preset, long id) {
        ArchiveDialog.ArchiveSettings settings = this.owner.settings;
        // Map the list position to a compression level
        switch (preset) {
            case 0:
                preset = 0;
                break;
            case 1:
                preset = 1;
                break;
            case 2:
                preset = 3;
                break;
            case 4:
                preset = 7;
                break;
            case 5:
                preset = 9;
                break;
            // Position 3 and any unexpected position give level 5, and
            // CompressionLevels.mapLevel(5) returns 3, the same position. Position 4 gives level
            // 7, and mapLevel(7) returns 4.
            default:
                preset = 5;
        }

        settings.level = preset;
        // Sizes are set only when format is not 6; the level itself is stored in either case.
        if (settings.format != 6) {
            preset = settings.level;
            // Read from the combo's current item; a null selection would throw
            // NullPointerException at equalsIgnoreCase below.
            String method = (String) this.owner.methodCombo.getSelectedItem();

            // LZMA presets for dictionary, word and block sizes
            if (method.equalsIgnoreCase("LZMA") || method.equalsIgnoreCase("LZMA2")) {
                // Keyed on the level, not the position: level 0, or any level other than 1, 3, 5,
                // 7 or 9, leaves the sizes and combos unchanged. Each combo index is set by hand
                // next to its value, so changing a list's order means changing these numbers too;
                // level 5 stores 16m, 32 and 12 and selects positions 8, 4 and 12.
                switch (preset) {
                    case 1:
                        settings.dictSize = "64k";
                        settings.wordSize = 32;
                        settings.blockSize = 4;
                        this.owner.dictSizeCombo.setSelection(0);
                        this.owner.wordSizeCombo.setSelection(4);
                        this.owner.solidSizeCombo.setSelection(4);
                        break;
                    case 3:
                        settings.dictSize = "1m";
                        settings.wordSize = 32;
                        settings.blockSize = 8;
                        this.owner.dictSizeCombo.setSelection(1);
                        this.owner.wordSizeCombo.setSelection(4);
                        this.owner.solidSizeCombo.setSelection(8);
                        break;
                    case 5:
                        settings.dictSize = "16m";
                        settings.wordSize = 32;
                        settings.blockSize = 12;
                        this.owner.dictSizeCombo.setSelection(8);
                        this.owner.wordSizeCombo.setSelection(4);
                        this.owner.solidSizeCombo.setSelection(12);
                        break;
                    case 7:
                        settings.dictSize = "32m";
                        settings.wordSize = 64;
                        settings.blockSize = 13;
                        this.owner.dictSizeCombo.setSelection(10);
                        this.owner.wordSizeCombo.setSelection(6);
                        this.owner.solidSizeCombo.setSelection(13);
                        break;
                    case 9:
                        settings.dictSize = "64m";
                        settings.wordSize = 64;
                        settings.blockSize = 13;
                        this.owner.dictSizeCombo.setSelection(12);
                        this.owner.wordSizeCombo.setSelection(6);
                        this.owner.solidSizeCombo.setSelection(13);
                        break;
                    default:
                }
            }
        }

        // Runs for every choice, including format 6 and methods other than LZMA, after
        // settings.level has been set.
        this.owner.saveOptions();
    }
}
