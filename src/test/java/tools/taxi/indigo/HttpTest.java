package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpServer;

import stubs.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private HttpStandIn server;
    /**
     * A one-element array, so the anonymous handler can write the answer and the lambdas can read
     * it; JUnit makes a fresh instance per test, so it starts null each time.
     */
    private final Message[] answer = new Message[1];
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message after handleMessage returns, so a copy is kept instead
            // of the original.
            answer[0] = Message.obtain(msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startHttpStandIn(RuntimeEnvironment.getApplication(), null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The last constructor argument, 7, is expected back as the message's what.
     */
    private Message post(Map<String, Object> params) throws Exception {
        Thread request = new Thread(new HttpRequest(params, server.url("/logdata"), handler, 7));
        request.start();
        TestSupport.await(() -> answer[0] != null);
        // The bounded join lets the request thread finish before the server's logs are checked,
        // without hanging the test.
        request.join(1000);
        return answer[0];
    }

    @Test
    public void requestPostsJsonAndHandsAnswerToHandler() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("TerminalID", "T-15");
        params.put("CommandIDX", 3);
        // Non-ASCII text with embedded quotes checks that escaping and encoding survive the round
        // trip to the server's log.
        params.put("text", "Привет \"всем\"");
        Message msg = post(params);
        assertEquals(7, msg.what);
        assertEquals(1, msg.arg1);
        assertEquals("accepted 1", msg.obj);
        JSONObject sent = new JSONObject(server.logEntries.get(0));
        assertEquals("Привет \"всем\"", sent.getString("text"));
        assertEquals(3, sent.getInt("CommandIDX"));
        // The header joins TerminalID and CommandIDX with '|'; with empty parameters the next test
        // expects "|0".
        assertEquals("T-15|3", server.logHeaders.get(0));
    }

    @Test
    public void refusedRequestIsRetriedUntilAccepted() throws Exception {
        server.refuseLogs.set(1);
        Message msg = post(new HashMap<String, Object>());
        assertEquals("accepted 1", msg.obj);
        assertEquals(2, server.logRequests.get());
        assertEquals("|0", server.logHeaders.get(0));
    }

    @Test
    public void gzipAnswerIsReadOnceAndNotPostedAgain() throws Exception {
        AtomicInteger posts = new AtomicInteger();
        // Port 0 on loopback picks a free port, and the handler counts every post it receives.
        HttpServer gzip = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gzip.createContext("/", exchange -> {
            posts.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // A length of 0 means a chunked body of unknown size; closing the gzip stream writes
            // its trailer and ends the body.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                out.write("accepted 1".getBytes(StandardCharsets.UTF_8));
            }
        });
        gzip.start();
        String url = "http://localhost:" + gzip.getAddress().getPort() + "/logdata";
        try {
            new Thread(new HttpRequest(new HashMap<String, Object>(), url, handler, 7)).start();
            TestSupport.await(() -> answer[0] != null);
            assertEquals("accepted 1", answer[0].obj);
            // commit() writes synchronously, so the SoundTask started next already sees the new
            // logUrl.
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("logUrl", url).commit();
            AppUtils.globals.set(RuntimeEnvironment.getApplication());
            Thread log = new Thread(new SoundTask(new HashMap<String, String>()));
            log.start();
            log.join(3000);
            assertFalse("the log entry is not posted again", log.isAlive());
            // Two posts: one from HttpRequest and one from SoundTask, which must end within 3
            // seconds rather than post again.
            assertEquals(2, posts.get());
        } finally {
            gzip.stop(0);
        }
    }
}
