/*
 * Records each outgoing API request as a row in the local activity_log table so it can be stored
 * on the device and synced later, then tracks the result of each sync attempt. A new log is built
 * from a task id, URL and JSON payload and starts as pending; save writes it, and fetchActivities
 * reads rows back through the Cursor constructor in ascending id order. After a failed request,
 * updateFromVolleyError marks the log failed, copies the HTTP status and response body into it and
 * saves it again. Every database call goes through the shared DatabaseHandler instance, which must
 * already have been created with a Context.
 */
package uk.co.ixnenex.innovise.portertrac2.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import uk.co.ixnenex.innovise.portertrac2.ApplicationData;

public class ActivityLog {

    //region static fields

    public static String TABLE_NAME = "activity_log";
    /**
     * Column names here must match the keys used by save and the Cursor constructor; id is INTEGER
     * PRIMARY KEY, so SQLite assigns it on insert.
     */
    public static String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + "" +
                    "(id INTEGER PRIMARY KEY," +
                    "user_id INTEGER," +
                    "activity_url TEXT," +
                    "activity_timestamp TEXT," +
                    "activity_payload TEXT," +
                    "task_id INTEGER," +
                    "sync_status INTEGER," +
                    "sync_timestamp TEXT," +
                    "error_status INTEGER," +
                    "error_text TEXT" +
                    ");";
    /**
     * Filter value for fetchActivities only, meaning no sync_status condition; no stored row is
     * given this status by the code here.
     */
    public static int SYNC_STATUS_ANY = -1;
    public static int SYNC_STATUS_SUCCESS = 1;
    public static int SYNC_STATUS_FAIL = 2;
    /**
     * Default status for newly built logs; setSyncStatus moves a log to SUCCESS or FAIL.
     */
    public static int SYNC_STATUS_PENDING = 0;
    public static int REQUEST_EMPLOYEE_STATUS = -1;
    public static int REQUEST_DEVICE_LOCATION = -2;
    //endregion

    //region private fields

    private int id;
    private int userId;
    private int taskId;
    private String activityURL;
    /**
     * Kept as a live JSONObject; it is serialised to text only when saved or printed.
     */
    private JSONObject activityPayload;
    private int syncStatus;
    private String syncTimestamp;
    private int errorStatus;
    private String errorText;
    private String activityTimestamp;
    //endregion

    //region getters/setters

    public int getId() {
        return this.id;
    }

    private void setId(int newId) {
        this.id = newId;
    }

    public int getUserId() {
        return this.userId;
    }

    public String getActivityURL() {
        return this.activityURL;
    }

    public void setActivityURL(String newURL) {
        this.activityURL = newURL;
    }

    public String getActivityTimestamp() {
        return this.activityTimestamp;
    }

    public void setActivityTimestamp(String newTimestamp) {
        this.activityTimestamp = newTimestamp;
    }

    public JSONObject getActivityPayload() {
        return this.activityPayload;
    }

    /**
     * Returns the payload as JSON indented by 4 spaces, optionally with verificationData masked;
     * returns "" if serialising fails, for example when the payload is null.
     */
    public String getActivityPayloadString(boolean removeSecretFields) {

        String result = null;

        try {
            // Masking only applies when the field is present and non-empty; otherwise result stays
            // null and the plain serialisation below is used.
            if (removeSecretFields && activityPayload.optString("verificationData", "").length() > 0) {
                String secretField = activityPayload.getString("verificationData");
                activityPayload.put("verificationData", "*****");
                result = activityPayload.toString(4);
                // Puts the real value back so masking never changes the stored payload; save calls
                // this with false, so the database keeps the unmasked value.
                activityPayload.put("verificationData", secretField);
            }

            if (result == null) {
                result = activityPayload.toString(4);
            }

        } catch (Exception ex) {
            result = "";
        }

        return result;
    }

    public void setActivityPayload(JSONObject newPayload) {
        this.activityPayload = newPayload;
    }

    public int getTaskId() {
        return this.taskId;
    }

