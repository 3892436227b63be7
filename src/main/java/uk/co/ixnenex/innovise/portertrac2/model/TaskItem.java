/*
 * Models a porter task as one object that can be filled from server JSON, from a row of the local
 * SQLite "tasks" table, or left empty. It can be written back to that table by id with save(), and
 * the static fetch methods read rows back for the signed-in user. The instance methods apply
 * requested state changes (start, end, hold, resume, acknowledge) and decide whether a reason or a
 * delivery verification is needed first. They also work out a countdown in seconds to the current
 * phase's deadline from the stored, planned and hold times. getTimer() must run before
 * estimatedFlag is read, because it is the only place that sets that flag.
 */
package uk.co.ixnenex.innovise.portertrac2.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.portertrac2.ApplicationData;

/**
 * Fields stay at Java defaults until a JSON or Cursor constructor fills them, so save() and the
 * timer methods expect an object built from one of those two.
 */
public class TaskItem {

    /**
     * Each action a user can request carries four values: the API path suffix, the name of the
     * timestamp field it sets, the status code it maps to, and the failure category that applies
     * when a reason is needed. Resume and acknowledge have no failure category, so callers must
     * allow for a null failureCategory.
     */
    public enum TaskItemRequestedState {
        TASK_START("/start", "startTime", TASK_STATUS_STARTED, TaskFailureCategory.ON_START),
        TASK_END("/end", "endTime", TASK_STATUS_COMPLETE, TaskFailureCategory.ON_END),
        TASK_HOLD("/hold", "holdTime", TASK_STATUS_HELD, TaskFailureCategory.ON_HOLD),
        TASK_RESUME("/resume", "resumeTime", TASK_STATUS_RESUMED, null),
        TASK_ACKNOWLEDGE("/acknowledge", "acknowledgeTime", TASK_STATUS_ACKNOWLEDGED, null)
        ;

        public String APIPath;
        public String timestampField;
        public int taskStatus;
        public TaskFailureCategory failureCategory;

        TaskItemRequestedState(String path, String timestampField, int status, TaskFailureCategory category){
            APIPath = path;
            this.timestampField = timestampField;
            taskStatus = status;
            failureCategory = category;
        }
    }

    /**
     * Delivery verification methods, each keyed by the string the API uses. VERIFICATION_NONE has
     * an empty API value and is what setVerificationType(String) falls back to for any
     * unrecognised or empty string.
     */
    public enum VerificationType {
        VERIFICATION_NONE(""), //Default
        VERIFICATION_BARCODE("barcode"),
        VERIFICATION_SIGNATURE("signature"),
        VERIFICATION_PHOTO("photo"),
        VERIFICATION_NFC("nfc");

        public String APIValue;

        @Override
        public String toString() {
            switch (this) {
                case VERIFICATION_NONE:
                    return "";
                case VERIFICATION_NFC:
                    return "NFC";
                default: //otherwise capitalise first letter and return
                    return APIValue.substring(0,1).toUpperCase() + APIValue.substring(1);
            }
        }

        VerificationType (String val) {
            APIValue = val;
        }
    }

    /**
     * Fixed category ids for the phases that can need a failure reason. getCategoryId returns the
     * number passed to each constant, such as 3 for ON_END.
     */
    public enum TaskFailureCategory {
        ON_START(2),
        ON_END(3),
        ON_HOLD(5);

        private int categoryId;

        public int getCategoryId() {
            return categoryId;
        }

        TaskFailureCategory(int val) {
            categoryId = val;
        }
    }

    /**
     * Positive values are task status ids looked up in FieldValues. The negative values are never
     * looked up: setStatus(int) turns HELD, RESUMED and ACKNOWLEDGED into flag changes instead,
     * and the fetch methods read ANY as "no status filter".
     */
    public static int TASK_STATUS_ANY = -1;
    public static int TASK_STATUS_ASSIGNED = 1;
    public static int TASK_STATUS_HELD = -2;
    public static int TASK_STATUS_STARTED = 2;
    public static int TASK_STATUS_RESUMED = -3;
    public static int TASK_STATUS_COMPLETE = 4;
    public static int TASK_STATUS_ACKNOWLEDGED = -4;

    public static String TABLE_NAME = "tasks";
    /**
     * Each member field maps to one column. Booleans are stored as 0 or 1 and read back with "==
     * 1", dates are stored as the text from ApplicationData.DateToJSON, and FieldValue references
     * are stored as their ids. json_hash and json_text keep the server payload the row came from,
     * and sync_time drives deleteUpdatedBefore.
     */
    public static String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME +
            "(id INTEGER PRIMARY KEY," +
            "is_held INTEGER," + //Boolean
            "is_priority INTEGER," + //Boolean
            "created_at TEXT," + //Date
            "time_booked TEXT," + //Date
            "response_time TEXT," + //Date
            "start_time TEXT," + //Date
            "end_time TEXT," + //Date
            "appointment_time TEXT," + //Date
            "porter_acknowledge_time TEXT," + //Date
            "assistant_acknowledge_time TEXT," + //Date
            "max_acknowledge_time TEXT," + //Date
            "max_response_time TEXT," + //Date
            "max_start_time TEXT," + //Date
            "max_end_time TEXT," + //Date
            "planned_create_time TEXT, " + //Date
            "planned_response_time TEXT, " + //Date
            "planned_start_time TEXT, " + //Date
            "planned_end_time TEXT, " + //Date
            "hold_time TEXT," + //Date
            "status INTEGER," + //ID from Values, Save as INT
            "task_type INTEGER," + //ID from Values
            "building INTEGER," + //ID from Values
            "from_location INTEGER," + //ID from Values
            "from_room INTEGER," + //ID from Values
            "to_location INTEGER," + //ID from Values
            "to_room INTEGER," + //ID from Values
            "porter INTEGER," + //ID from Values
            "assistant INTEGER," + // ID from Values
            "assistant_required INTEGER," + //Boolean
            "transport_type INTEGER," + //ID from Values, Save as INT
            "category_type INTEGER," + //ID from Values, Save as INT
            "patient_name TEXT," +
            "supervisor_comment TEXT," +
            "start_failure_id INTEGER," +
            "start_failure_comment TEXT," +
            "end_failure_id INTEGER," +
            "end_failure_comment TEXT," +
            "hold_reason_id INTEGER," +
            "hold_reason_comment TEXT," +
            "last_reason_id INTEGER," +
            "last_reason_comment TEXT," +
            "verification_code TEXT," +
            "verification_comment TEXT," +
            "verification_data TEXT, " +
            "verify_delivery INT, " + //Boolean
            "verification_type TEXT, " +
            "allow_editing_barcodes INT, " + //Boolean
            "allow_blank_barcodes INT, " + //Boolean
            "allow_editing_nfc INT, " + //Boolean
            "allow_blank_nfc INT, " + //Boolean
            "json_hash INT," +
            "json_text TEXT," +
            "sync_status INTEGER," +
            "sync_time TEXT);"; //Date

