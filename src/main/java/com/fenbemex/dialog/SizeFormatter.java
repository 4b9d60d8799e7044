/*
 * Turns a compact dictionary size code, a number with a k or m suffix, into a readable label
 * ending in KB or MB.
 */
package com.fenbemex.dialog;

public abstract class SizeFormatter {
    /**
     * Matches exactly and is case-sensitive: 16m gives 16 MB, but 16M or an unlisted code such as
     * 10m gives an empty string. 1024m and 1536m stay in MB and are not shown as GB. A null
     * argument throws NullPointerException, as any switch on a null String does.
     */
    public static String formatDictSize(String size) {
        switch (size) {
            case "":
                return "";
            case "32k":
                return "32 KB";
            case "64k":
                return "64 KB";
            case "1m":
                return "1 MB";
            case "2m":
                return "2 MB";
            case "3m":
                return "3 MB";
            case "4m":
                return "4 MB";
            case "6m":
                return "6 MB";
            case "8m":
                return "8 MB";
            case "12m":
                return "12 MB";
            case "16m":
                return "16 MB";
            case "24m":
                return "24 MB";
            case "32m":
                return "32 MB";
            case "48m":
                return "48 MB";
            case "64m":
                return "64 MB";
            case "96m":
                return "96 MB";
            case "128m":
                return "128 MB";
            case "192m":
                return "192 MB";
            case "256m":
                return "256 MB";
            case "384m":
                return "384 MB";
            case "512m":
                return "512 MB";
            case "768m":
                return "768 MB";
            case "1024m":
                return "1024 MB";
            case "1536m":
                return "1536 MB";
            // Steps of 100 KB from 100k to 900k, listed apart from the k sizes above.
            case "100k":
                return "100 KB";
            case "200k":
                return "200 KB";
            case "300k":
                return "300 KB";
            case "400k":
                return "400 KB";
            case "500k":
                return "500 KB";
            case "600k":
                return "600 KB";
            case "700k":
                return "700 KB";
            case "800k":
                return "800 KB";
            case "900k":
                return "900 KB";
            default:
                return "";
        }
    }
}
