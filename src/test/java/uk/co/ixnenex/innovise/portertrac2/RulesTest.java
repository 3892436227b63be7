/*
 * Checks the model rules under the screens directly. It covers UserSession rights, stamps and
 * break states, token refresh order, backlog replay, TaskItem timers, reasons and verification,
 * local storage, date formats and the verification controls' isValid checks. Most tests build a
 * signed-in session with the session helper, passing a rights array, and create tasks through
 * task. That helper seeds task 700 on the stub server and wraps the server's copy in a TaskItem.
 * setField writes private UserSession fields by reflection to reach states such as an expired
 * refresh time, a bad token or switched-on building options.
 */
package uk.co.ixnenex.innovise.portertrac2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.ixnenex.innovise.portertrac2.components.CustomBarcodeControl;
import uk.co.ixnenex.innovise.portertrac2.components.CustomCameraXControl;
import uk.co.ixnenex.innovise.portertrac2.components.CustomFailureReason;
import uk.co.ixnenex.innovise.portertrac2.components.CustomNfcControl;
import uk.co.ixnenex.innovise.portertrac2.components.CustomSignatureControl;
import uk.co.ixnenex.innovise.portertrac2.interfaces.UserSessionStatusUpdate;
import uk.co.ixnenex.innovise.portertrac2.model.APNInfo;
import uk.co.ixnenex.innovise.portertrac2.model.ActivityLog;
import uk.co.ixnenex.innovise.portertrac2.model.DatabaseHandler;
import uk.co.ixnenex.innovise.portertrac2.model.FieldValue;
import uk.co.ixnenex.innovise.portertrac2.model.FieldValues;
import uk.co.ixnenex.innovise.portertrac2.model.TaskItem;
import uk.co.ixnenex.innovise.portertrac2.model.UserSession;

