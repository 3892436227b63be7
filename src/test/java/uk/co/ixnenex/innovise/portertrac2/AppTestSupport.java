package uk.co.ixnenex.innovise.portertrac2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import uk.co.ixnenex.innovise.portertrac2.model.DatabaseHandler;
import uk.co.ixnenex.innovise.portertrac2.model.TaskItem;
import uk.co.ixnenex.innovise.portertrac2.model.UserSession;

/**
 * Shared set-up for the tests and the launcher: a fresh stub server and fresh app singletons per
 * test, the host's PATCH-capable URL handler, and waits that idle the main looper.
 */
public abstract class AppTestSupport {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        try {
            java.net.URL.setURLStreamHandlerFactory(new okhttp3.OkUrlFactory(new okhttp3.OkHttpClient()));
        } catch (Error alreadySet) {
        }
        // Robolectric creates no declared content provider: start Firebase's as Android does at process start.
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class, "uk.co.ixnenex.innovise.portertrac2.firebaseinitprovider");
        resetStatic(UserSession.class, "instance");
        resetStatic(DatabaseHandler.class, "instance");
        resetStatic(DatabaseHandler.class, "databaseName");
        // The host's device id, which Robolectric leaves unset.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The host's Wi-Fi: one access point in range.
        android.net.wifi.ScanResult accessPoint = new android.net.wifi.ScanResult();
        accessPoint.SSID = "HospitalWiFi";
        accessPoint.BSSID = "00:11:22:33:44:55";
        accessPoint.frequency = 2412;
        accessPoint.level = -50;
        shadowOf((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE))
                .setScanResults(java.util.Collections.singletonList(accessPoint));
        server = new StubServer("stubs/seed.json");
        server.start(0);
    }

    @After
    public void stopServer() {
        if (UserSession.getInstance() != null) UserSession.getInstance().getRequestQueue().stop();
        server.stop();
    }

    static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that the given one started for a result. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup();
    }

    /** Hands a finished activity's result back to the one below it, as the system does on return. */
    public static void returnResult(ActivityController<? extends Activity> below, Activity finished, Class<?> type) {
        assertTrue(finished.isFinishing());
        below.pause().stop();
        shadowOf(below.get()).receiveResult(new Intent(below.get(), type), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        below.restart().resume();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** From MainActivity's start through the password sign-in to its first refresh. */
    public ActivityController<MainActivity> launchSignedIn(String user, String password) {
        ActivityController<MainActivity> main = signIn(user, password);
        waitFor("the task list", () -> taskList(main.get()).getCount() > 0);
        return main;
    }

    /** From MainActivity's start through the password sign-in, back on MainActivity. */
    public ActivityController<MainActivity> signIn(String user, String password) {
        ApplicationData.setBaseURL(RuntimeEnvironment.getApplication(), server.getAddress());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<LoginActivity> login = follow(main.get(), LoginActivity.class);
        type(login.get(), R.id.txt_login_username, user);
        type(login.get(), R.id.txt_login_password, password);
        login.get().findViewById(R.id.btn_login_submit).performClick();
        waitFor("sign-in", () -> login.get().isFinishing());
        returnResult(main, login.get(), LoginActivity.class);
        return main;
    }

    public static ListView taskList(MainActivity main) {
        return (ListView) main.findViewById(R.id.list_tasks);
    }

    public static int positionOf(MainActivity main, int taskId) {
        ListView list = taskList(main);
        for (int i = 0; i < list.getCount(); i++) {
            if (((TaskItem) list.getItemAtPosition(i)).getId() == taskId) return i;
        }
        throw new AssertionError("task " + taskId + " is not listed");
    }

    /** The row of a task as the list shows it now. */
    public static View row(MainActivity main, int taskId) {
        ListView list = taskList(main);
        return list.getAdapter().getView(positionOf(main, taskId), null, list);
    }

    public static void clickRowButton(MainActivity main, int taskId, int buttonId) {
        View button = row(main, taskId).findViewById(buttonId);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the refresh interval pass, so the next refresh runs. */
    public static void nextRefresh() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UserSession.getInstance().getRefreshInterval()));
    }

    public boolean requested(String request) {
        return server.getRequests().contains(request);
    }

    /** The URLs of the requests that the app's queue finishes from now on, its listeners called. */
    public static java.util.List<String> finishedRequests() {
        java.util.List<String> finished = new java.util.concurrent.CopyOnWriteArrayList<>();
        UserSession.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == com.android.volley.RequestQueue.RequestEvent.REQUEST_FINISHED) finished.add(request.getUrl());
        });
        return finished;
    }
}
