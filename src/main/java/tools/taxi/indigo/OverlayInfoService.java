/*
 * Floating button drawn over other apps that shows order counts and can be dragged. onStartCommand
 * reads counts and a mode from intent extras, recreates the overlay if needed and sets the
 * button's text and look. Mode 1 shows the overlay and holds a partial wake lock; mode 0 hides it
 * and releases the lock. onTouch moves the window while dragging and suppresses the click after a
 * drag, and a click opens MainActivity with the counts. The counts and last position are static,
 * so a new instance in the same process starts from them.
 */
package tools.taxi.indigo;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import android.support.v4.content.ContextCompat;

public class OverlayInfoService extends Service implements View.OnTouchListener, View.OnClickListener {
    final String serviceName = this.getClass().getName();
    /**
     * Each count changes only when its extra is present in a start intent.
     */
    private static int ordersCount = 0;
    private static int ordersOnTime = 0;
    private static int myOrdersCount = 0;

    private WindowManager windowManager;
    private Button infoButton;
    private View infoView;
    private View zeroSizeView = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Position of the button's top-left corner: on screen during a press, and once the press
     * ends as the window position, which recreating the overlay reuses.
     */
    private static int savedX = 0;
    private static int savedY = 0;
    /**
     * Offset from the finger to the button's top-left corner, taken at press time and added to the
     * finger position while dragging.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    /**
     * Set on release when the button ended more than 50 pixels from where the press began on
     * either axis; the click is then consumed.
     */
    private boolean moved;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.putExtra("OverlayInfo", true);
        intent.putExtra("OrdersCountInfo", ordersCount);
        intent.putExtra("OrdersCountOnTimeInfo", ordersOnTime);
        // A service is not an activity, so NEW_TASK is required to start an activity from it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getBaseContext().startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setTheme(R.style.AppTheme);
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        this.infoView = LayoutInflater.from(this).inflate(R.layout.p_informer, null);
        this.infoButton = infoView.findViewById(R.id.inform_button);
        this.infoButton.setOnTouchListener(this);
        this.infoButton.setOnClickListener(this);
        this.infoButton.setVisibility(View.VISIBLE);
        this.createOverlay();
    }

    private void createOverlay() {
        int displayType;
        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE serves
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            displayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            displayType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        try {
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    displayType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = savedX;
            params.y = savedY;
            windowManager.addView(this.infoView, params);
            // Zero-size view at the window origin, used to get the screen offset while dragging
            zeroSizeView = new View(this);
            WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    displayType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params2.gravity = Gravity.TOP | Gravity.LEFT;
            params2.x = 0;
            params2.y = 0;
            params2.width = 0;
            params2.height = 0;
            windowManager.addView(zeroSizeView, params2);
        } catch (Exception e) {
            // If the first addView throws, zeroSizeView stays null and the next start intent tries
            // createOverlay again.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing here ends the lock if the service is destroyed while mode 1 holds it.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // zeroSizeView is set only once infoView is attached.
        if (zeroSizeView != null) {
            this.windowManager.removeView(this.infoView);
            if (zeroSizeView != null)
                this.windowManager.removeView(zeroSizeView);
            zeroSizeView = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts a sticky service, changes nothing and keeps
        // START_STICKY.
        int result = START_STICKY;
        try {
            if (intent != null) {
                if(zeroSizeView == null)
                    createOverlay();
                if (intent.hasExtra("oMy")) {
                    myOrdersCount = intent.getIntExtra("oMy", myOrdersCount);
                }
                if (intent.hasExtra("oCurrent")) {
                    ordersCount = intent.getIntExtra("oCurrent", ordersCount);
                }
                if (intent.hasExtra("oOnTime")) {
                    ordersOnTime = intent.getIntExtra("oOnTime", ordersOnTime);
                }

                // The text is the current count, then a slash and the on-time count when both are
                // positive: 3 and 2 give 3/2, 0 and 2 give 2, 3 and 0 give 3, and two zeros give
                // an empty string.
                String text = "";
                if (ordersCount > 0)
                    text += ordersCount;
                if (ordersOnTime > 0) {
                    if (text.length() > 0)
                        text += "/";

                    text += ordersOnTime;
                }

                if (infoButton != null) {
                    // A positive myOrdersCount replaces that text with its own value in orange on
                    // pentogonal_1. Otherwise, empty text gets pentogonal0 with the text color
                    // left as it was, and any other text is indigo on pentogonal_2.
                    if (myOrdersCount > 0) {
                        infoButton.setBackgroundResource(R.drawable.pentogonal_1);
                        text = "" + myOrdersCount;
                        infoButton.setTextColor(ContextCompat.getColor(this, R.color.ORANGE));
                    } else {
                        if ("".equals(text)) {
                            infoButton.setBackgroundResource(R.drawable.pentogonal0);
                        } else {
                            infoButton.setTextColor(ContextCompat.getColor(this, R.color.indigo));
                            infoButton.setBackgroundResource(R.drawable.pentogonal_2);
                        }
                    }
                    Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
                    infoButton.setText(text);
                    infoButton.startAnimation(rotation);
                }

                // Without a mode extra, -1 leaves visibility and the wake lock as they were and
                // the result START_STICKY.
                int mode = intent.getIntExtra("mode", -1);
                if (mode == 0) {
                    if (this.infoView != null) {
                        this.infoView.setVisibility(View.GONE);
                    }
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    // START_NOT_STICKY lets the system leave the service stopped if it kills it
                    // while hidden.
                    result = START_NOT_STICKY;
                } else if (mode == 1) {
                    if (this.infoView != null) {
                        this.infoView.setVisibility(View.VISIBLE);
                    }
                    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    // The partial lock keeps the CPU running with the screen off. It has no
                    // timeout and is released by mode 0 or onDestroy. A held lock is kept as is.
                    if (wakeLock == null || !wakeLock.isHeld()) {
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EndlessInfoService::lock");
                        wakeLock.acquire();
                    }
                    result = START_STICKY;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only logs; the service and overlay keep running after the app's task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLogger.logTrace(serviceName, "onTaskRemoved in OverlayInfoService 350");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Both views must be attached; before that every event returns false and the button
        // handles it as usual.
        if (this.infoView != null && zeroSizeView != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Raw coordinates are screen-based; for example, a button at 100,300 pressed at
                // 130,320 gives an offset of -30,-20.
                float x = event.getRawX();
                float y = event.getRawY();
                moved = false;
                int[] topLeftLocationOnScreen = new int[2];
                if (infoView != null)
                    infoView.getLocationOnScreen(topLeftLocationOnScreen);
                savedX = topLeftLocationOnScreen[0];
                savedY = topLeftLocationOnScreen[1];
                touchOffsetX = savedX - x;
                touchOffsetY = savedY - y;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                int[] topLeftLocationOnScreen = new int[2];
                zeroSizeView.getLocationOnScreen(topLeftLocationOnScreen);
                System.out.println("topLeftY=" + topLeftLocationOnScreen[1]);
                System.out.println("originalY=" + savedY);
                float x = event.getRawX();
                float y = event.getRawY();
                final WindowManager.LayoutParams params = (WindowManager.LayoutParams) this.infoView.getLayoutParams();
                int newX = (int) (touchOffsetX + x);
                int newY = (int) (touchOffsetY + y);
                // The button's new screen corner minus the window origin gives window coordinates:
                // the finger at 230,420 with offset -30,-20 puts the corner at 200,400, and an
                // origin of 0,24 sets params to 200,376.
                params.x = newX - (topLeftLocationOnScreen[0]);
                params.y = newY - (topLeftLocationOnScreen[1]);
                windowManager.updateViewLayout(this.infoView, params);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                final int[] arr = new int[2];
                if (infoView != null) {
                    infoView.getLocationOnScreen(arr);
                }
                // Here savedX and savedY still hold the press position in screen coordinates;
                // movement of more than 50 pixels on either axis counts as a drag, so a small
                // jitter still clicks.
                if (Math.abs(arr[0] - savedX) > 50 || Math.abs(arr[1] - savedY) > 50) {
                    moved = true;
                }
                // The position is kept, less the window origin, for recreating the overlay.
                int[] origin = new int[2];
                zeroSizeView.getLocationOnScreen(origin);
                savedX = arr[0] - origin[0];
                savedY = arr[1] - origin[1];
                // Consuming the up event keeps the Button from performing its click after a drag;
                // returning false for the other events lets it track the press.
                if (moved)
                    return true;

            }
        }
        return false;
    }
}
