/*
 * Creates the two drawing tables at schema version 1 when the database file is first made. It
 * exposes one shared open handle in the static database field, which AppState.openDatabase fills.
 */
package your.leellc.stamp.draw;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The drawing database: AppUID holds saved drawings, IconPOS the stamps placed on them ('tmp' while
 * a drawing is open).
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Null until AppState.openDatabase runs.
	 */
	public static SQLiteDatabase database;

	public DBHelper(Context context) {
		super(context, "FingerDrawStamp.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Filename is the only link between AppUID and IconPOS rows; no foreign key is declared,
		// so stamp rows are matched by name alone.
		db.execSQL("CREATE TABLE AppUID (_id INTEGER PRIMARY KEY, Filename TEXT, Photo BLOB, DrawingFile BLOB, Comment TEXT, Mode INTEGER)");
		db.execSQL("CREATE TABLE IconPOS (_id INTEGER PRIMARY KEY, Filename TEXT, IconID INTEGER, StartX INTEGER, StartY INTEGER, EndX INTEGER, EndY INTEGER, Comment TEXT, IconNum TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
