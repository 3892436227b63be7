/*
 * Holds one selectable value: a numeric id, full and short names, an optional parent id, and the
 * raw JSON it was built from. The JSON constructors read id, name and short with defaults of 0 and
 * "", and keep the whole object as text so that extra fields can be parsed again later through
 * getAdditionalInfoJSON. toString shows the full name unless the short form is asked for.
 */
package uk.co.ixnenex.innovise.portertrac2.model;

import org.json.JSONObject;

/**
 * model of a drop down value
 */
public class FieldValue {

    //region public fields

    public int id;
    public String shortName;
    public String name;
    public int parentId;
    public String additionalInfo;
    //endregion

    //region ctor

    public FieldValue() {
    }

    public FieldValue(int valueId, String valueShortName, String valueFullName) {
        this.id = valueId;
        this.shortName = valueShortName;
        this.name = valueFullName;
    }

    /**
     * parentId 0 means no parent; FieldValues stores a parent id only when it is above 0.
     */
    public FieldValue(int valueId, String valueShortName, String valueFullName, int valueParentId) {
        this(valueId, valueShortName, valueFullName);
        this.parentId = valueParentId;
    }

    public FieldValue(JSONObject jsonValue) {
        this(jsonValue, 0);
    }

    public FieldValue(JSONObject jsonValue, int parentId) {

        // A null object leaves all fields at their defaults (id 0, parentId 0, strings null);
        // FieldValues relies on this to build empty values before filling them from a cursor.
        if (jsonValue == null) {
            return;
        }

        this.id = jsonValue.optInt("id", 0);
        this.name = jsonValue.optString("name", "");
        this.shortName = jsonValue.optString("short", "");
        this.parentId = parentId;
        // Keeps the complete source JSON, including fields this class does not map.
        this.additionalInfo = jsonValue.toString();
    }
    //endregion

    //region getters/setters

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public JSONObject getAdditionalInfoJSON() {

        JSONObject result = null;

        try {

            // Returns null when additionalInfo is null or not valid JSON, since any parse failure
            // is caught.
            result = new JSONObject(this.additionalInfo);

        } catch (Exception ex) {

        }

        return result;
    }
    //endregion

    //region methods

    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean shortForm) {

        // May return null for values built without names, e.g. through the no-argument
        // constructor.
        return (shortForm ? this.shortName : this.name);
    }
    //endregion
}
