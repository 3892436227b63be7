package uk.co.ixnenex.innovise.portertrac2.model;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.portertrac2.ApplicationData;
import uk.co.ixnenex.innovise.portertrac2.MainActivity;
import uk.co.ixnenex.innovise.portertrac2.R;
import uk.co.ixnenex.innovise.portertrac2.interfaces.UserSessionStatusUpdate;

/**
 * Process-wide singleton holding the signed-in employee, their rights, building settings and
 * tokens. Every API request goes through its single Volley queue.
 */
public class UserSession {
    private static UserSession instance = null;
    /**
     * Sent to the server with every sign-in and device update.
     */
    public static String currentVersion = "Version 2021.3 (Build 155)";

    private int userId;
    private String userLogin;
    private String userName;
    private boolean isAuthenticated;                    //True if user is authenticated, no actions possible whilst false.

    private int statusId;
    private Date breakEndTime;
    private Date shiftEndTime;
    private boolean breakPending;
    private String pendingBreakType;

    private boolean isOnline;

    private String sessionStamp;                        //Used to ensure valid session on authentication.

    private String authToken;                           //On initial authentication, we retrieve a token for use with JWT Authentication.
    private String refreshToken;                        //When the auth token expires we can use the refresh token to regain access.
    private Date refreshTime;                           //Indicates the time at which the auth token expires.

    private boolean enableADAuthentication = false;     // Azure AD settings
    private String adAuthLogoutURL;
    private String adAuthTokenURL;
    private String adAuthorizeURL;
    private String adClientId;
    private String adTenantId;
    private String adAuthToken;                           //On initial authentication, we retrieve a token for use with standard JWT Authentication.
    private String adRefreshToken;
    private String adCodeChallenge;
    private String adCodeVerifier;
    private Date adRefreshTime;

    // The remainder of the user details are set using the setter methods.
    private int refreshInterval = 10;
    private String apiURL;

    private boolean useAccessPointBSSID = false;
    private boolean useRooms = true;  //set to true to indicate that settings allow choice of rooms when updating fields

    private boolean allowPDABreaks = false;
    private boolean allowPDAHold = false;
    private boolean allowPDAResume = false;
    private boolean allowPDATimeManagement = false;
    private boolean allowPDALogin = false;
    private boolean allowPDASettings = false;
    private boolean allowAcknowledgeTask = false;

    private boolean bypassLateResponseReason = false;
    private boolean bypassLateStartReason = false;
    private boolean bypassLateCompletionReason = false;
    private boolean bypassCancellationReason = false;
    private boolean bypassHoldReason = false;

    private int buildingId;
    private boolean buildingInfoLoaded = false;

    private int stdShiftLength = 0;
    private int stdLunchBreak = 0;
    private int stdTeaBreak = 0;
    private int stdPriorityTime = 0;
    private boolean autoEndBreak = false;
    private boolean allowCheckWhileTasked = false;

    private boolean freezePhaseTimeOnHold = false;
    private boolean currentPhaseAffectsNext = false;
    private boolean useResponseTime = false;
    private boolean useStartTime = false;

    private boolean datesUseMilliseconds;

    private String settingsLastUpdate;

    private ArrayList<TaskItem> tasks;

    private String loginHelp;

    public MainActivity mainActivity;

    /**
     * Values returned by getBreakStatus.
     */
    public static final int BREAK_UNAVAILABLE = 1;
    public static final int BREAK_AVAILABLE = 2;
    public static final int BREAK_PENDING = 3;
    public static final int BREAK_ACTIVE = 4;

    /**
     * Compared with the statusId received from the server and set locally by break and task
     * changes.
     */
    public static int EMPLOYEE_STATUS_OFFLINE = 0;
    public static int EMPLOYEE_STATUS_FREE = 1;
    public static int EMPLOYEE_STATUS_HOLD = 2;
    public static int EMPLOYEE_STATUS_ON_TASK = 3;
    public static int EMPLOYEE_STATUS_AT_LUNCH = 4;
    public static int EMPLOYEE_STATUS_AT_TEA = 5;

    private boolean newTasksFlag;                       // Will flip to true when new tasks are downloaded from server.  We can check this after the sync event to show notification to the user.
    private int newTasksCount;
    private boolean updatedTasksFlag;                   // Will flip to true when tasks are processed and find updates, but not new tasks.
    private int updatedTasksCount;                      // Tracks number of updated tasks found.

    private RequestQueue requestQueue;
    private Context context;
    private FieldValue lastAuthError;
    private FieldValue lastAuthWarning;
    private String deviceId;
    private String notificationToken;

    private boolean fieldValueUpdateInProgress;

    /**
     * Constructor for UserSession - private to ensure we implement the Singleton pattern
     * @param currentContext Current application context
     */
    private UserSession (Context currentContext){
        sessionStamp = null;
        context = currentContext;
        requestQueue = getRequestQueue();
    }