    /**
     * Values intended for syncStatus, which this class only stores and returns through
     * getSyncStatus and setSyncStatus.
     */
    public static final int TASK_SYNC_OK = 0;
    public static final int TASK_SYNC_NEW = 1;
    public static final int TASK_SYNC_UPDATE = 2;

    public static String INTENT_EXTRA_TASK_ID = "portertrac.taskId";
    public static String INTENT_EXTRA_REQUESTED_STATE = "portertrac.requestedStatus";

    private int id;
    private boolean isHeld;
    private boolean isHighPriority;

    private Date createdAt;
    private Date timeBooked;
    private Date responseTime;
    private Date startTime;
    private Date endTime;
    private Date porterAcknowledgeTime;
    private Date assistantAcknowledgeTime;
    private Date appointmentTime;
    private Date maxAcknowledgeTime;
    private Date maxResponseTime;
    private Date maxStartTime;
    private Date maxEndTime;
    private Date holdTime;

    private Date plannedCreateTime;
    private Date plannedResponseTime;
    private Date plannedStartTime;
    private Date plannedEndTime;

    private FieldValue status;
    private FieldValue taskType;
    private FieldValue building;

    private FieldValue fromLocation;
    private FieldValue fromRoom;
    private FieldValue toLocation;
    private FieldValue toRoom;

    private FieldValue porter;
    private FieldValue assistant;
    private boolean assistantRequired;

    private FieldValue transportType;
    private FieldValue categoryType;

    private String patientName;
    private String supervisorComment;

    private FieldValue startFailure;
    private FieldValue endFailure;
    private FieldValue holdFailure;
    /**
     * Holds the reason id and comment most recently given for a late or held phase, built by
     * setFailureInfo. A null value means no reason has been given yet, which isReasonRequired
     * checks.
     */
    private FieldValue lastFailureReason;

    private String verificationCode;
    private String verificationData;
    private String verificationComment;

    private boolean verifyDelivery;
    private VerificationType verificationType;
    private boolean allowEditingBarcodes;
    private boolean allowBlankBarcodes;
    private boolean allowEditingNFC;
    private boolean allowBlankNFC;

    /**
     * Boxed Boolean, so it is null until getTimer() first runs. After that it is true when the
     * last computed deadline came from planned times rather than a hard maximum.
     */
    private Boolean estimatedFlag;
    private Date syncTime;

    /**
     * Set only from server JSON and then copied to and from the database. It is kept so the stored
     * payload can be compared with fresh data elsewhere.
     */
    private int jsonHash;
    private String jsonText;
    private int syncStatus;

    public TaskItem(){

    }

    /**
     * Fills every field from a server task object. If a required key is missing, updateFromJSON
     * stops at that key and leaves the remaining fields unset.
     */
    public TaskItem(JSONObject jsonObject){
        this();
        updateFromJSON(jsonObject);
    }

