package uk.co.ixnenex.innovise.portertrac2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host, against the stub server: MainActivity on a fresh
 * install, then each screen it reaches (settings, login, the task list), saved as target/screens/*.png
 * with its texts printed. Not part of the test run: mvn test -Dtest=AppLauncher (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestSupport {

    @Test
    public void launch() throws Exception {
        System.out.println("Stub server: type " + server.getAddress() + " into the settings screen's URL field.");
        ActivityController<MainActivity> main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<LoginActivity> login = follow(main.get(), LoginActivity.class);
        ActivityController<SettingsActivity> settings = follow(login.get(), SettingsActivity.class);
        show("1-settings", settings.get());

        type(settings.get(), R.id.txt_settings_url, server.getAddress());
        settings.get().findViewById(R.id.btn_settings_save).performClick();
        returnResult(login, settings.get(), SettingsActivity.class);
        waitFor("the login help", () -> ((TextView) login.get().findViewById(R.id.txt_login_help)).length() > 0);
        type(login.get(), R.id.txt_login_username, System.getProperty("app.user", "porter"));
        type(login.get(), R.id.txt_login_password, System.getProperty("app.password", "porter123"));
        show("2-login", login.get());

        login.get().findViewById(R.id.btn_login_submit).performClick();
        // Submit stays disabled until sign-in fails; the failure label also shows the settings' progress.
        waitFor("sign-in", () -> login.get().isFinishing() || login.get().findViewById(R.id.btn_login_submit).isEnabled());
        if (!login.get().isFinishing()) {
            show("3-login-failed", login.get());
            return;
        }
        returnResult(main, login.get(), LoginActivity.class);
        waitFor("the task list", () -> ((android.widget.ListView) main.get().findViewById(R.id.list_tasks)).getCount() > 0);
        show("3-tasks", main.get());
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " saved as " + file);
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(hint) " + text.getHint();
            if (text.getText().length() > 0 || text.getHint() != null) System.out.println("  " + shown.replace("\r\n", " | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
