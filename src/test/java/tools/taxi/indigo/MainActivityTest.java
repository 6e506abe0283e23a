package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensScreenStartsTrackerAndService() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.locationTracker);
        assertTrue(activity.locationTracker.running);
        assertNotNull(activity.locationsValueText);
        assertNotNull(activity.locationsNmaText);
        assertNotNull(activity.fixStatusText);
        assertNotNull(activity.findViewById(R.id.receptionIcon));
        assertNotNull(activity.findViewById(R.id.gpsSkyView));
        assertNotNull(activity.addressResolver);
        Intent started = Shadows.shadowOf(activity).getNextStartedService();
        assertEquals(MyIndigoService.class.getName(), started.getComponent().getClassName());
        assertEquals("start", started.getStringExtra("task"));
    }
}
