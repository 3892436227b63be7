/*
 * Keeps a single SQLiteOpenHelper for the app's local SQLite file, creating the field value, task,
 * activity log and APN tables. getInstance(Context) must run once with a non-null Context before
 * the no-argument overload or getInstance(null) can return a handler. Any change to the schema
 * version drops all four tables and recreates them empty, and truncateDatabase lets callers do the
 * same thing on demand.
 */
package uk.co.ixnenex.innovise.portertrac2.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/* used to handle database versioning and updates (ensures each table exists in DB) */
public class DatabaseHandler extends SQLiteOpenHelper {

    //region static fields

    private static String databaseName;
    /**
     * Raising this number makes SQLite call onUpgrade on next open, which wipes every table,
     * including unsynced activity logs.
     */
    private static int DATABASE_VERSION = 21;
    private static DatabaseHandler instance = null;

    //endregion

    //region private fields

    private Context mContext;

    //endregion

    //region ctor

    private DatabaseHandler(Context context, String name,
                            SQLiteDatabase.CursorFactory factory, int version) {

        super(context, name, factory, version);
    }

    private DatabaseHandler(Context context) {
        // Always opens the file named in databaseName at DATABASE_VERSION with the default cursor
        // factory.
        this(context, databaseName, null, DATABASE_VERSION);
    }

    //endregion

    //region static methods

    public static DatabaseHandler getInstance(Context context) {

        // databaseName starts as null, so the first call sets the fixed file name and clears any
        // existing instance; later calls skip this branch.
        if (!"portertrac_local_storage.sqlite".equals(databaseName)) {
            instance = null;
            databaseName = "portertrac_local_storage.sqlite";
        }

        // The instance is created only when a Context is given; the check is repeated inside the
        // lock so that two threads can't both construct it, and the application Context is stored
        // rather than an Activity.
        if (instance == null && context != null) {
            synchronized (DatabaseHandler.class) {
                if (instance == null) {
                    instance = new DatabaseHandler(context.getApplicationContext());
                }
            }
        }

        // May be null when no Context has ever been supplied.
        return instance;
    }

    /**
     * Returns whatever instance exists without creating one, so it is null before the first
     * getInstance(Context).
     */
    public static DatabaseHandler getInstance() {
        return instance;
    }

    //endregion

    //region non-public methods

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creation order doesn't matter here because the statements define no foreign keys between
        // the tables.
        db.execSQL(FieldValues.TABLE_CREATE);
        db.execSQL(TaskItem.TABLE_CREATE);
        db.execSQL(ActivityLog.TABLE_CREATE);
        db.execSQL(APNInfo.TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is done: both version numbers are ignored and all stored data is dropped
        // and rebuilt.
        truncateDatabase(db);
    }

    //endregion

    //region methods

    public void truncateDatabase() {
        // Opens the writable database itself; use the overload with a database when already inside
        // onCreate or onUpgrade.
        truncateDatabase(this.getWritableDatabase());
    }

    /**
     * Drops all four tables if present, then calls onCreate so the schema exists again, empty.
     */
    public void truncateDatabase(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + FieldValues.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TaskItem.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ActivityLog.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + APNInfo.TABLE_NAME);

        /* recreate the dropped tables */
        onCreate(db);
    }

    //endregion
}
