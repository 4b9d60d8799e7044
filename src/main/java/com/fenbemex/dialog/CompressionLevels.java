/*
 * Converts a compression level into a position in the list of level names, and builds that list.
 */
package com.fenbemex.dialog;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

public abstract class CompressionLevels {
    /**
     * Reverses the mapping in PresetSelectListener: levels 0, 1, 3, 7 and 9 give positions 0, 1,
     * 2, 4 and 5, and any other level, such as 5, gives position 3.
     */
    public static int mapLevel(int level) {
        switch (level) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 3:
                return 2;
            case 7:
                return 4;
            case 9:
                return 5;
            default:
                return 3;
        }
    }

    /**
     * The order matches the positions from mapLevel, from store at 0 to ultra at 5.
     */
    public static String[] getLevelNames() {
        return new String[]{ResourceHelper.getText(R.string.level_store), ResourceHelper
                .getText(R.string.level_fastest), ResourceHelper.getText(R.string.level_fast),
                ResourceHelper.getText(R.string.level_normal), ResourceHelper.getText(R.string.level_maximum),
                ResourceHelper.getText(R.string.level_ultra)};
    }
}
