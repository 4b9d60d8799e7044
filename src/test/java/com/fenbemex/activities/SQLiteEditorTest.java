package com.fenbemex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.Screen;
import com.fenbemex.widgets.PageGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The SQLite editor on people.db, reached by taps: its tables, sort and filter, the row dialog, column and table
 * edits, the custom query, and a new database from the browse screen's New list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h760dp")
public class SQLiteEditorTest {

	private File dbFile;
	private SQLiteEditorActivity editor;

	@Before
	public void people() {
		FreshProcess.start();
		dbFile = new File(Environment.getExternalStorageDirectory(), "people.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		db.execSQL("CREATE TABLE people(id INTEGER PRIMARY KEY, name TEXT, age INTEGER)");
		db.execSQL("INSERT INTO people VALUES(1,'Alice',30),(2,'Bob',25),(3,'Carol',41)");
		db.close();
	}

	@Test
	public void tapOnDbOpensTheEditorWithItsTables() throws Exception {
		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(20);
		PageGridView grid = browse.getActiveGrid();
		for (int i = 0; i < grid.getIAdapter().getCount(); i++) {
			if (grid.getIAdapter().getItem(i).getName().equals("people.db")) {
				Screen.tap(grid.getChildAt(i), false);
			}
		}
		Intent started = shadowOf(browse).getNextStartedActivity();
		editor = Robolectric.buildActivity(SQLiteEditorActivity.class, started).setup().get();
		FreshProcess.settle(10);
		assertEquals("people", editor.titleView.getText().toString());
		assertEquals("3 : 3  PEOPLE.DB", editor.descrView.getText().toString());
		assertEquals("1 Alice 30 2 Bob 25 3 Carol 41", shown());
		Screen.tap(editor.titleView, false);
		Screen.find("New table");
		assertTrue(editor.tableNames.contains("people"));
	}

	@Test
	public void firstOfTwoTablesIsShownWithoutAMetadataTable() throws Exception {
		// Made without Android's android_metadata table, as other tools make databases: people comes first.
		dbFile = new File(Environment.getExternalStorageDirectory(), "shop.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
				SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		db.execSQL("CREATE TABLE people(id INTEGER PRIMARY KEY, name TEXT)");
		db.execSQL("CREATE TABLE orders(id INTEGER PRIMARY KEY, item TEXT)");
		db.execSQL("INSERT INTO people VALUES(1,'Alice')");
		db.close();
		open();
		assertEquals("people", editor.titleView.getText().toString());
		assertEquals("1 Alice", shown());
	}

	@Test
	public void headerSortsAndFilterKeepsMatches() throws Exception {
		open();
		Screen.tap("age");
		assertEquals("2 Bob 25 1 Alice 30 3 Carol 41", shown());
		Screen.tap("age");
		assertEquals("3 Carol 41 1 Alice 30 2 Bob 25", shown());
		Screen.tap("Filter");
		Screen.tap("All");
		Screen.tap("name");
		Screen.type("Type to filter", "Bo");
		Screen.tap("GO");
		assertEquals("2 Bob 25", shown());
	}

	@Test
	public void rowDialogInsertsUpdatesAndDeletes() throws Exception {
		open();
		Screen.tap("Insert");
		Screen.type("id", "4");
		Screen.type("name", "Dave");
		Screen.type("age", "19");
		Screen.tap("INSERT");
		Screen.tap(Screen.find("Bob"), true);
		Screen.type("25", "26");
		Screen.tap("UPDATE");
		Screen.tap(Screen.find("Carol"), true);
		Screen.tap("DELETE");
		Screen.tap("YES");
		assertEquals("1 Alice 30 2 Bob 26 4 Dave 19", query("SELECT * FROM people"));
		assertEquals("1 Alice 30 2 Bob 26 4 Dave 19", shown());
	}

	@Test
	public void columnsAreAddedAndDeleted() throws Exception {
		open();
		editTable("people");
		Screen.tap("Add column");
		Screen.type("Enter a name", "email");
		Screen.tap("ADD");
		// The grid shows the new column at once.
		assertEquals("1 Alice 30 (NULL) 2 Bob 25 (NULL) 3 Carol 41 (NULL)", shown());
		editTable("people");
		Screen.tap(((View) Screen.find("age").getParent().getParent()).findViewById(com.fenbemex.test.R.id.file_edit), false); // the delete button of "age"
		Screen.tap("YES");
		assertEquals("id name email", query("SELECT group_concat(name, ' ') FROM pragma_table_info('people')"));
		assertEquals("1 Alice", query("SELECT id, name FROM people WHERE id = 1"));
	}

	@Test
	public void tablesAreRenamedTruncatedDeletedAndCreated() throws Exception {
		open();
		editTable("people");
		Screen.tap("Rename");
		Screen.type("Enter a name", "persons");
		Screen.tap("SAVE");
		assertEquals("persons", editor.titleView.getText().toString());
		editTable("persons");
		Screen.tap("Truncate");
		Screen.tap("YES");
		assertEquals("0", query("SELECT count(*) FROM persons"));
		Screen.tap("Delete");
		Screen.tap("YES");
		assertEquals("0", query("SELECT count(*) FROM sqlite_master WHERE name = 'persons'"));

		Screen.tap(editor.titleView, false);
		Screen.tap("New table");
		Screen.type("Enter a name", "pets");
		Screen.tap("ADD");
		Screen.type("Enter a name", "kind");
		Screen.tap("ADD");
		assertEquals("pets", editor.titleView.getText().toString());
		assertEquals("kind TEXT", query("SELECT name, type FROM pragma_table_info('pets')"));
	}

	@Test
	public void customQueryRunsOrShowsSqliteError() throws Exception {
		open();
		customQuery("UPDATE people SET age=age+1");
		assertEquals("31 26 42", query("SELECT age FROM people"));
		assertEquals("1 Alice 31 2 Bob 26 3 Carol 42", shown());
		customQuery("UPDATE people SET age=0 WHERE nosuch=1");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("no such column: nosuch"));
		assertEquals("31 26 42", query("SELECT age FROM people"));
	}

	@Test
	public void newDatabaseFromTheNewList() throws Exception {
		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(20);
		Screen.tap("New");
		Screen.tap("SQLite database");
		Screen.type("Enter a name", "notes.db");
		Screen.tap("OK");
		File created = new File(browse.getActiveGrid().getIAdapter().currentDir, "notes.db");
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(created.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name <> 'android_metadata'", null)) {
			assertEquals(0, tables.getCount());
		}
		assertTrue(!new File(created.getPath() + "-journal").exists());
	}

	private void open() throws Exception {
		editor = Robolectric.buildActivity(SQLiteEditorActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(dbFile))).setup().get();
		FreshProcess.settle(10);
	}

	/** The Edit button in the table's row of the table list, which opens its column editor. */
	private void editTable(String table) throws Exception {
		Screen.tap(editor.titleView, false);
		View row = (View) Screen.find(table).getParent().getParent();
		Screen.tap(row.findViewById(com.fenbemex.test.R.id.file_edit), false);
	}

	private void customQuery(String sql) throws Exception {
		Screen.tap("Menu");
		Screen.tap("Custom query\u2026");
		Screen.type("Enter a command", sql);
		Screen.tap("EXECUTE");
	}

	/** The grid's cells, row after row. */
	private String shown() {
		List<String> cells = new ArrayList<>();
		for (int i = 0; i < editor.rowGrid.getChildCount(); i++) {
			ViewGroup row = editor.rowGrid.getChildAt(i).findViewById(com.fenbemex.test.R.id.sqlite_row);
			for (int j = 0; j < row.getChildCount(); j++) {
				View cell = row.getChildAt(j);
				cells.add(((TextView) cell).getText().toString());
			}
		}
		return String.join(" ", cells);
	}

	private String query(String sql) {
		List<String> values = new ArrayList<>();
		try (Cursor c = editor.database.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					values.add(c.getString(i));
				}
			}
		}
		return String.join(" ", values);
	}
}
