package com.fenbemex.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.PathUtils;
import app.util.ViewTinter;
import app.util.WorkerThread;
import app.util.XmlUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.MediaNotifier;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.widgets.MiCombo;
import com.fenbemex.widgets.MiEditText;
import com.fenbemex.widgets.MiSpinner;
import com.fenbemex.widgets.MiTextView;
import com.fenbemex.widgets.recycler.ScrollBarState;
import com.fenbemex.widgets.recycler.ScrollRecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteEditorActivity extends FenbemexActivity {

    /**
     * Signals the running open task only if one exists and is not already interrupted; it is
     * called before a new task replaces importThread and again on destroy.
     */
    private void cancelImport() {
        if (importThread != null && !importThread.isInterrupted()) {
            importThread.interrupt();
        }
    }

    /**
     * Redirects database file lookups to one fixed directory, so SQLiteOpenHelper can open a file
     * anywhere on disk instead of in the app's own database folder.
     */
    static final class DatabaseContext extends ContextWrapper {

        private String directory;

        public DatabaseContext(Context context, String dir) {

            super(context);
            this.directory = dir;
        }

        @Override
        public final File getDatabasePath(String name) {
            return new File(directory, name);
        }

        @Override
        public final SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {

            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
        }

        @Override
        public final SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            // The error handler is dropped, and the call is routed to the three-argument overload.
            return openOrCreateDatabase(name, mode, factory);
        }
    }

    /**
     * Opens a database by directory and file name at version 1. Because the create, upgrade and
     * downgrade hooks are empty, the schema of an existing file is never touched, and a new file
     * starts with no tables.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(String directory, String name) {
            super(new DatabaseContext(CommonUtils.appContext, directory), name, null, 1);
        }

        @Override
        @TargetApi(16)
        public final void onConfigure(SQLiteDatabase db) {

            super.onConfigure(db);
            // Foreign-key enforcement is turned on only from API 16; on older versions constraints
            // stay off.
            if (AndroidVersion.atLeastSdk16())
                db.setForeignKeyConstraintsEnabled(true);
        }

        @Override
        public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public final synchronized void onCreate(SQLiteDatabase db) {
        }

        @Override
        public final synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    /**
     * Holds the shared view state: the unfiltered cursor of the current table, its index in
     * tablesCursor, its name, and the filter and order last passed to showRows, which reloadRows
     * replays.
     */
    static final class EditorState {

        Cursor cursor;
        int tableIndex;
        String tableName = "";
        String filter;
        String sortOrder;
        int columnCount;
        int rowCount;
        /**
         * The open database's file name, shown after the column and row counts.
         */
        String label;
    }

    final class ColumnInfo implements Comparable {

        private final int index;

        final String name;

        private final String type;

        private final int notNull;

        private final String defaultValue;

        private final int primaryKey;
        private final int hash;

        ColumnInfo(String name, String type, int notNull, String defaultValue, int primaryKey) {

            this.index = 0;
            this.name = name;
            this.type = type;
            this.notNull = notNull;
            this.defaultValue = defaultValue;
            this.primaryKey = primaryKey;
            this.hash = HashUtils.javaHash(name);
        }

        @Override
        public final int compareTo(Object other) {

            final ColumnInfo otherInfo = (ColumnInfo) other;
            // Orders columns by name hash, not alphabetically.
            return Integer.compare(this.hashCode(), otherInfo.hashCode());
        }

        @Override
        public final boolean equals(Object object) {

            return object != null && object instanceof ColumnInfo && object.hashCode() == this.hashCode();
        }

        @Override
        public final int hashCode() {

            return this.hash;
        }

        @Override
        public final String toString() {

            return this.name;
        }
    }

    /**
     * Pairs a column list with a cursor for the exporters; entry i of columns names cursor column
     * i, so the list needs at least as many entries as the cursor has columns.
     */
    final class ExportSource {

        final List<ColumnInfo> columns;
        final Cursor cursor;

        ExportSource(List<ColumnInfo> columns, Cursor cursor) {

            this.columns = columns;
            this.cursor = cursor;
        }
    }

    /**
     * Draws a row of clickable column titles above the grid. Each title gets the same wide or
     * narrow width as createCell gives the row cells, so titles and cells line up.
     */
    static final class HeaderBar extends LinearLayout implements View.OnClickListener {

        /**
         * The widths are 22 and 10 times SizeUtils.size10; the wide one is used for TEXT columns
         * only.
         */
        public static final int WIDTH_WIDE = SizeUtils.size10 * 22;
        public static final int WIDTH_NARROW = SizeUtils.size10 * 10;
        private final int iconColor = Theme.getColorOrBlack("TINT_BAR_TOOLS_ICONS");
        private int[] columnTypes;

        OnColumnSortListener sortListener;

        public HeaderBar(Context context) {
            super(context, null);
            this.setOrientation(LinearLayout.HORIZONTAL);
            ViewTinter.applyTint(this, Theme.copyDrawable(Theme.getToolsBarBg()));
        }

        public interface OnColumnSortListener {
            void onColumnSort(String name, boolean descending);
        }

        /**
         * Returns the column types only when they line up one-to-one with the columns, otherwise null.
         */
        public final int[] getColumnTypes() {
            return columnTypes != null && columns != null && columns.size() == columnTypes.length ? columnTypes
                    : null;
        }

        /**
         * sortOrder is 0 for unsorted, 1 for descending and 2 for ascending; columnIndex indexes
         * the columns list.
         */
        final class HeaderTag {

            byte sortOrder = 0;

            int columnIndex = 0;
        }

        List<ColumnInfo> columns;

        /**
         * Rebuilds all header views; the columnTypes array, when given, is indexed by column position
         * and holds the column type code, not a pixel width.
         */
        public final HeaderBar setColumns(List<ColumnInfo> columns, int[] columnTypes) {

            removeAllViews();
            this.columnTypes = columnTypes;
            this.columns = columns;
            int columnIndex = 0;
            // When columnTypes is given, it must have an entry for every column, because it is
            // indexed by the loop position.
            for (final ColumnInfo column : this.columns) {
                final MiTextView textView = new MiTextView(getContext());

                // column type 3 (TEXT) gets the wide cell
                textView.setLayoutParams(new LinearLayout.LayoutParams(
                        columnTypes != null && columnTypes[columnIndex] == Cursor.FIELD_TYPE_STRING ? WIDTH_WIDE
                                : WIDTH_NARROW, LayoutParams.MATCH_PARENT, 17));

                final HeaderTag headerTag = new HeaderTag();
                headerTag.columnIndex = columnIndex;
                headerTag.sortOrder = 0;
                textView.setTag(headerTag);
                textView.setGravity(Gravity.CENTER);
                textView.setLines(1);
                textView.setSingleLine(true);

                textView.setTextColor(iconColor);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.primaryTextSize);

                textView.setOnClickListener(this);

                textView.setText(column.name);
                addView(textView);

                columnIndex++;
            }

            return this;
        }

        /**
         * Alternates the clicked column between descending (1) and ascending (2); a header in any
         * other state, including one reset by a click on another header, starts at descending.
         * Example: clicks on A, A, then B give A descending, A ascending, then B descending.
         */
        @Override
        public final void onClick(View v) {

            final HeaderTag tag = (HeaderTag) v.getTag();
            byte newSortOrder;
            switch (tag.sortOrder) {
                case 1:
                    newSortOrder = 2;
                    break;
                default:
                    newSortOrder = 1;
                    break;
            }

            // Resets the sort state of every header to 0. newSortOrder was computed before this
            // loop because the loop also zeroes the clicked tag before it is set again below.
            for (int i = 0; i < this.getChildCount(); i++) {
                final View childView = this.getChildAt(i);
                if (childView instanceof TextView) {
                    ((HeaderTag) childView.getTag()).sortOrder = 0;
                    final int columnIndex = ((HeaderTag) childView.getTag()).columnIndex;
                    ((TextView) childView).setText(columns.get(columnIndex).name);
                }
            }
            final boolean isDesc = newSortOrder == 1;
            // The listener gets the column name and the descending flag before the tag stores the
            // new order.
            if (sortListener != null) {
                sortListener.onColumnSort(columns.get(tag.columnIndex).name, isDesc);
            }
            tag.sortOrder = newSortOrder;

            final TextView textView = (TextView) v;
            final Drawable icon = Theme.getDrawableTinted((isDesc ? R.drawable.icon_arrow_down
                    : R.drawable.icon_arrow_up), iconColor);
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            textView.setCompoundDrawablePadding(SizeUtils.size5);
        }

    }

    /**
     * cursor stays null both when the query fails and when it returns no rows; error is null on
     * success and holds the exception text otherwise.
     */
    final class QueryResult {

        Cursor cursor;

        String error;
    }

    /**
     * position and offset are the first visible row and its top offset at the time of the press,
     * and columnIndex is the cell that was long-pressed.
     */
    interface OnRowLongClickListener {
        void onRowLongClick(Object[] rowValues, int position, int offset, int columnIndex);
    }

    /**
     * Shows one grid row with one fixed-width cell per column, each cell sized by the column type
     * from the header bar.
     */
    final class RowView extends FrameLayout {

        private final List<TextView> cells;
        private final int columnCount;
        private final LinearLayout container;
        /**
         * Bracketed upper-case placeholders keep SQL NULL and an empty string apart in the grid.
         */
        private String emptyText = "(" + ResourceHelper.getText(R.string.empty).toUpperCase() + ")";
        private String nullText = "(" + ResourceHelper.getText(R.string._null).toUpperCase() + ")";
        private Object[] values;

        RowView(Context context, int columnCount) {

            super(context);
            LayoutInflater.from(context).inflate(R.layout.sqlite_horizontal_linear_layout, this,
                    true);
            this.container = (LinearLayout) this.findViewById(R.id.sqlite_row);

            ViewTinter.applyTint(this.container, (Theme.getHighlightedEmptyDrawable()));
            this.columnCount = columnCount;
            this.cells = new ArrayList<>(columnCount);

            for (int i = 0; i < columnCount; i++) {
                // getColumnTypes() returns null when column types and columns disagree, which would fail
                // here.
                final TextView cell = createCell(headerBar.getColumnTypes()[i]);
                this.cells.add(cell);
                this.container.addView(cell);
            }
        }

        final void bindRow(Object[] columnIndexValues) {

            // A row must carry exactly one value per cell; any other length is rejected.
            if (columnIndexValues.length != this.columnCount)
                throw new IllegalArgumentException(
                        "columnIndexValues count doesn't match columnCount");

            this.values = columnIndexValues;

            // Any selection left from the previously bound values is cleared.
            this.setSelected(false);

            for (int i = 0; i < this.values.length; i++) {
                final Object value = this.values[i];
                // Checks run in this order: null gives a centred placeholder; a non-empty string
                // is left-aligned; an empty string gives a placeholder; a blob shows BLOB with its
                // byte count on a second line; numbers are centred; anything else is left-aligned
                // text. Example: a 16-byte blob shows BLOB above 16.
                if (value == null) {
                    this.cells.get(i).setGravity(Gravity.CENTER);
                    this.cells.get(i).setText(nullText);
                    this.cells.get(i).setTextColor(secondaryTextColor);
                } else if (value instanceof String && !TextUtils.isEmpty(value.toString())) {
                    this.cells.get(i).setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    this.cells.get(i).setText(value.toString());
                    this.cells.get(i).setTextColor(primaryTextColor);
                } else if (value instanceof String && TextUtils.isEmpty(value.toString())) {
                    this.cells.get(i).setGravity(Gravity.CENTER);
                    this.cells.get(i).setText(emptyText);
                    this.cells.get(i).setTextColor(secondaryTextColor);
                } else if (value instanceof byte[]) {
                    this.cells.get(i).setGravity(Gravity.CENTER);
                    this.cells.get(i).setText("BLOB" + '\n' + ((byte[]) value).length);
                    this.cells.get(i).setTextColor(secondaryTextColor);
                } else if (value instanceof Integer || value instanceof Float
                        || value instanceof Long) {
                    this.cells.get(i).setGravity(Gravity.CENTER);
                    this.cells.get(i).setText(value.toString());
                    this.cells.get(i).setTextColor(primaryTextColor);
                } else {
                    this.cells.get(i).setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    this.cells.get(i).setText(value.toString());
                    this.cells.get(i).setTextColor(primaryTextColor);
                }
            }
        }
    }

    /**
     * Serves the rows of a cursor by position, reading each row again by moving the cursor.
     * cursorValid follows the cursor's DataSetObserver callbacks, so after invalidation it reports
     * zero rows and refuses to bind.
     */
    final class RowsAdapter extends android.a.d.c.l_2.a_2 {

        private DataSetObserver observer;

        private Cursor cursor;

        OnRowLongClickListener rowListener;

        RowView selectedView;

        private int idColumn;

        boolean cursorValid;

        RowsAdapter(Cursor cursor) {

            this.cursor = cursor;
            this.cursorValid = cursor != null;
            // getColumnIndex returns -1 when the result has no _id column, and idColumn is -1 when
            // there is no cursor.
            this.idColumn = this.cursorValid ? this.cursor.getColumnIndex("_id") : -1;

            this.observer = new RowsObserver();
            if (cursor != null)
                cursor.registerDataSetObserver(this.observer);
        }

        /**
         * Returns the _id value of the row at position, or 0 when the cursor is invalid or cannot
         * move there.
         */
        @Override
        public final long a(int position) {

            if (this.cursorValid && this.cursor != null && this.cursor.moveToPosition(position))
                return this.cursor.getLong(this.idColumn);
            else
                return 0;
        }

        /**
         * Each new holder gets a RowView with as many cells as the cursor has columns.
         */
        @Override
        public final android.a.d.c.l_2.w_2 a(ViewGroup parent) {

            return new RowHolder(new RowView(parent.getContext(), this.cursor.getColumnCount()));
        }

        /**
         * Binding reads values through getRowValues and is allowed only while cursorValid is true.
         */
        @Override
        public final void a(android.a.d.c.l_2.w_2 holder, int position) {

            RowHolder rowHolder = (RowHolder) holder;

            if (!this.cursorValid)
                throw new IllegalStateException("this should only be called when the cursor is valid");

            rowHolder.rowView.bindRow(this.getRowValues(position));
        }

        /**
         * Returns the cursor's row count, or 0 while the cursor is missing or invalid.
         */
        @Override
        public final int b() {

            return this.cursorValid && this.cursor != null ? this.cursor.getCount() : 0;
        }

        /**
         * Packs the top offset of the first visible child into x and its position into y; it
         * returns (0, 0) when there is no child or the lookup throws.
         */
        final Point getFirstVisiblePosition() {

            View view = null;
            try {
                view = rowGrid.getFirstVisibleChild();
            } catch (Exception e) {
            }
            if (view == null)
                return new Point(0, 0);
            final int top = view != null ? view.getTop() - rowGrid.getLayoutManager().s() : 0;
            final int position = ScrollRecyclerView.positionOf(view);
            return new Point(top, position);
        }

        /**
         * Moves the shared cursor, so any later reader sees it at this position; an out-of-range
         * position throws.
         */
        final Object[] getRowValues(int position) {

            if (!this.cursor.moveToPosition(position))
                throw new IllegalStateException("couldn't move cursor to position " + position);

            return readRow(this.cursor, position);
        }

        /**
         * Wires every cell of its RowView to one shared click listener and one shared long-click
         * listener; each cell's tag is its column index, which the long-click passes on.
         */
        final class RowHolder extends android.a.d.c.l_2.w_2 {

            final RowView rowView;

            private View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public final void onClick(View view) {

                    // The previous selection is always cleared, but this row is selected only
                    // while a row listener is set.
                    if (selectedView != null)
                        selectedView.setSelected(false);

                    if (RowHolder.this.e() != -1 && rowListener != null) {
                        RowHolder.this.rowView.setSelected(true);
                        selectedView = RowHolder.this.rowView;
                    }
                }
            };

            /**
             * A long press selects the row like a click, then reports the row values, the first
             * visible position and offset, and the pressed column to rowListener. Returning true
             * consumes the press.
             */
            private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

                @Override
                public final boolean onLongClick(View view) {

                    if (selectedView != null)
                        selectedView.setSelected(false);

                    if (RowHolder.this.e() != -1 && rowListener != null) {
                        RowHolder.this.rowView.setSelected(true);
                        selectedView = RowHolder.this.rowView;

                        final Point point = getFirstVisiblePosition();
                        final int position = RowHolder.this.d();
                        rowListener.onRowLongClick(getRowValues(position), point.y, point.x,
                                (Integer) view.getTag());
                    }

                    return true;
                }
            };

            RowHolder(RowView rowView) {
                super(rowView);

                this.rowView = rowView;

                for (int i = 0; i < rowView.cells.size(); i++) {
                    final TextView cell = rowView.cells.get(i);
                    cell.setTag(Integer.valueOf(i));
                    cell.setOnClickListener(this.clickListener);
                    cell.setOnLongClickListener(this.longClickListener);
                }
            }
        }

        /**
         * Records in cursorValid whether the cursor last reported a change or an invalidation.
         */
        final class RowsObserver extends DataSetObserver {

            private RowsObserver() {
            }

            @Override
            public final void onChanged() {

                super.onChanged();
                cursorValid = true;
                a_5.a();
            }

            @Override
            public final void onInvalidated() {

                super.onInvalidated();
                cursorValid = false;
                a_5.a();
            }
        }
    }

    /**
     * Opens or creates dbName in dbPath through the helper, closes it, deletes any -journal file
     * beside it and reports the file to MediaNotifier. Any error is logged and shown as a failure
     * toast.
     */
    public static void createDatabase(Activity activity, String dbPath, String dbName) {

        try {
            final DatabaseHelper databaseHelper = new DatabaseHelper(dbPath, dbName);
            final SQLiteDatabase sqliteDb = databaseHelper.getReadableDatabase();
            final String path = sqliteDb.getPath();
            CommonUtils.closeQuietly(sqliteDb);
            FileOperations.deleteFile(path + "-journal");
            MediaNotifier.notifyAdded(FileOperations.findInfo(path));
        } catch (Throwable e) {
            DebugLog.logErrorFormat(TAG, "CREATE_DB", PathUtils.getErrorMessage(e));
            AppUtils.showToast(activity, Integer.valueOf(R.string.failed));
        }
    }

    /**
     * Walks the cursor from its first row. Each value becomes its own single-key object named
     * after column i: null becomes an empty string, and a blob becomes Arrays.toString text such
     * as [1, 2]. The do-while needs at least one row, which ExportTypeListener checks first.
     */
    private static JSONArray toJsonArray(ExportSource src) {

        final JSONArray rows = new JSONArray();
        final Cursor cr = src.cursor;
        cr.moveToFirst();
        do {
            final Object[] vals = readRow(cr, 0);
            int i = 0;
            for (final Object val : vals) {
                final JSONObject jsonObject = new JSONObject();
                try {
                    if (val == null) {
                        jsonObject.put(src.columns.get(i).name, "");
                    } else if (val instanceof byte[]) {
                        jsonObject.put(src.columns.get(i).name, Arrays.toString((byte[]) val));
                    } else {
                        jsonObject.put(src.columns.get(i).name, val);
                    }
                } catch (JSONException ignored) {
                }
                rows.put(jsonObject);
                i++;
            }
        } while (cr.moveToNext());

        return rows;
    }

    static void exportJson(ExportSource src, String tableName) {

        try {
            toJsonArray(src).toString(4);
            new StringBuilder("json_export").append(tableName == null ? "" : "_" + tableName).append(".txt");
        } catch (JSONException ignored) {
        }
    }

    /**
     * Builds a save dialog rooted at external storage with one-character enclosed-by (default ')
     * and separator (default ,) fields and an ignore-headers checkbox, and hands these widgets to
     * CsvExportOptionsListener on save.
     */
    static void showCsvExportDialog(SQLiteEditorActivity activity, ExportSource src, String tableName) {

        final BrowseDialog browseDialog = new BrowseDialog(activity, ResourceHelper.getText(R.string.export),
                Storages.getExternalStoragePath(), true, false, null);
        browseDialog.addRow(0);
        final MiEditText enclosedByInput = browseDialog.createAndAddEditText(101, ResourceHelper.getText(R.string.enclosed_by), true, 1, "'",
                new InputFilter[]{new InputFilter.LengthFilter(1)}, null, -1, -1, false, -1, null, false, false);
        final MiEditText separatorInput = browseDialog.createAndAddEditText(102, ResourceHelper.getText(R.string.separator), true, 1, ",",
                new InputFilter[]{new InputFilter.LengthFilter(1)}, null, -1, -1, false, -1, null, false, false);
        browseDialog.rowContainer = null;
        browseDialog.addRow(0);
        final CheckBox headerCheckBox = browseDialog.addCheckBoxWithMargin(101, ResourceHelper.getText(R.string.ignore_col_headers), true,
                null, 0);
        browseDialog.rowContainer = null;
        browseDialog.okListener = new CsvExportOptionsListener(activity, enclosedByInput, separatorInput, browseDialog, tableName, src, headerCheckBox);
        browseDialog.setPositiveButton(R.string.save).showForced();
    }

    static void editColumn(SQLiteEditorActivity activity, String tableName, ColumnInfo column, FormDialog editDialog) {

        activity.showColumnDialog(tableName, false, column, editDialog);
    }

    private static final String TAG = "SQLiteEditorActivity";
    /**
     * Sets how many rows writeRows reads from the cursor per block, which bounds how many row
     * arrays are held in memory at once.
     */
    private final static int ROW_LIMIT = 3500;

    static final void dismissDialog(AlertDialog dialog) {

        dialog.dismiss();
    }

    /**
     * Cancel buttons of the drop table, rename, remove column, custom query and filter dialogs:
     * nothing was changed yet, and the dialog closes itself on cancel.
     */
    static void onDropTableDialogClick() {
    }

    static void onRenameTableDialogClick() {
    }

    static void onRemoveColumnDialogClick() {
    }

    static void onExecuteSqlDialogClick() {
    }

    static void reload() {
    }

    /**
     * Opens the file's stream at offset 0 and passes it, with file.extraSize and the current time,
     * to StreamChunker.newChunk.
     */
    final static StreamChunker.StreamChunk createCsvConfig(FileInfo file) {

        return StreamChunker.newChunk(file.openStream(0L), file.extraSize, System.currentTimeMillis());
    }

    /**
     * Writes an optional header line, then the rows in blocks of at most ROW_LIMIT: each block is
     * read into memory, then formatted and appended, and cancellation is checked before every
     * block and every row. Example with 8000 rows: the blocks are 0–3499, 3500–6999 and 7000–7999,
     * and the loop stops when stepStart reaches 8000. With 0 rows, only the header is written.
     */
    static void writeRows(Writer writer, ExportSource src, boolean includeHeaders, String enclosedBy, String separator) throws IOException, InterruptedException {

        final int totalRowCount = src.cursor.getCount();
        int stepEnd = totalRowCount < ROW_LIMIT ? totalRowCount : ROW_LIMIT;
        if (includeHeaders) {
            String columns = "";
            for (final ColumnInfo column : src.columns) {
                // Header names come from ColumnInfo.toString, which is the name, and are neither
                // enclosed nor escaped.
                if (columns.length() > 0)
                    columns += separator;
                columns += column;
            }
            writer.append(columns + '\n');
        }
        int remaining;
        for (int stepStart = 0; stepStart != stepEnd;
             stepStart = stepEnd, stepEnd = remaining > ROW_LIMIT ? stepEnd + ROW_LIMIT : remaining + stepEnd) {
            if (ProgressDialogHelper.isCancelled())
                throw new InterruptedException();

            // If the cursor cannot reach the first row of a block, the export stops with a
            // NullPointerException.
            if (!src.cursor.moveToPosition(stepStart)) {
                throw new NullPointerException();
            }
            final List<Object[]> vals = new ArrayList<>();

            // Reads rows until the cursor runs out or stepStart reaches stepEnd, so a block holds
            // at most stepEnd - stepStart rows.
            do {
                final Object[] value = readRow(src.cursor, stepStart);
                vals.add(value);
                stepStart++;
            } while (src.cursor.moveToNext() && stepStart <= stepEnd - 1);

            for (final Object[] rowVals : vals) {
                if (ProgressDialogHelper.isCancelled())
                    throw new InterruptedException();
                String row = "";
                for (Object val : rowVals) {
                    final String cell;
                    // Null and blob values become empty cells with no enclosing characters. Every
                    // other value is enclosed, and strings first get a backslash before each
                    // enclosing quote (only when it is ' or ") and before each one-character
                    // separator. Example with ' and ,: O'Brien, Jr becomes 'O\'Brien\, Jr'.
                    if (val != null && !(val instanceof byte[])) {
                        if (val instanceof String) {
                            if (enclosedBy.equals("'") || enclosedBy.equals("\"")) {
                                val = ((String) val).replace(enclosedBy, "\\" + enclosedBy);
                            }
                            if (!TextUtils.isEmpty(separator) && separator.length() == 1) {
                                val = ((String) val).replace(separator, "\\" + separator);
                            }
                        }
                        cell = enclosedBy + val + enclosedBy;
                    } else {
                        cell = "";
                    }
                    if (row.length() > 0)
                        row += separator;
                    row += cell;
                }
                writer.append(row + '\n');
            }
            remaining = totalRowCount - stepEnd;
        }

    }

    /**
     * Reads every column of the cursor's current row into boxed values by storage class: null,
     * byte[], Float, Long or String. position is only passed to ViewTinter.getColumnType, so the
     * cursor must already be on the row; a type code outside these five leaves the slot null.
     */
    private static Object[] readRow(Cursor cursor, int position) {

        final Object[] values = new Object[cursor.getColumnCount()];
        for (int i = 0; i < values.length; ++i) {
            switch (ViewTinter.getColumnType(cursor, position, i)) {
                case Cursor.FIELD_TYPE_NULL:
                    values[i] = null;
                    break;

                case Cursor.FIELD_TYPE_BLOB:
                    values[i] = cursor.getBlob(i);
                    break;

                case Cursor.FIELD_TYPE_FLOAT:
                    values[i] = cursor.getFloat(i);
                    break;

                case Cursor.FIELD_TYPE_INTEGER:
                    values[i] = cursor.getLong(i);
                    break;

                case Cursor.FIELD_TYPE_STRING:
                    values[i] = cursor.getString(i);
                    break;
            }
        }
        return values;
    }

    private final int primaryTextColor = Theme.getColorOrBlack("TEXT_GRID_PRIMARY");

    /**
     * Builds one monospaced grid cell of up to three lines; TEXT columns get wideLayout and all
     * others narrowLayout, matching the header widths.
     */
    final TextView createCell(int columnType) {

        final TextView textView = new TextView(this);
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setMaxLines(3);
        textView.setLayoutParams(columnType == Cursor.FIELD_TYPE_STRING ? wideLayout : narrowLayout);
        textView.setPadding(SizeUtils.size10 + SizeUtils.size5, SizeUtils.size10,
                SizeUtils.size5 + SizeUtils.size10, SizeUtils.size10);
        textView.setTextColor(primaryTextColor);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.mediumTextSize);
        return textView;
    }

    private final int secondaryTextColor = Theme.getColorOrBlack("TEXT_GRID_SECONDARY");
    /**
     * One LayoutParams instance is shared by every wide cell, and narrowLayout likewise by every
     * narrow one.
     */
    private final LinearLayout.LayoutParams wideLayout = new LinearLayout.LayoutParams(
            HeaderBar.WIDTH_WIDE, LinearLayout.LayoutParams.WRAP_CONTENT);

    private final LinearLayout.LayoutParams narrowLayout = new LinearLayout.LayoutParams(
            HeaderBar.WIDTH_NARROW, LinearLayout.LayoutParams.WRAP_CONTENT);
    private View.OnClickListener toolbarClickListener = new ToolbarClickListener(this);

    DatabaseHelper dbHelper;

    SQLiteDatabase database;

    final EditorState state = new EditorState();

    /**
     * Runs a raw query and keeps the cursor, moved to its first row, only when it has rows, so an
     * empty result and a failure both leave cursor null and only error tells them apart. The error
     * text is the message prefixed with "", so a null message reads "null".
     */
    final QueryResult runQuery(String query) {

        final QueryResult result = new QueryResult();
        try {
            final Cursor cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                DebugLog.logInfoTag(TAG, "Count: " + cursor.getCount());
                result.cursor = cursor;
                cursor.moveToFirst();
            }
            result.error = null;
        } catch (Throwable error) {
            result.error = "" + error.getMessage();
            DebugLog.logDebugTag(TAG, result.error);
        }
        return result;
    }

    /**
     * Runs all statements in one transaction: the first failure skips the rest, and because
     * setTransactionSuccessful is not reached, endTransaction rolls back the earlier ones. Returns
     * null on success or the error text.
     */
    final String executeStatements(String[] statements) {

        String error = null;
        try {
            database.beginTransaction();

            for (final String sql : statements)
                database.execSQL(sql);

            database.setTransactionSuccessful();

        } catch (Throwable error1) {
            error = "" + error1.getMessage();
            DebugLog.logDebugTag(TAG, error);
        } finally {
            database.endTransaction();
        }
        return error;
    }

    private WorkerThread importThread;
    /**
     * showRows and onImportFinished post their screen updates to this handler.
     */
    final Handler handler = AppImpl.getHandler();

    /**
     * Signals any earlier open task, then runs DbOpenTask with the given intent on a new
     * WorkerThread.
     */
    private void startImport(Intent intent) {

        cancelImport();
        importThread = new WorkerThread(new DbOpenTask(this, intent));
        importThread.start();

    }

    List<String> tableNames;
    private Cursor tablesCursor;

    /**
     * Lists the tables from sqlite_master and chooses which one to show: the table named
     * selectTable when given, otherwise the first table that is not android_metadata, falling back
     * to index 0. Example: for android_metadata, notes and tags with a null selectTable, notes at
     * index 1 is shown.
     */
    final void loadTables(String selectTable) {
        this.tablesCursor = this.runQuery("SELECT name _id FROM sqlite_master WHERE type='table'").cursor;
        this.state.label = database != null ? new File(database.getPath()).getName() : null;
        this.tableNames = new ArrayList<>();

        int i = 0;
        int pos = 0;
        boolean picked = false;
        // an empty database has no table cursor
        if (this.tablesCursor != null) {
            this.tablesCursor.moveToFirst();
            do {
                final String tableName = this.tablesCursor.getString(0);
                this.tableNames.add(tableName);
                if (selectTable != null ? selectTable.equals(tableName) : !"android_metadata".equalsIgnoreCase(tableName) && !picked) {
                    pos = i;
                    picked = true;
                }
                i++;
            } while (this.tablesCursor.moveToNext());
        }

        // With no tables, the grid's adapter is removed, so no old rows stay visible.
        if (this.tableNames.size() > 0) {
            this.showRows(pos, null, null);
        } else {
            this.rowGrid.setAdapter(null);
        }
    }

    /**
     * Asks for confirmation before DropTableListener runs for tableName; dismissOnOk is false, so
     * the dialog stays open after OK unless that listener closes it.
     */
    final void showDeleteDialog(String tableName, FormDialog editDialog) {
        final AlertDialog dialog = new AlertDialog(this, ResourceHelper.getText(R.string.delete), ResourceHelper.getText(R.string.are_you_sure));
        dialog.okListener = new DropTableListener(this, tableName, dialog, editDialog);
        dialog.cancelListener = DropTableDialogListener.INSTANCE;
        dialog.dismissOnOk = false;
        dialog.setPositiveButton(R.string.yes).setNegativeButton(R.string.no).setNegativeVisible(true).showForced();
    }

    private final AdapterView.OnItemClickListener menuItemClickListener = new TableOptionsItemListener(this);

    /**
     * A null column1 opens the add form with empty, editable fields. An existing column shows its
     * values read-only: the type combo and both checkboxes are disabled, the name and default
     * fields are created non-editable, and the positive button is hidden.
     */
    final void showColumnDialog(String tableName, boolean column, ColumnInfo column1, FormDialog editDialog) {
        final boolean existing = column1 != null;
        String name = null, type = null, defaultValue = null;
        int notNull = -1, primaryKey = -1;
        if (existing) {
            name = column1.name;
            type = column1.type;
            notNull = column1.notNull;
            defaultValue = column1.defaultValue;
            primaryKey = column1.primaryKey;
        }

        final AlertDialog columnDialog = new AlertDialog(this, ResourceHelper.getText(existing ? R.string.delete : R.string.add_column), null);
        final MiEditText nameInput = columnDialog.createAndAddEditText(R.string.enter_name, ResourceHelper.getText(R.string.enter_name), !existing, 1, name, null, null, -1, -1, true, -1, null, false, false);

        columnDialog.addRow(0);
        columnDialog.addTextRowWithGravity(96, ResourceHelper.getText(R.string.type), false, LinearLayout.LayoutParams.WRAP_CONTENT);

        final List<String> types = new ArrayList<>();
        types.add("TEXT");
        types.add("INTEGER");
        types.add("REAL");
        types.add("BLOB");
        types.add("NULL");
        // Preselects the column's type, or TEXT at index 0 when the type is empty or missing from
        // the list, because indexOf's -1 is clamped by Math.max.
        final MiCombo combo = columnDialog.createCombo(R.string.type,
                TextUtils.isEmpty(type) ? 0 : Math.max(0, types.indexOf(type)), types.toArray(new String[types.size()]), LinearLayout.LayoutParams.WRAP_CONTENT, new InputTypeItemClickListener(this), false);
        if (existing)
            combo.setEnabled(false);

        columnDialog.rowContainer = null;

        final CheckBox checkBox = columnDialog.addCheckBox(101, "NOT NULL", notNull == 1, new InputTypeCheckedListener(this));

        if (existing)
            checkBox.setEnabled(false);

        defaultEdit = columnDialog.createAndAddEditText(R.string.def, ResourceHelper.getText(R.string.def), !existing, 1, defaultValue, null, null, -1, -1, false, -1, null, false, false);
        final CheckBox checkBox2 = columnDialog.addCheckBox(102, "PRIMARY KEY", primaryKey == 1, null);
        if (existing)
            checkBox2.setEnabled(false);

        columnDialog.okListener = new CreateOrAlterColumnListener(this, existing, nameInput, checkBox, combo, checkBox2, column, tableName, columnDialog, editDialog);
        columnDialog.cancelListener = new DismissDialogListener(columnDialog);
        // Neither button closes the dialog by itself; closing is left to the two listeners.
        columnDialog.dismissOnOk = false;
        columnDialog.dismissOnCancel = false;
        columnDialog.setPositiveButton(existing ? R.string.ok : R.string.add).setPositiveVisible(!existing).setNegativeVisible(true).showForced();
    }

    /**
     * A null rowValues opens an insert form; otherwise an edit form for that row opens. Each
     * header column gets one text field whose keyboard follows the column's cursor type. position
     * and offset go to ScrollRestoreDismissListener, and the field at focusColumn receives the
     * focus flag with 0 and its text length.
     */
    public final void showRowDialog(Object[] rowValues, int position, int offset, int focusColumn) {

        final boolean insert = rowValues == null;
        final List<ColumnInfo> columns = headerBar.columns;
        final Object[] values = insert ? new Object[columns.size()] : rowValues;
        final AlertDialog rowDialog = new AlertDialog(this,
                ResourceHelper.getText(insert ? R.string.insert : R.string.modify), null);
        for (int i = 0; i < columns.size(); i++) {
            final String columnName = headerBar.columns.get(i).name;
            // Requires getColumnTypes() to be non-null, which means types and columns have the
            // same length.
            final int columnType = headerBar.getColumnTypes()[i];
            // Values missing from a short row, or null on edit, show as the text NULL; on insert
            // every field starts empty.
            Object value = !insert && i < rowValues.length ? rowValues[i] : null;
            if (value == null) {
                value = insert ? "" : "NULL";
            }
            final String text = String.valueOf(value);
            int inputType;
            // Integer and float columns get a number keyboard, string and blob columns multi-line
            // text, and any other type plain text. Example: a REAL column read as FIELD_TYPE_FLOAT
            // uses TYPE_CLASS_NUMBER.
            switch (columnType) {
                case Cursor.FIELD_TYPE_INTEGER:
                case Cursor.FIELD_TYPE_FLOAT:
                    inputType = InputType.TYPE_CLASS_NUMBER;
                    break;
                case Cursor.FIELD_TYPE_STRING:
                case Cursor.FIELD_TYPE_BLOB:
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;
                    break;
                default:
                    inputType = InputType.TYPE_CLASS_TEXT;
                    break;
            }
            final boolean focused = focusColumn == i;
            rowDialog.createAndAddEditText(i, columnName, true, inputType, text, null, null,
                    focused ? 0 : -1, focused ? text.length() : -1, focused, -1, null, false, false).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        rowDialog.setOnDismissListener(new ScrollRestoreDismissListener(this, insert, position, offset));
        // Both listeners share one values array, which on insert starts as all nulls sized to the
        // columns; the negative button reads Cancel on insert and Delete on edit.
        rowDialog.okListener = new SaveRowsListener(this, insert, columns, rowDialog, values);
        rowDialog.cancelListener = new DeleteRowsListener(this, insert, rowDialog, columns, values);
        rowDialog.dismissOnOk = false;
        rowDialog.dismissOnCancel = false;
        rowDialog.setPositiveButton(insert ? R.string.insert : R.string.update)
                .setNegativeButton(insert ? R.string.cancel : R.string.delete).setNegativeVisible(true).show();
    }

    /**
     * Lists the table's columns, each described by type plus NOT NULL, default value and PRIMARY
     * KEY joined by two spaces, for example INTEGER  NOT NULL  PRIMARY KEY. Clicking a column
     * opens its column dialog, and the delete action is offered only when the table has more than
     * one column.
     */
    final void showTableMenu(final String tableName) {

        final ListDialog tableMenuDialog = new ListDialog(this, ResourceHelper.getText(R.string.edit) + " " + tableName, null);
        final List<ColumnInfo> allColumns = getColumns(tableName);
        final List<ListItem> items = new ArrayList<>();

        for (final ColumnInfo column : allColumns) {
            final String extraDescription = column.type
                    + (column.notNull == 1 ? "  NOT NULL" : "")
                    + (!TextUtils.isEmpty(column.defaultValue) ? "  " + column.defaultValue : "")
                    + (column.primaryKey == 1 ? "  PRIMARY KEY" : "");
            final ListItem item = new ListItem(0, null, column.name, extraDescription);
            items.add(item);
        }

        final ListItem[] itemsArray = items.toArray(new ListItem[items.size()]);
        final ListDialog editTableDialog = tableMenuDialog.setArrayItemsWithListener(itemsArray, new ListDialog.ItemListener() {

            @Override
            public final void onItemClicked(View v, int itemPos) {
                editColumn(SQLiteEditorActivity.this, tableName, allColumns.get(itemPos), tableMenuDialog);
            }
        }, allColumns.size() > 1 ? new DeleteRowListener(this, tableName, allColumns, tableMenuDialog) : null, R.drawable.icon_delete, R.string.delete);

        // The list stays open after an item click, so the column dialog opens on top of it.
        editTableDialog.dismissOnItemClick = false;
        editTableDialog.okListener = new BrowseTableListener(this, tableName);

        editTableDialog.cancelListener = new RunQueryListener(this, tableName, tableMenuDialog);
        tableMenuDialog.addTextButton(R.string.add_column, new ExecuteQueryListener(this, tableName, tableMenuDialog));
        tableMenuDialog.addTextButton(R.string.delete, new ExportListener(this, tableName, tableMenuDialog));
        tableMenuDialog.addTextButton(R.string.rename, new ShowTableListener(this, tableName));
        tableMenuDialog.addTextButton(R.string.truncate, new TruncateTableListener(this, tableName));

        tableMenuDialog.setPositiveButton(R.string.rename).setNegativeButton(R.string.delete).setPositiveVisible(false).setNegativeVisible(false).show();
    }

    /**
     * Repeats the last showRows call with the saved filter and order.
     */
    final void reloadRows() {

        this.showRows(this.state.tableIndex, this.state.filter, this.state.sortOrder);
    }

    /**
     * Loads items from the sqlite_menu resource, drops the print item, adds an ellipsis to every
     * other label except export and import, and shows the popup anchored at the overflow button.
     */
    final void showOverflowMenu() {

        final List<ListItem> menuItems = XmlUtils.parseMenu(this, R.menu.sqlite_menu);
        final Iterator<ListItem> iter = menuItems.iterator();
        while (iter.hasNext()) {
            final ListItem item = iter.next();
            final int itemId = item.id;
            if (itemId == R.id.menu_export || itemId == R.id.menu_import)
                continue;
            if (itemId != R.id.menu_print) {
                item.cachedLabel = item.getLabel() + "\u2026";
            } else {
                iter.remove();
            }
        }

        final MenuItemAdapter menuAdapter = new MenuItemAdapter(this, menuItems,
                R.dimen.popup_item_height, 0);
        this.helper.setAdapter(menuAdapter, 0);
        this.helper.setOnItemClickListener(menuItemClickListener);
        this.helper.show(findViewById(R.id.overflow));
    }

    final void showRenameDialog(final String tableName) {

        final AlertDialog renameDialog = new AlertDialog(this, ResourceHelper.getText(R.string.rename),
                null);
        renameDialog.addInputWithFilters(R.string.enter_name, 1, null, null, -1, -1, true);
        // dismissOnOk is false, so the rename dialog stays open after Save unless
        // RenameTableListener closes it.
        renameDialog.okListener = new RenameTableListener(this, tableName, renameDialog);
        renameDialog.cancelListener = RenameTableDialogListener.INSTANCE;
        renameDialog.dismissOnOk = false;
        renameDialog.setPositiveButton(R.string.save).setNegativeVisible(true).showForced();
    }

    /**
     * Reloads the current table with filter and order cleared; it is registered as the refresh
     * listener in onCreate.
     */
    final void reloadCurrentTable() {

        this.showRows(this.state.tableIndex, null, null);
    }

    TextView titleView, descrView;

    /**
     * Closes the database before its helper; any error is only logged, so onDestroy still
     * completes.
     */
    final void closeDatabase() {

        try {
            if (database != null)
                database.close();
            if (dbHelper != null)
                dbHelper.close();
        } catch (Throwable e) {
            DebugLog.logErrorFormat(TAG, "CloseDB", PathUtils.getErrorMessage(e));
        }
    }

    private void onImportFinished(String error, int lineNumber, String tableName) {

        CommonUtils.closeQuietly(csvParser);

        final boolean success = error == null;
        final boolean commit = success || lineNumber > 1;
        if (!success) {
            DebugLog.logErrorTag(TAG,
                    "Error importing line "
                            + (lineNumber + 1) + " > "
                            + error.substring(0, Math.min(100, error.length())));
        }
        handler.post(new ShowTransactionResultRunnable(this, success, lineNumber, tableName, commit));
    }

    /**
     * Inserts CSV records from stream into tableName inside a transaction that this method begins
     * but does not end; the outcome and commit flag go through onImportFinished. Record fields map
     * to table columns by position.
     */
    static void importCsv(SQLiteEditorActivity activity, InputStream stream, String tableName, boolean skipHeader,
                          char quote, char delimiter) {

        final List<ColumnInfo> columns = activity.getColumns(tableName);
        String line = null;
        // Counts the records handled, starting at 1 when a header line is skipped.
        int lineNumber = skipHeader ? 1 : 0;
        boolean failed = false;
        try {
            activity.database.beginTransaction();
            // Records use the given delimiter and quote, and blank lines are skipped.
            CSVFormat.Builder format = CSVFormat.newFormat(delimiter).builder().setQuote(quote).setIgnoreEmptyLines(true);
            if (skipHeader) {
                // empty header list, then skip the first record
                format = format.setHeader().setSkipHeaderRecord(true);
            }
            activity.csvParser = CSVParser.parse(stream, StandardCharsets.UTF_8, format.get());
            final Iterator<CSVRecord> records = activity.csvParser.iterator();
            while (records.hasNext()) {
                final CSVRecord record = records.next();
                line = record.toString();
                final ContentValues values = new ContentValues();
                // A record with more fields than columns stops the import. A record with fewer
                // fields leaves the remaining columns out of the insert, so SQLite fills in their
                // defaults.
                if (record.size() > columns.size()) {
                    DebugLog.logErrorTag(TAG, "Values(" + record.size() + ") > Columns(" + columns.size() + ")");
                    failed = true;
                } else {
                    for (int i = 0; i < record.size(); i++) {
                        final ColumnInfo column = columns.get(i);
                        final String value = record.get(i);
                        // An empty field becomes NULL, except in a TEXT column, which gets an
                        // empty string. Example: an empty field for an INTEGER column inserts
                        // NULL.
                        if (!TextUtils.isEmpty(value)) {
                            values.put(column.name, value);
                        } else if (!"TEXT".equalsIgnoreCase(column.type)) {
                            values.putNull(column.name);
                        } else {
                            values.put(column.name, "");
                        }
                    }
                    failed = activity.database.insertOrThrow(tableName, null, values) == -1L;
                }
                if (failed) {
                    break;
                }
                lineNumber++;
            }
        } catch (Throwable e) {
            try {
                DebugLog.logErrorTag(TAG, PathUtils.getStackTrace(e));
            } finally {
                activity.onImportFinished(line != null ? line : String.valueOf(e), lineNumber, tableName);
            }
            return;
        }
        activity.onImportFinished(failed ? line : null, lineNumber, tableName);
    }

    CSVParser csvParser;
    HeaderBar headerBar;
    MiEditText defaultEdit;

    /**
     * Selects the table at position in tablesCursor, stores it with filter and order in state, and
     * runs SELECT * with any single quote in the name doubled. filter is appended as given, and
     * orderBy follows ORDER BY. Example: table it's with age DESC gives SELECT * FROM 'it''s'
     * ORDER BY age DESC.
     */
    final void showRows(int position, String filter, String orderBy) {
        if (tablesCursor == null) return;

        this.tablesCursor.moveToPosition(position);
        this.state.tableIndex = position;
        this.state.tableName = this.tablesCursor.getString(0);
        this.state.filter = filter;
        this.state.sortOrder = orderBy;

        final Cursor cursor = this.runQuery("SELECT * FROM '" + this.state.tableName.replace("'", "''") + "'"
                + (TextUtils.isEmpty(filter) ? "" : " " + filter)
                + (TextUtils.isEmpty(orderBy) ? "" : " ORDER BY " + orderBy)).cursor;
        // Only an unfiltered result replaces state.cursor and closes the old one, so export and
        // the filter dialog keep working on the full table.
        if (TextUtils.isEmpty(filter)) {
            CommonUtils.closeCursor(this.state.cursor);
            this.state.cursor = cursor;
        }
        // The cursor may be null for an empty table or a failed query; CursorUpdateTask receives
        // it as it is.
        handler.post(new CursorUpdateTask(this, cursor, orderBy, position));
    }

    /**
     * Offers All plus every column name of the unfiltered cursor, together with a text box; with
     * no cursor or no columns it only shows a no-item toast. Choice 0 is All, and choice i+1 is
     * cursor column i.
     */
    final void showFilterDialog() {

        final AlertDialog filterDialog = new AlertDialog(this, ResourceHelper.getText(R.string.filter),
                null);
        final Cursor cursor = this.state.cursor;
        if (cursor == null) {
            AppUtils.cancelToast();
            AppUtils.showToast(this, Integer.valueOf(R.string.no_item));
            return;
        }
        final int colCount = cursor.getColumnCount();

        if (colCount <= 0) {
            AppUtils.cancelToast();
            AppUtils.showToast(this, Integer.valueOf(R.string.no_item));
            return;
        }

        final String[] filterItems = new String[colCount + 1];
        filterItems[0] = ResourceHelper.getText(R.string.all);
        for (int i = 0; i < colCount; ++i) {
            filterItems[i + 1] = cursor.getColumnName(i);
        }
        filterDialog.addChoiceItems(R.string.filter, filterItems);
        filterDialog.addInputWithFilters(R.string.type_to_filter, 1, null, null, -1, -1, true);
        filterDialog.okListener = new FilterClickListener(this, filterItems);
        filterDialog.cancelListener = ReloadClickListener.instance;
        filterDialog.setPositiveButton(R.string.go).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Keeps the grid at least as wide as the screen after the configuration change.
        rowGrid.setMinimumWidth(AppImpl.getScreenSize().x);
    }

    android.a.c.g.b_2 refreshLayout;

    ScrollRecyclerView rowGrid;

    /**
     * Builds the toolbar buttons, then a refresh container holding a horizontal scroll view whose
     * vertical layout stacks the header bar over the row grid, so both scroll sideways together.
     * The open task starts last, once every view exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.page_sqlite_editor);

        super.setTitle(ResourceHelper.getText(R.string.sqlite_editor));

        setupToggle(false, toolbarClickListener, R.string.exit);
        this.toggleView.setAnimationState(3);

        ImageView imageView = (ImageView) this.findViewById(R.id.overflow);
        imageView.setTag(ResourceHelper.getText(R.string.menu));
        ViewTinter.applyTint(imageView, Theme.getMainBarButton());
        imageView
                .setImageDrawable(Theme.getDrawableOrError(R.drawable.button_overflow_main));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setOnClickListener(this.toolbarClickListener);
        imageView.setOnLongClickListener(longClickListener);

        imageView = (ImageView) this.findViewById(R.id.insert);
        imageView.setTag(ResourceHelper.getText(R.string.insert));
        ViewTinter.applyTint(imageView, Theme.getMainBarButton());
        imageView.setImageDrawable(Theme.getDrawableTinted(R.drawable.button_add,
                Theme.getColorOrBlack("TINT_BAR_MAIN_ICONS")));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setOnClickListener(this.toolbarClickListener);
        imageView.setOnLongClickListener(longClickListener);

        imageView = (ImageView) this.findViewById(R.id.filter);
        imageView.setTag(ResourceHelper.getText(R.string.filter));
        ViewTinter.applyTint(imageView, Theme.getMainBarButton());
        imageView.setImageDrawable(Theme.getDrawableTinted(R.drawable.button_search,
                Theme.getColorOrBlack("TINT_BAR_MAIN_ICONS")));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setOnClickListener(this.toolbarClickListener);
        imageView.setOnLongClickListener(longClickListener);

        final MiSpinner spinner = (MiSpinner) this.findViewById(R.id.navigation);
        spinner.setRippleColor(Theme.getColorOrBlack("HIGHLIGHT_BAR_MAIN_BUTTONS"));
        ViewTinter.applyTint(spinner, Theme.getMainBarButton());
        spinner.setArrowDrawable(Theme.getDrawable(R.drawable.sign_arrow_main_bar, false), false);
        spinner.setOnClickListener(this.toolbarClickListener);
        titleView = (TextView) spinner.findViewById(R.id.title);
        titleView.setTypeface(Theme.primaryFont);
        titleView
                .setTextColor(Theme.getColorOrBlack("TEXT_BAR_MAIN_PRIMARY"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.primaryTextSize);

        descrView = (TextView) spinner.findViewById(R.id.descr);
        descrView.setTypeface(Theme.secondaryFont);
        descrView.setTextColor(Theme.getColorOrBlack("TEXT_BAR_MAIN_SECONDARY"));
        descrView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.secondaryTextSize);

        final ViewGroup parent = (ViewGroup) this.findViewById(R.id.main_page);

        this.refreshLayout = new android.a.c.g.b_2(this, ScrollBarState.ALWAYS);
        this.refreshLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        this.refreshLayout.a(
                this.refreshLayout.getTop() - this.refreshLayout.getProgressCircleDiameter()
                        - SizeUtils.size10, this.refreshLayout.getTop() + SizeUtils.size10
                        * 4);
        this.refreshLayout.setProgressBackgroundColorSchemeColor(Theme
                .getColorOrBlack("TINT_POPUP_BG"));
        this.refreshLayout.setColorSchemeColors(Theme.getColorOrBlack("TINT_PROGRESS_BAR"));

        this.refreshLayout.setOnRefreshListener(this::reloadCurrentTable);

        parent.addView(this.refreshLayout);

        final HorizontalScrollView scrollView = new HorizontalScrollView(this);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        this.refreshLayout.addView(scrollView);

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(linearLayout);

        this.headerBar = new HeaderBar(this);
        this.headerBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                SizeUtils.barHeight));
        this.headerBar.sortListener = new SortOrderListener(this);
        linearLayout.addView(this.headerBar);

        this.rowGrid = new ScrollRecyclerView(this);
        this.rowGrid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        this.rowGrid.setClipToPadding(false);
        this.rowGrid.setMinimumWidth(AppImpl.getScreenSize().x);
        this.rowGrid.setLayoutManager(new android.a.d.c.i_2());
        this.rowGrid.setItemAnimator(null);
        ((android.a.d.c.i_2) this.rowGrid.getLayoutManager()).l = true;

        this.rowGrid.setVerticalScrollBarEnabled(true);
        this.rowGrid.setItemViewCacheSize(10);
        this.rowGrid.setPadding(0, 0, 0, 0);
        this.rowGrid.setFadingEdgeLength(0);
        rowGrid.stopNestedScroll();

        final Drawable drawable = Theme.getDrawable(R.drawable.grid_column_divider, true);
        final android.a.d.c.g_2 divider = new android.a.d.c.g_2(this);
        final Drawable dividerDrawable = Theme.copyDrawable(drawable);
        // A missing divider drawable stops creation with an exception.
        if (dividerDrawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        divider.a = dividerDrawable;
        this.rowGrid.a(divider);

        final int thumbColor = Theme.getColorOrBlack("TINT_SCROLL_THUMBS");
        this.rowGrid.scrollHost = scrollView;
        this.rowGrid.setThumbColor(thumbColor);
        this.rowGrid.setTrackColor(Theme.getColorOrBlack("TINT_PROGRESS_TRACK"));
        this.rowGrid.setPopupBgColor(thumbColor);
        this.rowGrid.setAutoHideDelay(1000);
        this.rowGrid.setPopupTextColor(Theme.getColorOrBlack("TEXT_SCROLL_OVERLAY"));

        this.rowGrid.setAutoHideEnabled(true);

        linearLayout.addView(this.rowGrid);

        this.startImport(this.getIntent());
    }

    /**
     * Stops the open task first, then closes both cursors before the database they were read from.
     */
    @Override
    protected void onDestroy() {

        cancelImport();
        CommonUtils.closeCursor(this.state.cursor);
        CommonUtils.closeCursor(this.tablesCursor);
        closeDatabase();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Restarts the open task with the new intent.
        startImport(intent);
    }

    /**
     * Maps each declared type by substring, checked in this order: int or bool gives INTEGER;
     * char, text, clob or date gives TEXT; real, double, decimal, numeric or float gives REAL;
     * blob gives BLOB; anything else gives NULL. Example: VARCHAR(20) gives TEXT, DATETIME gives
     * TEXT and an empty type gives NULL. A missing table yields an empty list.
     */
    final List<ColumnInfo> getColumns(final String table) {

        List<ColumnInfo> columns = new ArrayList<>();
        final QueryResult queryResult = this.runQuery("PRAGMA table_info('" + table.replace("'", "''") + "')");
        final Cursor result = queryResult.cursor;
        if (result != null) {
            columns = new ArrayList<>();
            result.moveToFirst();
            do {
                String type = result.getString(2).toLowerCase();
                if (type.contains("int") || type.contains("bool")) {
                    type = "INTEGER";
                } else if (type.contains("char") || type.contains("text") || type.contains("clob") || type.contains("date")) {
                    type = "TEXT";
                } else if (type.contains("real") || type.contains("double") || type.contains("decimal") || type.contains("numeric") || type.contains("float")) {
                    type = "REAL";
                } else if (type.contains("blob")) {
                    type = "BLOB";
                } else {
                    type = "NULL";
                }
                final ColumnInfo column = new ColumnInfo(result.getString(1),
                        type, result.getInt(3),
                        result.getString(4), result.getInt(5));
                columns.add(column);
            } while (result.moveToNext());
            CommonUtils.closeCursor(result);
        }
        return columns;
    }
}