    /**
     * Singleton method to return instance of class.  This does mean we always need to give it a context.
     * @param currentContext Current application context
     * @return Instance reference to object
     */
    public static synchronized UserSession getInstance(Context currentContext) {
        // The first context passed is kept for the life of the process; later contexts are
        // ignored.
        if (instance == null) {
            instance = new UserSession(currentContext);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has been called once.
     */
    public static synchronized UserSession getInstance() {
        return instance;
    }

    // ------------------- Public Access Methods -------------------
    public int getUserId() {
        return userId;
    }
    public String getUserLogin() {
        return userLogin;
    }
    public String getUserName() {
        return userName;
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }
    public void clearAuthentication(){
        // Dropping the AD token makes later requests fall back to the local token. Dropping the
        // stamp lets the next account refresh store a new one without comparing.
        isAuthenticated = false;
        //this is needed so that when it authenticates it generates a new session store
        adAuthToken = null;
        sessionStamp = null;
    }
    public int getStatusId(){ return statusId; }
    public Date getBreakEndTime(){ return breakEndTime; }
    public Date getShiftEndTime(){ return shiftEndTime; }
    public boolean isBreakPending(){
        return (pendingBreakType.equals("tea") || pendingBreakType.equals("lunch"));
    }
    public String getPendingBreakType(){
        return pendingBreakType;
    }

    /**
     * Returns list of current tasks
     * @return ArrayList of TaskItems associated with the user session
     */
    public ArrayList<TaskItem> getTasks(){
        return getTasks(TaskItem.TASK_STATUS_ANY);
    }

    /**
     * Returns list of current tasks
     * @return ArrayList of TaskItems associated with the user session
     */
    public ArrayList<TaskItem> getTasks(int TaskStatus){
        return TaskItem.fetchTasks(TaskStatus);
    }

    /**
     * Returns unique identifier for device.
     * @return String, unique identifier.
     */
    public String getDeviceId() {
        // Read once and cached. It stays null, and is read again on the next call, while no
        // context is set.
        if ((deviceId == null) && (context != null)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * Sets base URL for interaction with rest API.
     * @param newURL URL to use, can be with or without https.
     */
    public void setBaseURL(String newURL){
        if ((newURL != null) && (!newURL.toLowerCase().startsWith("https://"))) {
            apiURL = "https://" + newURL;
        } else {
            apiURL = newURL;
        }
    }

    /**
     * Returns details of last authentication error returned from the server.
     * @return summary record describing the error.  Will be null if there were no errors.
     */
    public FieldValue getLastAuthError(){
        return lastAuthError;
    }

    /**
     * Returns details of last authentication warning details of issues that did not stop authentication.
     * @return summary record describing the error.  Will be null if there were no warning.
     */
    public FieldValue getLastAuthWarning(){
        return lastAuthWarning;
    }

    /**
     * Allows caller to clear data stored in last AuthWarning so that it is no-longer available to caller.
     * @param newValue set to null in order to remove current warning.
     */
    public void setLastAuthWarning(FieldValue newValue){
        lastAuthWarning = newValue;
    }

    /**
     * Gets interval at which session update should be triggered
     * @return Update interval in milliseconds
     */
    public int getRefreshInterval(){
        // Stored in seconds, returned in milliseconds: the default of 10 gives 10000.
        return refreshInterval * 1000;
    }

    /**
     * Sets interval at which session update should be triggered
     * @param refreshInterval Update interval in seconds.
     */
    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /**
     * Indicates that the application should use the access points BSSID in location details.
     * @return True if BSSID should be set.
     */
    public boolean useAccessPointBSSID(){
        return useAccessPointBSSID;
    }

    /**
     * Sets indicator to indicate if application should use the access points BSSID.
     * @param useAccessPointBSSID True if the BSSID should be filled.
     */
    public void setUseAccessPointBSSID(boolean useAccessPointBSSID) {
        this.useAccessPointBSSID = useAccessPointBSSID;
    }

    public boolean useRooms(){
        return useRooms;
    }

    public void setUseRooms(boolean useRooms){this.useRooms = useRooms; }


    /**
     * Gets the timestamp of the last time the user settings were changed.
     * @return lastUpdate field, a string timestamp.
     */
    public String getSettingsLastUpdate() {
        return settingsLastUpdate;
    }

    /**
     * Sets the timestamp of the last time the user settings were changed.
     * @param lastUpdate String representation of dateTime when settings were last changed.
     */
    public void setSettingsLastUpdate(String lastUpdate) {
        settingsLastUpdate = lastUpdate;
        try {
            // The pattern needs fractional seconds and a zone designator; only then are later
            // dates formatted with milliseconds. A null, empty or second-precision value throws,
            // is caught, and selects the format without milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
            sdf.parse(lastUpdate);
            datesUseMilliseconds = true;
        } catch (Exception e) {
            datesUseMilliseconds = false;
        }
    }

    /**
     * Returns the correct date format string based on the format received in the output from system settings.
     * @return String holding the correct Java date format string.
     */

    public String getDateFormat(){
        // Neither pattern has a zone field; only the milliseconds part follows what
        // setSettingsLastUpdate detected.
        if (datesUseMilliseconds) {
            return "yyyy-MM-dd'T'HH:mm:ss.SSS";
        } else {
            return "yyyy-MM-dd'T'HH:mm:ss";
        }
    }

    /**
     * Indicates if the app is connected to the session.
     * @return True if there is app to session connection.
     */
    public boolean isOnline(){
        return isOnline;
    }

    /**
     * Sets whether the app is connected to the session.
     */
    public void setOnline(boolean online){
        isOnline = online;
    }

    /**
     * Indicates if we display break buttons on the phone.
     * @return True if breaks are allowed.
     */
    public boolean allowPDABreaks(){
        return allowPDABreaks;
    }

    /**
     * Indicates if lunch break (full break) button should be shown.
     * will be shown when either breaks are allowed, or we are actually on a lunch break.
     * @return true if button should be shown.
     */
    public boolean showLunchBreak(){
        // The button stays visible while lunch is active or pending, even without the break right.
        return (allowPDABreaks || (statusId == EMPLOYEE_STATUS_AT_LUNCH) || (breakPending && pendingBreakType.equals("lunch")));
    }

    /**
     * Indicates if tea break button should be shown.
     * will be shown when either breaks are allowed, or we are actually on a Tea break.
     * @return true if button should be shown.
     */
    public boolean showTeaBreak(){
        // The button stays visible while tea is active or pending, even without the break right.
        return (allowPDABreaks || (statusId == EMPLOYEE_STATUS_AT_TEA) || (breakPending && pendingBreakType.equals("tea")));
    }

    /**
     * Indicates if we display hold buttons on the phone.
     * @return True if hold is allowed.
     */
    public boolean allowPDAHold(){
        return allowPDAHold;
    }

    public boolean allowPDAResume(){
        return allowPDAResume;
    }

    public boolean allowPDASettings(){
        return allowPDASettings;
    }
    public boolean allowPDATimeManagement(){
        return allowPDATimeManagement;
    }
    public boolean allowAcknowledgeTask(){
        return allowAcknowledgeTask;
    }                     //Allow user to acknowledge task when starting
    public boolean allowPDALogin(){
        return allowPDALogin;
    }

    public boolean bypassLateResponseReason() {return bypassLateResponseReason;}
    public void setBypassLateResponseReason(boolean bypassLateResponseReason){this.bypassLateResponseReason = bypassLateResponseReason;}

    /**
     * The late-start reason is also bypassed whenever the building does not use start times.
     */
    public boolean bypassLateStartReason(){ return ((bypassLateStartReason == true) || (useStartTime == false));}
    public void setBypassLateStartReason(boolean bypassLateStartReason){this.bypassLateStartReason = bypassLateStartReason;}

    public boolean bypassLateCompletionReason(){ return bypassLateCompletionReason;}
    public void setBypassLateCompletionReason(boolean bypassLateCompletionReason){this.bypassLateCompletionReason = bypassLateCompletionReason;}

    public boolean bypassCancellationReason(){ return bypassCancellationReason;}
    public void setBypassCancellationReason(boolean bypassCancellationReason){this.bypassCancellationReason = bypassCancellationReason;}

    public boolean bypassHoldReason(){ return bypassHoldReason;}
    public void setBypassHoldReason(boolean bypassHoldReason){this.bypassHoldReason = bypassHoldReason;}


    /**
     * Gets building ID
     * @return - building ID
     */
    public int getBuildingId() {
        return buildingId;
    }

    /**
     * Sets building ID
     * @param - buildingID
     */
    public void setBuildingId(int buildingId) { this.buildingId = buildingId; }

    /**
     * Gets timestamp for when interface elements were last updated.  String reflects building ID to ensure update when building changes.
     * @return - string containing last update timestamp.
     */
    public String getExtSettingsLastUpdate(){
        // Appending the building id makes a building change look like a settings change. A last
        // update S with building 12 gives "S@12"; moving to building 14 gives "S@14", which no
        // longer matches the stored value and forces a reload.
        return getSettingsLastUpdate() + "@" + getBuildingId();
    }

    // Config Accessors

    /**
     * Indicates if phase times should stop accumulating when employee applies a "hold" reason.
     * @return True if phase times are frozen whilst on hold.
     */
    public boolean isFreezePhaseTimeOnHold(){
        return freezePhaseTimeOnHold;
    }

    /**
     * Indicates if a phase affects all subsequent phases.
     * @return
     */
    public boolean currentPhaseAffectsNext(){
        return currentPhaseAffectsNext;
    }

    /**
     * Indicates if time from when task was issues to when its acknowledged is included in timesheets.
     * @return
     */
    public boolean useResponseTime(){
        return useResponseTime;
    }
    public boolean useStartTime(){
        return useStartTime;
    }

    public String getLoginHelp() { return loginHelp; }

    /**
     * Are you allowed to check out without ending your current task?
     * @return
     */
    public boolean allowCheckOutWhileTasked(){
        return allowCheckWhileTasked;
    }


    /**
     * Indicates if system should automatically end breaks at the appropriate time.
     * @return
     */
    public boolean autoEndBreak() {
        return autoEndBreak;
    }

    // End Config Accessors

    /**
     * Gets flag indicating that new tasks were added to the available tasks at in last update.
     * @return true if new tasks were added to available tasks.
     */
    public boolean newTasksFlag(){
        return newTasksFlag;
    }

    /**
     * Sets flag indicating that new tasks were added to the available tasks.
     * @param newTasksFlag boolean indicating new tasks available to accept.
     */
    public void newTasksFlag(boolean newTasksFlag){
        this.newTasksFlag = newTasksFlag;
    }

    /**
     * Gets count of new tasks available.
     * @return
     */
    public int getNewTasksCount(){
        return newTasksCount;
    }

    /**
     * Sets count of new tasks available.  This should be incremented by one each time a new task is identified, and reset as required when app is closed, or a new task is accepted.
     * Please note that this function should NOT be used to reset the value to zero when the user acknowledges that they have received task data.  That is handled internally when async requests are resolved.
     * @param newTasksCount set to required value.
     */
    public void setNewTasksCount(int newTasksCount){
        this.newTasksCount = newTasksCount;
    }

    /**
     * Gets flag indicating that tasks in current list have been updated from server.
     * @return true if there are tasks in the list that have been updated from what is on server.
     */
    public boolean updatedTasksFlag(){
        return updatedTasksFlag;
    }

    /**
     * Sets flag indicating that tasks in current list have been updated.
     * @param updatedTasksFlag boolean indicating updated task details are available.
     */
    public void updatedTasksFlag(boolean updatedTasksFlag){
        this.updatedTasksFlag = updatedTasksFlag;
    }

    /**
     * Gets count of updated tasks available.
     * @return
     */
    public int getUpdatedTasksCount(){
        return updatedTasksCount;
    }

    /**
     * Sets count of updated tasks available.  This should be incremented by one each time a new task is identified, and reset as required when app is closed, or a new task is accepted.
     * Please note that this function should NOT be used to reset the value to zero when the user acknowledges that they have received task data.  That is handled internally when async requests are resolved.
     * @param updatedTasksCount set to required value.
     */
    public void setUpdatedTasksCount(int updatedTasksCount){
        this.updatedTasksCount = updatedTasksCount;
    }

    public boolean isADAuthenticationEnabled() {
        return enableADAuthentication;
    }

    /**
     * The code verifier must be the one created by the most recent getADAuthLoginURL. Building a
     * new login URL replaces it, and a code obtained through an earlier URL will then not match.
     */
    public String getADAuthTokenURL(String authCode) {
        try {
            if (enableADAuthentication) {
                StringBuilder returnURL = new StringBuilder();
                return returnURL.append(adAuthTokenURL)
                        .append("?grant_type=authorization_code")
                        .append("&client_id=" + adClientId)
                        .append("&scope=" + adClientId + "+offline_access+openid")
                        .append("&code=" + authCode)
                        .append("&code_verifier=" + adCodeVerifier)
                        .append("&redirect_uri=" + URLEncoder.encode(getADAuthSuccessURL(), StandardCharsets.UTF_8.toString()))
                        .toString();
            } else {
                return null;
            }

        } catch (Exception e){
            return null;
        }
    }

    public String getADAuthRefreshTokenURL() {
        try {
            if (enableADAuthentication) {
                StringBuilder returnURL = new StringBuilder();
                return returnURL.append(adAuthTokenURL)
                        .append("?grant_type=refresh_token")
                        .append("&client_id=" + adClientId)
                        .append("&scope=" + adClientId + "+offline_access+openid")
                        .append("&refresh_token=" + URLEncoder.encode(adRefreshToken, StandardCharsets.UTF_8.toString()))
                        .append("&redirect_uri=" + URLEncoder.encode(getADAuthSuccessURL(), StandardCharsets.UTF_8.toString()))
                        .toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public String getADAuthorizeURL() {
        return adAuthorizeURL;
    }

    public String getADAuthLogoutURL() {
        return adAuthLogoutURL;
    }

    public String getADAuthSuccessURL(){
        return apiURL;
    }

    public void setADAuthToken(String token){
        adAuthToken = token;
    }

    public String getADAuthToken(){
        return adAuthToken;
    }

    /**
     * Seconds until the AD token expires: negative once it has expired, -1 when no expiry is
     * known. Integer division truncates, so 1999 ms left gives 1.
     */
    public long getADRefreshTimeout(){
        long diff = -1;
        if (adRefreshTime != null) {
            Date currentTime = new Date();
            diff = (adRefreshTime.getTime() - currentTime.getTime()) / 1000;
        }
        return diff;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public void setNotificationToken(String newToken) {
        notificationToken = newToken;
    }

    /**
     * Determines if locally stored settings should be updated.
     * To speed this up, we store the settings last update time in the local field value table, we can then compare this to settings changed time from server.
     *
     * @return True if locally stored settings are obsolete and need to be regenerated.
     */
    public boolean areSettingsObsolete() {
        String storedSettings = FieldValues.fetchName(FieldValues.ValueType.SETTINGS_TIMESTAMP, 0);
        // A missing stored timestamp never equals the computed one, so the first run always
        // downloads settings.
        return !getExtSettingsLastUpdate().equals(storedSettings);
    }

    /**
     * Retrieves all task items from server that are available to be accepted.
     *
     * @param postUpdate Callback interface to be notified when refresh completes.
     */
    public void getRemoteTasks(final UserSessionStatusUpdate postUpdate) {
        //we shall get open and in progress tasks here as they should all be on server.
        String url = this.apiURL + "/api/tasks?statusId=1,2&employeeId=" + UserSession.getInstance().getUserId();
        final Date currentSyncTime = new Date();

        // Request a jsonObject response from the provided URL.
        UserSessionJsonArrayRequest jsonArrayRequest = new UserSessionJsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                getTasks().clear();
                final int len = response.length();
                for (int i = 0; i < len; i++) {
                    try {
                        // Parse the returned data from the API.
                        JSONObject taskItem = response.getJSONObject(i);
                        // A changed task already new or updated keeps that status, so a new task is
                        // not turned into an updated one before it has been seen.
                        TaskItem currentTask = TaskItem.fetch(taskItem.getInt("id"));
                        TaskItem newTask = new TaskItem(taskItem);
                        if (currentTask == null) {
                            newTask.setSyncStatus(TaskItem.TASK_SYNC_NEW);
                            newTasksFlag = true;
                            newTasksCount++;
                        } else {
                            // Changes are detected by comparing the full JSON text, so any
                            // difference in a value or in key order counts as an update.
                            if (taskItem.toString().equals(currentTask.getJSONText())) {
                                Log.i("Task Sync", "No changes for task:" + taskItem.getInt("id"));
                                newTask.setSyncStatus(currentTask.getSyncStatus());
                            } else {
                                if (currentTask.getSyncStatus() == TaskItem.TASK_SYNC_OK) {
                                    newTask.setSyncStatus(TaskItem.TASK_SYNC_UPDATE);
                                    updatedTasksFlag = true;
                                    updatedTasksCount++;
                                } else {
                                    //leave status as currentTask.getSyncStatus to make sure changes are logged.
                                    newTask.setSyncStatus(currentTask.getSyncStatus());
                                }
                                Log.i("Task Sync", "Changes found for task:" + taskItem.getInt("id") + "\r\ncurrent:" + currentTask.getJSONHash() + "\r\nincoming:" + taskItem.hashCode());
                            }
                        }
                        // Every task saved in this pass carries the same instant that is passed to
                        // deleteUpdatedBefore. Only rows not re-saved here, whether missing from
                        // the response or failing to parse, have an earlier sync time.
                        newTask.setSyncTime(currentSyncTime);
                        newTask.save(DatabaseHandler.getInstance());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                TaskItem.deleteUpdatedBefore(currentSyncTime);
                postUpdate.onSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error stage.
                try {
                    // networkResponse is null when no response arrived. The resulting exception is
                    // swallowed, and only a 401 clears authentication.
                    if (error.networkResponse.statusCode == 401) {
                        UserSession.getInstance().clearAuthentication();
                    }
                } catch (Exception e) {
                    //There was no status code so error can be ignored.
                }
                postUpdate.onFailure();
            }
        });

        DatabaseHandler.getInstance(context);
        getRequestQueue().add(jsonArrayRequest);
    }

    /**
     * Submits a status changed signal to the server
     *
     * @param task             Task that is being updated.
     * @param requestedState   string reflecting the state being requested by the user.
     * @param updateResults Callback interface to indicate if/when the status has updated.
     */

    public void updateTaskState(final TaskItem task, TaskItem.TaskItemRequestedState requestedState, final UserSessionStatusUpdate updateResults) {
        String url = this.apiURL + "/api/tasks/" + task.getId() + requestedState.APIPath;

        JSONObject requestData = new JSONObject();
        // Parse data about the task item so that we can send to the application API.
        if (!ApplicationData.NullOrEmpty(task.getVerificationCode())) {
            try {
                requestData.put("verificationId", task.getVerificationCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!ApplicationData.NullOrEmpty(task.getVerificationData())) {
            try {
                requestData.put("verificationData", task.getVerificationData());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!ApplicationData.NullOrEmpty(task.getVerificationComment())) {
            try {
                requestData.put("verificationComment", task.getVerificationComment());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            Date progressTime = new Date();
            // The requested status is applied first: resume must clear the held flag before
            // updateTimeForRequestedState shifts the deadlines.
            task.setStatus(requestedState.taskStatus);
            // The same instant is stored on the task and sent to the server, so both hold an
            // identical timestamp.
            task.updateTimeForRequestedState(requestedState, progressTime);
            requestData.put(requestedState.timestampField, ApplicationData.DateToJSON(progressTime, true));
            // Hold requests send the reason as hold fields. Every other state sends it as failure
            // fields, and a start also repeats it under the start-specific keys.
            if (task.getFailureInfo() != null) {
                if (requestedState == TaskItem.TaskItemRequestedState.TASK_HOLD) {
                    requestData.put("holdReasonId", task.getFailureInfo().id);
                    requestData.put("holdReasonComments", task.getFailureInfo().name);
                } else {
                    requestData.put("failureReasonId", task.getFailureInfo().id);
                    requestData.put("failureReasonComments", task.getFailureInfo().name);
                    if (requestedState == TaskItem.TaskItemRequestedState.TASK_START) {
                        requestData.put("startFailureReasonId", task.getFailureInfo().id);
                        requestData.put("startFailureReasonComments", task.getFailureInfo().name);
                    }
                }
            }
        } catch (Exception e) {

        }
        //append device info to the request.
        try {
            requestData.put("deviceId", getDeviceId());
            requestData.put("apn", ApplicationData.getAPN(context));
            requestData.put("apns", APNInfo.fetchJSON());
        } catch (Exception e) {

        }

        //update current status in memory
        if (requestedState == TaskItem.TaskItemRequestedState.TASK_HOLD) {
            statusId = EMPLOYEE_STATUS_HOLD;
        } else if (requestedState == TaskItem.TaskItemRequestedState.TASK_RESUME) {
            // Resuming sets the on-task status only when no held tasks remain; with another task
            // still held the status stays on hold.
            if (TaskItem.fetchTaskCount(TaskItem.TASK_STATUS_HELD) == 0) {
                statusId = EMPLOYEE_STATUS_ON_TASK;
            }
        } else if (requestedState == TaskItem.TaskItemRequestedState.TASK_END) {
            // The status becomes free, and a deferred break starts, only when no task of any
            // status remains locally.
            if (TaskItem.fetchTaskCount(TaskItem.TASK_STATUS_ANY) == 0) {
                statusId = EMPLOYEE_STATUS_FREE;

                if (getPendingBreakType().equals("tea")) {
                    startBreakLocal();
                } else if (getPendingBreakType().equals("lunch")) {
                    startMealLocal();
                }

            }
        }

        // The task is saved with its new time before the request, so the local change stands
        // whatever the server answers. The activity log holds the URL and payload that
        // processBacklog later sends.
        task.save(DatabaseHandler.getInstance());

        final ActivityLog activityLog = new ActivityLog(task.getId(), url, requestData);

        // Next we are going to connect to the server
        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(Request.Method.PUT, url, requestData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The server's copy of the task replaces the local one before the status check.
                TaskItem updateTask = new TaskItem(response);
                updateTask.save(DatabaseHandler.getInstance());
                // checkStatus calls its callback unchecked, so without one it gets one that does nothing.
                checkStatus(null, (updateResults != null) ? updateResults : new UserSessionStatusUpdate() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                    }
                });
                if (updateResults != null) {
                    updateResults.onSuccess();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int status = -1;
                if (error.networkResponse != null) {
                    status = error.networkResponse.statusCode;
                }
                // A 400, or a 404 on acknowledge, is reported as success and not recorded in the
                // activity log, so the local time stands.
                if ((status == 400) || ((status == 404) && (requestedState == TaskItem.TaskItemRequestedState.TASK_ACKNOWLEDGE))) {
                    //if 400 then allow timestamp to be updated and trust app to handle consequences.
                    //Same when 404 in response to acknowledge request as this generally means task already acknowledged.
                    if (updateResults != null) {
                        updateResults.onSuccess();
                    }
                } else {
                    activityLog.updateFromVolleyError(error);
                    if (updateResults != null) {
                        updateResults.onFailure();
                    }
                }
            }
        });

        UserSession.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Updates the device and stores current location data with it.
     * @param updateResult
     */
    private void sendDeviceAndLocation(final UserSessionStatusUpdate updateResult){
        String url = this.apiURL + "/api/devices/" + getDeviceId();
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("version",currentVersion);
            requestData.put("apn", ApplicationData.getAPN(context));
            requestData.put("apns", APNInfo.fetchJSON());
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(Request.Method.PATCH, url, requestData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                updateResult.onSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateResult.onFailure();
            }
        });
        UserSession.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Refresh this employees session details with the API.
     *
     * @param statusField  Field in GUI where progress updates are shown
     * @param updateResult Status update handler, called on completion of async request.
     */

    private void employeeSessionUpdate(final TextView statusField, final UserSessionStatusUpdate updateResult) {
        String url = this.apiURL + "/api/account/";

        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                UserSession.getInstance().setUserSession(response, true);
                if (UserSession.getInstance().areSettingsObsolete()) {
                    // The settings download runs alongside the employee update and does not affect
                    // updateResult.
                    UserSession.getInstance().updateFieldValue(statusField, null);
                }

                // The empty endpoint makes this a GET of the employee record.
                employeeAPIUpdate("", null, updateResult);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateResult.onFailure();
                Log.e("UserSession", error.toString());
            }
        });

        // Add the request to the RequestQueue.
        UserSession.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Submits an update to the employee details with the API.
     *
     * @param endpoint Final part of the API to connect against.
     * @param timeField Name of the field that records this event.  Time stamp will be automatically added.
     * @param updateResult Status update handler, called on completion of async request.
     */
    private void employeeAPIUpdate(String endpoint, String timeField, final UserSessionStatusUpdate updateResult){
        final String url = this.apiURL + "/api/employees/" + getUserId() + endpoint;
        int httpMethod = Request.Method.GET;
        // Only the empty endpoint passed by employeeSessionUpdate is sent as a GET; every action
        // endpoint is sent as a PUT.
        if (endpoint != ""){
            httpMethod = Request.Method.PUT;
        }
        JSONObject requestData = null;
        // Without a time field no body is sent, as for the shift start.
        if (timeField != null) {
            requestData = new JSONObject();
            try {
                requestData.put(timeField, ApplicationData.DateToJSON(new Date(), true));
                requestData.put("apns", APNInfo.fetchJSON());
            } catch ( JSONException e) {
                e.printStackTrace();
            }
        }

        final ActivityLog activityLog = new ActivityLog(ActivityLog.REQUEST_EMPLOYEE_STATUS, url, requestData);

        final int method = httpMethod;

        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(httpMethod, url, requestData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // When received, parse all of the information and store in this object.
                UserSession.getInstance().setUserStatus(response);
                // The caller's callback is handed on to the device update, so it fires when that
                // PATCH completes, not when the status arrives. The building request below does
                // not affect the callback.
                UserSession.getInstance().sendDeviceAndLocation(updateResult);


                // If this is the first success change, we will load building info.
                if ((buildingInfoLoaded == false) && (buildingId != 0)) {
                    String buildingURL = apiURL + "/api/buildings/";
                    final UserSessionJsonArrayRequest buildingRequest = new UserSessionJsonArrayRequest(Request.Method.GET, buildingURL, null, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            final int len = response.length();
                            for (int i = 0; i < len; i++) {
                                try {
                                    // Parse the returned data from the API.
                                    JSONObject buildingObject = response.getJSONObject(i);
                                    // The first active building whose id matches supplies the
                                    // settings, or the first active one when the id is -1. The
                                    // return stops the scan there.
                                    if (((buildingObject.optInt("id") == buildingId)|| (buildingId == -1)) && (buildingObject.optBoolean("isActive", false))) {
                                        stdShiftLength = buildingObject.optInt("shiftLength");
                                        stdLunchBreak = buildingObject.optInt("lunchLength");
                                        stdTeaBreak = buildingObject.optInt("teaLength");
                                        autoEndBreak = buildingObject.optBoolean("autoEndBreak");
                                        stdPriorityTime = buildingObject.optInt("priorityTime");
                                        allowCheckWhileTasked = buildingObject.optBoolean("checkOutOnTask");
                                        freezePhaseTimeOnHold = buildingObject.optBoolean("freezePhaseTimeOnHold");
                                        currentPhaseAffectsNext = buildingObject.optBoolean("currentPhaseAffectsNextPhase");
                                        useResponseTime = buildingObject.optBoolean("useResponseTime");
                                        useStartTime = buildingObject.optBoolean("useStartTime");
                                        useRooms = buildingObject.optBoolean("useRooms",true);
                                        buildingInfoLoaded = true;
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("UserSession", error.toString());
                        }
                    });

                    // Add the request to the RequestQueue.
                    UserSession.getInstance().getRequestQueue().add(buildingRequest);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error.networkResponse.statusCode == 401) {
                        UserSession.getInstance().clearAuthentication();
                    }
                } catch (Exception e){
                    //empty block we ignore it.
                }
                // Every call creates an activity log, but only a failed PUT records its error.
                if (method == Request.Method.PUT) {
                    activityLog.updateFromVolleyError(error);
                }
                error.printStackTrace();
                updateResult.onFailure();
            }
        });

        // Add the request to the RequestQueue.
        UserSession.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Internal Class used to override the Volley JSonArrayRequest.  This allows us to add the JSON Web Token (JWT) to the header and enable us to use token authentication.
     */
    private class UserSessionJsonArrayRequest extends JsonArrayRequest {
        public UserSessionJsonArrayRequest(int method, String url, JSONArray jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // An AD token takes precedence over the token from requestToken; with neither, the
            // request goes out without Authorization. Headers from the base request are merged
            // last and win on equal keys.
            if (adAuthToken != null){
                headers.put("Authorization", "Bearer " + adAuthToken);
            } else if (authToken != null){
                headers.put("Authorization", "Bearer " + authToken);
            }
            try {
                headers.putAll(super.getHeaders());
            } catch (AuthFailureError afe) {
                afe.printStackTrace();
            }
            return headers;
        }
    }


    /**
     * Internal Class used to override the Volley JSonObjectRequest.  This allows us to add the JSON Web Token (JWT) to the header and enable us to use token authentication.
     */
    private class UserSessionJsonObjectRequest extends JsonObjectRequest {
        public UserSessionJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // Same header rules as UserSessionJsonArrayRequest.
            if (adAuthToken != null){
                headers.put("Authorization", "Bearer " + adAuthToken);
            } else if (authToken != null){
                headers.put("Authorization", "Bearer " + authToken);
            }
            try {
                headers.putAll(super.getHeaders());
            } catch (AuthFailureError afe) {
                afe.printStackTrace();
            }
            return headers;
        }
    }
    /**
     * Gets local request-queue.  Or creates a new one if there isn't one.
     * @return Reference to Request Queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on the application context, so the queue does not hold on to the context that
            // created the session.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Sets known values for the current user session.  Parses JSON data into session from query.
     * @param sessionObject JSONObject holding session details
     * @param useSessionStamp If true checks that the session stamp actually matches that provide at login.  If different user has logged in on another device this is taken as cause to remove authentication status.
     * @return True if the session was succesfully set, false if unable to parse details provided.
     */
    public boolean setUserSession(JSONObject sessionObject, boolean useSessionStamp) {
        if (sessionObject.isNull("id")) {
            // If we have no user ID, we will remove any authentication whilst this is the case.
            clearAuthentication();
            return false;
        }
        // The stamp is compared only when one is already held and the caller asks for the check.
        // Sign-in passes false, which clears the stamp below. The first account refresh then
        // stores the server's stamp without comparing, and every later refresh must match it or
        // authentication is dropped.
        if ((sessionStamp != null) && (useSessionStamp)) {
            if (!sessionStamp.equalsIgnoreCase(sessionObject.optString("sessionStamp"))) {
                //if sessionStamp does not match then assume that user session was crossed.
                clearAuthentication();
                return false;
            }
        }

        try {
            // If we find a user ID, we will set all of the known values.
            userId = sessionObject.getInt("id");
            userLogin = sessionObject.getString("username");
            userName = sessionObject.getString("fullName");
            if (useSessionStamp) {
                sessionStamp = sessionObject.optString("sessionStamp");
            } else {
                sessionStamp = null;
            }
            // We also set the user ID and login details here.
            isAuthenticated = true;

            // This object should also retrieve the user preferences...
            JSONObject settingsObject = sessionObject.getJSONObject("settings");

            // A missing refresh interval falls back to 10 seconds.
            setRefreshInterval(settingsObject.optInt("mobileRefreshInterval", 10));
            setUseAccessPointBSSID(settingsObject.optBoolean("mobileUseAccessPointBSSID"));
            setSettingsLastUpdate(settingsObject.optString("settingsLastUpdate"));

            // Finally, handle employee rights...
            allowPDAHold = false;
            allowPDAResume = false;
            allowPDABreaks = false;
            allowPDATimeManagement = false;
            allowPDASettings = false;
            allowAcknowledgeTask = false;
            bypassLateStartReason = false;
            bypassCancellationReason = false;
            bypassLateCompletionReason = false;
            bypassLateResponseReason = false;
            bypassHoldReason = false;

            // Building settings are reloaded after each session set. useRooms returns to true, and
            // the building request in employeeAPIUpdate runs again on the next successful status
            // update.
            useRooms = true;  //if user signs in then we should allow rooms to be used if enabled in template and room management setting.
            buildingInfoLoaded = false;

            JSONArray rightsArray = sessionObject.getJSONArray("rights");
            for (int i = 0; i < rightsArray.length(); i++) {
                // PDA and Mobile names grant the same flag. Unknown strings, and non-string
                // entries that optString turns into text, match no case and are ignored.
                switch (rightsArray.optString(i)) {
                    case "PDA Breaks":
                    case "Mobile Breaks":
                        allowPDABreaks = true;
                        break;
                    case "PDA Hold":
                    case "Mobile Hold":
                        allowPDAHold = true;
                        break;
                    case "PDA Resume":
                    case "Mobile Resume":
                        allowPDAResume = true;
                        break;
                    case "PDA Time Management":
                    case "Mobile Time Management":
                        allowPDATimeManagement = true;
                        break;
                    case "PDA Settings":
                    case "Mobile Settings":
                        allowPDASettings = true;
                        break;
                    case "Bypass Late Response Reason":
                        bypassLateResponseReason = true;
                        break;
                    case "Bypass Late Start Reason":
                        bypassLateStartReason = true;
                        break;
                    case "Bypass Late Completion Reason":
                        bypassLateCompletionReason = true;
                        break;
                    case "Bypass Cancellation Reason":
                        bypassCancellationReason = true;
                        break;
                    case "Bypass Hold Reason":
                        bypassHoldReason = true;
                        break;
                    case "Acknowledge Task":
                        allowAcknowledgeTask = true;
                        break;
                }
            }

            return true;
        } catch (JSONException e) {
            // Something has gone wrong, report back.
            return false;
        }
    }

    /**
     * Sets known values for the current user's status.  Call this during session update to ensure we are correctly updated when things change.
     * @param sessionObject JSONObject holding required Break elements
     */
    public void setUserStatus(JSONObject sessionObject) {
        if (null == sessionObject) {
            return;
        }
        try {
            // statusId is read first. If breakEndTime or shiftEndTime is missing, getString throws
            // and the fields after it keep their previous values.
            statusId = sessionObject.getInt("statusId");
            breakEndTime = ApplicationData.DateFromJSON(sessionObject.getString("breakEndTime"));
            shiftEndTime = ApplicationData.DateFromJSON(sessionObject.getString("shiftEndTime"));

            boolean pendingBreak = false;
            try {
                // An array value uses its first entry. A scalar falls back to optInt, and a
                // missing key or an empty array gives -1. A building id of -1 makes the building
                // loader accept the first active building in the list.
                buildingId = sessionObject.getJSONArray("buildingId").getInt(0);
            } catch (JSONException jAEx) {
                // we get here if buildingId is a single integer.
                buildingId = sessionObject.optInt("buildingId", -1);
            }

            // breakPending is true only when the key is present and not JSON null.
            // pendingBreakType becomes "" when the key is absent, which matches neither "tea" nor
            // "lunch".
            if (!sessionObject.isNull("breakPending")) {
                pendingBreak = true;
            }
            breakPending = pendingBreak;
            pendingBreakType = sessionObject.optString("breakPending");
        } catch (JSONException ex) {
            //ignored, we will get updated with full session for validation during next cycle.
        }
    }

    /**
     * Submits logon request to the server
     * @param user Username
     * @param pass Password.
     * @param updateResult Callback interface to provide status update to caller.
     */
    public void performLogin(String user, String pass, final UserSessionStatusUpdate updateResult) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("username", user);
            requestData.put("password", pass);
            requestData.put("deviceId", getDeviceId());
            if (getNotificationToken() != null){
                requestData.put("notificationToken", getNotificationToken());
            }
            requestData.put("version",currentVersion);
            requestData.put("apn",ApplicationData.getAPN(context));
        } catch (JSONException e) {
            // We silently ignore the error at this point.  Should never get anything that can't parse as a string.
        }

        String url = this.apiURL + "/api/account/signIn";

        //set last error to null so that it does not persist.  Is set only on failure.
        getInstance().lastAuthError = null;
        getInstance().lastAuthWarning = null;
        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(Request.Method.POST, url, requestData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (setUserSession(response, false)) {
                    tasks = new ArrayList<TaskItem>();
                    setOnline(true);
                    DatabaseHandler.getInstance(context.getApplicationContext());
                    // The caller's callback runs at the end of the checkStatus chain, after the
                    // account and employee requests.
                    checkStatus(null,updateResult);

                    try {
                        Date dbTime = ApplicationData.DateFromJSON(response.getString("serverTime"));
                        Date deviceTime = new Date();
                        // Clock drift beyond 60000 ms (60 s) only raises a warning; sign-in still
                        // proceeds.
                        long millisDiff = Math.abs(dbTime.getTime() - deviceTime.getTime());
                        if (millisDiff > 60000) {
                            // 597, 598 and 599 are set by the app itself; server failures store
                            // the HTTP status code instead.
                            lastAuthWarning = new FieldValue(597, "TimeSync", "server time is more than 60 seconds out of sync with device, this may display incorrect task times.");
                        }
                    } catch (Exception e) {
                        //if we have any exceptions then we will not add any warning, simply accept.
                    }
                } else {
                    lastAuthError = new FieldValue(598, "AccessDenied", "Access Denied");
                    updateResult.onFailure();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorData = null;
                if (error.networkResponse == null) {
                    // This indicates that we have no connection.
                    lastAuthError = new FieldValue(599, "NoConnection", context.getString(R.string.login_no_connection_error));
                } else {
                    errorData = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    lastAuthError = new FieldValue(error.networkResponse.statusCode, "Auth Error:", "");

                    try {
                        JSONObject errorBody = new JSONObject(errorData);
                        lastAuthError.name = errorBody.optString("message", "");
                    } catch (JSONException e) {
                        // we get here if the body is not a JSON string
                    }
                }
                updateResult.onFailure();
            }
        });

        getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Requests a token from the device login page.
     * @param user Username
     * @param pass Password.
     * @param updateResult Callback interface to provide status update to caller.
     */
    public void requestToken(String user, String pass, final UserSessionStatusUpdate updateResult){
        String url = this.apiURL + "/api/account/token";

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("username", user);
            requestData.put("password", pass);
            requestData.put("deviceId", getDeviceId());
            if (getNotificationToken() != null){
                requestData.put("notificationToken", getNotificationToken());
            }
            requestData.put("version",currentVersion);
            requestData.put("apn",ApplicationData.getAPN(context));
        } catch (JSONException e) {
            // We silently ignore the error at this point.  Should never get anything that can't parse as a string.
        }

        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(Request.Method.POST, url, requestData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                authToken = response.optString("accessToken");
                refreshToken = response.optString("refreshToken");
                long notBefore = response.optLong("notBefore");
                long atSeconds = response.optLong("expiresIn", 0);
                // notBefore is seconds since the epoch and expiresIn a duration in seconds; their
                // sum is turned into milliseconds. notBefore 1,600,000,000 with expiresIn 3600
                // gives 1,600,003,600,000 ms. A missing expiresIn makes the token expire at
                // notBefore, so the next checkStatus refreshes it.
                long expireTime = (notBefore + atSeconds) * 1000;
                refreshTime = new Date(expireTime);

                isAuthenticated = true;
                checkStatus(null,updateResult);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorData = null;
                if (error.networkResponse == null) {
                    // This indicates that we have no connection.
                    lastAuthError = new FieldValue(599, "NoConnection", context.getString(R.string.login_no_connection_error));
                } else {
                    errorData = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    lastAuthError = new FieldValue(error.networkResponse.statusCode, "Auth Error:", "");

                    try {
                        JSONObject errorBody = new JSONObject(errorData);
                        lastAuthError.name = errorBody.optString("message", "");
                    } catch (JSONException e) {
                        // we get here if the body is not a JSON string
                    }
                }
                updateResult.onFailure();
            }
        });

