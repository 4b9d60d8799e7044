/*
 * Builds the nineteen labels for a dictionary size list: a none label first, then sizes doubling
 * from 1 MB to 64 GB, then Solid last.
 */
package com.fenbemex.dialog;

public abstract class DictionarySizes {
    /**
     * Returns a new array on each call. For index i from 1 to 17 the label is 2 to the power i
     * minus 1 megabytes, written in GB from 1 GB up, so index 11 is 1 GB and index 17 is 64 GB.
     */
    public static String[] getDictionarySizes() {
        String[] sizes = new String[19];
        int i = 0;

        while (i < 19) {
            String label;
            switch (i) {
                case 0:
                    // Read from ArchiveDialog's static noneLabel at call time, so slot 0 holds
                    // whatever value that field has at that moment.
                    label = ArchiveDialog.noneLabel;
                    break;
                case 1:
                    label = "1 MB";
                    break;
                case 2:
                    label = "2 MB";
                    break;
                case 3:
                    label = "4 MB";
                    break;
                case 4:
                    label = "8 MB";
                    break;
                case 5:
                    label = "16 MB";
                    break;
                case 6:
                    label = "32 MB";
                    break;
                case 7:
                    label = "64 MB";
                    break;
                case 8:
                    label = "128 MB";
                    break;
                case 9:
                    label = "256 MB";
                    break;
                case 10:
                    label = "512 MB";
                    break;
                case 11:
                    label = "1 GB";
                    break;
                case 12:
                    label = "2 GB";
                    break;
                case 13:
                    label = "4 GB";
                    break;
                case 14:
                    label = "8 GB";
                    break;
                case 15:
                    label = "16 GB";
                    break;
                case 16:
                    label = "32 GB";
                    break;
                case 17:
                    label = "64 GB";
                    break;
                case 18:
                    // The only entry that is not a size; it sits after every numeric size, so
                    // indexes 1 to 17 stay in ascending order.
                    label = "Solid";
                    break;
                default:
                    label = null;
            }

            sizes[i] = label;
            ++i;
        }

        return sizes;
    }
}