    /**
     * Rebuilds a task from the current row of a cursor over the tasks table, reading each column
     * by name. If any read throws, the stack trace is printed and every field after that point
     * keeps its default, so a partly filled object is returned instead of an exception.
     */
    public TaskItem(Cursor tableRow){
        this();

        try {
            id = tableRow.getInt(tableRow.getColumnIndex("id"));
            isHeld = (tableRow.getInt(tableRow.getColumnIndex("is_held")) == 1);
            isHighPriority = (tableRow.getInt(tableRow.getColumnIndex("is_priority")) == 1);

            createdAt = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("created_at")));
            timeBooked = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("time_booked")));
            responseTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("response_time")));
            startTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("start_time")));
            endTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("end_time")));

            porterAcknowledgeTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("porter_acknowledge_time")));
            assistantAcknowledgeTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("assistant_acknowledge_time")));
            appointmentTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("appointment_time")));
            maxAcknowledgeTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("max_acknowledge_time")));
            maxResponseTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("max_response_time")));
            maxStartTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("max_start_time")));
            maxEndTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("max_end_time")));
            holdTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("hold_time")));

            plannedCreateTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("planned_create_time")));
            plannedResponseTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("planned_response_time")));
            plannedStartTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("planned_start_time")));
            plannedEndTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("planned_end_time")));

            status = FieldValues.fetch(FieldValues.ValueType.TASK_STATUS,
                    tableRow.getInt(tableRow.getColumnIndex("status")));

            taskType = FieldValues.fetch(FieldValues.ValueType.TASK_TYPE,
                    tableRow.getInt(tableRow.getColumnIndex("task_type")));
            building = FieldValues.fetch(FieldValues.ValueType.BUILDING,
                    tableRow.getInt(tableRow.getColumnIndex("building")));

            fromLocation = FieldValues.fetch(FieldValues.ValueType.LOCATION,
                    tableRow.getInt(tableRow.getColumnIndex("from_location")));
            fromRoom = FieldValues.fetch(FieldValues.ValueType.ROOM,
                    tableRow.getInt(tableRow.getColumnIndex("from_room")));
            toLocation = FieldValues.fetch(FieldValues.ValueType.LOCATION,
                    tableRow.getInt(tableRow.getColumnIndex("to_location")));
            toRoom = FieldValues.fetch(FieldValues.ValueType.ROOM,
                    tableRow.getInt(tableRow.getColumnIndex("to_room")));

            porter = FieldValues.fetch(FieldValues.ValueType.EMPLOYEE,
                    tableRow.getInt(tableRow.getColumnIndex("porter")));
            assistant = FieldValues.fetch(FieldValues.ValueType.EMPLOYEE,
                    tableRow.getInt(tableRow.getColumnIndex("assistant")));
            assistantRequired = (tableRow.getInt(tableRow.getColumnIndex("assistant_required")) == 1);

            transportType = FieldValues.fetch(FieldValues.ValueType.TRANSPORT_TYPE,
                    tableRow.getInt(tableRow.getColumnIndex("transport_type")));
            categoryType = FieldValues.fetch(FieldValues.ValueType.TASK_CATEGORY,
                    tableRow.getInt(tableRow.getColumnIndex("category_type")));

            patientName = tableRow.getString(tableRow.getColumnIndex("patient_name"));
            supervisorComment = tableRow.getString(tableRow.getColumnIndex("supervisor_comment"));

            verificationCode = tableRow.getString(tableRow.getColumnIndex("verification_code"));
            verificationData = tableRow.getString(tableRow.getColumnIndex("verification_data"));
            verificationComment = tableRow.getString(tableRow.getColumnIndex("verification_comment"));

            verifyDelivery = (tableRow.getInt(tableRow.getColumnIndex("verify_delivery")) == 1);
            allowEditingBarcodes = (tableRow.getInt(tableRow.getColumnIndex("allow_editing_barcodes")) == 1);
            allowBlankBarcodes = (tableRow.getInt(tableRow.getColumnIndex("allow_blank_barcodes")) == 1);
            allowEditingNFC = (tableRow.getInt(tableRow.getColumnIndex("allow_editing_nfc")) == 1);
            allowBlankNFC = (tableRow.getInt(tableRow.getColumnIndex("allow_blank_nfc")) == 1);

            // Must come after the boolean columns are read. A null column value here would make
            // the String switch in setVerificationType throw, which the catch below would absorb.
            setVerificationType(tableRow.getString(tableRow.getColumnIndex("verification_type")));

            jsonHash = tableRow.getInt(tableRow.getColumnIndex("json_hash"));
            jsonText = tableRow.getString(tableRow.getColumnIndex("json_text"));

            // save() writes 0 to last_reason_id when no reason is set, so only a positive id
            // restores a failure reason. The separate start, end and hold failure columns are not
            // read back into fields.
            if(tableRow.getInt(tableRow.getColumnIndex("last_reason_id")) > 0){
                setFailureInfo(
                        tableRow.getInt(tableRow.getColumnIndex("last_reason_id")),
                        tableRow.getString(tableRow.getColumnIndex("last_reason_comment"))
                );
            }

            syncStatus = tableRow.getInt(tableRow.getColumnIndex("sync_status"));
            syncTime = ApplicationData.DateFromJSON(tableRow.getString(tableRow.getColumnIndex("sync_time")));

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Records the local effect of a requested action. Acknowledge ignores the timestamp and stamps
     * the current user's own acknowledge time with the current time. Start and end store the given
     * time directly, and hold normalises it through setHoldTime. Resume shifts the deadlines by
     * the length of the hold through offsetTimer, which only acts once isHeld has already been
     * cleared, for example by setStatus(TASK_STATUS_RESUMED).
     */
    public void updateTimeForRequestedState(TaskItemRequestedState state, Date timeStamp) {
        switch (state) {
            case TASK_ACKNOWLEDGE:
                this.acknowledge();
                break;
            case TASK_START:
                this.startTime = timeStamp;
                break;
            case TASK_END:
                this.endTime = timeStamp;
                break;
            case TASK_HOLD:
                this.setHoldTime(timeStamp);
                break;
            case TASK_RESUME:
                this.offsetTimer();
                break;
        }
    }

    /**
     * Keys read with get* are required and throw JSONException when absent, which aborts the rest
     * of the method. Keys read with opt* are optional: rooms and assistant default to id 0, the
     * verification flags default to false, and the verification type defaults to "" and so to
     * NONE.
     */
    private void updateFromJSON(JSONObject jsonObject){
        try {
            id = jsonObject.getInt("id");
            isHeld = jsonObject.getBoolean("isHeld");
            isHighPriority = jsonObject.getBoolean("isPriority");

            status = FieldValues.fetch(FieldValues.ValueType.TASK_STATUS,
                    jsonObject.getInt("statusId"));
            taskType = FieldValues.fetch(FieldValues.ValueType.TASK_TYPE,
                    jsonObject.getInt("taskTypeId"));

            transportType = FieldValues.fetch(FieldValues.ValueType.TRANSPORT_TYPE,
                    jsonObject.getInt("transportTypeId"));
            categoryType = FieldValues.fetch(FieldValues.ValueType.TASK_CATEGORY,
                    jsonObject.getInt("categoryId"));

            building = FieldValues.fetch(FieldValues.ValueType.BUILDING,
                    jsonObject.getInt("buildingId"));

            fromLocation = FieldValues.fetch(FieldValues.ValueType.LOCATION,
                    jsonObject.getInt("fromLocationId"));
            toLocation = FieldValues.fetch(FieldValues.ValueType.LOCATION,
                    jsonObject.getInt("toLocationId"));
            fromRoom = FieldValues.fetch(FieldValues.ValueType.ROOM,
                    jsonObject.optInt("fromRoomId"));
            toRoom = FieldValues.fetch(FieldValues.ValueType.ROOM,
                    jsonObject.optInt("toRoomId"));

            porter = FieldValues.fetch(FieldValues.ValueType.EMPLOYEE,
                    jsonObject.getInt("porterId"));

            assistant = FieldValues.fetch(FieldValues.ValueType.EMPLOYEE, jsonObject.optInt("assistantId"));

            // Get Assistant Required Flag from Task Type Field
            try {
                // The assistant flag comes from the task type's extra JSON rather than from the
                // task itself. Any failure along the way, such as an unknown type, no extra info
                // or a missing key, leaves it false.
                assistantRequired = FieldValues.fetch(FieldValues.ValueType.TASK_TYPE, jsonObject.getInt("taskTypeId")).getAdditionalInfoJSON().getBoolean("isAssistantRequired");
            } catch (Exception e){
                assistantRequired = false;
            }

            createdAt = ApplicationData.DateFromJSON(jsonObject.getString("createdAt"));
            maxResponseTime = ApplicationData.DateFromJSON(jsonObject.getString("maxResponseTime"));
            responseTime = ApplicationData.DateFromJSON(jsonObject.getString("responseTime"));
            maxStartTime = ApplicationData.DateFromJSON(jsonObject.getString("maxStartTime"));
            startTime = ApplicationData.DateFromJSON(jsonObject.getString("startTime"));
            holdTime = ApplicationData.DateFromJSON(jsonObject.getString("holdTime"));
            porterAcknowledgeTime = ApplicationData.DateFromJSON(jsonObject.optString("porterAcknowledgeTime"));
            assistantAcknowledgeTime = ApplicationData.DateFromJSON(jsonObject.optString("assistantAcknowledgeTime"));
            maxEndTime = ApplicationData.DateFromJSON(jsonObject.getString("maxEndTime"));
            endTime = ApplicationData.DateFromJSON(jsonObject.getString("endTime"));
            timeBooked = ApplicationData.DateFromJSON(jsonObject.getString("timeBooked"));
            maxAcknowledgeTime = ApplicationData.DateFromJSON(jsonObject.getString("maxAcknowledgeTime"));
            appointmentTime = ApplicationData.DateFromJSON(jsonObject.getString("appointmentTime"));

            // The "planned" block is optional. When it is absent, the planned times keep their
            // earlier values (null on a fresh object), and getTimer then skips its estimated
            // fallbacks.
            JSONObject plannedTimes = jsonObject.optJSONObject("planned");
            if (plannedTimes != null) {
                plannedCreateTime = ApplicationData.DateFromJSON(plannedTimes.getString("create"));
                plannedResponseTime = ApplicationData.DateFromJSON(plannedTimes.getString("response"));
                plannedStartTime = ApplicationData.DateFromJSON(plannedTimes.getString("start"));
                plannedEndTime = ApplicationData.DateFromJSON(plannedTimes.getString("end"));
            }

            patientName = jsonObject.getString("patientName");
            supervisorComment = jsonObject.getString("comment");

            verifyDelivery = jsonObject.optBoolean("verifyDelivery", false);
            allowEditingBarcodes = jsonObject.optBoolean("allowEditingBarcodes", false);
            allowBlankBarcodes = jsonObject.optBoolean("allowBlankBarcodes", false);
            allowEditingNFC = jsonObject.optBoolean("allowEditingNFC", false);
            allowBlankNFC = jsonObject.optBoolean("allowBlankNFC", false);
            setVerificationType(jsonObject.optString("verificationType"));

            // Keeps the payload's hash and text so getOriginalJSON can rebuild it and the row can
            // be compared with later data.
            jsonHash = jsonObject.hashCode();
            jsonText = jsonObject.toString();
            // New server data discards any locally entered failure reason.
            lastFailureReason = null;
        } catch (JSONException e) {
            // Fields assigned before the failing key keep their new values, and the fields after
            // it keep their old ones.
            e.printStackTrace();
        }

    }

    /**
     * Upserts this task by id into the tasks table. Precondition: status, taskType, building,
     * fromLocation, toLocation, porter, transportType, categoryType and verificationType must all
     * be non-null, because they are dereferenced without checks. fromRoom, toRoom and assistant
     * may be null and are then stored as SQL NULL.
     */
    public void save(DatabaseHandler dbh) {

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("is_held", isHeld);
        values.put("is_priority", isHighPriority);
        values.put("created_at", ApplicationData.DateToJSON(createdAt));
        values.put("time_booked", ApplicationData.DateToJSON(timeBooked));

        values.put("response_time", ApplicationData.DateToJSON(responseTime));
        values.put("start_time", ApplicationData.DateToJSON(startTime));
        values.put("end_time", ApplicationData.DateToJSON(endTime));
        values.put("porter_acknowledge_time", ApplicationData.DateToJSON(porterAcknowledgeTime));
        values.put("assistant_acknowledge_time", ApplicationData.DateToJSON(assistantAcknowledgeTime));
        values.put("appointment_time", ApplicationData.DateToJSON(appointmentTime));
        values.put("max_acknowledge_time", ApplicationData.DateToJSON(maxAcknowledgeTime));
        values.put("max_response_time", ApplicationData.DateToJSON(maxResponseTime));
        values.put("max_start_time", ApplicationData.DateToJSON(maxStartTime));
        values.put("max_end_time", ApplicationData.DateToJSON(maxEndTime));
        values.put("hold_time", ApplicationData.DateToJSON(holdTime));

        values.put("planned_create_time", ApplicationData.DateToJSON(plannedCreateTime));
        values.put("planned_response_time", ApplicationData.DateToJSON(plannedResponseTime));
        values.put("planned_start_time", ApplicationData.DateToJSON(plannedStartTime));
        values.put("planned_end_time", ApplicationData.DateToJSON(plannedEndTime));

        // Only the FieldValue ids are stored. The Cursor constructor looks up the full values
        // again through FieldValues.fetch.
        values.put("status", status.id);
        values.put("task_type", taskType.id);

        values.put("building", building.id);
        values.put("from_location", fromLocation.id);
        values.put("from_room", (fromRoom == null) ? null : fromRoom.id);

        values.put("to_location", toLocation.id);
        values.put("to_room", (toRoom == null) ? null : toRoom.id);

        values.put("porter", porter.id);
        values.put("assistant", (assistant == null) ? null : assistant.id);
        values.put("assistant_required", assistantRequired);

        values.put("transport_type", transportType.id);
        values.put("category_type", categoryType.id);

        values.put("patient_name", patientName);
        values.put("supervisor_comment", supervisorComment);

        if(startFailure != null) {
            values.put("start_failure_id", startFailure.id);
            values.put("start_failure_comment", startFailure.name);
        }
        if(endFailure != null) {
            values.put("end_failure_id", endFailure.name);
            values.put("end_failure_comment", endFailure.name);
        }
        if(holdFailure != null) {
            values.put("hold_reason_id", holdFailure.name);
            values.put("hold_reason_comment", holdFailure.name);
        }

        // Writing 0 and NULL when no reason is set is what lets the Cursor constructor's "> 0"
        // check tell a missing reason apart from a real one.
        if(lastFailureReason != null) {
            values.put("last_reason_id", lastFailureReason.id);
            values.put("last_reason_comment", lastFailureReason.name);
        } else {
            values.put("last_reason_id", 0);
            values.putNull("last_reason_comment");
        }

        values.put("verification_code", verificationCode);
        values.put("verification_data", verificationData);
        values.put("verification_comment", verificationComment);

        values.put("verify_delivery", verifyDelivery);
        values.put("allow_blank_barcodes", allowBlankBarcodes);
        values.put("allow_editing_barcodes", allowEditingBarcodes);
        values.put("allow_blank_nfc", allowBlankNFC);
        values.put("allow_editing_nfc", allowEditingNFC);
        // Stores the API string rather than the enum name, so setVerificationType(String) can map
        // it back; for example VERIFICATION_PHOTO is written as "photo".
        values.put("verification_type", verificationType.APIValue);

        values.put("json_hash", jsonHash);
        values.put("json_text", jsonText);

        values.put("sync_status", syncStatus);
        values.put("sync_time", ApplicationData.DateToJSON(syncTime));

        SQLiteDatabase db = dbh.getWritableDatabase();

        // update() returns the number of rows changed. Anything other than exactly 1, normally 0
        // for a task not yet stored, falls through to an insert of the same values.
        if( db.update(TABLE_NAME, values, " id = ?", new String[] { String.valueOf(getId())}) != 1) {
            db.insert(TABLE_NAME, null, values);
        }

        // The database handle is closed after each save, so every call opens its own writable
        // connection.
        db.close();
    }

    public ArrayList<TaskItem> requirementsForStateChange(TaskItemRequestedState state){
        return null;
    }

    /**
     * Counts the signed-in user's tasks in which they are either porter or assistant. With
     * TASK_STATUS_ANY it counts only assigned and started tasks. With TASK_STATUS_HELD it counts
     * by the is_held flag instead of the status column, since held is not a stored status id. Any
     * other value is matched against status exactly.
     */
    public static long fetchTaskCount(int status) {
        SQLiteDatabase db = DatabaseHandler.getInstance().getReadableDatabase();

        String employeeId = String.valueOf(UserSession.getInstance().getUserId());

        long count = 0;

        if (status == TASK_STATUS_ANY) {
            String[] args = new String[]{
                    String.valueOf(TASK_STATUS_ASSIGNED),
                    String.valueOf(TASK_STATUS_STARTED),
                    employeeId, employeeId
            };
            count = DatabaseUtils.queryNumEntries(
                    db, TABLE_NAME, " status in (?, ?) AND (porter = ? or assistant = ?) ", args
            );

        } else if(status == TASK_STATUS_HELD) {
            count = DatabaseUtils.queryNumEntries(
                    db, TABLE_NAME, " is_held = 1 AND (porter = ? or assistant = ?) ", new String[] {
                            employeeId, employeeId
                    }
            );

        } else {
            String[] args = new String[]{
                    String.valueOf(status),
                    employeeId, employeeId
            };
            count = DatabaseUtils.queryNumEntries(
                    db, TABLE_NAME, " status = ? AND (porter = ? or assistant = ?) ", args
            );
        }

        return count;
    }

    /**
     * Loads the signed-in user's tasks, as porter or assistant, ordered by id ascending. Here
     * TASK_STATUS_ANY applies no status filter at all, unlike fetchTaskCount. Any exception is
     * caught and the list built so far is returned, which may be empty.
     */
    public static ArrayList<TaskItem> fetchTasks(int status){
        Cursor queryCursor;
        ArrayList<TaskItem> taskItems = new ArrayList<TaskItem>();

        try {
            SQLiteDatabase db = DatabaseHandler.getInstance().getReadableDatabase();
            String employeeId = String.valueOf(UserSession.getInstance().getUserId());

            if(status == TASK_STATUS_ANY){
                queryCursor = db.query(TABLE_NAME, new String[]{"*"},
                        " (porter = ? or assistant = ?) ",
                        new String[]{employeeId, employeeId},
                        null, null, " id ASC");

            }else{

                queryCursor = db.query(TABLE_NAME, new String[]{"*"},
                        "status = ? AND (porter = ? or assistant = ?) ",
                        new String[]{
                                String.valueOf(status), employeeId, employeeId
                        },
                        null, null, "id ASC");
            }

            // moveToFirst() returns false for an empty result, so no TaskItem is built and the
            // list stays empty.
            if(queryCursor != null && queryCursor.moveToFirst()) {
                do {
                    taskItems.add(new TaskItem(queryCursor));
                } while (queryCursor.moveToNext());

            }
            queryCursor.close();

        } catch(Exception e) {}

        return taskItems;
    }

    /**
     * Looks a task up by id alone, without the user filter the other fetch methods apply. It
     * returns null when no row matches. Because id is the primary key, at most one row can match.
     */
    public static TaskItem fetch(int taskId){
        Cursor queryCursor;

        SQLiteDatabase db = DatabaseHandler.getInstance().getReadableDatabase();

        queryCursor = db.query(TABLE_NAME, new String[]{"*"},
                " id = ? ",
                new String[]{
                        String.valueOf(taskId)
                },
                    null, null, " id ASC");

        TaskItem taskItem = null;

        // Only the first row is used.
        if(queryCursor != null && queryCursor.moveToFirst()) {
                taskItem = new TaskItem(queryCursor);
        }

        queryCursor.close();

        return taskItem;
    }

    /**
     * Removes cached tasks whose sync time is earlier than the given date, or that have never been
     * synced. Returns the number of rows deleted.
     */
    public static int deleteUpdatedBefore(Date date){

        SQLiteDatabase db = DatabaseHandler.getInstance(null).getWritableDatabase();

        // sync_time is a TEXT column, so "<" compares strings. The ordering therefore follows the
        // text form that ApplicationData.DateToJSON produces for both sides.
        int deletedRows = db.delete(TABLE_NAME, "sync_time < ? OR sync_time IS NULL" , new String[]{ApplicationData.DateToJSON(date)});

        db.close();

        return deletedRows;
    }

    public int getId() {
        return id;
    }

    public boolean isHeld() {
        return isHeld;
    }

    public void setIsHeld(boolean newValue) {
        isHeld = newValue;
    }

    /**
     * Precondition: status must be non-null. The same holds for getTimer, offsetTimer and
     * getNextDeadline.
     */
    public boolean isStarted(){
        return getStatus().id == TASK_STATUS_STARTED;
    }

    public boolean isHighPriority() {
        return isHighPriority;
    }

    public void setIsHighPriority(boolean newValue) {
        isHighPriority = newValue;
    }

    public Date getCreatedAt(){
        return createdAt;
    }

    public Date getTimeBooked() {
        return timeBooked;
    }

    public Date getResponseTime() {
        return responseTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getPlannedStartTime() { return plannedStartTime; }

    public Date getPlannedEndTime() { return plannedEndTime; }

    public Date getPorterAcknowledgeTime() {
        return porterAcknowledgeTime;
    }

    public Date getAssistantAcknowledgeTime(){
        return assistantAcknowledgeTime;
    }

    /**
     * Checks acknowledgement from the signed-in user's point of view. The porter role is checked
     * first, so a user who is both porter and assistant is treated as the porter. A user who is
     * neither never needs to acknowledge. Precondition: porter must be non-null.
     */
    public boolean isAcknowledgementRequired(){
        if(UserSession.getInstance().getUserId() == getPorter().id) {
            return (porterAcknowledgeTime == null);
        } else if(assistant != null &&
                UserSession.getInstance().getUserId() == getAssistant().id) {
            return (assistantAcknowledgeTime == null);
        }
        return false;
    }

    /**
     * Records the first acknowledgement only. A second call leaves the original time in place, and
     * a user who is neither porter nor assistant changes nothing.
     */
    public void acknowledge(){
        if(UserSession.getInstance().getUserId() == getPorter().id) {
            if(porterAcknowledgeTime == null) {
                porterAcknowledgeTime = new Date();
            }
        } else if(assistant != null &&
                UserSession.getInstance().getUserId() == getAssistant().id) {

            if(assistantAcknowledgeTime == null) {
                assistantAcknowledgeTime = new Date();
            }
        }
    }

    public Date getAppointmentTime() {
        return appointmentTime;
    }

    public Date getMaxAcknowledgeTime() { return maxAcknowledgeTime; }

    public Date getMaxResponseTime() {
        return maxResponseTime;
    }

    public Date getMaxStartTime() {
        return maxStartTime;
    }

    public Date getMaxEndTime() {
        return maxEndTime;
    }

    public Date getHoldTime() {
        return holdTime;
    }

    /**
     * Passes the date through the JSON text form and back, so a hold time set locally has the same
     * form as one loaded from the server or the database.
     */
    public void setHoldTime(Date val){holdTime = ApplicationData.DateFromJSON(ApplicationData.DateToJSON(val, true));}

    public FieldValue getStatus() {
        return status;
    }

    /**
     * Negative pseudo-statuses become flag changes and leave the status field as it was. For
     * example, setStatus(TASK_STATUS_HELD) only sets isHeld, while setStatus(TASK_STATUS_STARTED)
     * replaces status with the looked-up value for id 2.
     */
    public void setStatus(int status){
        if (status == TASK_STATUS_HELD){
            setIsHeld(true);

        } else if (status == TASK_STATUS_RESUMED){
            setIsHeld(false);

        } else if (status == TASK_STATUS_ACKNOWLEDGED){
            acknowledge();

        } else {
            this.status = FieldValues.fetch(FieldValues.ValueType.TASK_STATUS, status);
        }
    }

    public void setStatus(FieldValue status){
        this.status = status;
    }

    public FieldValue getTaskType() {
        return taskType;
    }

    public FieldValue getFromRoom() {
        return fromRoom;
    }

    public FieldValue getToRoom() {
        return toRoom;
    }

    public FieldValue getFromLocation() {
        return fromLocation;
    }

    public FieldValue getToLocation() {
        return toLocation;
    }

    public FieldValue getBuilding() {
        return building;
    }

    public FieldValue getPorter() {
        return porter;
    }

    public FieldValue getAssistant() {
        return assistant;
    }

    public boolean isAssistantRequired() {
        return assistantRequired;
    }

    public FieldValue getTransportType() {
        return transportType;
    }

    public FieldValue getCategoryType() {
        return categoryType;
    }

    public String getPatientName() {
        return (patientName == null) ? "" : patientName;
    }

    public String getSupervisorComment() {
        return (supervisorComment == null) ? "" : supervisorComment;
    }

    /**
     * Builds a stand-alone FieldValue whose name holds the free-text comment instead of a
     * looked-up name. Any earlier reason is replaced.
     */
    public void setFailureInfo(int id, String comment) {
        lastFailureReason = new FieldValue();
        lastFailureReason.id = id;
        lastFailureReason.name = comment;
    }

    public FieldValue getFailureInfo() {
        return lastFailureReason;
    }

    public void clearFailureInfo() {
        lastFailureReason = null;
    }

    /**
     * Decides whether the user must give a reason before the requested action. Start needs one
     * when the start is late (negative timer) and no reason is recorded yet. End needs one when it
     * is late or the deadline is only estimated. Hold always needs one unless the session bypasses
     * it, even if a reason is already set. Resume and acknowledge never need one.
     */
    public boolean isReasonRequired(TaskItemRequestedState state){
        switch(state) {
            case TASK_START:
            if(     !UserSession.getInstance().bypassLateStartReason() &&
                    getTimer() < 0 &&
                     getFailureInfo() == null) {
                    return true;
                }
                break;

            case TASK_END:
                // getTimer() runs first in this expression, so estimatedFlag has already been set
                // by the time it is unboxed. Swapping the two operands would read a null flag on a
                // fresh object.
                if(!UserSession.getInstance().bypassLateCompletionReason() &&
                        (getTimer() < 0 || estimatedFlag) &&
                        getFailureInfo() == null) {
                    return true;
                }
                break;

            case TASK_HOLD:
                if(!UserSession.getInstance().bypassHoldReason()) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Only ending a task can need verification, and only when verifyDelivery is set. The method
     * returns false once the required proof has been captured. For example, a barcode task with
     * verificationCode "ABC" returns false, while a photo task with null verificationData returns
     * true.
     */
    public boolean isVerificationRequired(TaskItemRequestedState state) {
        switch (state) {
            case TASK_END:
                if (!verifyDelivery()) { return false; }

                // Barcode and NFC prove delivery with a code, photo and signature with data.
                // VERIFICATION_NONE reaches the default case and returns true, so a task that asks
                // for verification without naming a type always reports it as required.
                switch (verificationType) {
                    case VERIFICATION_NFC:
                    case VERIFICATION_BARCODE: return (verificationCode == null);
                    case VERIFICATION_PHOTO:
                    case VERIFICATION_SIGNATURE: return (verificationData == null);
                    default: return true;
                }

            default:
                return false;
        }
    }

    public boolean verifyDelivery() {
        return verifyDelivery;
    }

    public void setVerifyDelivery(boolean verifyDelivery) {
        this.verifyDelivery = verifyDelivery;
    }

    public VerificationType getVerificationType() {
        return verificationType;
    }

    public void setVerificationType(VerificationType verificationType) {
        this.verificationType = verificationType;
    }

    /**
     * Maps an API string back to its enum constant, and anything unrecognised, including "",
     * becomes VERIFICATION_NONE. A null argument throws NullPointerException, because Java
     * switches on String dereference it.
     */
    public void setVerificationType(String apiValue) {
        switch (apiValue){
            case "barcode":
                setVerificationType(VerificationType.VERIFICATION_BARCODE);
                break;
            case "signature":
                setVerificationType(VerificationType.VERIFICATION_SIGNATURE);
                break;
            case "nfc":
                setVerificationType(VerificationType.VERIFICATION_NFC);
                break;
            case "photo":
                setVerificationType(VerificationType.VERIFICATION_PHOTO);
                break;
            default:
                setVerificationType(VerificationType.VERIFICATION_NONE);
                break;
        }
    }

    public boolean allowEditingBarcodes() {
        return allowEditingBarcodes;
    }

    public void setAllowEditingBarcodes(boolean allowEditingBarcodes) {
        this.allowEditingBarcodes = allowEditingBarcodes;
    }

    public boolean isAllowBlankBarcodes() {
        return allowBlankBarcodes;
    }

    public void setAllowBlankBarcodes(boolean allowBlankBarcodes) {
        this.allowBlankBarcodes = allowBlankBarcodes;
    }

    public boolean allowEditingNFC() {
        return allowEditingNFC;
    }

    public void setAllowEditingNFC(boolean allowEditingNFC) {
        this.allowEditingNFC = allowEditingNFC;
    }

    public boolean isAllowBlankNFC() {
        return allowBlankNFC;
    }

    public void setAllowBlankNFC(boolean allowBlankNFC) {
        this.allowBlankNFC = allowBlankNFC;
    }

    /**
     * Returns the seconds left until the current phase's deadline. A negative result means
     * overdue. As a side effect it sets estimatedFlag, which getTimerText, isTimeEstimated and
     * isReasonRequired read afterwards. Statuses other than assigned and started leave the
     * deadline at 0.
     */
    public long getTimer(){
        Date now = new Date();
        long deadline = 0;
        estimatedFlag = false;

        // While assigned, the deadline is maxStartTime. A createdAt in the future overrides it.
        // Planned start is used, and marked as estimated, only when neither applied. Precondition:
        // createdAt must be non-null.
        if(getStatus().id == TASK_STATUS_ASSIGNED) {

            if(getMaxStartTime() != null) {
                deadline = getMaxStartTime().getTime();
            }

            if(getCreatedAt().getTime() > now.getTime()) {
                deadline = getCreatedAt().getTime();
            }

            // deadline == 0 here means neither hard deadline applied. If no planned start exists
            // either, the deadline stays 0, the result is about minus the current epoch seconds,
            // and getTimerText shows an empty string.
            if(deadline == 0 && plannedStartTime != null) {
                deadline = plannedStartTime.getTime();
                estimatedFlag = true;
            }

        } else if(getStatus().id == TASK_STATUS_STARTED) {

            // While started, a hard maxEndTime wins. Otherwise the planned end gives an estimate,
            // either as the fixed planned end or as the planned duration added to the actual
            // start.
            if(getMaxEndTime() != null) {
                deadline = getMaxEndTime().getTime();
            } else if(plannedEndTime != null) {
                //Get planned duration
                if(UserSession.getInstance().currentPhaseAffectsNext()){
                    deadline = plannedEndTime.getTime();
                } else {
                    // Example: planned 09:00 to 09:30 with an actual start at 09:10 gives a
                    // deadline of 09:40, so a late start moves the estimated end with it.
                    // Precondition: startTime and plannedStartTime must be non-null.
                    deadline = startTime.getTime() + (plannedEndTime.getTime() - plannedStartTime.getTime());
                }

                estimatedFlag = true;
            }

        }

        long freezeTimerFrom = now.getTime();

        // When the session freezes phase time on hold and the task is held, the countdown is
        // measured from the hold moment instead of now. The value then stays fixed until resume,
        // when offsetTimer moves the deadlines forward.
        if(UserSession.getInstance().isFreezePhaseTimeOnHold() && isHeld() && holdTime != null){
            freezeTimerFrom = getHoldTime().getTime();
        }

        long diff = deadline - freezeTimerFrom;

        // Integer division truncates toward zero, so 1999 ms left gives 1 second and -1999 ms
        // gives -1.
        return diff / 1000;
    }

    /**
     * Offset timer when part freeze timer on hold is being used
     */
    public void offsetTimer(){
        Date now = new Date();
        long diff = now.getTime();

        // Acts only with freezing enabled, after the hold has been released (isHeld false) and
        // while a hold time is still recorded. A second call does nothing, because holdTime is
        // cleared at the end.
        if(!UserSession.getInstance().isFreezePhaseTimeOnHold() || isHeld() || holdTime == null){
            return;
        }

        // diff is now the length of the hold in milliseconds. Example: held at 10:00 and resumed
        // at 10:15 gives 900000, which pushes maxStartTime 15 minutes later. The Date objects are
        // changed in place with setTime.
        diff -= getHoldTime().getTime();

        if(getStatus().id == TASK_STATUS_ASSIGNED){
            if (getMaxStartTime() != null) {
                maxStartTime.setTime(getMaxStartTime().getTime() + diff);
            }

            if (getCreatedAt().getTime() > now.getTime()) {
                createdAt.setTime(getCreatedAt().getTime() + diff);
            }

            if(getMaxEndTime() != null){
                maxEndTime.setTime(getMaxEndTime().getTime() + diff);
            }
        } else if(getStatus().id == TASK_STATUS_STARTED){

            if(getMaxEndTime() != null){
                maxEndTime.setTime(getMaxEndTime().getTime() + diff);
            }

        }

        // Clearing holdTime ends the hold, so a repeated call cannot add the same hold length
        // twice.
        holdTime = null;

    }

    /**
     * Formats the size of getTimer() as hours and minutes, or as minutes and seconds when under an
     * hour, and adds " (Est.)" when the deadline was estimated. The sign is dropped, so callers
     * must check getTimer() to tell overdue from remaining.
     */
    public String getTimerText() {
        long minutes, hours, secs;

        long time = Math.abs(getTimer());

        hours = time / (60 * 60);
        // Anything over a year, such as the near-epoch result when no deadline exists, is shown as
        // an empty string.
        if(Math.abs(hours) > (365 * 24)) {
            return "";
        }
        time =  time - (hours * (60 * 60));

        minutes = time / 60;
        time = time - (minutes * 60);

        secs = time;

        String timeText = String.valueOf(minutes) + "m";

        // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as "1h 2m" with the
        // seconds dropped, while 125 seconds gives "2m 5s".
        if(hours != 0) {
            timeText = String.valueOf(hours) + "h " + timeText;
        } else {
            timeText = timeText + " " + String.valueOf(secs) + "s";
        }

        // The flag here was set by the getTimer() call at the top of this method.
        timeText = (estimatedFlag) ? timeText + " (Est.)" : timeText;
        return timeText;
    }

    /**
     * Returns the current phase's deadline as Date.toString() text, or null. Unlike getTimer, an
     * assigned task without maxStartTime gives null rather than falling back to createdAt or the
     * planned start. Statuses other than assigned and started also give null.
     */
    public String getNextDeadline() {
        long deadline = 0;

        if(getStatus().id == TASK_STATUS_ASSIGNED) {
            if(getMaxStartTime() != null) {
                return getMaxStartTime().toString();
            }
        } else if(getStatus().id == TASK_STATUS_STARTED) {

            if(getMaxEndTime() != null) {
                return getMaxEndTime().toString();
            } else if(plannedEndTime != null) {
                if(UserSession.getInstance().currentPhaseAffectsNext()){
                    deadline = plannedEndTime.getTime();
                } else {
                    deadline = startTime.getTime() + (plannedEndTime.getTime() - plannedStartTime.getTime());
                }

                // The estimate is worked out the same way as in getTimer, with the suffix marking
                // it as planned rather than fixed.
                return new Date(deadline).toString() + " (Est.)";
            }

        }

        return null;
    }

    /**
     * Reflects only the last getTimer() call, and is null if getTimer() has never run on this
     * object.
     */
    public boolean isTimeEstimated(){
        return estimatedFlag;
    }

    public Date getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(Date syncTime) {
        this.syncTime = syncTime;
    }

    public int getJSONHash(){
        return jsonHash;
    }

    /**
     * Rebuilds the stored server payload from its text, returning null if the text cannot be
     * parsed.
     */
    public JSONObject getOriginalJSON(){
        try {
            return new JSONObject(jsonText);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getJSONText(){
        return jsonText;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int val){
        syncStatus = val;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getVerificationData() {
        return verificationData;
    }

    public void setVerificationData(String verificationData) {
        this.verificationData = verificationData;
    }

    public String getVerificationComment() {
        return verificationComment;
    }

    public void setVerificationComment(String verificationComment) {
        this.verificationComment = verificationComment;
    }
}
