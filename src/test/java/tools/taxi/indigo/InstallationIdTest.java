/*
 * Checks that the device id sent in the hallo message is 32 uppercase hex digits, that it is kept
 * in a file in the app's files directory, and that it survives a restart and a change of
 * ANDROID_ID. newProcess clears two static caches through reflection, so the next read behaves as
 * in a fresh process. tearDown stops the static service connection and the dispatch server.
 */
package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class InstallationIdTest {
    private DispatchServer server;

    @After
    public void tearDown() throws Exception {
        // The connection is static and outlives the test, so it is stopped and cleared here.
        if (MyIndigoService.connection != null) MyIndigoService.connection.stop();
        MyIndigoService.connection = null;
        server.stop();
    }

    /** What a new process starts with: no id read yet. */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(InstallationId.class, "cachedId", null);
        ReflectionHelpers.setStaticField(AppUtils.class, "deviceId", null);
    }

    @Test
    public void idInHalloStaysTheSameAfterRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = TestSupport.startDispatchServer(app);
        newProcess();
        Robolectric.buildService(MyIndigoService.class, new Intent(app, MyIndigoService.class).putExtra("task", "start"))
                .create().startCommand(0, 1);
        // Waits up to 10 seconds for a line starting "R_HALLO|"; its second '|' field is the id.
        String hallo = server.await("R_HALLO|", 10000);
        assertNotNull(hallo);
        String id = hallo.split("\\|")[1];
        assertTrue(id.matches("[0-9A-F]{32}"));

        // Changing ANDROID_ID while the file exists must not change the id that is read back.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device-value");
        newProcess();
        assertEquals(id, AppUtils.getDeviceId());
        // delete() returning true shows the id file existed; without it, a new id is expected.
        assertTrue(new File(app.getFilesDir(), "INSTALLATIONINDIGO_TAXI").delete());
        newProcess();
        assertNotEquals(id, AppUtils.getDeviceId());
    }
}
