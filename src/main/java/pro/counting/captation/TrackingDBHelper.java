/*
 * Opens the local SQLite database that holds tracking rows (device id, local id, user MAC, packet
 * text, proximity and timestamp). Any version change, up or down, drops the table and recreates it
 * empty, so stored rows are lost.
 */
package pro.counting.captation;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrackingDBHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "Tracking.db";
    public static final String TABLE_NAME = "tracking";

    /**
     * id is an INTEGER PRIMARY KEY, so SQLite fills it with the row id when an insert leaves it
     * out.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "id INTEGER PRIMARY KEY," +
                    "deviceId TEXT," +
                    "localId INTEGER," +
                    "userMac TEXT," +
                    "packet TEXT," +
                    " proximity INTEGER," +
                    " timestamp INTEGER)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public TrackingDBHelper(Context context) {
        // A null factory means default cursors; the file is created or upgraded only on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Without this override a downgrade, such as 2 back to 1, would throw; here it wipes and
        // rebuilds the table instead.
        onUpgrade(db, oldVersion, newVersion);
    }
}