    public void setTaskId(int newTaskId) {
        this.taskId = newTaskId;
    }

    public int getSyncStatus() {
        return this.syncStatus;
    }

    /**
     * Changing the status always restamps sync_timestamp with ApplicationData.DateToJSON(), so
     * callers don't set the timestamp themselves.
     */
    public void setSyncStatus(int newSyncStatus) {
        this.syncStatus = newSyncStatus;
        setSyncTimestamp(ApplicationData.DateToJSON());
    }

    public String getSyncTimestamp() {
        return this.syncTimestamp;
    }

    public void setSyncTimestamp(String newSyncTimestamp) {
        this.syncTimestamp = newSyncTimestamp;
    }

    public int getErrorStatus() {
        return this.errorStatus;
    }

    public void setErrorStatus(int newErrorStatus) {
        this.errorStatus = newErrorStatus;
    }

    public String getErrorText() {
        return this.errorText;
    }

    public void setErrorText(String newErrorText) {
        this.errorText = newErrorText;
    }

    //endregion

    //region constructors

    /**
     * Creates new Activity Log object ready to be stored on device for later sync
     */
    public ActivityLog(int taskId, String requestURL, JSONObject jsonPayload) {

        this.taskId = taskId;
        // The log belongs to whichever user the UserSession singleton reports when it is built,
        // not when it is synced.
        this.userId = UserSession.getInstance().getUserId();
        this.activityURL = requestURL;
        this.activityPayload = jsonPayload;
        this.activityTimestamp = ApplicationData.DateToJSON(new Date());
        // id stays 0 until the first save inserts the row and stores the assigned row id.
        this.syncStatus = SYNC_STATUS_PENDING;
    }

    /**
     * Creates new Activity Log object from DB Cursor
     */
    public ActivityLog(Cursor cursor) {
        // Columns are read in order inside one try block, so a failure stops reading partway; for
        // example, unparseable activity_payload text leaves taskId, syncStatus, syncTimestamp,
        // errorStatus and errorText at their defaults.
        try {
            this.id = cursor.getInt(cursor.getColumnIndex("id"));
            this.userId = cursor.getInt(cursor.getColumnIndex("user_id"));
            this.activityURL = cursor.getString(cursor.getColumnIndex("activity_url"));
            this.activityTimestamp = cursor.getString(cursor.getColumnIndex("activity_timestamp"));
            this.activityPayload = new JSONObject(cursor.getString(cursor.getColumnIndex("activity_payload")));
            this.taskId = cursor.getInt(cursor.getColumnIndex("task_id"));
            this.syncStatus = cursor.getInt(cursor.getColumnIndex("sync_status"));
            this.syncTimestamp = cursor.getString(cursor.getColumnIndex("sync_timestamp"));
            this.errorStatus = cursor.getInt(cursor.getColumnIndex("error_status"));
            this.errorText = cursor.getString(cursor.getColumnIndex("error_text"));

        } catch (Exception ex) {
            // The error is only printed, so the caller still gets a partly filled object and adds
            // it to its list.
            ex.printStackTrace();
        }
    }

    //endregion

    //region methods

    public void save(DatabaseHandler dbh) {
        ContentValues values = new ContentValues();

        values.put("user_id", this.userId);
        values.put("activity_url", this.activityURL);
        values.put("activity_timestamp", this.activityTimestamp);
        values.put("task_id", this.taskId);
        values.put("sync_status", this.syncStatus);
        values.put("sync_timestamp", this.syncTimestamp);
        values.put("error_status", this.errorStatus);
        values.put("error_text", this.errorText);
        // Serialised without masking so that the stored payload can be sent unchanged later.
        values.put("activity_payload", this.getActivityPayloadString(false));

        SQLiteDatabase db = dbh.getWritableDatabase();
        // Works as an upsert keyed on id: a new log has id 0, matches no row, and is inserted;
        // e.g. insert returns row id 7, this.id becomes 7, and the next save updates row 7
        // instead.
        if (db.update(ActivityLog.TABLE_NAME, values, " id = ?", new String[]{String.valueOf(getId())}) != 1) {
            /* insert the new row */
            this.id = (int) db.insert(ActivityLog.TABLE_NAME, null, values);
        }
        db.close();
    }

