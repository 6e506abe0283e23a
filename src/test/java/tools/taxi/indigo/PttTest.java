/*
 * Sends push-to-talk voice through a stub relay. The overlay PTT button drives the session in
 * MyIndigoService, while a second session built directly from CarListDialog acts as another
 * terminal on the same relay. The recorder shadow feeds a fixed sample pattern and the track
 * shadow collects everything played into played, so the tests compare bytes sent with bytes
 * played. Each frame the relay forwards starts with a type byte: type 1 carries voice, and type 2
 * is awaited after release.
 */
package tools.taxi.indigo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

import stubs.PttRelay;

@RunWith(RobolectricTestRunner.class)
public class PttTest {
    /**
     * Sample pattern the recorder repeats; the two loud values overflow 16 bits once doubled.
     */
    private static final short[] VOICE = {1000, 20000, -20000, -300};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Collects every byte written to an AudioTrack; writes are synchronized on played.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };
    private PttRelay relay;
    private CarListDialog otherTerminal;
    private View button;

    @Before
    public void setUp() throws Exception {
        if (MyIndigoService.ptt != null) MyIndigoService.ptt.stop(); // a session an earlier test left to another relay
        MyIndigoService.ptt = null;
        relay = new PttRelay(0);
        relay.start();
        // The session reads the relay address from settings, so this is written before
        // MyIndigoService starts.
        app.getSharedPreferences("settings", 0).edit().putString("pttHost", "localhost").putInt("pttPort", relay.port()).commit();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                // Fills the requested bytes with VOICE as little-endian 16-bit samples, starting
                // again from the first value on each read.
                ShortBuffer samples = ByteBuffer.wrap(audio, offset, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                for (int i = 0; samples.hasRemaining(); i++) samples.put(VOICE[i % VOICE.length]);
                try {
                    Thread.sleep(50); // a microphone delivers in real time
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
        Robolectric.buildService(MyIndigoService.class, new Intent(app, MyIndigoService.class).putExtra("task", "start"))
                .create().startCommand(0, 1);
        // Mode 21 shows the PTT overlay; its button is then found among the window manager's
        // views.
        Robolectric.buildService(OverlayPttButtonService.class, new Intent(app, OverlayPttButtonService.class).putExtra("mode", 21))
                .create().startCommand(0, 1);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (view.findViewById(R.id.but_ptt) != null) button = view.findViewById(R.id.but_ptt);
        otherTerminal = new CarListDialog();
        // The second terminal plays through the app's AudioManager; waiting for two terminals
        // ensures both sessions have joined the relay before a test starts.
        otherTerminal.attach(null, (AudioManager) app.getSystemService(Context.AUDIO_SERVICE), AudioManager.STREAM_MUSIC);
        otherTerminal.start("localhost", relay.port());
        TestSupport.await(() -> relay.terminals() == 2);
    }

    @After
    public void tearDown() throws Exception {
        otherTerminal.stop();
        // Clearing the static session and connection keeps the next test from reusing ones bound
        // to this relay.
        MyIndigoService.ptt.stop();
        MyIndigoService.ptt = null;
        MyIndigoService.connection.stop();
        MyIndigoService.connection = null;
        relay.stop();
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    @Test
    public void holdingTheButtonSendsVoiceThatAnotherTerminalPlays() throws Exception {
        assertEquals(View.VISIBLE, button.getRootView().getVisibility());
        touch(MotionEvent.ACTION_DOWN);
        // At least three frames reach the relay before release; a last frame of type 2 shows that
        // the release got through.
        TestSupport.await(() -> relay.forwarded.size() >= 3);
        touch(MotionEvent.ACTION_UP);
        TestSupport.await(() -> relay.forwarded.get(relay.forwarded.size() - 1)[0] == 2);
        byte[] name = relay.forwarded.get(0);
        // The first frame carries, after its type byte, the sender name аноним.
        assertEquals("аноним", new String(name, 1, name.length - 1));
        int voice = voiceBytes();
        TestSupport.await(() -> played.size() == voice);
        ShortBuffer samples = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // the recorder doubles the samples within the 16-bit range
        short[] first = new short[4];
        samples.get(first);
        // Each sample is doubled and clamped: 1000 becomes 2000, 20000 caps at 32767, -20000 at
        // -32768, and -300 becomes -600.
        assertArrayEquals(new short[] {2000, 32767, -32768, -600}, first);
        // Releasing the button starts OverlayPttButtonService with mode 22; other started services
        // are skipped.
        Intent released = shadowOf(app).getNextStartedService();
        while (released != null && released.getIntExtra("mode", 0) != 22) released = shadowOf(app).getNextStartedService();
        assertEquals(OverlayPttButtonService.class.getName(), released.getComponent().getClassName());
    }

    @Test
    public void voiceFromTheRelayIsPlayedAndATapReplaysIt() throws Exception {
        otherTerminal.startRecording();
        TestSupport.await(() -> relay.forwarded.size() >= 3);
        otherTerminal.stopRecording();
        TestSupport.await(() -> relay.forwarded.get(relay.forwarded.size() - 1)[0] == 2);
        int voice = voiceBytes();
        TestSupport.await(() -> played.size() == voice);
        // A tap on the PTT button replays the last received voice, so the played bytes double and
        // both halves match.
        touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        TestSupport.await(() -> played.size() == 2 * voice);
        byte[] all = played.toByteArray();
        assertArrayEquals(Arrays.copyOfRange(all, 0, voice), Arrays.copyOfRange(all, voice, 2 * voice));
    }

    private int voiceBytes() {
        int size = 0;
        // Sums the voice payloads of type-1 frames, without their type byte.
        for (byte[] frame : relay.forwarded) if (frame[0] == 1) size += frame.length - 1;
        assertTrue(size > 0);
        return size;
    }

    private void touch(int... actions) {
        for (int action : actions) button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSessionWhoseHostDoesNotResolveStops() {
        CarListDialog session = new CarListDialog();
        // The .invalid domain never resolves; start and stop must still return without throwing.
        session.start("relay.invalid", relay.port());
        session.stop();
    }
}
