/*
 * Keeps a floating push-to-talk button in a system overlay window and turns its touches into
 * broadcasts. onCreate wires the button's touch and click to this service and adds two overlay
 * windows: the button and a zero-size anchor whose screen position converts screen coordinates
 * into layout coordinates. A down starts a 300 ms timer that sends a start broadcast unless the
 * finger drags first; a lift or cancel sends a release, and a click with no fired long press sends
 * a tap. Drags past 30 pixels move the window, and the static saved position is reused when the
 * window is added again. Start intents hide, show or release the button by their mode extra.
 */
package tools.taxi.indigo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Сервис для добавления кнопки микрофона на экран
 */
public class OverlayPttButtonService extends Service implements View.OnTouchListener, View.OnClickListener{

    private WindowManager windowManager;

    /**
     * Zero-size overlay pinned at the top left; its screen position is the origin of the overlay's
     * layout coordinates.
     */
    private View hiddenView = null;

    private View rootView = null;

    /**
     * Both reset on every down; moved is set once a drag passes the threshold, longPressFired once
     * the timed start has gone out, which suppresses the tap in onClick.
     */
    private boolean moved;
    private boolean longPressFired;

    private Timer longPressTimer;

    private CircleButton pttButton;

    // Расположение layout

    private static int savedX;

    /**
     * Static with savedX, so the last position outlives this service instance and is read by
     * addOverlayViews; between a down and the next up both hold the window's screen position, used
     * in MOVE as the drag-threshold origin.
     */
    private static int savedY;

    // Where on the button it was touched
    private float touchOffsetX;

    private float touchOffsetY;

