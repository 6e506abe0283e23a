/*
 * Starts the app in its host: Robolectric plays Android. This launcher only does the host's part:
 * it starts the dispatch stand-in on a loopback port, points the app's server setting at it,
 * builds MainActivity, starts the service the app asked for, lets it run and prints the screen.
 * Run: mvn -B test -Dtest=stubs.Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tools.taxi.indigo.MainActivity;
import tools.taxi.indigo.MyIndigoService;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        DispatchServer server = new DispatchServer(0);
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("hosts", "localhost").putInt("port", server.port()).commit();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(MyIndigoService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("== screen of " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        System.out.println("== the dispatch server received:");
        for (String frame : server.received) System.out.println(frame.replace("\n", "\\n"));
        server.stop();
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000)
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + " "
                    + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
