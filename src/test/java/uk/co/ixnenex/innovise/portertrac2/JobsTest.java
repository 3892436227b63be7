/*
 * Drives the app end to end under Robolectric. Each test starts from MainActivity against the stub
 * server held in `server`, then checks both the screens and the server's recorded tasks, employees
 * and requests. Tests move along the chain of started activities with follow and hand results back
 * with returnResult. They poll asynchronous network work with waitFor instead of sleeping. Most
 * tests sign in through launchSignedIn and then act on task rows picked by task id through row,
 * positionOf and clickRowButton, before confirming the outcome on the server. One reflective
 * helper reads a fragment's private handler to see whether its repeating update is still queued.
 */
package uk.co.ixnenex.innovise.portertrac2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import uk.co.ixnenex.innovise.portertrac2.adapters.ActivityLogAdapter;
import uk.co.ixnenex.innovise.portertrac2.fragments.MealFragment;
import uk.co.ixnenex.innovise.portertrac2.model.APNInfo;
import uk.co.ixnenex.innovise.portertrac2.model.ActivityLog;
import uk.co.ixnenex.innovise.portertrac2.model.DatabaseHandler;
import uk.co.ixnenex.innovise.portertrac2.model.UserSession;

/**
 * One test a job, each from the app's start (MainActivity) against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppTestSupport {

    @Test
    public void job01_startSendsUnsignedUserToLogin() {
        // A fresh start with nobody signed in is expected to create the UserSession and
        // DatabaseHandler singletons before handing over to LoginActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(UserSession.getInstance());
        assertNotNull(DatabaseHandler.getInstance());
        follow(main.get(), LoginActivity.class);
    }

    @Test
    public void job02_serviceUrlIsSetInSettings() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<LoginActivity> login = follow(main.get(), LoginActivity.class);
        // Without a service URL the login form stays invisible, so the settings screen is the only
        // way forward.
        assertEquals(View.INVISIBLE, login.get().findViewById(R.id.section_login_form).getVisibility());
        ActivityController<SettingsActivity> settings = follow(login.get(), SettingsActivity.class);
        View save = settings.get().findViewById(R.id.btn_settings_save);
        // The save button starts disabled while the URL field is empty, so a blank address is
        // never stored.
        assertFalse("an empty URL can't be saved", save.isEnabled());

        type(settings.get(), R.id.txt_settings_url, server.getAddress());
        save.performClick();
        // Saving writes the typed address through ApplicationData, where the app reads its base
        // URL.
        assertEquals(server.getAddress(), ApplicationData.getBaseURL(settings.get()));
        // The form is checked visible only after the settings result has been handed back to
        // LoginActivity.
        returnResult(login, settings.get(), SettingsActivity.class);
        assertEquals(View.VISIBLE, login.get().findViewById(R.id.section_login_form).getVisibility());

        // Reopening settings checks that the saved address is read back into the URL field, not
        // merely stored.
        login.get().findViewById(R.id.btn_settings).performClick();
        ActivityController<SettingsActivity> again = follow(login.get(), SettingsActivity.class);
        assertEquals(server.getAddress(), ((EditText) again.get().findViewById(R.id.txt_settings_url)).getText().toString());
    }

    @Test
    public void job03_passwordSignIn() {
        // Storing the base URL before launch skips the settings step of job02, so LoginActivity
        // can show its form at once.
        ApplicationData.setBaseURL(RuntimeEnvironment.getApplication(), server.getAddress());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = follow(main.get(), LoginActivity.class).get();
        View submit = login.findViewById(R.id.btn_login_submit);
        type(login, R.id.txt_login_username, "porter");
        // With only the username filled, the submit button stays disabled.
        assertFalse("Submit needs both fields", submit.isEnabled());

        type(login, R.id.txt_login_password, "wrong");
        submit.performClick();
        TextView failed = login.findViewById(R.id.txt_login_failed);
        // The wrong password draws a 401 from the stub server; the message appears asynchronously,
        // so the test waits before checking its text and red colour.
        waitFor("the 401 message", () -> failed.getVisibility() == View.VISIBLE);
        assertEquals("Invalid username or password.", failed.getText().toString());
        assertEquals(login.getColor(R.color.red), failed.getCurrentTextColor());

        type(login, R.id.txt_login_password, "porter123");
        submit.performClick();
        // A correct password finishes LoginActivity. The checks below confirm the follow-up calls
        // made after sign-in: employee 101's record and a PATCH under /api/devices/.
        waitFor("sign-in", login::isFinishing);
        // The sign-in's own settings download may finish before or after the building id arrives;
        // either way the stored settings end up current.
        assertFalse(UserSession.getInstance().areSettingsObsolete());
        assertTrue(requested("GET /api/employees/101"));
        assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("PATCH /api/devices/")));
        // Sign-in ends with a toast reporting the push token failure; waiting for it ensures the
        // token step has run.
        waitFor("the push token's failure", () -> login.getString(R.string.notification_token_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void job04_loginHelpAndAdButton() {
        ApplicationData.setBaseURL(RuntimeEnvironment.getApplication(), server.getAddress());
        LoginActivity login = follow(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class).get();
        // The help text arrives after the screen opens, so the test waits for a non-empty field
        // before comparing it with the server's text.
        waitFor("the help text", () -> ((TextView) login.findViewById(R.id.txt_login_help)).length() > 0);
        assertEquals("Need help? Call the porters' desk on extension 4000.", ((TextView) login.findViewById(R.id.txt_login_help)).getText().toString());
        // The Azure AD button stays hidden because AD is not enabled on the stub server here,
        // unlike in job05.
        assertEquals(View.GONE, login.findViewById(R.id.btn_login_with_azure).getVisibility());
    }

    @Test
    public void job05_azureAdSignIn() throws Exception {
        // Enabling AD on the stub server is what makes LoginActivity show the Azure button.
        server.setAdEnabled(true);
        ApplicationData.setBaseURL(RuntimeEnvironment.getApplication(), server.getAddress());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<LoginActivity> login = follow(main.get(), LoginActivity.class);
        View adButton = login.get().findViewById(R.id.btn_login_with_azure);
        waitFor("the AD button", () -> adButton.getVisibility() == View.VISIBLE);
        adButton.performClick();
        LoginADActivity ad = follow(login.get(), LoginADActivity.class).get();

        // The WebView's part: open the authorize page, which redirects back with a code.
        WebView webView = ad.findViewById(R.id.logonWebView);
        // The shadow WebView only records the URL it was asked to load. The test fetches that
        // authorize URL itself with redirects turned off, so it can read the 302 and its Location
        // header.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Uri redirect = Uri.parse(page.getHeaderField("Location"));
        // Passing the redirect to the WebViewClient as a main-frame GET redirect plays the
        // browser's part. A true result means the client took the URL over, which starts the AD
        // session request checked at the end.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return redirect; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }));
        waitFor("the AD session", ad::isFinishing);
        // Results are handed back down the chain. The AD activity's result finishes LoginActivity,
        // and LoginActivity's result makes MainActivity load the task list.
        returnResult(login, ad, LoginADActivity.class);
        assertTrue(login.get().isFinishing());
        returnResult(main, login.get(), LoginActivity.class);
        // Eight rows are the stub server's tasks for this porter, so the count shows a real fetch
        // after AD sign-in.
        waitFor("the task list", () -> taskList(main.get()).getCount() == 8);
        assertTrue(requested("POST /api/account/azuread/session"));
    }

    @Test
    public void job06_taskListRefreshes() throws Exception {
        // The count is checked at once, so launchSignedIn is relied on to return with the first
        // task list already loaded.
        MainActivity main = launchSignedIn("porter", "porter123").get();
        assertEquals(8, taskList(main).getCount());
        assertTrue(UserSession.getInstance().isOnline());
        // Each row's look follows its task. Row 501 takes the new-task colour, and held task 503
        // colours its title. Row 504 shows the priority icon, and upcoming task 505 shows the
        // upcoming button in place of start.
        assertEquals(main.getColor(R.color.task_sync_new), ((android.graphics.drawable.ColorDrawable) row(main, 501).getBackground()).getColor());
        assertEquals(main.getColor(R.color.task_held), ((android.graphics.drawable.ColorDrawable) row(main, 503).findViewById(R.id.lvi_task_title).getBackground()).getColor());
        assertEquals(View.VISIBLE, row(main, 504).findViewById(R.id.img_priority_icon).getVisibility());
        assertEquals(View.VISIBLE, row(main, 505).findViewById(R.id.btn_upcoming_task).getVisibility());
        assertEquals(View.GONE, row(main, 505).findViewById(R.id.btn_start_task).getVisibility());

        // Task 509 exists only on the server until nextRefresh runs the next refresh. The list
        // then grows from 8 to 9 rows, and a toast reports one new task.
        server.addTask(new JSONObject("{id:509,statusId:1,taskTypeId:2,categoryId:1,transportTypeId:3,fromLocationId:10,"
                + "toLocationId:11,porterId:101,patientName:'',comment:'',createdAt:0,maxStartTime:30}"));
        nextRefresh();
        waitFor("the new task", () -> taskList(main).getCount() == 9);
        assertEquals(main.getString(R.string.notice_new_tasks, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job07_tapTogglesDetailsAndAcknowledges() {
        MainActivity main = launchSignedIn("porter", "porter123").get();
        ListView list = taskList(main);
        int position = positionOf(main, 502);
        // Passing the row view, its position and the task id as item id mimics a tap. Each tap
        // swaps the row between the expanded and compact layouts, seen through the row view's id.
        list.performItemClick(row(main, 502), position, 502);
        assertEquals(R.id.listview_expanded, row(main, 502).getId());
        list.performItemClick(row(main, 502), position, 502);
        assertEquals(R.id.listview_compact, row(main, 502).getId());

        // Tapping new task 501 acknowledges it, which the server records as a
        // porterAcknowledgeTime.
        list.performItemClick(row(main, 501), positionOf(main, 501), 501);
        waitFor("the acknowledgement", () -> !server.getTask(501).isNull("porterAcknowledgeTime"));
    }

    @Test
    public void job08_holdWithReasonThenResume() throws Exception {
        MainActivity main = launchSignedIn("porter", "porter123").get();
        clickRowButton(main, 502, R.id.btn_hold_task);
        AlertDialog reason = latestDialog();
        // OK with the spinner still at position 0 leaves the dialog open, because that entry is
        // not a reason.
        clickOk(reason);
        assertTrue("position 0 is no reason", reason.isShowing());
        Spinner reasons = reason.findViewById(R.id.lst_failure_reason);
        // Three entries are the placeholder and two reasons. Selecting index 1 sends hold reason
        // id 52 to the server.
        assertEquals(3, reasons.getCount());
        reasons.setSelection(1);
        clickOk(reason);
        waitFor("the hold", () -> server.getTask(502).optBoolean("isHeld"));
        assertEquals(52, server.getTask(502).getInt("holdReasonId"));

        // Row buttons change only when the list redraws after the hold, so the test waits for the
        // resume button before clicking it.
        waitFor("the held row", () -> row(main, 502).findViewById(R.id.btn_resume_task).getVisibility() == View.VISIBLE);
        clickRowButton(main, 502, R.id.btn_resume_task);
        waitFor("the resume", () -> !server.getTask(502).optBoolean("isHeld"));
    }

    @Test
    public void job08_lateStartAsksForReason() throws Exception {
        MainActivity main = launchSignedIn("porter", "porter123").get();
        // Starting late task 504 opens a reason dialog first. Index 2 goes to the server as
        // startFailureReasonId 22, with statusId 2, and the row then offers the end button.
        clickRowButton(main, 504, R.id.btn_start_task);
        AlertDialog reason = latestDialog();
        ((Spinner) reason.findViewById(R.id.lst_failure_reason)).setSelection(2);
        clickOk(reason);
        waitFor("the start", () -> server.getTask(504).optInt("statusId") == 2);
        assertEquals(22, server.getTask(504).getInt("startFailureReasonId"));
        waitFor("the started row", () -> row(main, 504).findViewById(R.id.btn_end_task).getVisibility() == View.VISIBLE);
    }

    @Test
    public void job08_endWithBarcode() throws Exception {
        MainActivity main = launchSignedIn("porter", "porter123").get();
        clickRowButton(main, 502, R.id.btn_end_task);
        AlertDialog dialog = latestDialog();
        // OK with an empty barcode keeps the dialog open. Only entered text lets the end request
        // go out, with that text as verificationId and status 4.
        clickOk(dialog);
        assertTrue("an empty barcode is refused", dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.txt_barcode_preview)).setText("PKG-0042");
        clickOk(dialog);
        waitFor("the end", () -> server.getTask(502).optInt("statusId") == 4);
        assertEquals("PKG-0042", server.getTask(502).getString("verificationId"));
    }

    @Test
    public void job08_endWithSignature() throws Exception {
        MainActivity main = launchSignedIn("porter", "porter123").get();
        clickRowButton(main, 506, R.id.btn_end_task);
        AlertDialog dialog = latestDialog();
        View pad = dialog.findViewById(R.id.view_signature);
        // Down, move and up events share one down time, so they form a single stroke across the
        // pad. That stroke is enough for the dialog to accept the signature, and its captured
        // image goes out as verificationData longer than 20 characters.
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 90, 30, 0));
        clickOk(dialog);
        waitFor("the end", () -> server.getTask(506).optInt("statusId") == 4);
        assertTrue(server.getTask(506).getString("verificationData").length() > 20);
    }

    @Test
    public void job08_endWithPhoto() throws Exception {
        // Camera permission is granted before launch so that the shutter in the end dialog is
        // enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = launchSignedIn("porter", "porter123").get();
        clickRowButton(main, 507, R.id.btn_end_task);
        AlertDialog dialog = latestDialog();
        TextView shutter = dialog.findViewById(R.id.btn_take_photo);
        assertTrue(shutter.isEnabled());
        // After one shot the shutter turns into a retake button, and OK sends the picture as
        // verificationData.
        shutter.performClick();
        assertEquals(main.getString(R.string.verification_retake_photo), shutter.getText().toString());
        clickOk(dialog);
        waitFor("the end", () -> server.getTask(507).optInt("statusId") == 4);
        assertTrue(server.getTask(507).getString("verificationData").startsWith("/9j/"));
    }

    @Test
    public void job09_lunchPendingWhileOnTask() throws Exception {
        MainActivity main = launchSignedIn("porter", "porter123").get();
        // Lunch requested while on a task is only marked pending on the server, and the counter
        // shows the pending text instead of a countdown.
        main.findViewById(R.id.btn_start_meal).performClick();
        waitFor("the pending lunch", () -> "lunch".equals(server.getEmployee(101).opt("breakPending")));
        assertEquals(main.getString(R.string.timer_break_pending), ((TextView) main.findViewById(R.id.txt_meal_counter)).getText().toString());
        // The lunch start request carries the scanned access points in a non-empty apns array.
        assertTrue(server.lastBody("PUT /api/employees/101/lunch/start").getJSONArray("apns").length() > 0);
    }

    @Test
    public void job09_teaStartsAndEnds() throws Exception {
        // Setting employee status 1 on the server before sign-in lets tea start at once instead of
        // going pending, and the server then reports status 5.
        server.getEmployee(101).put("statusId", 1);
        MainActivity main = launchSignedIn("porter", "porter123").get();
        // The breaks layout holds one view per break; child 1 is the tea break used here.
        View tea = ((android.view.ViewGroup) main.findViewById(R.id.layout_breaks)).getChildAt(1);
        tea.findViewById(R.id.btn_start_meal).performClick();
        waitFor("tea", () -> server.getEmployee(101).optInt("statusId") == 5);
        TextView countdown = tea.findViewById(R.id.txt_meal_counter);
        // The countdown shows minutes and seconds, reading 14 or 15 minutes just after the start
        // depending on elapsed time.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("1[45]:\\d\\d"));
        // The finished-request list is taken before the click, so the wait can see the /tea/end
        // request complete before status 1 is checked.
        java.util.List<String> finished = finishedRequests();
        tea.findViewById(R.id.btn_end_meal).performClick();
        waitFor("the end of tea", () -> finished.stream().anyMatch(url -> url.endsWith("/tea/end")));
        assertEquals(1, server.getEmployee(101).optInt("statusId"));

        MealFragment lunchFragment = (MealFragment) main.getSupportFragmentManager().getFragments().get(0);
        MealFragment teaFragment = (MealFragment) main.getSupportFragmentManager().getFragments().get(1);
        // Detaching the lunch fragment destroys its view, which must also remove its queued
        // once-a-second update.
        main.getSupportFragmentManager().beginTransaction().detach(lunchFragment).commitNow();
        assertFalse("a destroyed view stops its once-a-second update", updatePending(lunchFragment));
        // A session with no rights but the same settings timestamp is applied. After one second of
        // main-looper time, the tea fragment is removed and its update cancelled.
        UserSession.getInstance().setUserSession(new JSONObject("{id:101,username:'porter',fullName:'Pat',rights:[]}").put("settings",
                new JSONObject().put("settingsLastUpdate", UserSession.getInstance().getSettingsLastUpdate())), false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse("tea is no longer shown", teaFragment.isAdded());
        assertFalse("a removed fragment stops its update", updatePending(teaFragment));
    }

    /**
     * Reads MealFragment's private handler by reflection. A queued message with what 0 means the
     * periodic update is still scheduled.
     */
    private static boolean updatePending(MealFragment fragment) throws Exception {
        java.lang.reflect.Field handler = MealFragment.class.getDeclaredField("handler");
        handler.setAccessible(true);
        return ((android.os.Handler) handler.get(fragment)).hasMessages(0);
    }

    @Test
    public void job10and11_failedRequestIsLoggedAndReplayed() throws Exception {
        MainActivity main = launchSignedIn("porter", "porter123").get();
        // The port is kept so the server can be restarted on the same address the app has stored.
        int port = server.getPort();
        server.stop();
        // With the server stopped, the start request fails and is logged with SYNC_STATUS_FAIL.
        clickRowButton(main, 501, R.id.btn_start_task);
        waitFor("the failed request", () -> ActivityLog.fetchActivities(ActivityLog.SYNC_STATUS_FAIL).size() == 1);

        // The activity log lists the single failed entry. Building a row through a new
        // ActivityLogAdapter with false as its last argument checks that the compact row inflates
        // too.
        shadowOf(main).clickMenuItem(R.id.action_activity_log);
        shadowOf(Looper.getMainLooper()).idle();
        ListView log = main.findViewById(R.id.activityLogList);
        assertEquals(1, log.getCount());
        assertNotNull("a compact row", new ActivityLogAdapter(main, R.layout.listview_item_activity_log,
                ActivityLog.fetchActivities(ActivityLog.SYNC_STATUS_FAIL), false).getView(0, null, log));
        // Tapping the entry copies it to the clipboard, and the copied text includes the failed
        // request's URL.
        log.performItemClick(log.getAdapter().getView(0, null, log), 0, 0);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("/api/tasks/501/start"));

        // Restarting the server and running a refresh replays the backlog. Task 501 reaches status
        // 2, and the entry moves to SYNC_STATUS_SUCCESS.
        server.start(port);
        nextRefresh();
        waitFor("the replay", () -> server.getTask(501).optInt("statusId") == 2);
        waitFor("the processed entry", () -> ActivityLog.fetchActivities(ActivityLog.SYNC_STATUS_SUCCESS).size() == 1);
        ((android.widget.RadioButton) main.findViewById(R.id.btn_show_processed_errors)).setChecked(true);
        assertEquals(1, log.getCount());
    }

    @Test
    public void job12_shiftStartAndSignOff() {
        ActivityController<MainActivity> controller = launchSignedIn("porter", "porter123");
        MainActivity main = controller.get();
        // Starting the shift sends a PUT for employee 101.
        shadowOf(main).clickMenuItem(R.id.action_start_shift);
        waitFor("the shift start", () -> requested("PUT /api/employees/101/shift/start"));

        // While the porter still has tasks, ending the shift is refused with a toast, and no
        // sign-out request is made.
        shadowOf(main).clickMenuItem(R.id.action_end_shift);
        assertEquals(main.getString(R.string.end_shift_refused), ShadowToast.getTextOfLatestToast());
        assertFalse(requested("POST /api/account/token/signOut"));

        // Sign off posts the sign-out request without a deviceId, unlike ending the shift in the
        // next test, and then opens the login screen.
        shadowOf(main).clickMenuItem(R.id.action_sign_off);
        waitFor("the sign-out", () -> requested("POST /api/account/token/signOut"));
        // The permission request from onCreate stays queued below; wait for the sign-in screen on top of it.
        waitFor("the login screen", () -> shadowOf(main).peekNextStartedActivityForResult().intent.getComponent() != null);
        follow(main, LoginActivity.class);
        assertFalse(server.lastBody("POST /api/account/token/signOut").has("deviceId"));
    }

    @Test
    public void job12_endShiftWithoutTasks() {
        // The viewer account signs in as employee 102. Once its first task fetch is made, ending
        // the shift goes through.
        MainActivity main = signIn("viewer", "viewer123").get();
        waitFor("the first refresh", () -> requested("GET /api/tasks?statusId=1,2&employeeId=102"));
        shadowOf(main).clickMenuItem(R.id.action_end_shift);
        waitFor("the sign-out", () -> requested("POST /api/account/token/signOut"));
        // This sign-out carries a deviceId, and the employee's status on the server becomes 0.
        assertTrue(server.lastBody("POST /api/account/token/signOut").has("deviceId"));
        assertEquals(0, server.getEmployee(102).optInt("statusId"));
    }

    @Test
    public void job13_accessPointsAreStoredAndSent() throws Exception {
        MainActivity main = launchSignedIn("porter", "porter123").get();
        // Access points stored during sign-in are read back from the local store.
        assertEquals("HospitalWiFi", APNInfo.fetchJSON().getJSONObject(0).getString("ssid"));
        // The resume of held task 503 sends those access points in its apns array.
        clickRowButton(main, 503, R.id.btn_resume_task);
        waitFor("the resume", () -> !server.getTask(503).optBoolean("isHeld"));
        assertEquals("00:11:22:33:44:55", server.lastBody("PUT /api/tasks/503/resume").getJSONArray("apns").getJSONObject(0).getString("bssid"));
    }

    @Test
    public void job14_nfcTagReachesTheOpenControl() throws Exception {
        ActivityController<MainActivity> controller = launchSignedIn("porter", "porter123");
        MainActivity main = controller.get();
        clickRowButton(main, 508, R.id.btn_end_task);
        AlertDialog dialog = latestDialog();
        // The mock tag reaches the activity through newIntent as a tag-discovered intent. The open
        // dialog's NFC field shows the id as hex pairs joined by colons: seven bytes give 14
        // digits plus 6 colons, 20 characters, which the wait checks.
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xa1, 0x22, 0x33, 0x44, 0x55, 0x66}, new int[0], new android.os.Bundle[0], 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        controller.newIntent(intent);
        EditText value = dialog.findViewById(R.id.txt_nfc_preview);
        waitFor("the tag id", () -> value.length() == 20);
        assertEquals("04:a1:22:33:44:55:66", value.getText().toString());
        clickOk(dialog);
        // OK then ends task 508 with the tag id as its verificationId.
        waitFor("the end", () -> server.getTask(508).optInt("statusId") == 4);
        assertEquals("04:a1:22:33:44:55:66", server.getTask(508).getString("verificationId"));
    }
}