    public void delete(DatabaseHandler dbh) {
        // Uses the shared DatabaseHandler instance rather than the dbh argument and deletes the
        // row whose id matches this object's id.
        DatabaseHandler db_handler_instance = DatabaseHandler.getInstance(null);
        SQLiteDatabase db = db_handler_instance.getWritableDatabase();
        db.delete(ActivityLog.TABLE_NAME, "id = ?", new String[]{String.valueOf(this.id)});
        db.close();
    }

    /**
     * Passing 0 as the limit means every matching row is returned.
     */
    public static ArrayList<ActivityLog> fetchActivities(final int syncStatus) {
        return fetchActivities(syncStatus, 0);
    }

    public static ArrayList<ActivityLog> fetchActivities(final int syncStatus, final int limitRowsReturned) {

        DatabaseHandler db_handler_instance = DatabaseHandler.getInstance(null);
        SQLiteDatabase db = db_handler_instance.getReadableDatabase();

        ArrayList<ActivityLog> activities = new ArrayList<ActivityLog>();
        Cursor cursor = null;

        String limit = null;

        // A limit of 0 becomes null, which SQLiteDatabase.query treats as no LIMIT clause; e.g. 10
        // becomes "10".
        if (limitRowsReturned != 0) {
            limit = String.valueOf(limitRowsReturned);
        }

        // With SYNC_STATUS_ANY the selection is empty and every row is returned; any other value
        // is matched exactly against sync_status.
        if (syncStatus == SYNC_STATUS_ANY) {
            /*
            select all activities regardless of their sync status
             */
            cursor = db.query(ActivityLog.TABLE_NAME, new String[]{"*"}, "", null, null, null, " id ASC", limit);

        } else {
            /*
            select all activities with specific sync status
             */
            cursor = db.query(
                    ActivityLog.TABLE_NAME,
                    new String[]{"*"},
                    "sync_status = ?",
                    new String[]{String.valueOf(syncStatus)},
                    null,
                    null,
                    "id ASC",
                    limit);
        }

        // Each row becomes an ActivityLog through the Cursor constructor, in ascending id order.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                activities.add(new ActivityLog(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return activities;
    }

    public void updateFromVolleyError(VolleyError error) {
        /* handle network error from volley request */
        setSyncStatus(ActivityLog.SYNC_STATUS_FAIL);
        // Stays empty when the response has no body, so errorText is saved as "" in that case.
        String errorResponse = "";
        try {
            // If networkResponse is null, for example when no response was received, the resulting
            // exception is caught below and errorStatus keeps its previous value.
            if (error.networkResponse.data != null) {
                errorResponse = new String(error.networkResponse.data, "UTF-8");
                setErrorStatus(error.networkResponse.statusCode);
            }
        } catch (Exception ex) {
            // Falls back to the error's own description when there is no response to read or the
            // body cannot be decoded.
            errorResponse = error.toString();
        }

        setErrorText(errorResponse);

        /* store the updated log in the DB */
        DatabaseHandler db_handler_instance = DatabaseHandler.getInstance();
        // Uses the no-argument getInstance, so the handler must already have been created by
        // getInstance(Context).
        save(db_handler_instance);
    }

    /**
     * Multi-line report of id, URL, payload, status code and error text, separated by CRLF; the
     * payload is printed unmasked.
     */
    @Override
    public String toString() {
        String result = "";
        result = result + "log id: " + this.id + "\r\n";
        result = result + "request url: " + this.activityURL + "\r\n";
        result = result + "request payload:\r\n" + this.activityPayload + "\r\n";
        result = result + "response code: " + this.errorStatus + "\r\n";
        result = result + "response text:\r\n" + this.errorText + "\r\n";

        return result;
    }

    //endregion
}