    PttBroadcaster pttSender = new PttBroadcaster();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is skipped; mode 0, the default when the extra is missing, changes
        // nothing.
        if (intent!=null) {
            int pMode = intent.getIntExtra("mode", 0);

            switch (pMode) {
                case 20: // hide the button
                    if (rootView!=null){
                        rootView.setVisibility(View.GONE);
                    }
                    break;
                case 21: // show the button
                    if (rootView!=null) {
                        rootView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 22: // release the button
                    if (pttButton!=null) {
                        pttButton.animateToReleased();
                    }
                    break;
                default:
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        setTheme(R.style.AppTheme);
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        rootView = LayoutInflater.from(this).inflate(R.layout.p_pttbutton, null);
        pttButton = (CircleButton) rootView.findViewById(R.id.but_ptt);
        pttButton.setOnTouchListener(this);
        pttButton.setOnClickListener(this);
        pttButton.setVisibility(View.VISIBLE);
        addOverlayViews();
    }


    private void addOverlayViews() {

        final int LAYOUT_FLAG;
        // From Android 8.0 apps must use TYPE_APPLICATION_OVERLAY for such windows; earlier
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        try {
            // Not focusable, so the app underneath keeps key input and touches outside the button
            // reach the windows behind it.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = savedX;
            params.y = savedY;
            // If this addView throws, for example without overlay permission, hiddenView stays
            // null, so onTouch ignores touches and onDestroy removes nothing.
            windowManager.addView(rootView, params);
            hiddenView = new View(this);

            final WindowManager.LayoutParams hiddenParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            hiddenParams.gravity = Gravity.TOP | Gravity.LEFT;
            hiddenParams.x = 0;
            hiddenParams.y = 0;
            hiddenParams.width = 0;
            hiddenParams.height = 0;
            windowManager.addView(hiddenView, hiddenParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // The button delivers a click only when onTouch returned false for the lift, which happens
        // when no drag took place.
        if(!longPressFired) pttSender.sendPttTap();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (rootView == null || hiddenView == null ) {
            return false; // Overlay views are not attached
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Capture the touch offsets so we can re-position once movement starts
            final float x = event.getRawX();
            final float y = event.getRawY();

            moved = false;
            longPressFired = false;

            int[] location = new int[2];
            rootView.getLocationOnScreen(location);

            savedX = location[0];
            savedY = location[1];
            // Offset from touch to window corner: a window at screen (100, 400) touched at (130,
            // 420) gives (-30, -20), keeping the corner under the same spot of the finger.
            touchOffsetX = savedX - x;
            touchOffsetY = savedY - y;

            // Each down starts a new timer; if 300 ms pass with no drag or lift, startPttPress
            // sends the start broadcast from the timer thread.
            scheduleLongPress();

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            pttButton.animateToReleased();

            int[] location = new int[2];
            hiddenView.getLocationOnScreen(location);

            System.out.println("topLeftY="+location[1]);
            System.out.println("originalY="+savedY);

            final float x = event.getRawX();
            final float y = event.getRawY();

            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
            final int newX = (int) (touchOffsetX + x);
            final int newY = (int) (touchOffsetY + y);

            // Until the first drag step, moves under 30 pixels on both axes leave the window in
            // place and keep the long press pending; newX 150 against savedX 100 is 50 away and
            // starts a drag.
            if (Math.abs(newX - savedX) < 30 && Math.abs(newY - savedY) < 30 && !moved) {
                return false;
            }

            // Subtracting the anchor's screen position gives layout coordinates: newY 500 with the
            // anchor at screen y 60 puts params.y at 440.
            params.x = newX - (location[0]);
            params.y = newY - (location[1]);

            windowManager.updateViewLayout(rootView, params);
            moved = true;

        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            pttButton.animateToReleased();

            int[] location = new int[2];
            rootView.getLocationOnScreen(location);
            int[] origin = new int[2];
            hiddenView.getLocationOnScreen(origin);

            // Kept as layout coordinates, the form addOverlayViews places the button with.
            savedX = location[0] - origin[0];
            savedY = location[1] - origin[1];

            // A timer exists after every down, so each lift or cancel broadcasts a release, even
            // when no start was sent. The lock keeps a start that is already firing from
            // following the release.
            synchronized (this) {
                if (longPressTimer != null) {
                    longPressTimer.cancel();
                    pttSender.sendPttRelease();
                    longPressTimer = null;
                }
            }

            // Consuming the lift after a drag keeps the button from turning it into a click.
            if (moved) {
                return true;
            }
        }

        return false;
    }


    private void scheduleLongPress() {
        longPressTimer = new Timer();
        longPressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    startPttPress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 300);
    }

    /**
     * Synchronized with the release block in onTouch, so the start goes out only while no lift has
     * cleared the timer and no drag has begun.
     */
    private synchronized void startPttPress() {
        if (!moved && longPressTimer != null) {
            longPressFired = true;
            pttSender.sendPttStart();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancelling stops a start that is still pending; no release is broadcast here.
        if (longPressTimer != null) {
            longPressTimer.cancel();
        }
        // hiddenView is set only once rootView is attached.
        if (hiddenView!=null) {
            windowManager.removeView(rootView);
            windowManager.removeView(hiddenView);
            rootView = null;
        }
    }

    /**
     * Inner class, so sendBroadcast goes through this service; all three methods send the same
     * action and differ only in the action_ptt_button extra: 100 for start, 10 for release, 200
     * for tap.
     */
    public class PttBroadcaster {
        public PttBroadcaster() {
        }

        public void sendPttStart() {
            Intent intent = new Intent("taxi.tools.broadcastservisePTTButton");
            intent.putExtra("action_ptt_button", 100);
            sendBroadcast(intent);
        }

        public void sendPttRelease() {
            Intent intent = new Intent("taxi.tools.broadcastservisePTTButton");
            intent.putExtra("action_ptt_button", 10);
            sendBroadcast(intent);
        }

        public void sendPttTap() {
            Intent intent = new Intent("taxi.tools.broadcastservisePTTButton");
            intent.putExtra("action_ptt_button", 200);
            sendBroadcast(intent);
        }

    }


}
