package com.fenbemex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.Screen;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The SQLite editor's CSV import: quoted and empty fields, the header switch, and a record with
 * more fields than the table has columns, which stops the import; export and import from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteEditorCsvTest {

    @Test
    public void importsCsvIntoTable() throws Exception {
        FreshProcess.start();
        File dir = Files.createTempDirectory("sqlite").toFile();
        File dbFile = new File(dir, "test.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE t (name TEXT, n INTEGER)");
        db.close();

        SQLiteEditorActivity activity = Robolectric.buildActivity(SQLiteEditorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(dbFile))).setup().get();
        for (int i = 0; i < 100 && activity.tableNames == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("t", activity.state.tableName);

        // Header skipped; an empty TEXT field becomes "", an empty INTEGER field NULL.
        SQLiteEditorActivity.importCsv(activity, csv("name,n\n'it''s',1\n,\n"), "t", true, '\'', ',');
        activity.database.setTransactionSuccessful();
        activity.database.endTransaction();
        try (Cursor c = activity.database.rawQuery("SELECT name, n FROM t ORDER BY rowid", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("it's", c.getString(0));
            assertEquals(1, c.getInt(1));
            c.moveToNext();
            assertEquals("", c.getString(0));
            assertNull(c.isNull(1) ? null : c.getString(1));
        }

        // A record with three fields for two columns stops the import after the row before it.
        SQLiteEditorActivity.importCsv(activity, csv("x;2\ny;3;4\nz;5\n"), "t", false, '"', ';');
        activity.database.setTransactionSuccessful();
        activity.database.endTransaction();
        try (Cursor c = activity.database.rawQuery("SELECT name FROM t WHERE name IN ('x','y','z')", null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void exportWritesHeaderAndEscapedValues() throws Exception {
        SQLiteEditorActivity activity = openPeople();
        Screen.tap("Menu");
        Screen.tap("Export");
        Screen.tap("CSV");
        Screen.tap("SAVE");
        File[] out = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("people-") && name.endsWith(".csv"));
        assertEquals(1, out.length);
        assertEquals("id,name,age\n'1','Alice','30'\n'2','O\\'Neil\\, Jr',\n", new String(Files.readAllBytes(out[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importFromTheMenuKeepsRowsWhenConfirmed() throws Exception {
        SQLiteEditorActivity activity = openPeople();
        Files.write(new File(Environment.getExternalStorageDirectory(), "more.csv").toPath(),
                "id,name,age\n'3','Eve','22'\n'4','Gus','50','x'\n".getBytes(StandardCharsets.UTF_8));
        Screen.tap("Menu");
        Screen.tap("Import");
        Screen.tap("First row holds column names");
        Screen.tap("more.csv");
        FreshProcess.settle(20);
        // The second record has a field too many: the import stops there and offers to keep the first.
        Screen.find("Error");
        Screen.tap("CONFIRM");
        try (Cursor c = activity.database.rawQuery("SELECT name FROM people ORDER BY id", null)) {
            assertEquals(3, c.getCount());
            c.moveToLast();
            assertEquals("Eve", c.getString(0));
        }
    }

    /** people.db in the storage root with two rows, one of them with a quote, a separator and a NULL. */
    private static SQLiteEditorActivity openPeople() throws Exception {
        FreshProcess.start();
        File dbFile = new File(Environment.getExternalStorageDirectory(), "people.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE people(id INTEGER PRIMARY KEY, name TEXT, age INTEGER)");
        db.execSQL("INSERT INTO people VALUES(1,'Alice',30),(2,'O''Neil, Jr',NULL)");
        db.close();
        SQLiteEditorActivity activity = Robolectric.buildActivity(SQLiteEditorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(dbFile))).setup().get();
        FreshProcess.settle(10);
        return activity;
    }

    private static ByteArrayInputStream csv(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
