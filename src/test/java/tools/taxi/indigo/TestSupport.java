package tools.taxi.indigo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** What several tests share: waiting for work on other threads, and stopping a started service's parts. */
final class TestSupport {
    private TestSupport() {
    }

    /** Polls the condition, letting the main looper run, until it holds; fails after 15 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Stops the dispatch link and the push-to-talk session that MyIndigoService's start opened. */
    static void stopServiceParts() {
        if (MyIndigoService.connection != null) MyIndigoService.connection.stop();
        MyIndigoService.connection = null;
        if (MyIndigoService.ptt != null) MyIndigoService.ptt.stop();
        MyIndigoService.ptt = null;
    }
}
