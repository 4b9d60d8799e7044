/*
 * SQLite open helper for a database of the given name at schema version 1, using the default
 * cursor factory; onCreate creates no tables, and an upgrade just runs onCreate again.
 */
package editor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class WordDbHelper extends SQLiteOpenHelper {
	
	String tableName = "words";
	String columnName = "word";
	private final int limit = 20;

	WordDbHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
