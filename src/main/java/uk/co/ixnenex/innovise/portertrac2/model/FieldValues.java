/*
 * Stores values fetched from the API in the dropdown_values table, each row tagged with the name
 * of its ValueType, and reads them back as FieldValue objects. insert upserts one value keyed on
 * type and value id, while insertBatch adds many in one transaction without checking for existing
 * rows, so callers clear a type with deleteAll first to avoid duplicates. fetch and fetchForParent
 * return values sorted by full name, optionally filtered by parent id, and fetchName turns an id
 * into a display name, falling back to the id itself. All methods use the shared DatabaseHandler
 * instance.
 */
package uk.co.ixnenex.innovise.portertrac2.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class FieldValues {

    //region static fields

    public static String TABLE_NAME = "dropdown_values";
    /**
     * The row's own id is local and autoincremented; the API's id is stored in value_id, so the
     * same value_id can appear once per type.
     */
    public static String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "value_type INT," +
            "value_id INTEGER," +
            "value_short_name TEXT," +
            "value_full_name TEXT," +
            "value_parent_id INT," +
            "value_additional_info TEXT" +
            ");";

    //endregion

    //region public enums

    public enum ValueType {

        /**
         * Each constant pairs an API path with an optional field name naming the parent, e.g.
         * TASK_FAILURE_REASONS with "categoryId".
         */
        BUILDING("/api/buildings"),
        EMPLOYEE("/api/employees"),
        EMPLOYEE_STATUS("/api/employeeStatuses"),
        LOCATION("/api/locations"),
        ROOM("/api/rooms"),
        TASK_CATEGORY("/api/taskCategories", "isPriority"),
        TASK_FAILURE_CATEGORY("/api/taskFailureCategories"),
        TASK_FAILURE_REASONS("/api/taskFailureReasons", "categoryId"),
        TASK_STATUS("/api/taskStatuses"),
        TASK_TYPE("/api/taskTypes"),
        TRANSPORT_TYPE("/api/transportTypes"),
        /**
         * Has no API path, so code that uses APIPath for requests gets null for this entry.
         */
        SETTINGS_TIMESTAMP(null); //field used to set timestamp of settings update

        //region public fields

        public String APIPath;
        public String ParentValueName;
        //endregion

        //region ctor

        ValueType(String apiPath) {
            this(apiPath, null);
        }

        ValueType(String apiPath, String parentField) {
            this.APIPath = apiPath;
            this.ParentValueName = parentField;
        }
        //endregion
    }
    //endregion

    //region methods

    /* deletes all stored values */
    public void deleteAll() {
        DatabaseHandler db_handler_instance = DatabaseHandler.getInstance(null);
        SQLiteDatabase db = db_handler_instance.getWritableDatabase();
        // Drops and recreates the whole table, removing values of every type at once.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL(FieldValues.TABLE_CREATE);
    }

    /* deletes all stored field values of given type */
    public void deleteAll(ValueType valueType) {
        DatabaseHandler db_handler_instance = DatabaseHandler.getInstance(null);
        SQLiteDatabase db = db_handler_instance.getWritableDatabase();
        // Matches rows by the enum name, e.g. "ROOM", which is the same text insert writes to
        // value_type.
        db.delete(FieldValues.TABLE_NAME, "value_type = ?", new String[]{String.valueOf(valueType)}); //TODO: add user id that created each value to fetch only accessible values
        db.close();
    }

    /* inserts single value */
    public static void insert(ValueType valueType, FieldValue defValue) {
        insert(valueType, defValue, 0);
    }

    public static void insert(ValueType valueType, FieldValue newValue, int parentId) {
        // Stored under the enum name; fetch and delete use String.valueOf, which gives the same
        // text.
        ContentValues values = new ContentValues();
        values.put("value_type", valueType.toString());
        values.put("value_id", newValue.id);
        values.put("value_full_name", newValue.name);
        values.put("value_short_name", newValue.shortName);
        values.put("value_additional_info", newValue.getAdditionalInfo());
        // An explicit parentId above 0 takes precedence over the value's own; e.g. parentId 5 with
        // newValue.parentId 3 stores 5, and 0 with 3 stores 3. When neither is above 0, the column
        // is omitted: NULL on insert, left as it was on update.
        if (parentId > 0) {
            values.put("value_parent_id", parentId);
        } else if (newValue.parentId > 0) {
            values.put("value_parent_id", newValue.parentId);
        }

        DatabaseHandler db_handler_instance = DatabaseHandler.getInstance(null);
        SQLiteDatabase db = db_handler_instance.getWritableDatabase();
        String Params = " value_type = ? and value_id = ?";

        // Upsert: the row with the same type and value_id is updated first, and a new row is
        // inserted only when none was changed.
        if (db.update(TABLE_NAME, values, Params, new String[]{String.valueOf(valueType), String.valueOf(newValue.id)}) == 0) {
            /* insert the new row */
            db.insert(TABLE_NAME, null, values);
        }
        //TODO: add user id that created each value to fetch only accessible values
        db.close();
    }

    public static void insertBatch(ValueType valueType, ArrayList<FieldValue> newValues) {
        DatabaseHandler db_handler_instance = DatabaseHandler.getInstance(null);
        SQLiteDatabase db = db_handler_instance.getWritableDatabase();

        // One transaction for the whole list, so the inserts are committed together.
        db.beginTransaction();

        for (FieldValue fValue : newValues) {
            ContentValues values = new ContentValues();
            values.put("value_type", valueType.toString());
            values.put("value_id", fValue.id);
            values.put("value_full_name", fValue.name);
            values.put("value_short_name", fValue.shortName);
            values.put("value_additional_info", fValue.getAdditionalInfo());
            // A parentId of 0 or less leaves value_parent_id as NULL.
            if (fValue.parentId > 0) { /* include optional parent id if present */
                values.put("value_parent_id", fValue.parentId);
            }
            // Plain insert with no update first, so loading the same list twice stores every value
            // twice.
            db.insert(TABLE_NAME, null, values);
        }

        // Marks the transaction as successful before ending it, so endTransaction commits rather
        // than rolls back.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close(); //TODO: add user id that created each value to fetch only accessible values
    }

    public static ArrayList<FieldValue> fetch(ValueType valueType) {
        return fetchForParent(valueType, 0);
    }

    public static ArrayList<FieldValue> fetchForParent(ValueType valueType, int parentId) {

        DatabaseHandler db_handler_instance = DatabaseHandler.getInstance(null);
        SQLiteDatabase db = db_handler_instance.getReadableDatabase();

        ArrayList<FieldValue> values = new ArrayList<FieldValue>();
        Cursor cursor = null; //TODO: add user id that created each value to fetch only accessible values

        // parentId 0 returns every value of the type; any other id returns only its children, e.g.
        // fetchForParent(ROOM, 12) gives rooms whose value_parent_id is 12.
        if (parentId == 0) {
            cursor = db.query(FieldValues.TABLE_NAME,
                    new String[]{"*"},
                    "value_type = ?",
                    new String[]{String.valueOf(valueType)},
                    null,
                    null,
                    "value_full_name ASC");
        } else {
            /* return only those values which match given type and have correct parent id */
            cursor = db.query(
                    FieldValues.TABLE_NAME,
                    new String[]{"*"},
                    "value_type = ? and value_parent_id = ?",
                    new String[]{String.valueOf(valueType), String.valueOf(parentId)},
                    null,
                    null,
                    "value_full_name ASC");
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Starts from an empty value because the JSON constructor returns early on null.
                FieldValue fValue = new FieldValue(null);
                fValue.id = cursor.getInt(cursor.getColumnIndex("value_id"));
                fValue.name = cursor.getString(cursor.getColumnIndex("value_full_name"));
                fValue.shortName = cursor.getString(cursor.getColumnIndex("value_short_name"));
                // value_additional_info is not read here, so these values have null additionalInfo
                // and getAdditionalInfoJSON returns null for them.
                fValue.parentId = cursor.getInt(cursor.getColumnIndex("value_parent_id"));

                values.add(fValue);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return values;
    }

    public static String fetchName(ValueType valueType, int valueID) {

        // fetch never returns null; when no row matches, its value has a null name, so the id is
        // returned as text, e.g. "42".
        FieldValue defValue = fetch(valueType, valueID);

        /* fall back to the id when no stored name is found */
        if (defValue != null && defValue.name != null) {
            return defValue.name;
        }

        return String.valueOf(valueID);
    }

    public static FieldValue fetch(ValueType valueType, final int valueId) {
        // Returned unchanged, with id 0 and null names, when no row matches or the query throws.
        FieldValue defValue = new FieldValue();

        try {
            DatabaseHandler db_handler_instance = DatabaseHandler.getInstance(null);
            SQLiteDatabase db = db_handler_instance.getReadableDatabase();

            Cursor cursor = db.query(
                    FieldValues.TABLE_NAME,
                    new String[]{"*"},
                    "value_type = ? and value_id = ?",
                    new String[]{String.valueOf(valueType), String.valueOf(valueId)},
                    null,
                    null,
                    "value_full_name ASC");

            // Only the first matching row is used; with the upsert in insert there is normally
            // just one.
            if (cursor != null && cursor.moveToFirst()) {

                defValue = new FieldValue();
                defValue.id = cursor.getInt(cursor.getColumnIndex("value_id"));
                defValue.name = cursor.getString(cursor.getColumnIndex("value_full_name"));
                defValue.shortName = cursor.getString(cursor.getColumnIndex("value_short_name"));
                defValue.parentId = cursor.getInt(cursor.getColumnIndex("value_parent_id"));
                defValue.additionalInfo = cursor.getString(cursor.getColumnIndex("value_additional_info"));
            }
            cursor.close();

        } catch (Exception ex) {
            /* do nothing */
        }

        // Callers can tell whether a value was found by checking whether its name is null.
        return defValue;
    }
    //endregion
}
