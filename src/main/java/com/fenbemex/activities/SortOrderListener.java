/*
 * Rebuilds the ORDER BY text in the activity state when a column header asks for sorting. Any
 * earlier ASC or DESC term for that column is removed, the new term goes first with the rest kept
 * in order, and then the rows are reloaded.
 */
package com.fenbemex.activities;

import android.text.TextUtils;

final class SortOrderListener implements SQLiteEditorActivity.HeaderBar.OnColumnSortListener {
    private final SQLiteEditorActivity activity;

    SortOrderListener(SQLiteEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onColumnSort(String column, boolean ascending) {
        SQLiteEditorActivity activity = this.activity;
        String order = activity.state.sortOrder;
        // Drop any earlier ordering on this column before putting it first
        if (!TextUtils.isEmpty(order)) {
            // A term at the start is cut off together with its following comma and space, so the
            // remainder begins with the next term.
            if (order.startsWith(column + " ASC")) {
                order = order.substring((column + " ASC").length());
                if (order.startsWith(", ")) {
                    order = order.substring(2);
                }
            } else if (!order.startsWith(column + " DESC")) {
                StringBuilder builder;
                String suffix;
                // A later term is removed together with its leading comma, so no stray separator
                // is left.
                if (order.contains(", " + column + " ASC")) {
                    builder = new StringBuilder(", ");
                    builder.append(column);
                    suffix = " ASC";
                    order = order.replace(builder.append(suffix).toString(), "");
                } else if (order.contains(", " + column + " DESC")) {
                    builder = new StringBuilder(", ");
                    builder.append(column);
                    suffix = " DESC";
                    order = order.replace(builder.append(suffix).toString(), "");
                }
            } else {
                order = order.substring((column + " DESC").length());
                if (order.startsWith(", ")) {
                    order = order.substring(2);
                }
            }
        }
        // For example, with a ASC, b DESC and a request for b ascending, the b term is removed to
        // leave a ASC, and the result is b ASC, a ASC. An empty order yields only the new term.
        String orderTerm = new StringBuilder().append(column).append(ascending ? " ASC" : " DESC").toString();
        activity.state.sortOrder = new StringBuilder().append(orderTerm).append(!TextUtils.isEmpty(order) ? ", ".concat(String.valueOf(order)) : "")
                .toString();
        activity.reloadRows();
    }
}
