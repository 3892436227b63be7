package uk.co.ixnenex.innovise.portertrac2;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest extends AppTestSupport {
    @Test
    public void signsIn() {
        ActivityController<MainActivity> main = launchSignedIn("porter", "porter123");
        ListView list = main.get().findViewById(R.id.list_tasks);
        assertEquals(7, list.getCount());
    }
}