/**
 * The rules the jobs rest on: session and break state, token refresh, backlog replay, task timers
 * and reasons, local storage, dates and the verification controls' checks.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gets both singletons for the application, then applies account 101 with stamp A, a settings
     * timestamp and the given rights array spliced into the JSON text. The assertion fails if the
     * account is refused.
     */
    private UserSession session(String rights) throws Exception {
        UserSession session = UserSession.getInstance(app);
        DatabaseHandler.getInstance(app);
        assertTrue(session.setUserSession(new JSONObject("{id:101,username:'porter',fullName:'Pat',sessionStamp:'A',"
                + "settings:{settingsLastUpdate:'2026-01-01T10:00:00.000Z'},rights:" + rights + "}"), false));
        return session;
    }

    /**
     * The field is always looked up on UserSession, so only UserSession fields can be set,
     * whatever the target.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = UserSession.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A task as the stub server sends it, times in minutes from now. */
    private TaskItem task(String seed) throws Exception {
        // Task statuses 1, 2 and 4, used by these tests, are stored as field values before a task
        // is built.
        for (int status : new int[]{1, 2, 4}) FieldValues.insert(FieldValues.ValueType.TASK_STATUS, new FieldValue(status, "S" + status, "Status " + status));
        JSONObject s = new JSONObject("{id:700,statusId:1,taskTypeId:2,categoryId:1,transportTypeId:3,fromLocationId:10,"
                + "toLocationId:11,porterId:101,patientName:'',comment:'',createdAt:-10}");
        JSONObject extra = new JSONObject(seed);
        // Seed keys overwrite the defaults: {statusId:2} replaces status 1, and {maxStartTime:62}
        // adds a field. Every call uses id 700.
        for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            s.put(key, extra.get(key));
        }
        server.addTask(s);
        // The TaskItem is built from the server's stored copy rather than from s, so it sees the
        // times as the stub server sets them.
        return new TaskItem(server.getTask(700));
    }

    @Test
    public void sessionRightsAndStamp() throws Exception {
        // Rights are matched by name. The three named rights are granted, the number 7 grants
        // nothing, and the unlisted resume and acknowledge rights stay off.
        UserSession session = session("['PDA Hold','Mobile Breaks','Bypass Hold Reason',7]");
        assertTrue(session.allowPDAHold() && session.allowPDABreaks() && session.bypassHoldReason());
        assertFalse(session.allowPDAResume() || session.allowAcknowledgeTask());

        JSONObject account = new JSONObject("{id:101,username:'porter',fullName:'Pat',sessionStamp:'A',settings:{},rights:[]}");
        // The same stamp A is accepted again. Stamp B with the true flag is refused and signs the
        // session out. An account with a null id is refused.
        assertTrue(session.setUserSession(account, true));
        assertTrue(session.setUserSession(account, true));
        assertFalse("another sign-in's stamp drops the session", session.setUserSession(account.put("sessionStamp", "B"), true));
        assertFalse(session.isAuthenticated());
        assertFalse(session.setUserSession(new JSONObject("{id:null}"), false));
    }

    @Test
    public void userStatusAndBreaks() throws Exception {
        UserSession session = session("[]");
        // buildingId may arrive as an array or a bare number: [7] gives 7, and 4 gives 4. With
        // status 3 and tea pending, the false argument reports pending and true reports
        // unavailable, and only tea is shown.
        session.setUserStatus(new JSONObject("{statusId:3,breakEndTime:null,shiftEndTime:null,buildingId:[7],breakPending:'tea'}"));
        assertEquals(7, session.getBuildingId());
        assertEquals(UserSession.BREAK_PENDING, session.getBreakStatus(false));
        assertEquals(UserSession.BREAK_UNAVAILABLE, session.getBreakStatus(true));
        assertTrue(session.showTeaBreak());
        assertFalse(session.showLunchBreak());

        session.setUserStatus(new JSONObject("{statusId:1,breakEndTime:null,shiftEndTime:null,buildingId:4,breakPending:null}"));
        assertEquals(4, session.getBuildingId());
        assertEquals(UserSession.BREAK_AVAILABLE, session.getBreakStatus(true));
        // After a local meal start, the true argument reports the break active while false reports
        // it unavailable.
        session.startMealLocal();
        assertEquals(UserSession.BREAK_ACTIVE, session.getBreakStatus(true));
        assertEquals(UserSession.BREAK_UNAVAILABLE, session.getBreakStatus(false));

        // A status update without breakEndTime, buildingId or breakPending keeps their earlier
        // values. Status 3 then makes a local tea start wait as pending.
        session.setUserStatus(new JSONObject("{statusId:3,shiftEndTime:null}"));
        assertEquals("a missing field keeps the rest", 3, session.getStatusId());
        assertEquals(4, session.getBuildingId());
        session.startBreakLocal();
        assertEquals("tea on a task waits", "tea", session.getPendingBreakType());
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheAccount() throws Exception {
        launchSignedIn("porter", "porter123");
        // Setting refreshTime to the epoch makes the token look expired. checkStatus must then
        // post the refresh token before fetching the account, and the requests' last positions in
        // the server log prove the order.
        setField(UserSession.getInstance(), "refreshTime", new Date(0));
        AtomicBoolean done = new AtomicBoolean();
        UserSession.getInstance().checkStatus(null, new UserSessionStatusUpdate() {
            public void onSuccess() { done.set(true); }
            public void onFailure() { }
        });
        waitFor("the status", done::get);
        assertTrue(server.lastBody("POST /api/account/token").has("refreshToken"));
        assertTrue(server.getRequests().lastIndexOf("POST /api/account/token") < server.getRequests().lastIndexOf("GET /api/account/"));
    }

    @Test
    public void backlogMarksRejectedRequestsDoneAndStopsOnUnauthorised() throws Exception {
        launchSignedIn("porter", "porter123");
        java.util.List<String> finished = finishedRequests();
        // Two starts go out without callbacks: 502 is refused with a 400, and 501 succeeds and is
        // followed by a status check reaching /api/devices/. The test therefore waits on the
        // finished request list.
        UserSession.getInstance().updateTaskState(TaskItem.fetch(502), TaskItem.TaskItemRequestedState.TASK_START, null);
        UserSession.getInstance().updateTaskState(TaskItem.fetch(501), TaskItem.TaskItemRequestedState.TASK_START, null);
        waitFor("a 400 and a 200 with its status check, without a callback", () -> finished.stream().anyMatch(url -> url.endsWith("/502/start"))
                && finished.stream().anyMatch(url -> url.contains("/api/devices/")));

        String base = "https://" + server.getAddress();
        // Failed entries are logged directly for tasks 999 and 502. After the replay both count as
        // SYNC_STATUS_SUCCESS, since a rejected request is marked done rather than kept.
        new ActivityLog(999, base + "/api/tasks/999/start", new JSONObject()).updateFromVolleyError(new com.android.volley.VolleyError());
        new ActivityLog(502, base + "/api/tasks/502/start", new JSONObject()).updateFromVolleyError(new com.android.volley.VolleyError());
        AtomicBoolean done = new AtomicBoolean();
        AtomicBoolean failed = new AtomicBoolean();
        UserSessionStatusUpdate result = new UserSessionStatusUpdate() {
            public void onSuccess() { done.set(true); }
            public void onFailure() { failed.set(true); }
        };
        UserSession.getInstance().processBacklog(result);
        waitFor("the backlog", done::get);
        assertEquals(2, ActivityLog.fetchActivities(ActivityLog.SYNC_STATUS_SUCCESS).size());

        // A new failed entry for 501 meets a stopped server, so the replay reports onFailure and
        // the entry stays failed.
        new ActivityLog(501, base + "/api/tasks/501/start", new JSONObject()).updateFromVolleyError(new com.android.volley.VolleyError());
        int port = server.getPort();
        server.stop();
        UserSession.getInstance().processBacklog(result);
        waitFor("no connection", failed::get);
        server.start(port);

        failed.set(false);
        // With a bad token the replay gets a 401 and signs the session out. The 501 entry is left
        // as the one failed record.
        setField(UserSession.getInstance(), "authToken", "not-a-token");
        UserSession.getInstance().processBacklog(result);
        waitFor("the 401", failed::get);
        assertFalse(UserSession.getInstance().isAuthenticated());
        assertEquals(1, ActivityLog.fetchActivities(ActivityLog.SYNC_STATUS_FAIL).size());
    }

    @Test
    public void taskTimers() throws Exception {
        session("[]");
        // A deadline 62 minutes ahead reads 1h 1m or 1h 2m, depending on the seconds elapsed since
        // seeding, and is not marked estimated.
        TaskItem task = task("{maxStartTime:62}");
        assertTrue(task.getTimerText(), task.getTimerText().matches("1h 1m|1h 2m"));
        assertEquals(false, task.isTimeEstimated());
        // With every planned time null there is no deadline to count to, so the timer text is
        // empty.
        task = task("{planned:{create:null,response:null,start:null,end:null}}");
        assertEquals("", task.getTimerText());
        // Setting planned.start to the creation time, ten minutes back, gives a negative timer.
        // The text then shows minutes and seconds with the (Est.) suffix.
        JSONObject planned = server.getTask(700).put("planned", new JSONObject()
                .put("create", JSONObject.NULL).put("response", JSONObject.NULL).put("end", JSONObject.NULL)
                .put("start", server.getTask(700).getString("createdAt")));
        task = new TaskItem(planned);
        assertTrue(task.getTimer() < 0);
        assertTrue(task.getTimerText(), task.getTimerText().matches("\\d+m \\d+s \\(Est\\.\\)"));
    }

    @Test
    public void reasonsAndVerification() throws Exception {
        UserSession session = session("[]");
        // A start five minutes overdue needs a reason only once useStartTime is on, and no longer
        // needs one after setFailureInfo supplies it. Hold needs a reason until bypassHoldReason
        // is set, and resume needed none here.
        TaskItem late = task("{maxStartTime:-5}");
        assertFalse("the building does not use start times", late.isReasonRequired(TaskItem.TaskItemRequestedState.TASK_START));
        setField(session, "useStartTime", true);
        assertTrue(late.isReasonRequired(TaskItem.TaskItemRequestedState.TASK_START));
        late.setFailureInfo(21, "lift");
        assertFalse(late.isReasonRequired(TaskItem.TaskItemRequestedState.TASK_START));
        assertTrue("hold always asks", late.isReasonRequired(TaskItem.TaskItemRequestedState.TASK_HOLD));
        assertFalse(late.isReasonRequired(TaskItem.TaskItemRequestedState.TASK_RESUME));
        session.setBypassHoldReason(true);
        assertFalse(late.isReasonRequired(TaskItem.TaskItemRequestedState.TASK_HOLD));

        // Delivery verification applies to ending, not starting. For a photo only verification
        // data satisfies it, and a code does not. An nfc task without verifyDelivery needs none.
        TaskItem photo = task("{statusId:2,verifyDelivery:true,verificationType:'photo'}");
        assertFalse(photo.isVerificationRequired(TaskItem.TaskItemRequestedState.TASK_START));
        assertTrue(photo.isVerificationRequired(TaskItem.TaskItemRequestedState.TASK_END));
        photo.setVerificationCode("ABC");
        assertTrue("a photo needs data, not a code", photo.isVerificationRequired(TaskItem.TaskItemRequestedState.TASK_END));
        photo.setVerificationData("data");
        assertFalse(photo.isVerificationRequired(TaskItem.TaskItemRequestedState.TASK_END));
        assertFalse(task("{statusId:2,verificationType:'nfc'}").isVerificationRequired(TaskItem.TaskItemRequestedState.TASK_END));
    }

    @Test
    public void heldTimerFreezesAndResumeShiftsTheDeadline() throws Exception {
        UserSession session = session("[]");
        // With freezePhaseTimeOnHold, a task held 10 minutes ago keeps the timer it had at hold
        // time: 30 + 10 = 40 minutes, 2400 seconds, within 2.
        setField(session, "freezePhaseTimeOnHold", true);
        TaskItem task = task("{maxStartTime:30,isHeld:true,holdTime:-10}");
        long frozen = task.getTimer();
        assertEquals(40 * 60, frozen, 2);
        long deadline = task.getMaxStartTime().getTime();
        // Resuming shifts the deadline forward by the 10 held minutes, 600000 ms within 2 s, and
        // clears the hold time. A second offsetTimer call therefore adds nothing.
        task.setStatus(TaskItem.TASK_STATUS_RESUMED);
        task.offsetTimer();
        assertEquals(10 * 60000, task.getMaxStartTime().getTime() - deadline, 2000);
        assertNull(task.getHoldTime());
        task.offsetTimer();
        assertEquals("a second resume shifts nothing", 10 * 60000, task.getMaxStartTime().getTime() - deadline, 2000);
    }

    @Test
    public void localStorage() throws Exception {
        session("[]");
        // Inserting location 10 twice leaves one record with the later name. An unknown id 42
        // falls back to the id as text. Rooms carry a parent id, so parent 11 finds only room 2.
        FieldValues.insert(FieldValues.ValueType.LOCATION, new FieldValue(10, "A", "Old name"));
        FieldValues.insert(FieldValues.ValueType.LOCATION, new FieldValue(10, "A", "New name"));
        FieldValues.insertBatch(FieldValues.ValueType.ROOM, new ArrayList<>(Arrays.asList(
                new FieldValue(1, "R1", "Room one", 10), new FieldValue(2, "R2", "Room two", 11))));
        assertEquals("New name", FieldValues.fetchName(FieldValues.ValueType.LOCATION, 10));
        assertEquals("42", FieldValues.fetchName(FieldValues.ValueType.LOCATION, 42));
        assertEquals(1, FieldValues.fetchForParent(FieldValues.ValueType.ROOM, 11).size());
        assertEquals(2, FieldValues.fetch(FieldValues.ValueType.ROOM).size());

        // With true, the payload string masks verificationData with asterisks, while the saved
        // entry keeps the real value.
        ActivityLog entry = new ActivityLog(5, "https://x/api/tasks/5/end", new JSONObject().put("verificationData", "secret"));
        assertTrue(entry.getActivityPayloadString(true).contains("*****"));
        entry.setSyncStatus(ActivityLog.SYNC_STATUS_FAIL);
        entry.save(DatabaseHandler.getInstance());
        assertEquals("secret", ActivityLog.fetchActivities(ActivityLog.SYNC_STATUS_FAIL).get(0).getActivityPayload().getString("verificationData"));

        // Saving the fetched task again keeps its sync time, so deleting tasks synced over a
        // minute ago removes none.
        TaskItem task = task("{}");
        task.setSyncTime(new Date());
        task.save(DatabaseHandler.getInstance());
        TaskItem.fetch(700).save(DatabaseHandler.getInstance());
        assertEquals("a task saved again keeps its sync time", 0, TaskItem.deleteUpdatedBefore(new Date(System.currentTimeMillis() - 60000)));

        ArrayList<APNInfo> apns = new ArrayList<>();
        // Two scan results at levels -80 and -40 are saved twice. The store holds two records, not
        // four, and fetchJSON puts the stronger -40 first.
        for (int level : new int[]{-80, -40}) {
            ScanResult result = new ScanResult();
            result.SSID = "AP" + level;
            result.level = level;
            apns.add(new APNInfo(result));
        }
        APNInfo.save(apns);
        APNInfo.save(apns);
        assertEquals(2, APNInfo.fetchRecords().size());
        assertEquals("strongest first", "AP-40", APNInfo.fetchJSON().getJSONObject(0).getString("ssid"));
    }

    @Test
    public void datesFollowTheSettingsFormat() throws Exception {
        UserSession session = session("[]");
        Date date = new Date(1767261600123L);
        // With true, the date is written in UTC with milliseconds and parses back to the same
        // instant. The same instant written with a +0100 offset parses to it as well, and null
        // parses to null.
        String text = ApplicationData.DateToJSON(date, true);
        assertEquals("2026-01-01T10:00:00.123Z", text);
        assertEquals(date, ApplicationData.DateFromJSON(text));
        assertEquals(date, ApplicationData.DateFromJSON("2026-01-01T11:00:00.123+0100"));
        assertNull(ApplicationData.DateFromJSON(null));
        // Once the settings timestamp has no milliseconds, DateToJSON drops them too.
        session.setSettingsLastUpdate("2026-01-01T10:00:00Z");
        assertEquals("2026-01-01T10:00:00Z", ApplicationData.DateToJSON(date, true));
        // A null context gives a null base URL.
        assertNull(ApplicationData.getBaseURL(null));
    }

    @Test
    public void controlsRefuseInvalidEntries() {
        // An empty barcode is invalid until blanks are allowed, and 51 characters are invalid even
        // then.
        CustomBarcodeControl barcode = new CustomBarcodeControl(app, null);
        assertFalse(barcode.isValid());
        barcode.setAllowBlankValue(true);
        assertTrue(barcode.isValid());
        ((EditText) barcode.findViewById(R.id.txt_barcode_preview)).setText("x".repeat(51));
        assertFalse(barcode.isValid());

        // An id of three hex pairs is refused, while the full seven pairs are accepted.
        CustomNfcControl nfc = new CustomNfcControl(app, null);
        ((EditText) nfc.findViewById(R.id.txt_nfc_preview)).setText("04:a1:22");
        assertFalse(nfc.isValid());
        ((EditText) nfc.findViewById(R.id.txt_nfc_preview)).setText("04:a1:22:33:44:55:66");
        assertTrue(nfc.isValid());

        // A failure reason spinner left on its first entry is not a valid choice.
        CustomFailureReason reason = new CustomFailureReason(app, null);
        reason.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_item, new String[]{"choose", "lift"}));
        assertFalse(reason.isValid());

        // Without camera permission the shutter is disabled and a toast says permissions are
        // required. A click then leaves no photo, so the control stays invalid.
        CustomCameraXControl camera = new CustomCameraXControl(app, null);
        camera.setLifecycleParent(null);
        assertFalse("no camera permission", ((Button) camera.findViewById(R.id.btn_take_photo)).isEnabled());
        assertEquals(app.getString(R.string.camera_permissions_required), ShadowToast.getTextOfLatestToast());
        camera.findViewById(R.id.btn_take_photo).performClick();
        assertFalse(camera.isValid());

        CustomSignatureControl signature = new CustomSignatureControl(app, null);
        // A single touch-down on the pad already counts as a signature, and the clear button makes
        // the control invalid again.
        signature.findViewById(R.id.view_signature).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(signature.isValid());
        signature.findViewById(R.id.btn_clear_signature).performClick();
        assertFalse(signature.isValid());
    }
}