        getRequestQueue().add(jsonObjectRequest);
    }


    public void requestADToken(String adAuthCode, final UserSessionStatusUpdate updateResult){
        String url = getInstance().getADAuthTokenURL(adAuthCode);

        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                adAuthToken = response.optString("access_token");
                adRefreshToken = response.optString("refresh_token");
                // expires_on is seconds since the epoch, multiplied by 1000 for Date. A missing
                // value puts the expiry at the epoch, getADRefreshTimeout goes negative, and the
                // next checkStatus refreshes.
                long millisecondExpire = response.optLong("expires_on", 0) * 1000;
                adRefreshTime = new Date(millisecondExpire);

                // With the AD token in place, the session is opened through the AD session
                // endpoint, with that token sent as the bearer.
                performLogin(updateResult);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorData = null;
                if (error.networkResponse == null) {
                    // This indicates that we have no connection.
                    lastAuthError = new FieldValue(599, "NoConnection", context.getString(R.string.login_no_connection_error));
                } else {
                    errorData = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    lastAuthError = new FieldValue(error.networkResponse.statusCode, "Auth Error:", "");

                    try {
                        JSONObject errorBody = new JSONObject(errorData);
                        lastAuthError.name = errorBody.optString("message", "");
                    } catch (JSONException e) {
                        // we get here if the body is not a JSON string
                    }
                }
                updateResult.onFailure();
            }
        });

        getRequestQueue().add(jsonObjectRequest);
    }

    public void refreshADToken(final UserSessionStatusUpdate updateResult){
        String url = getInstance().getADAuthRefreshTokenURL();

        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                adAuthToken = response.optString("access_token");
                adRefreshToken = response.optString("refresh_token");
                // Same conversion as requestADToken: expires_on seconds times 1000.
                long millisecondExpire = response.optLong("expires_on", 0) * 1000;
                adRefreshTime = new Date(millisecondExpire);
                updateResult.onSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorData = null;
                if (error.networkResponse == null) {
                    // This indicates that we have no connection.
                    lastAuthError = new FieldValue(599, "NoConnection", context.getString(R.string.login_no_connection_error));
                } else {
                    errorData = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    lastAuthError = new FieldValue(error.networkResponse.statusCode, "Auth Error:", "");

                    try {
                        JSONObject errorBody = new JSONObject(errorData);
                        lastAuthError.name = errorBody.optString("message", "");
                    } catch (JSONException e) {
                        // we get here if the body is not a JSON string
                    }
                }
                updateResult.onFailure();
            }
        });

        getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Requests a refresh of the token from the server.
     * @param updateResult Callback interface to provide status update to caller.
     */
    public void refreshToken(final UserSessionStatusUpdate updateResult){
        String url = this.apiURL + "/api/account/token";

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("refreshToken", refreshToken);
        } catch (Exception e) {
            updateResult.onFailure();
            return;
        }

        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(Request.Method.POST, url, requestData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                authToken = response.optString("accessToken");
                refreshToken = response.optString("refreshToken");
                long notBefore = response.optLong("notBefore");
                long atSeconds = response.optLong("expiresIn", 0);
                // Same expiry arithmetic as requestToken: (notBefore + expiresIn) seconds, times
                // 1000.
                long expireTime = (notBefore + atSeconds) * 1000;
                refreshTime = new Date(expireTime);

                isAuthenticated = true;
                updateResult.onSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorData = null;
                if (error.networkResponse == null) {
                    // This indicates that we have no connection.
                    lastAuthError = new FieldValue(599, "NoConnection", context.getString(R.string.login_no_connection_error));
                } else {
                    errorData = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    lastAuthError = new FieldValue(error.networkResponse.statusCode, "Auth Error:", "");

                    try {
                        JSONObject errorBody = new JSONObject(errorData);
                        lastAuthError.name = errorBody.optString("message", "");
                    } catch (JSONException e) {
                        // we get here if the body is not a JSON string
                    }
                }
                // A failed refresh clears authentication, so later checkStatus calls fail at once
                // until the user signs in again.
                clearAuthentication();
                updateResult.onFailure();
            }
        });

        getRequestQueue().add(jsonObjectRequest);
    }

    public void performLogin(final UserSessionStatusUpdate updateResult) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("deviceId", getDeviceId());
            requestData.put("version",currentVersion);
            requestData.put("apn", ApplicationData.getAPN(context));
            if (getNotificationToken() != null){
                requestData.put("notificationToken", getNotificationToken());
            }
        } catch (JSONException e) {
            // We silently ignore the error at this point.  Should never get anything that can't parse as a string.
        }

        String url = this.apiURL + "/api/account/azuread/session";

        //set last error to null so that it does not persist.  Is set only on failure.
        getInstance().lastAuthError = null;
        getInstance().lastAuthWarning = null;
        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(Request.Method.POST, url, requestData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (setUserSession(response, false)) {
                    tasks = new ArrayList<TaskItem>();
                    setOnline(true);
                    DatabaseHandler.getInstance(context.getApplicationContext());
                    checkStatus(null,updateResult);

                    try {
                        Date dbTime = ApplicationData.DateFromJSON(response.getString("serverTime"));
                        Date deviceTime = new Date();
                        long millisDiff = Math.abs(dbTime.getTime() - deviceTime.getTime());
                        if (millisDiff > 60000) {
                            lastAuthWarning = new FieldValue(597, "TimeSync", "server time is more than 60 seconds out of sync with device, this may display incorrect task times.");
                        }
                    } catch (Exception e) {
                        //if we have any exceptions then we will not add any warning, simply accept.
                    }
                } else {
                    lastAuthError = new FieldValue(598, "AccessDenied", "Access Denied");
                    updateResult.onFailure();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorData = null;

                if (error.networkResponse == null) {
                    // This indicates that we have no connection.
                    lastAuthError = new FieldValue(599, "NoConnection", context.getString(R.string.login_no_connection_error));
                } else {
                    errorData = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    lastAuthError = new FieldValue(error.networkResponse.statusCode, "Auth Error:", "");

                    try {
                        JSONObject errorBody = new JSONObject(errorData);
                        lastAuthError.name = errorBody.optString("message", "");
                    } catch (JSONException e) {
                        // we get here if the body is not a JSON string
                    }
                }
                updateResult.onFailure();
            }
        });

        getRequestQueue().add(jsonObjectRequest);
    }

    public void performLogoff(boolean endOfShift, final UserSessionStatusUpdate updateResult) {

        String url = this.apiURL + "/api/account/token/signOut";

        JSONObject data = new JSONObject();
        // The device id is sent only at the end of a shift.
        if (endOfShift) {
            try {
                data.put("deviceId", getDeviceId());
            } catch (JSONException e) {
            }
        }

        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(Request.Method.POST, url, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // We pass the known data to this.
                setUserSession(response, false);
                updateResult.onSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateResult.onFailure();
            }
        });

        // Then add to the application requestQueue.
        getRequestQueue().add(jsonObjectRequest);
    }



    /**
     * Checks the session status, refreshing tokens first when required.
     *
     * @param statusField  Field in GUI where progress updates are shown
     * @param updateResult Status update handler, called on completion of async request.
     */
    public void checkStatus(final TextView statusField, final UserSessionStatusUpdate updateResult) {

        //If the user is not authenticated we disconnect immediately.
        if (!isAuthenticated()) {
            updateResult.onFailure();
            return;
        }

        // Both sides are in seconds: getADRefreshTimeout returns seconds left, and refreshInterval
        // is the raw setting, not getRefreshInterval. With an interval of 10 and 8 seconds left,
        // the AD token is refreshed first. An expired token (negative) or an unknown expiry (-1)
        // always triggers a refresh.
        if ((adRefreshToken != null) && (getADRefreshTimeout() < refreshInterval)){
            //refresh token prior to a user request, this gives us less risk of timout after a failed user call for data.
            refreshADToken(new UserSessionStatusUpdate() {
                @Override
                public void onSuccess() {
                    // Re-enters checkStatus so the new token's expiry is checked again before the
                    // account request is made.
                    checkStatus(statusField, updateResult);
                }

                @Override
                public void onFailure() {
                    updateResult.onFailure();
                }
            });
            return;
        }

        // The local token is refreshed only once its expiry has passed, not ahead of it as the AD
        // token is.
        if ((refreshToken != null) && (refreshTime.getTime() < new Date().getTime())) {
            refreshToken(new UserSessionStatusUpdate() {
                @Override
                public void onSuccess() {
                    checkStatus(statusField, updateResult);
                }
                @Override
                public void onFailure() {
                    updateResult.onFailure();
                }
            });
            return;
        }

        employeeSessionUpdate(statusField, updateResult);
    }


    /**
     * Update all field values from server.
     *
     * @param progressNotice Optional UI Element to be updated with progress details.
     * @param updateResult   Status update handler, called on completion of async request.
     */
    public void updateFieldValue(final TextView progressNotice, final UserSessionStatusUpdate updateResult) {
        // Re-entry guard. The flag is cleared only when every type has been stored or when any
        // request fails. A call made during a run returns at once without calling updateResult.
        if (fieldValueUpdateInProgress) {
            return;
        }

        fieldValueUpdateInProgress = true;
        Log.i("Sync", "updateFieldValue started.");

        DatabaseHandler.getInstance(context);

        // Completion fires when the processed count reaches the number of value types minus one,
        // so exactly one value type may have a null APIPath. With eight types, seven of them with
        // a path, the count is 7 and the seventh successful response writes the timestamp. With
        // two path-less types only six requests are sent and completion never fires. With none, it
        // fires at the seventh response, before the eighth arrives.
        final int[] valueTypeCount = {FieldValues.ValueType.values().length - 1};
        final int[] valueTypesProcessed = {0};

        for (final FieldValues.ValueType valueType : FieldValues.ValueType.values()) {
            if (valueType.APIPath != null) {
                String url = apiURL + valueType.APIPath;

                UserSessionJsonArrayRequest jsonArrayRequest = new UserSessionJsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Stored values of this type are dropped before parsing, so each response
                        // replaces them wholesale. An empty array leaves the type with no values.
                        new FieldValues().deleteAll(valueType);
                        int len = response.length();
                        ArrayList<FieldValue> newFieldValues = new ArrayList<>();

                        for (int i = 0; i < len; i++) {
                            try {
                                // Parse the returned data from the API.
                                JSONObject fieldData = response.getJSONObject(i);

                                // Only active values are stored.
                                if (fieldData.optBoolean("isActive", true)) {
                                    // Rooms arrive nested inside their parent record, and each
                                    // active room is stored flat with the parent's id as its
                                    // parent. A room missing isActive counts as inactive, while a
                                    // parent record missing it counts as active.
                                    if (valueType == FieldValues.ValueType.ROOM && !fieldData.isNull("rooms") ) {
                                        JSONArray rooms = fieldData.optJSONArray("rooms");
                                        int lenRooms = rooms.length();
                                        for (int j = 0; j < lenRooms; j++) {
                                            JSONObject roomData = rooms.getJSONObject(j);
                                            if (roomData.optBoolean( "isActive",false)) {
                                                FieldValue newRoom = new FieldValue(roomData, fieldData.getInt("id"));
                                                newFieldValues.add(newRoom);
                                            }
                                        }
                                    } else if (valueType == FieldValues.ValueType.TASK_CATEGORY) {
                                        FieldValue subType = new FieldValue(fieldData, fieldData.getInt("id"));
                                        newFieldValues.add(subType);
                                    } else {
                                            // The parent id is read from the field named by the
                                            // value type; a missing field gives parent 0.
                                            FieldValue newFieldValue = new FieldValue(fieldData, fieldData.optInt(valueType.ParentValueName, 0));
                                            newFieldValues.add(newFieldValue);
                                        }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // We add the batch here...
                        FieldValues.insertBatch(valueType, newFieldValues);

                        // Then update the status here...
                        valueTypesProcessed[0]++;
                        if (progressNotice != null) {
                            // For example "3 of 7 settings updated."
                            progressNotice.setText(valueTypesProcessed[0] + " of " + valueTypeCount[0] + " settings updated.");
                            progressNotice.setVisibility(View.VISIBLE);
                        }
                        // Start and check the amount of values that are updated here.
                        if (valueTypesProcessed[0] == valueTypeCount[0]) {
                            // The settings timestamp is written only after every value type
                            // succeeded. After any failure areSettingsObsolete keeps returning
                            // true, and the next account refresh starts the whole download again.
                            FieldValue lastUpdateTime = FieldValues.fetch(FieldValues.ValueType.SETTINGS_TIMESTAMP, 0);
                            if (lastUpdateTime == null) {
                                lastUpdateTime = new FieldValue();
                            }

                            lastUpdateTime.name = getInstance().getExtSettingsLastUpdate();
                            FieldValues.insert(FieldValues.ValueType.SETTINGS_TIMESTAMP, lastUpdateTime);

                            fieldValueUpdateInProgress = false;

                            Log.i("Sync", "updateFieldValue ended successfully.");

                            if (updateResult != null) {
                                updateResult.onSuccess();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (updateResult != null) {
                            updateResult.onFailure();
                        }
                        // Responses already in flight still store their values after an error, but
                        // this run's counter can no longer reach its total, so it never writes the
                        // timestamp. Clearing the flag lets a later call start a fresh run with
                        // its own counters.
                        fieldValueUpdateInProgress = false;
                        Log.i("Sync", "updateFieldValue ended on error.");
                    }
                });

                // Add to the application request queue.
                getRequestQueue().add(jsonArrayRequest);
            }
        }
    }

    public void processBacklog(final UserSessionStatusUpdate updateResult) {
        DatabaseHandler.getInstance(context);

        //get oldest unsynced record from activity log table, it is acceptable to be offline as registry reads/writes should work.
        final ArrayList<ActivityLog> backlog = ActivityLog.fetchActivities(ActivityLog.SYNC_STATUS_FAIL, 1);

        // Fetches at most one failed record per call and calls itself after each outcome, so a
        // backlog is replayed as a chain of sequential requests. The chain ends with onSuccess
        // once no failed record remains.
        if (backlog.size() == 0) {
            //nothing was found, callback to caller with summary result.
            updateResult.onSuccess();
            return;
        }

        // Only failed PUT requests are logged, so replaying each entry as a PUT repeats what was
        // first sent.
        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(Request.Method.PUT, backlog.get(0).getActivityURL(), backlog.get(0).getActivityPayload(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                //if we have a task updating it would have returned response, and we then update the task.
                if (backlog.get(0).getTaskId() > 0) {
                    TaskItem updateTask = new TaskItem(response);
                    updateTask.save(DatabaseHandler.getInstance());
                }
                backlog.get(0).setSyncStatus(ActivityLog.SYNC_STATUS_SUCCESS);
                backlog.get(0).save(DatabaseHandler.getInstance());

                backlog.remove(0);      //remove current item from the list.
                processBacklog(updateResult);   //call this again,
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                int errorStatusCode = 0;
                try {
                    errorStatusCode = error.networkResponse.statusCode;
                } catch (Exception e) {
                    //unable to handle status code so considered as repeatable error for which we should try again.
                }

                // A 400 or 404 is marked as synced, so one rejected record does not block the rest
                // of the backlog.
                if ((errorStatusCode == 400) || (errorStatusCode == 404)) {
                    //if 400 then allow timestamp to be updated and trust app to handle consequences.
                    //If 404 then assume that we had a task id that is no-longer valid, this would mean that either item is deleted or belongs to different account.

                    backlog.get(0).setSyncStatus(ActivityLog.SYNC_STATUS_SUCCESS);
                    backlog.get(0).save(DatabaseHandler.getInstance());

                    backlog.remove(0);      //remove current item from the list.
                    processBacklog(updateResult);   //call this again,

                } else {
                    //401 occurs when user unauthorised so we should disconnect to stop any further attempts.
                    if (errorStatusCode == 401) {
                        UserSession.getInstance().clearAuthentication();
                    }
                    updateResult.onFailure();
                }
            }
        });

        // Then add to the application requestQueue.
        getRequestQueue().add(jsonObjectRequest);
    }


    /**
     * Start meal for the given employee.
     * This may be scheduled in case user is still on a task.
     * @param updateResult Status update handler, called on completion of async request.
     */
    public void startMeal(final UserSessionStatusUpdate updateResult) {
        //If the user is not authenticated we disconnect immediately.
        if (!isAuthenticated()) {
            return;
        }

        // The server request is queued first, but local break state changes at once and does not
        // wait for the response.
        employeeAPIUpdate("/lunch/start", "startTime", updateResult);
        startMealLocal();
    }

    /**
     * End meal for the given employee.
     * @param updateResult Status update handler, called on completion of async request.
     */
    public void endMeal(final UserSessionStatusUpdate updateResult) {
        //If the user is not authenticated we disconnect immediately.
        if (!isAuthenticated()) {
            return;
        }

        employeeAPIUpdate("/lunch/end", "endTime", updateResult);
        // If on lunch, the break ends locally; if lunch is only pending, the pending request is
        // cancelled so it will not start when the last task ends.
        if (statusId == EMPLOYEE_STATUS_AT_LUNCH ) {
            clearBreak();
        } else if ("lunch".equals(pendingBreakType)) {
            pendingBreakType = "";
        }
    }


    /**
     * Start tea break for the given employee.
     * This may be scheduled in case user is still on a task.
     * @param updateResult Status update handler, called on completion of async request.
     */
    public void startBreak(final UserSessionStatusUpdate updateResult){
        //If the user is not authenticated we disconnect immediately.
        if (!isAuthenticated()) {
            return;
        }

        employeeAPIUpdate("/tea/start", "startTime", updateResult);
        startBreakLocal();
    }

    /**
     * End tea break for the given employee.
     * @param updateResult Status update handler, called on completion of async request.
     */
    public void endBreak(final UserSessionStatusUpdate updateResult){
        //If the user is not authenticated we disconnect immediately.
        if (!isAuthenticated()) {
            return;
        }

        employeeAPIUpdate("/tea/end", "endTime", updateResult);
        // If on tea, the break ends locally; if tea is only pending, the pending request is
        // cancelled.
        if (statusId == EMPLOYEE_STATUS_AT_TEA ) {
            clearBreak();
        } else if ("tea".equals(pendingBreakType)) {
            pendingBreakType = "";
        }
    }

    /**
     * Starts tea break in memory, to be called as part of asyn request response.
     */
    public void startBreakLocal(){
        if (!isAuthenticated()) {
            return;
        }
        // A tea break starts now only when the employee is free. Otherwise it is recorded as
        // pending, and updateTaskState starts it once the last task ends. stdTeaBreak is in
        // seconds: 900 gives an end time 15 minutes from now, and 0 leaves no end time.
        if (statusId == EMPLOYEE_STATUS_FREE) {
            if (stdTeaBreak > 0){
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.SECOND, stdTeaBreak);
                breakEndTime = cal.getTime();
             } else {
                breakEndTime = null;        //no time is specified for the tea break.
            }
            statusId = EMPLOYEE_STATUS_AT_TEA;
            pendingBreakType = "";
        } else {
            pendingBreakType = "tea";
        }
    }

    /**
     * Starts meal in memory, to be called as part of asyn request response.
     */
    public void startMealLocal(){
        // Same rule for lunch, using stdLunchBreak seconds; 1800 ends the meal 30 minutes from
        // now.
        if (statusId == EMPLOYEE_STATUS_FREE) {
            if (stdLunchBreak > 0){
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.SECOND, stdLunchBreak);
                breakEndTime = cal.getTime();
            } else {
                breakEndTime = null;            //no time is specified for the meal break.
            }
            statusId = EMPLOYEE_STATUS_AT_LUNCH;
            pendingBreakType = "";
        } else {
            pendingBreakType = "lunch";
        }
    }

    /**
     * Clears page break from memory.
     * This should only be done after the async call to clear break is resolved.
     */
    public void clearBreak() {
        statusId = EMPLOYEE_STATUS_FREE;
        breakEndTime = null;
    }

    /**
     * Gets current state of break options.
     * @param boolFullMealFlag True
     * @return BREAK_UNAVAILABLE, BREAK_AVAILABLE, BREAK_PENDING or BREAK_ACTIVE
     */
    public int getBreakStatus(boolean boolFullMealFlag) {
        // Precedence: this break active, then this break pending, then the other break active or
        // pending (which blocks this one), otherwise available.
        int onBreak = (boolFullMealFlag ? EMPLOYEE_STATUS_AT_LUNCH: EMPLOYEE_STATUS_AT_TEA);
        String breakType = boolFullMealFlag ? "lunch" : "tea";
        int oppositeBreak = !boolFullMealFlag ? EMPLOYEE_STATUS_AT_LUNCH: EMPLOYEE_STATUS_AT_TEA;
        String oppositeBreakType = boolFullMealFlag ? "tea" : "lunch";

        if (statusId == onBreak) {
            return BREAK_ACTIVE;
        } else if (pendingBreakType.equals(breakType)) {
            return BREAK_PENDING;
        } else if ((statusId == oppositeBreak) || (pendingBreakType.equals(oppositeBreakType))) {
            return BREAK_UNAVAILABLE;
        } else {
            return BREAK_AVAILABLE;
        }
    }
    /**
     * Marks the start of the working shift for the given employee.
     * If this has been scheduled early then this shift time should be preserved.
     * @param updateResult Callback interface to indicate if/when the status has updated.
     */
    public void startShift(final UserSessionStatusUpdate updateResult) {
        //If the user is not authenticated we disconnect immediately.
        if (!isAuthenticated()) {
            return;
        }
        employeeAPIUpdate("/shift/start",null, updateResult);
    }

    /**
     * Retrieves the login help message from the server.
     *
     * @param updateResult Status update handler, called on completion of async request.
     */
    public void getRemoteLoginHelp(final UserSessionStatusUpdate updateResult) {
        String url = this.apiURL + "/api/settings/mobilesupportmessage";

        // Request a jsonObject response from the provided URL.
        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optString with a null fallback leaves loginHelp null when the server sends no
                // value.
                loginHelp = response.optString("value",null);
                updateResult.onSuccess();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                updateResult.onFailure();
            }
        });

        // Add the request to the RequestQueue.
        getRequestQueue().add(jsonObjectRequest);
    }

    public void getADAuthenticationStatus(final UserSessionStatusUpdate updateResult) {
        String url = this.apiURL + "/api/settings/azuread";

        // reset all of the values
        enableADAuthentication = false;
        adClientId = null;
        adAuthTokenURL = null;
        adAuthLogoutURL = null;
        adAuthorizeURL = null;

        // Request a jsonObject response from the provided URL.
        UserSessionJsonObjectRequest jsonObjectRequest = new UserSessionJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                enableADAuthentication = response.optBoolean("enabled", false);
                adClientId = response.optString("clientId", null);
                adAuthTokenURL = response.optString("tokenUrl", null);
                adAuthLogoutURL = response.optString("logoutUrl", null);
                adAuthorizeURL = response.optString("authorizeUrl", null);
                // This response also overwrites loginHelp; a missing value sets it to null.
                loginHelp = response.optString("value",null);

                updateResult.onSuccess();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                updateResult.onFailure();
            }
        });

        // Add the request to the RequestQueue.
        getRequestQueue().add(jsonObjectRequest);
    }

    public String getADAuthLoginURL() {
        // Returns null when AD sign-in is disabled or building the URL throws.
        if (enableADAuthentication) {
            PkceUtil pkce = new PkceUtil();
            try{
                StringBuilder returnURL = new StringBuilder();
                // Each call creates a fresh verifier and challenge and overwrites the stored pair.
                adCodeVerifier = pkce.generateCodeVerifier();
                adCodeChallenge = pkce.generateCodeChallenge(adCodeVerifier);

                return returnURL.append(getADAuthorizeURL())
                        .append("?client_id=" + adClientId)
                        .append("&response_type=code")
                        .append("&response_mode=query")
                        .append("&scope=" + adClientId + "+offline_access+openid")
                        .append("&code_challenge=" + adCodeChallenge)
                        .append("&code_challenge_method=S256")
                        .append("&redirect_uri=" + URLEncoder.encode(getADAuthSuccessURL(), StandardCharsets.UTF_8.toString()) )
                        .toString();
            } catch (Exception e){
                return null;
            }
        } else {
            return null;
        }
    }

    /***
     * Utility class written to generate the PKCE code verifier and code challenge values for use with Azure AD.
     */
    private class PkceUtil {

        /**
         * This function generates the random string for the code verifier.
         * @return
         * @throws UnsupportedEncodingException
         */
        String generateCodeVerifier() throws UnsupportedEncodingException {
            // 32 random bytes are 256 bits. Base64url without padding gives ceil(256 / 6) = 43
            // characters, all ASCII.
            SecureRandom sr = new SecureRandom();
            byte[] code = new byte[32];
            sr.nextBytes(code);
            return Base64.encodeToString(code, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        }

        /**
         * The challenge is the unpadded base64url form of SHA-256 over the verifier, matching
         * code_challenge_method=S256. The 32-byte digest also encodes to 43 characters.
         */
        String generateCodeChallenge(String code) throws UnsupportedEncodingException, NoSuchAlgorithmException {
            byte[] bytes = code.getBytes("US-ASCII");
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes,0, bytes.length);
            byte[] digest = messageDigest.digest();
            return Base64.encodeToString(digest,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        }
    }
}
