/*
 * Holds one Wi-Fi access point reading (SSID, BSSID, frequency, raw signal level and a percentage)
 * and stores it in the apn_info SQLite table. Objects are built from a scan result, a database row
 * or JSON. The static methods replace the whole table with a new list, read all rows sorted
 * strongest first, read one row by id, or export all rows as a JSON array. Database access goes
 * through the DatabaseHandler singleton, except for the instance save that takes a handler. Errors
 * while reading a cursor or JSON are printed and leave the remaining fields at their defaults.
 */
package uk.co.ixnenex.innovise.portertrac2.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class APNInfo {

    public static String TABLE_NAME = "apn_info";

    /**
     * The id column is an INTEGER PRIMARY KEY, so SQLite assigns a new id to a row inserted
     * without one, as save does; the other column names must match those used in save and the
     * Cursor constructor.
     */
    public static String TABLE_CREATE = "CREATE TABLE "
            + APNInfo.TABLE_NAME
            + "(" +
            "id INTEGER PRIMARY KEY,ssid TEXT,bssid TEXT,frequency INT," +
            "signal_strength INTEGER,signal_percent INTEGER" +
            ");";

    private int id;
    private String ssid;
    private String bssid;
    private int frequency;
    private int signalStrength;
    private int signalPercent;

    public APNInfo() {

    }

    public APNInfo(JSONObject jsonObject) {
        this();
        updateFromJSON(jsonObject);
    }

    public APNInfo(Cursor cursor) {
        this();

        // Expects the cursor to be positioned on a row; any exception stops the reads at that
        // column and leaves the later fields at their defaults.
        try {
            id = cursor.getInt(cursor.getColumnIndex("id"));
            ssid = cursor.getString(cursor.getColumnIndex("ssid"));
            bssid = cursor.getString(cursor.getColumnIndex("bssid"));
            frequency = cursor.getInt(cursor.getColumnIndex("frequency"));
            signalStrength = cursor.getInt(cursor.getColumnIndex("signal_strength"));
            signalPercent = cursor.getInt(cursor.getColumnIndex("signal_percent"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public APNInfo(ScanResult res) {
        // A fresh scan result has no stored row, so id is 0.
        id = 0;
        ssid = res.SSID;
        bssid = res.BSSID;
        frequency = res.frequency;
        signalStrength = res.level;
        // Maps the raw level into a bucket from 0 to 99.
        signalPercent = WifiManager.calculateSignalLevel(res.level, 100);
    }

    private void updateFromJSON(JSONObject jsonObject) {
        try {
            // The id is read first, so JSON without an id throws here and none of the other fields
            // are set.
            id = jsonObject.getInt("id");

            ssid = jsonObject.getString("ssid");
            bssid = jsonObject.getString("bssid");
            frequency = jsonObject.getInt("frequency");
            signalStrength = jsonObject.getInt("signalStrength");
            signalPercent = jsonObject.getInt("signalPercent");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is not written, so the JSON carries only the reading itself.
     */
    private JSONObject toJSON() {
        JSONObject rv = new JSONObject();

        try {
            rv.put("ssid", ssid);
            rv.put("bssid", bssid);
            rv.put("frequency", frequency);
            rv.put("signalStrength", signalStrength);
            rv.put("signalPercent", signalPercent);
        } catch (Exception e) {

        }
        return rv;
    }

    /**
     * Opens and closes its own writable database, unlike the overload below, which leaves closing
     * to the caller.
     */
    public void save(DatabaseHandler db) {
        SQLiteDatabase readWrite = db.getWritableDatabase();

        save(readWrite);

        readWrite.close();
    }

    public void save(SQLiteDatabase readWrite) {
        ContentValues values = new ContentValues();

        values.put("ssid", ssid);
        values.put("bssid", bssid);
        values.put("frequency", frequency);
        values.put("signal_strength", signalStrength);
        values.put("signal_percent", signalPercent);

        // Matches the row by id; when no row has this id (for example id 0 from a scan), nothing
        // is updated, and the values are inserted as a new row with an id chosen by SQLite.
        int rows = readWrite.update(
                TABLE_NAME,
                values,
                " id = ?",
                new String[]{String.valueOf(id)});

        // Insert when no existing row was updated
        if (rows != 1) {
            readWrite.insert(TABLE_NAME, null, values);
        }
    }

    public static void save(ArrayList<APNInfo> apns) {
        SQLiteDatabase readWrite
                = DatabaseHandler.getInstance().getWritableDatabase();

        // Clears every stored reading first, so after this call the table holds exactly the given
        // list; each save then finds no row to update and inserts one.
        readWrite.delete(TABLE_NAME, null, null);

        for (APNInfo info : apns) {
            info.save(readWrite);
        }
    }

    public static ArrayList<APNInfo> fetchRecords() {
        SQLiteDatabase readable
                = DatabaseHandler.getInstance().getReadableDatabase();

        ArrayList<APNInfo> apns = new ArrayList<>();

        // Returns the strongest readings first, and orders equal percentages by SSID.
        Cursor cursor = readable
                .query(TABLE_NAME,
                        new String[]{"*"},
                        null,
                        null,
                        null,
                        null,
                        " signal_percent DESC, ssid ASC");

        if (cursor != null && cursor.moveToFirst()) {
            do {
                apns.add(new APNInfo(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return apns;
    }

    public static JSONArray fetchJSON() {
        JSONArray rv = new JSONArray();

        // Any failure while reading ends the loop and returns the entries gathered so far,
        // possibly an empty array.
        try {
            ArrayList<APNInfo> apns = fetchRecords();

            for (APNInfo info : apns) {
                rv.put(info.toJSON());
            }
        } catch (Exception e) {

        }
        return rv;
    }

    public static APNInfo fetch(int id) {
        SQLiteDatabase readable
                = DatabaseHandler.getInstance().getReadableDatabase();
        APNInfo rv = null;

        Cursor cursor = readable
                .query(TABLE_NAME,
                        new String[]{"*"},
                        " id = ? ",
                        new String[]{ String.valueOf(id) },
                        null,
                        null,
                        " id ASC");

        // Returns null when no row has the given id.
        if (cursor != null && cursor.moveToFirst()) {
            rv = new APNInfo(cursor);
        }

        cursor.close();

        return rv;
    }
}
