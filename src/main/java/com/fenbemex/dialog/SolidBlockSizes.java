package com.fenbemex.dialog;

/**
 * The solid block sizes a 7z archive can be written with, in the order of their codes: the
 * position in this list is what the dialog stores as blockSize (0 is non-solid, each next one
 * doubles, the last one makes the whole archive one block).
 */
final class SolidBlockSizes {

    private SolidBlockSizes() {
    }

    static String[] getDictionarySizes() {
        return new String[]{"Non-solid", "1 MB", "2 MB", "4 MB", "8 MB", "16 MB", "32 MB", "64 MB", "128 MB", "256 MB",
                "512 MB", "1 GB", "2 GB", "4 GB", "8 GB", "16 GB", "32 GB", "64 GB", "Solid"};
    }
}
