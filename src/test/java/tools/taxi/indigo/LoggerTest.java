package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private HttpStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new HttpStandIn(0);
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("logUrl", server.url("/logdata")).commit();
        AppUtils.globals.set(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login(int log) {
        MyIndigoService.parser(RuntimeEnvironment.getApplication()).onMessage("A_HALLO|" + AppUtils.getDeviceId() + "|OK\nlogined:1|keepalive:10|keepalivefs:3|log:" + log + "|version:1");
    }

    /** The index of the entry whose msg is the given text, waited for with a deadline. */
    private int entry(String msg) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (int i = 0; i < server.logEntries.size(); i++)
                if (msg.equals(new JSONObject(server.logEntries.get(i)).getString("msg"))) return i;
            Thread.sleep(20);
        }
        throw new AssertionError("no log entry " + msg);
    }

    private JSONObject json(int entry) throws Exception {
        return new JSONObject(server.logEntries.get(entry));
    }

    @Test
    public void loggedExceptionReachesLogServer() throws Exception {
        login(0);
        AppLogger.logException("MainActivity", "zones java.io.FileNotFoundException");
        int entry = entry("zones java.io.FileNotFoundException");
        JSONObject json = json(entry);
        assertEquals("MainActivity", json.getString("tag"));
        assertEquals("exception", json.getString("cause"));
        assertTrue(json.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertEquals(AppUtils.getDeviceId() + "|null", server.logHeaders.get(entry));
    }

    @Test
    public void debugEntriesFollowServerFlagAndTextStaysIntact() throws Exception {
        login(0);
        long count = AppLogger.logCount;
        AppLogger.logDebug("T", "hidden");
        assertEquals("no entry while the server's log flag is off", count, AppLogger.logCount);
        AppLogger.logThrowable("T", "quote \" slash \\ line\nend", new IllegalStateException("x"));
        JSONObject thrown = json(entry("quote \" slash \\ line\nend"));
        assertEquals("exception java.lang.IllegalStateException: x", thrown.getString("cause"));

        login(1);
        AppLogger.logDebug("T", "shown");
        JSONObject shown = json(entry("shown"));
        assertEquals("debug", shown.getString("cause"));
        assertTrue(Long.parseLong(thrown.getString("count")) < Long.parseLong(shown.getString("count")));
    }
}
