package tools.taxi.indigo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.concurrent.Callable;

import stubs.DispatchServer;
import stubs.HttpStandIn;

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

    /** Starts the dispatch stand-in on a free loopback port and points the app's server setting at it. */
    static DispatchServer startDispatchServer(Application app) throws Exception {
        DispatchServer server = new DispatchServer(0);
        server.start();
        app.getSharedPreferences("settings", 0).edit().putString("hosts", "localhost").putInt("port", server.port()).commit();
        return server;
    }

    /** Starts the HTTP stand-in on a free loopback port; a non-null setting is pointed at its path. */
    static HttpStandIn startHttpStandIn(Application app, String setting, String path) throws Exception {
        HttpStandIn server = new HttpStandIn(0);
        server.start();
        if (setting != null) app.getSharedPreferences("settings", 0).edit().putString(setting, server.url(path)).commit();
        return server;
    }

    /** Stops the dispatch link and the push-to-talk session that MyIndigoService's start opened. */
    static void stopServiceParts() {
        if (MyIndigoService.connection != null) MyIndigoService.connection.stop();
        MyIndigoService.connection = null;
        if (MyIndigoService.ptt != null) MyIndigoService.ptt.stop();
        MyIndigoService.ptt = null;
    }
}
