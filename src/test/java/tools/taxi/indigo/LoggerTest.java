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
        server = TestSupport.startHttpStandIn(RuntimeEnvironment.getApplication(), "logUrl", "/logdata");
        AppUtils.globals.set(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Feeds an A_HALLO reply for this device. Its log field is the flag under test: 0 keeps debug
     * entries off and 1 lets them through.
     */
    private void login(int log) {
        MyIndigoService.parser(RuntimeEnvironment.getApplication()).onMessage("A_HALLO|" + AppUtils.getDeviceId() + "|OK\nlogined:1|keepalive:10|keepalivefs:3|log:" + log + "|version:1");
    }

    /** The index of the entry whose msg is the given text, waited for. */
    private int entry(String msg) throws Exception {
        // A one-element array lets the polling lambda write the index. Every poll rescans all
        // entries, so the last match wins.
        int[] index = {-1};
        TestSupport.await(() -> {
            for (int i = 0; i < server.logEntries.size(); i++)
                if (msg.equals(new JSONObject(server.logEntries.get(i)).getString("msg"))) index[0] = i;
            return index[0] >= 0;
        });
        return index[0];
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
        // The header is expected to be the device id, a bar, and the text null.
        assertEquals(AppUtils.getDeviceId() + "|null", server.logHeaders.get(entry));
    }

    @Test
    public void debugEntriesFollowServerFlagAndTextStaysIntact() throws Exception {
        login(0);
        long count = AppLogger.logCount;
        AppLogger.logDebug("T", "hidden");
        // Comparing logCount before and after shows that the debug call created no entry at all,
        // not just that none was sent yet.
        assertEquals("no entry while the server's log flag is off", count, AppLogger.logCount);
        AppLogger.logThrowable("T", "quote \" slash \\ line\nend", new IllegalStateException("x"));
        JSONObject thrown = json(entry("quote \" slash \\ line\nend"));
        assertEquals("exception java.lang.IllegalStateException: x", thrown.getString("cause"));

        login(1);
        AppLogger.logDebug("T", "shown");
        JSONObject shown = json(entry("shown"));
        assertEquals("debug", shown.getString("cause"));
        // Counts grow between entries: the throwable entry, logged first, must carry a smaller
        // count than the later debug entry.
        assertTrue(Long.parseLong(thrown.getString("count")) < Long.parseLong(shown.getString("count")));
    }
}
