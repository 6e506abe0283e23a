/*
 * Builds MainActivity through its full start-up and checks the state it reaches. The location and
 * reception views are shown, both order lists are bound to the activity's own adapters, the
 * location tracker is running, and a start request has gone to MyIndigoService.
 */
package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheScreenAndStartsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (View view : new View[] {activity.locationsValueText, activity.locationsNmaText, activity.fixStatusText,
                activity.receptionIcon, activity.skyView}) assertTrue(view.isShown());
        assertSame(activity.myOrdersAdapter, ((ListView) activity.findViewById(R.id.myOrdersList)).getAdapter());
        assertSame(activity.freeOrdersAdapter, ((ListView) activity.findViewById(R.id.freeOrdersList)).getAdapter());
        assertTrue(activity.locationTracker.running);
        // Only the next started service is read, so the start request must be the first service
        // the activity starts.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(MyIndigoService.class.getName(), started.getComponent().getClassName());
        assertEquals("start", started.getStringExtra("task"));
    }
}
