/*
 * Creates and seeds the app's SQLite settings database; onCreate runs only when the file is first
 * made, so each seed row is written once and later opens keep whatever values were stored.
 */
package john.imagecallerid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the "switch" table, whose first row turns the image screen on or off, and the
 * "selection" table, whose lastsel places the caller's tile among nine random ones.
 */
public class Databasehelper extends SQLiteOpenHelper {

	public Databasehelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table switch (status text)");
		// Starting "on" means the image screen shows from the first call until the row is changed.
		db.execSQL("insert into switch values (?)", new Object[] { "on" });
		db.execSQL("create table selection (lastsel integer)");
		db.execSQL("insert into selection values (?)", new Object[] { 1 });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
