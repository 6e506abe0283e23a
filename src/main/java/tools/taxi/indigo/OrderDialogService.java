/*
 * Shows incoming taxi orders one at a time as a floating overlay window with a map, the order
 * details and accept, decline or close controls, and reports each choice to the app as broadcasts.
 * Each start intent becomes a DialogState. The first is shown at once by showDialog, and later
 * ones wait in dialogQueue until hideDialogTryNext or an accept takes the next one. While a dialog
 * is up, fused location fixes and the orientation sensor move and rotate the cab marker, and
 * FetchRouteTask draws a route and reports its time and distance. Accepting an order that has a
 * time panel swaps in a second window from showTimeDialog, whose slot buttons send the chosen
 * minutes as the accept.
 */
package tools.taxi.indigo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.views.MapView;

public class OrderDialogService extends Service {
    /**
     * Task codes written into the "task_orderdialog" extra of the broadcasts OrderBroadcaster
     * sends, so the receiver can tell them apart: accept 500, close 200, route info 800, plain
     * speech 700, speech with horn 600, show time panel 300, timeout 400 and decline 100.
     */
    private static final int ACCEPT_ORDERID = 500;
    private static final int CLOSE_ORDERID = 200;
    private static final int INFO_ORDERID = 800;
    private static final int SEND_SPEECH = 700;
    private static final int SEND_SPEECH_PLUS = 600;
    private static final int SHOWTIME_ORDERID = 300;
    /**
     * Extra key that carries the spoken text in sendSpeech broadcasts; it is public so the
     * receiving side can read the same key.
     */
    public static final String SPEECH_TEXT = "TextToSpeech";
    private static final int TIMEOUT_ORDERID = 400;
    private static final int DECLINE_ORDERID = 100;
    /**
     * A new listener is built by each startLocationUpdates and unregistered by
     * stopLocationUpdates. sensorManager stays null until the first start, and stopLocationUpdates
     * tolerates that by catching the resulting exception.
     */
    private SensorEventListener sensorListener;
    /**
     * First-in, first-out list of dialogs that arrived while another was showing. onStartCommand
     * appends to it, and hideDialogTryNext and onAcceptClick take index 0. Every access, and every
     * swap of currentDialog that goes with it, happens while synchronized on this list.
     */
    ArrayList<DialogState> dialogQueue = new ArrayList<>();
    TextView headerText = null;
    /**
     * Pieces of the last timePanel value after splitting on "-", kept from the most recent
     * showTimeDialog.
     */
    String[] timeSlots;
    private ListView timesListView;
    WindowManager windowManager;
    /**
     * startLocationUpdates creates only one of the two client and callback pairs: HMS when it is
     * available, otherwise Google Play services. The other pair stays null, and
     * stopLocationUpdates checks for that before removing updates.
     */
    private com.google.android.gms.location.FusedLocationProviderClient mGoogleLocationClient = null;
    private com.google.android.gms.location.LocationCallback mGoogleLocationCallback = null;
    private FusedLocationProviderClient mHuaweiLocationClient = null;
    private LocationCallback mHuaweiLocationCallback = null;
    private LocationRequest mHuaweiLocationRequest = null;
    private com.google.android.gms.location.LocationRequest mLocationRequest = null;
    /**
     * mLastSensorHeading is the last compass heading applied to the cab. The sensor listener acts
     * only when a reading differs from it by more than 3 degrees. mSensorHeading is the latest raw
     * reading, and headingOffset is the sensor minus the GPS bearing, captured while the cab
     * moves.
     */
    private float mLastSensorHeading = 0.0f;
    private float mSensorHeading = 0.0f;
    private float headingOffset = 0.0f;

    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Best known cab fix. It starts with provider "Starting" and time 0, and each start intent
     * gives it coordinates and a bearing. Fixes that pass both isBetterLocation and
     * isMovedBeyondAccuracy replace it. Because its time is 0, the first real fix counts as much
     * newer.
     */
    private Location currentLocation = new Location("Starting");
    /**
     * Map inside the most recently built order dialog. handleLocation and the sensor listener use
     * it to move the cab marker, and rotateMapTo and animateMarkerTo project and rotate through
     * it.
     */
    MapView mapView = null;
    AutoResizeTextButton backButton = null;
    AutoResizeTextButton buttonFive = null;
    AutoResizeTextButton buttonFour = null;
    AutoResizeTextButton buttonOne = null;
    AutoResizeTextButton buttonSeven = null;
    AutoResizeTextButton buttonSix = null;
    AutoResizeTextButton buttonThree = null;
    AutoResizeTextButton buttonTwo = null;
    /**
     * The order on screen. While it is null, onStartCommand shows a new intent at once instead of
     * queuing it. Button handlers, timers, map overlays and sendTimeInfo all read or write it.
     */
    DialogState currentDialog = null;
    OrderBroadcaster broadcaster = new OrderBroadcaster();
    int[] cXY = new int[5];
    String message = "";
    MyNumberPicker numberPicker = null;
    SeekBar swipeBar = null;

    /**
     * Everything about one order dialog: the intent data read in onStartCommand, the views and map
     * overlays built by showDialog or showTimeDialog, its countdown, and the route time and
     * distance that sendTimeInfo stores so that a later accept can forward them.
     */
    public class DialogState {
        /**
         * Start id of the intent that created this dialog. It is handed to stopSelfResult when the
         * dialog ends, which stops the service only if no later start has arrived since.
         */
        int startId;

        private String message;
        /**
         * Taken from the "buttonmode" extra. Modes 0 and 1 offer accept and decline (mode 0 labels
         * decline as going back), mode 2 offers only close, and modes 3 and 4 offer only accept,
         * with mode 4 also accepting by itself when its timer runs out.
         */
        private int buttonMode;
        private float fontSize;
        /**
         * In modes 0, 1, 3 and 4 this picks plain tap buttons over the swipe button; mode 2
         * ignores it and always shows the swipe button.
         */
        boolean pressable;
        private Button acceptButton;
        private Button declineButton;
        private SwipeButton swipeButton;
        ScrollView scrollView;
        private org.osmdroid.views.overlay.Marker orderMarker;
        private org.osmdroid.views.overlay.Marker cabMarker;
        private org.osmdroid.views.overlay.Polyline pathLayer;
        View dialogView;
        String orderId = "";
        private CountDownTimer countDownTimer = null;
        /**
         * Comes from the "hSec" value. onTick rewrites it every second with the seconds left, so a
         * window rebuilt for the same order (time panel or reopen) starts its countdown from the
         * remaining time rather than the original.
         */
        int timeoutSeconds = 0;
        /**
         * Sent along with declines, and chooses between the plain and the horn speech broadcast in
         * showDialog.
         */
        boolean playHorn = false;
        /**
         * Both stay 0 until FetchRouteTask finishes and sendTimeInfo fills them; every accept path
         * then forwards them.
         */
        long accertTime = 0;
        long distanceToOrder = 0;
        /**
         * Taken from the "colored" value. The helpers below compare it ignoring case to pick the
         * background of the pickup text.
         */
        private String colorName = "";

        private boolean isYellow() {
            return "Yellow".equalsIgnoreCase(this.colorName);
        }

        private boolean isPurple() {
            return "purple".equalsIgnoreCase(this.colorName);
        }

        private boolean isOrange() {
            return "orange".equalsIgnoreCase(this.colorName);
        }

        private boolean isGreen() {
            return "green".equalsIgnoreCase(this.colorName);
        }

        private boolean isBlue() {
            return "blue".equalsIgnoreCase(this.colorName);
        }

        private boolean isRed() {
            return "red".equalsIgnoreCase(this.colorName);
        }
    }

    /**
     * Handles each fix from the location callbacks. A fix replaces currentLocation only when
     * isBetterLocation prefers it and it also lies further away than the two accuracies combined,
     * so jitter in place does not move the marker. Above 5 km/h the GPS bearing recalibrates the
     * compass offset; below that the fix takes the compass bearing from getBearing. For example, 2
     * m/s is 7.2 km/h, so the fix keeps its GPS bearing.
     */
    private void handleLocation(Location location) {
        StringBuilder sb = new StringBuilder();
        sb.append("New location: ");
        sb.append(location);
        if (isBetterLocation(location, this.currentLocation) && isMovedBeyondAccuracy(location, this.currentLocation)) {
            float speedKmh = location.getSpeed() * 3.6f;
            if (speedKmh > 5.0f) {
                setHeadingOffset(location.getBearing());
            } else {
                location.setBearing(getBearing());
            }
            this.currentLocation = location;
            if (this.mapView != null) {
                updateCabLocation(this.mapView, location.getLongitude(), this.currentLocation.getLatitude(), this.currentLocation.getBearing());
            }
            StringBuilder sb2 = new StringBuilder();
            sb2.append(" onlocate:");
            sb2.append(this.currentLocation.getBearing());
        }
    }

    /**
     * Puts the cab marker centred on its point with no info window and stores it in currentDialog,
     * where updateCabLocation and animateMarkerTo find it. It must run before any cab update for
     * this dialog, because updateCabLocation uses the stored marker.
     */
    private void drawCarMarker(MapView mapView, org.osmdroid.util.GeoPoint location) {
        this.currentDialog.cabMarker = new org.osmdroid.views.overlay.Marker(mapView);
        this.currentDialog.cabMarker.setPosition(location);
        this.currentDialog.cabMarker.setAnchor(0.5f, 0.5f);
        this.currentDialog.cabMarker.setIcon(ContextCompat.getDrawable(this, R.drawable.car_map));
        this.currentDialog.cabMarker.setDraggable(false);
        this.currentDialog.cabMarker.setInfoWindow(null);
        mapView.getOverlays().add(this.currentDialog.cabMarker);
        mapView.invalidate();
    }

    /**
     * The order marker is anchored at its bottom centre, so the pin tip sits on the point. It gets
     * no position here; updateOrderLocation animates it into place.
     */
    private void drawOrderMarker(MapView mapView) {
        this.currentDialog.orderMarker = new org.osmdroid.views.overlay.Marker(mapView);
        this.currentDialog.orderMarker.setAnchor(0.5f, 1.0f);
        this.currentDialog.orderMarker.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_marker_a));
        this.currentDialog.orderMarker.setDraggable(false);
        this.currentDialog.orderMarker.setInfoWindow(null);
        mapView.getOverlays().add(this.currentDialog.orderMarker);
        mapView.invalidate();
    }

    /**
     * Adds an empty polyline that FetchRouteTask fills later. It must exist before updatePathLine
     * hands it to the task.
     */
    private void addPathLayer(MapView mapView) {
        try {
            this.currentDialog.pathLayer = new org.osmdroid.views.overlay.Polyline();
            mapView.getOverlayManager().add(this.currentDialog.pathLayer);
        } catch (Exception e) {
            e.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append(" exception setPathLineLayer ");
            sb.append(e);
        }
    }

    /**
     * Builds and shows the overlay for currentDialog in this order: inflate the views, set up the
     * map and start location updates, wire the buttons for the mode, fill the texts from the
     * message, request speech, add the window and start the countdown. It is called from
     * onStartCommand, from queue advances and from reopenDialog. Each call inflates a fresh view,
     * so the caller must already have removed the previous window.
     */
    private void showDialog() {

        WindowManager.LayoutParams layoutparams;
        // A wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. It is released
        // straight away, and the window flags set further down keep the screen on while the dialog
        // shows.
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "InDiGo::dialogService");
        wakeLock.acquire();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        this.currentDialog.dialogView = View.inflate(getApplicationContext(), R.layout.p_current_order, null);
        this.currentDialog.dialogView.setTag("OrderDialogService");
        Display defaultDisplay = this.windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // Modes 0 and 2 get no countdown. The timeout is cleared here, before the speech flag and
        // the timer read it.
        if (this.currentDialog.buttonMode == 2 || this.currentDialog.buttonMode == 0) {
            this.currentDialog.timeoutSeconds = 0;
        }
        this.currentDialog.scrollView = this.currentDialog.dialogView.findViewById(R.id.scroll_card_order);
        this.currentDialog.swipeButton = (SwipeButton) this.currentDialog.dialogView.findViewById(R.id.pb_accept);
        // Width is the shorter screen side minus 10 px, so the swipe button fits in either
        // orientation; for example, a 1080×2340 screen gives 1070.
        this.currentDialog.swipeButton.setWidth(Math.min(screenWidth, screenHeight) - 10);
        this.currentDialog.acceptButton = (Button) this.currentDialog.dialogView.findViewById(R.id.pb_accept_press);
        this.currentDialog.declineButton = (Button) this.currentDialog.dialogView.findViewById(R.id.pb_disaccept_press);
        this.currentDialog.acceptButton.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        this.currentDialog.declineButton.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        TextView textView = this.currentDialog.dialogView.findViewById(R.id.txt_card_order_from);
        TextView txt_card_to = this.currentDialog.dialogView.findViewById(R.id.txt_card_order_to);
        TextView textCardAbout = this.currentDialog.dialogView.findViewById(R.id.txt_card_order_about);
        RatingBar ratingOrder = this.currentDialog.dialogView.findViewById(R.id.ratingBar);
        TextView tariffOption = this.currentDialog.dialogView.findViewById(R.id.txt_card_order_tariff_options);
        TextView costAboutDescript = this.currentDialog.dialogView.findViewById(R.id.txt_costAboutDescript);
        LinearLayout to_Layout = this.currentDialog.dialogView.findViewById(R.id.txt_card_to_layout);
        // A RatingBar's layered drawable holds the background, the secondary progress and the
        // progress as layers 0, 1 and 2, so filled stars come out gold and empty ones blue.
        LayerDrawable stars = (LayerDrawable) ratingOrder.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gold), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.pink), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.BLUE), PorterDuff.Mode.SRC_ATOP);
        this.mapView = this.currentDialog.dialogView.findViewById(R.id.openmapviewOrder);
        Rect rect = new Rect();


        String latitudeText = "0";
        String longitudeText = "0";
        this.currentDialog.dialogView.getWindowVisibleDisplayFrame(rect);
        LinearLayout.LayoutParams mapParams = (LinearLayout.LayoutParams) this.mapView.getLayoutParams();
        // The map takes four fifths of the visible frame height minus 20 px and the full width;
        // for example, a frame 1000 px tall gives 780.
        mapParams.height = ((rect.height() * 4) / 5) - 20;
        mapParams.width = rect.width();
        try {
            this.mapView.setLayoutParams(mapParams);
            this.mapView.setTileSource(AppUtils.tileSource);
            this.mapView.setTilesScaledToDpi(true);
            this.mapView.getZoomController().setVisibility(org.osmdroid.views.CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
            this.mapView.setMultiTouchControls(true);
            // Zoom is limited to levels 3 through 19 and starts at 16, before the route task zooms
            // to the path.
            this.mapView.setMaxZoomLevel(Double.valueOf(19.0d));
            this.mapView.setMinZoomLevel(Double.valueOf(3.0d));
            this.mapView.getController().setZoom(16.0d);
            Location loc = new Location("VIRTUAL");
            loc.setLatitude(0.0d);
            loc.setLongitude(0.0d);
            // The order point comes from "coordx" as latitude and "coordy" as longitude. Non-empty
            // "latitude" or "longitude" values replace them one by one.
            latitudeText = AppUtils.findCmdValue(this.currentDialog.message, "coordx");
            longitudeText = AppUtils.findCmdValue(this.currentDialog.message, "coordy");
            if (!AppUtils.findCmdValue(this.currentDialog.message, "latitude").equals("")) {
                latitudeText = AppUtils.findCmdValue(this.currentDialog.message, "latitude");
            }
            if (!AppUtils.findCmdValue(this.currentDialog.message, "longitude").equals("")) {
                longitudeText = AppUtils.findCmdValue(this.currentDialog.message, "longitude");
            }
            loc.setLatitude((float) AppUtils.toDouble(latitudeText));
            loc.setLongitude((float) AppUtils.toDouble(longitudeText));
            this.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint((float) AppUtils.toDouble(latitudeText), (float) AppUtils.toDouble(longitudeText)));
            this.mapView.invalidate();
            drawOrderMarker(this.mapView);
            // The cab marker is placed at the cab point even when it is still 0,0; it is animated
            // only when both coordinates are non-zero.
            drawCarMarker(this.mapView, new org.osmdroid.util.GeoPoint(this.currentLocation.getLatitude(), this.currentLocation.getLongitude()));
            addPathLayer(this.mapView);
            updateOrderLocation(this.mapView, loc);
            // Here and below, a zero latitude or a zero longitude is read as "no position".
            if (!(this.currentLocation.getLongitude() == 0.0d || this.currentLocation.getLatitude() == 0.0d)) {
                updateCabLocation(this.mapView, this.currentLocation.getLongitude(), this.currentLocation.getLatitude(), this.currentLocation.getBearing());
            }
            this.mapView.setVisibility(View.VISIBLE);
            // With a known order point, a route from the cab to the order is requested once for
            // this dialog; without one the map is hidden. Location updates start either way, so
            // the cab keeps being tracked.
            if (!(loc.getLongitude() == 0.0d || loc.getLatitude() == 0.0d)) {
                updatePathLine(this.currentDialog.orderId, this.mapView, loc, this.currentLocation.getLongitude(), this.currentLocation.getLatitude());
                startLocationUpdates();
            } else {
                this.mapView.setVisibility(View.GONE);
                startLocationUpdates();
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception on bild maps. coordLatitudeStr = ");
            sb.append(latitudeText);
            sb.append(" coordLongitudeStr =");
            sb.append(longitudeText);
            e.printStackTrace();
        }
        this.currentDialog.swipeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.currentDialog.fontSize);
        this.currentDialog.acceptButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.currentDialog.fontSize);
        this.currentDialog.declineButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.currentDialog.fontSize);
        // Accept cancels a running countdown first, so onFinish cannot fire after the choice. It
        // uses hideDialog rather than hideDialogTryNext because onAcceptClick either keeps
        // currentDialog for the time panel or advances the queue itself.
        this.currentDialog.acceptButton.setOnTouchListener(AppUtils.getTouchListener(this));
        this.currentDialog.acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (OrderDialogService.this.currentDialog.timeoutSeconds > 0 && OrderDialogService.this.currentDialog.countDownTimer != null) {
                    OrderDialogService.this.currentDialog.countDownTimer.cancel();
                }
                OrderDialogService.this.hideDialog();
                OrderDialogService.this.broadcaster.onAcceptClick(OrderDialogService.this.currentDialog.orderId, AppUtils.findCmdValue(OrderDialogService.this.currentDialog.message, "timePanel"), OrderDialogService.this.currentDialog.accertTime, OrderDialogService.this.currentDialog.distanceToOrder, OrderDialogService.this.currentDialog.message);
            }
        });
        this.currentDialog.declineButton.setOnTouchListener(AppUtils.getTouchListener(this));
        // Decline reports the order with its horn flag, then hideDialogTryNext stops location,
        // removes the window and shows the next queued order.
        this.currentDialog.declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (OrderDialogService.this.currentDialog.timeoutSeconds > 0 && OrderDialogService.this.currentDialog.countDownTimer != null) {
                    OrderDialogService.this.currentDialog.countDownTimer.cancel();
                }
                OrderDialogService.this.broadcaster.sendDecline(OrderDialogService.this.currentDialog.orderId, OrderDialogService.this.currentDialog.playHorn);
                OrderDialogService.this.hideDialogTryNext();
            }
        });
        // Modes 0 and 1 offer both choices, either as two tap buttons or as one swipe button,
        // depending on pressable.
        if (this.currentDialog.buttonMode == 1 || this.currentDialog.buttonMode == 0) {
            if (this.currentDialog.pressable) {
                this.currentDialog.acceptButton.setVisibility(View.VISIBLE);
                this.currentDialog.declineButton.setVisibility(View.VISIBLE);
                this.currentDialog.swipeButton.setVisibility(View.GONE);
            } else {
                this.currentDialog.acceptButton.setVisibility(View.GONE);
                this.currentDialog.declineButton.setVisibility(View.GONE);
                this.currentDialog.swipeButton.setVisibility(View.VISIBLE);
            }
            String declineText;
            String declinedText;
            if (this.currentDialog.buttonMode == 0) {
                declineText = "Назад";
                declinedText = "Назад к списку";
            } else {
                declineText = "Oтказаться";
                declinedText = "Oтказался";
            }
            this.currentDialog.declineButton.setText(declineText);
            // In these modes the swipe direction decides, matching the label: left accepts and
            // right declines. onSwipeStart stops the scroll view from taking over the drag, and
            // onTap hands touch back to it.
            this.currentDialog.swipeButton.setOnSwipeCallback(new SwipeButton.OnSwipeCallback() {
                public void onSwipeRight() {
                    if (OrderDialogService.this.currentDialog.timeoutSeconds > 0 && OrderDialogService.this.currentDialog.countDownTimer != null) {
                        OrderDialogService.this.currentDialog.countDownTimer.cancel();
                    }
                    OrderDialogService.this.broadcaster.sendDecline(OrderDialogService.this.currentDialog.orderId, OrderDialogService.this.currentDialog.playHorn);
                    OrderDialogService.this.hideDialogTryNext();
                }

                public void onSwipeLeft() {
                    if (OrderDialogService.this.currentDialog.timeoutSeconds > 0 && OrderDialogService.this.currentDialog.countDownTimer != null) {
                        OrderDialogService.this.currentDialog.countDownTimer.cancel();
                    }
                    OrderDialogService.this.hideDialog();
                    OrderDialogService.this.broadcaster.onAcceptClick(OrderDialogService.this.currentDialog.orderId, AppUtils.findCmdValue(OrderDialogService.this.currentDialog.message, "timePanel"), OrderDialogService.this.currentDialog.accertTime, OrderDialogService.this.currentDialog.distanceToOrder, OrderDialogService.this.currentDialog.message);
                }

                public void onSwipeStart() {
                    AppUtils.vibrate(OrderDialogService.this.getApplicationContext());
                    OrderDialogService.this.currentDialog.scrollView.requestDisallowInterceptTouchEvent(true);
                }

                public void onTap() {
                    OrderDialogService.this.currentDialog.scrollView.requestDisallowInterceptTouchEvent(false);
                }
            });
            this.currentDialog.swipeButton.setButtonPressText("<< сюда тяни << Принять\n" + declineText + " >> туда тяни >>").setButtonText("<< Принять <<\n>> " + declineText + " >>").setGradientColor1(ContextCompat.getColor(getApplicationContext(), R.color.button_swipe_color_right)).setGradientColor2(ContextCompat.getColor(getApplicationContext(), R.color.button_swipe_color_mid)).setGradientColor2Width(100).setGradientColor3(ContextCompat.getColor(getApplicationContext(), R.color.button_swipe_color_left)).setPostConfirmationRightColor(ContextCompat.getColor(getApplicationContext(), R.color.button_focused_color_start)).setLeftConfirmText("Принимаю заказ\n").setRightConfirmText(declinedText + "\n");
        }
        // Mode 2 only closes: a swipe either way or a tap sends a close for the order and moves on
        // to the next queued order.
        if (this.currentDialog.buttonMode == 2) {
            this.currentDialog.acceptButton.setVisibility(View.GONE);
            this.currentDialog.declineButton.setVisibility(View.GONE);
            this.currentDialog.swipeButton.setVisibility(View.VISIBLE);
            this.currentDialog.swipeButton.setOnSwipeCallback(new SwipeButton.OnSwipeCallback() {
                public void onSwipeRight() {
                    onTap();
                }

                public void onSwipeLeft() {
                    onTap();
                }

                public void onSwipeStart() {
                    AppUtils.vibrate(OrderDialogService.this.getApplicationContext());
                    OrderDialogService.this.currentDialog.scrollView.requestDisallowInterceptTouchEvent(true);
                }

                public void onTap() {
                    OrderDialogService.this.currentDialog.scrollView.requestDisallowInterceptTouchEvent(false);
                    if (OrderDialogService.this.currentDialog.timeoutSeconds > 0 && OrderDialogService.this.currentDialog.countDownTimer != null) {
                        OrderDialogService.this.currentDialog.countDownTimer.cancel();
                    }
                    OrderDialogService.this.broadcaster.sendClose(OrderDialogService.this.currentDialog.orderId);
                    OrderDialogService.this.hideDialogTryNext();
                }
            });
            this.currentDialog.swipeButton.setButtonPressText("Назад").setButtonText("Назад").setNormalDrawables(ContextCompat.getDrawable(getApplicationContext(), R.drawable.hbutton_normal), ContextCompat.getDrawable(getApplicationContext(), R.drawable.hbutton_pressed));
        }
        // Modes 3 and 4 only accept: a right swipe accepts and a left swipe does nothing. With
        // pressable set, only the accept button shows.
        if (this.currentDialog.buttonMode == 3 || this.currentDialog.buttonMode == 4) {
            if (this.currentDialog.pressable) {
                this.currentDialog.acceptButton.setVisibility(View.VISIBLE);
                this.currentDialog.declineButton.setVisibility(View.GONE);
                this.currentDialog.swipeButton.setVisibility(View.GONE);
            } else {
                this.currentDialog.acceptButton.setVisibility(View.GONE);
                this.currentDialog.declineButton.setVisibility(View.GONE);
                this.currentDialog.swipeButton.setVisibility(View.VISIBLE);
            }
            this.currentDialog.swipeButton.setOnSwipeCallback(new SwipeButton.OnSwipeCallback() {
                public void onSwipeRight() {
                    if (OrderDialogService.this.currentDialog.timeoutSeconds > 0 && OrderDialogService.this.currentDialog.countDownTimer != null) {
                        OrderDialogService.this.currentDialog.countDownTimer.cancel();
                    }
                    OrderDialogService.this.hideDialog();
                    OrderDialogService.this.broadcaster.onAcceptClick(OrderDialogService.this.currentDialog.orderId, AppUtils.findCmdValue(OrderDialogService.this.currentDialog.message, "timePanel"), OrderDialogService.this.currentDialog.accertTime, OrderDialogService.this.currentDialog.distanceToOrder, OrderDialogService.this.currentDialog.message);
                }

                public void onSwipeLeft() {
                }

                public void onSwipeStart() {
                    AppUtils.vibrate(OrderDialogService.this.getApplicationContext());
                    OrderDialogService.this.currentDialog.scrollView.requestDisallowInterceptTouchEvent(true);
                }

                public void onTap() {
                    OrderDialogService.this.currentDialog.scrollView.requestDisallowInterceptTouchEvent(false);
                }
            });
            this.currentDialog.swipeButton.setButtonPressText("<< Принимаю заказ >>").setButtonText("<< Принять заказ >>").setGradientColor1(ContextCompat.getColor(getApplicationContext(), R.color.button_swipe_color_left)).setGradientColor2(ContextCompat.getColor(getApplicationContext(), R.color.button_swipe_color_mid)).setGradientColor2Width(100).setGradientColor3(ContextCompat.getColor(getApplicationContext(), R.color.button_swipe_color_left)).setPostConfirmationRightColor(ContextCompat.getColor(getApplicationContext(), R.color.button_focused_color_start)).setPostConfirmationLeftColor(ContextCompat.getColor(getApplicationContext(), R.color.button_focused_color_start)).setRightConfirmText(">> Заказ принят >>").setLeftConfirmText("<< Заказ принят <<");
        }
        // The tariff table is reloaded from the database before the lookup. The name comes from
        // "payGroup" and "firstlocationpayid", and an empty pay id is passed as the text "null".
        AppUtils.tariffs.setTariffsPacket(AppUtils.database.read());
        String paygroup = AppUtils.findCmdValue(this.currentDialog.message, "payGroup");
        String payid = AppUtils.findCmdValue(this.currentDialog.message, "firstlocationpayid");
        if ("".equals(payid)) {
            payid = "null";
        }
        String tarif = AppUtils.tariffs.getTariffName(paygroup, payid);
        String city = AppUtils.findCmdValue(this.currentDialog.message, "city");
        String from = AppUtils.findCmdValue(this.currentDialog.message, "adrFrom");
        String to = AppUtils.findCmdValue(this.currentDialog.message, "adrTo");
        String mid = AppUtils.findCmdValue(this.currentDialog.message, "adrMid");
        String dist = AppUtils.findCmdValue(this.currentDialog.message, "dist");
        String timel = AppUtils.findCmdValue(this.currentDialog.message, "timeL");
        String info = AppUtils.findCmdValue(this.currentDialog.message, "info");
        String visibleTo = AppUtils.findCmdValue(this.currentDialog.message, "visibleTo");
        this.currentDialog.colorName = AppUtils.findCmdValue(this.currentDialog.message, "colored");
        String ratingbar = AppUtils.findCmdValue(this.currentDialog.message, "ratingBar");
        String ratingFillbar = AppUtils.findCmdValue(this.currentDialog.message, "ratingFillBar");
        String costadd = AppUtils.findCmdValue(this.currentDialog.message, "costadd");
        String tariffPower = AppUtils.findCmdValue(this.currentDialog.message, "tariffPower");
        long preCalc;
        // "preCalc" and "softCost" are parsed as whole numbers; a missing or non-numeric value
        // leaves 0, which formatPrice shows as no price.
        long preBackCalc = 0;
        try {
            preCalc = Long.valueOf(AppUtils.findCmdValue(this.currentDialog.message, "preCalc")).longValue();
        } catch (Exception ep) {
            ep.printStackTrace();
            preCalc = 0;
        }
        try {
            preBackCalc = Long.valueOf(AppUtils.findCmdValue(this.currentDialog.message, "softCost")).longValue();
        } catch (Exception eb) {
            eb.printStackTrace();
        }
        // "ratingBar" sets the number of stars and "ratingFillBar" how many are filled. An empty
        // "ratingBar" hides the bar.
        if ("".equals(ratingbar)) {
            ratingOrder.setVisibility(View.GONE);
        } else {
            ratingOrder.setVisibility(View.VISIBLE);
            int int1 = Integer.parseInt(ratingbar);
            ratingOrder.setNumStars(int1);
            ratingOrder.setRating((float) AppUtils.toDouble(ratingFillbar));
            ratingOrder.setIsIndicator(true);
        }
        // The added cost is given in hundredths and shown in whole units: "15000" becomes "
        // +150р.". "0" or empty hides it, and a non-numeric value is kept as received.
        if ("".equals(costadd) || "0".equals(costadd)) {
            costadd = "";
        } else {
            try {
                costadd = " +" + (Long.valueOf(costadd).longValue() / 100) + "р.";
            } catch (Exception ec) {
                ec.printStackTrace();
            }
        }
        // The multiplier is shown only above 1.01. For example, "1.5" becomes " х1.5", and in a
        // locale whose decimal separator is a comma the comma is swapped for a dot. "1.0" shows
        // nothing.
        if ("".equals(tariffPower) || "0".equals(tariffPower)) {
            tariffPower = "";
        } else {
            try {
                float tP = Float.valueOf(tariffPower).floatValue();
                if (((double) tP) > 1.01d) {
                    tariffPower = " х" + String.format(Locale.getDefault(), "%1$,.1f", tP).replace(",", ".");
                } else {
                    tariffPower = "";
                }
            } catch (Exception ec2) {
                ec2.printStackTrace();
            }
        }
        // The tariff line shows when either part is non-empty; the two parts are joined with a
        // tab.
        if (!"".equals(costadd) || !"".equals(tariffPower)) {
            tariffOption.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.currentDialog.fontSize);
            tariffOption.setVisibility(View.VISIBLE);
            tariffOption.setText(costadd + " \t " + tariffPower);
            SpannableString abt = new SpannableString(tariffOption.getText());
            abt.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, tariffOption.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            abt.setSpan(new StyleSpan(Typeface.BOLD), 0, tariffOption.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            tariffOption.setText(abt);
        } else {
            tariffOption.setVisibility(View.GONE);
        }
        // The price line shows the minimum price when there is one, otherwise the approximate one,
        // and is hidden when formatPrice returns empty.
        if ("".equals(formatPrice(preCalc, preBackCalc))) {
            costAboutDescript.setVisibility(View.GONE);
        } else {
            costAboutDescript.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.currentDialog.fontSize);
            costAboutDescript.setVisibility(View.VISIBLE);
            costAboutDescript.setText(formatPrice(preCalc, preBackCalc));
            SpannableString abt = new SpannableString(costAboutDescript.getText());
            abt.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, costAboutDescript.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            abt.setSpan(new StyleSpan(Typeface.BOLD), 0, costAboutDescript.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            costAboutDescript.setText(abt);
        }
        String hideInfo;
        try {
            hideInfo = AppUtils.findCmdValue(this.currentDialog.message, "hInfo");
        } catch (Exception e3) {
            StringBuilder sb3 = new StringBuilder();
            sb3.append("Exception totextadrHideInfo = Util.FindCMDValue(currentD.msgOrder, hInfo); ");
            sb3.append(e3);
            hideInfo = "";
        }
        String pickupText;
        if (!"".equals(city)) {
            pickupText = city + " " + from;
        } else {
            pickupText = "" + from;
        }
        // The pickup time is parsed first as "dd.MM.yyyy HH:mm", then as an ISO local time. Times
        // less than 12 hours (43,200,000 ms) ahead, past times included, show only HH:mm; later
        // ones also show the date. For example, 18:00 tomorrow seen at 09:00 today is 33 hours
        // ahead and gets its date.
        if (!"".equals(timel)) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT);
                Date sdate = null;
                try {
                    sdate = simpleDateFormat.parse(timel);
                } catch (Exception e4) {
                    simpleDateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
                    sdate = simpleDateFormat.parse(timel);
                }
                Calendar cal_ord = Calendar.getInstance();
                cal_ord.setTime(sdate);
                if (cal_ord.getTimeInMillis() - AppUtils.currentTimeMillis() < 43200000) {
                    simpleDateFormat.applyPattern("HH:mm");
                    timel = simpleDateFormat.format(sdate);
                } else {
                    simpleDateFormat.applyPattern("HH:mm (dd.MM.yyyy)");
                    timel = simpleDateFormat.format(sdate);
                }
            } catch (Exception e5) {
                // an unparsable time is shown as received
            }
            pickupText = "Заказ на " + timel + "\r\n" + pickupText;
        }
        // The resulting order is the "hInfo" line first, then the time line, then city and pickup
        // address.
        if (!"".equals(hideInfo)) {
            pickupText = hideInfo + "\n" + pickupText;
        }
        SpannableString ss = new SpannableString(pickupText);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ss.toString().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(ss);
        String addCompleteAddr = pickupText + "\n";
        // "/n" (slash, then n) separates the pieces of the about block. They are split apart for
        // display and turned into ", " for speech. For example, dist "3.2" with empty info gives
        // "3.2 км/nТариф: " followed by the tariff name.
        String addOtherInfo = ("".equals(dist) ? "" : dist + " км") + info;
        // Destination and stops are shown only when "visibleTo" is "1"; otherwise the destination
        // row is hidden.
        if ("1".equals(visibleTo)) {
            if (!"".equals(to)) {
                addCompleteAddr = addCompleteAddr + "\n куда: " + to;
                to_Layout.setVisibility(View.VISIBLE);
                txt_card_to.setText(to);
                SpannableString ssTo = new SpannableString(txt_card_to.getText());
                ssTo.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, txt_card_to.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                ssTo.setSpan(new StyleSpan(Typeface.BOLD), 0, txt_card_to.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                txt_card_to.setText(ssTo);
            } else {
                txt_card_to.setText("");
            }
            if (!"".equals(mid)) {
                addOtherInfo = addOtherInfo + "/nчерез: " + mid;
            }
        } else {
            to_Layout.setVisibility(View.GONE);
        }
        String addOtherInfo2 = addOtherInfo + "/nТариф: " + tarif;
        String allInfo = addCompleteAddr + addOtherInfo2;
        // Without the horn, the full address and about text is spoken. With the horn, only the
        // pickup text is spoken, together with whether a countdown is running.
        if (this.broadcaster != null) {
            if (!this.currentDialog.playHorn) {
                StringBuilder sb4 = new StringBuilder();
                sb4.append(allInfo);
                sb4.append("");
                this.broadcaster.sendSpeech(this.currentDialog.playHorn, sb4.toString().replace("/n", ", ").replace(">", "").replace("\\n", ","), false);
            } else {
                this.broadcaster.sendSpeech(this.currentDialog.playHorn, pickupText.replace("/n", ", ").replace(">", "").replace("\\n", ","), this.currentDialog.timeoutSeconds > 0);
            }
        }
        String[] aboutLines = addOtherInfo2.split("/n");
        textCardAbout.setText("");
        textCardAbout.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.currentDialog.fontSize);
        txt_card_to.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.currentDialog.fontSize);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.currentDialog.fontSize + 1.0f);
        // Known colour names give the pickup text a fixed background; any other value leaves the
        // layout's own background.
        if (this.currentDialog.isRed()) {
            textView.setBackgroundColor(Color.parseColor("#D32F2F"));
        } else if (this.currentDialog.isGreen()) {
            textView.setBackgroundColor(Color.parseColor("#2E7D32"));
        } else if (this.currentDialog.isBlue()) {
            textView.setBackgroundColor(Color.parseColor("#283593"));
        } else if (this.currentDialog.isOrange()) {
            textView.setBackgroundColor(Color.parseColor("#D84315"));
        } else if (this.currentDialog.isPurple()) {
            textView.setBackgroundColor(Color.parseColor("#8E24AA"));
        } else if (this.currentDialog.isYellow()) {
            textView.setBackgroundColor(Color.parseColor("#ffcc00"));
        }
        // Each non-empty piece of the about block becomes its own line.
        for (int i = 0; i <= aboutLines.length - 1; i++) {
            if (!"".equals(aboutLines[i])) {
                textCardAbout.setText(textCardAbout.getText() + aboutLines[i] + "\n");
            }
        }
        SpannableString ssc_about = new SpannableString(textCardAbout.getText());
        ssc_about.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, textCardAbout.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ssc_about.setSpan(new StyleSpan(Typeface.BOLD), 0, textCardAbout.getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textCardAbout.setText(ssc_about);
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY, and TYPE_PHONE before
        // that. The flags show the window over the lock screen and turn the screen on and keep it
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.RGBA_8888);
        } else {
            layoutparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.RGBA_8888);
        }
        layoutparams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        layoutparams.setTitle("Order Dialog Average");
        this.currentDialog.dialogView.setVisibility(View.VISIBLE);
        // If the window cannot be added, for example without permission to draw overlays, the
        // order is declined at once.
        try {
            this.windowManager.addView(this.currentDialog.dialogView, layoutparams);
        } catch (Exception ex) {
            this.broadcaster.sendDecline(this.currentDialog.orderId, this.currentDialog.playHorn);
            StringBuilder sb5 = new StringBuilder();
            sb5.append("Exception on add layout");
            sb5.append(ex);
            // The declined order ends here, so the next start shows its own order.
            stopLocationUpdates();
            this.currentDialog = null;
            return;
        }
        this.windowManager.updateViewLayout(this.currentDialog.dialogView, layoutparams);
        // The countdown runs for the remaining seconds and ticks once a second; it is started only
        // when the timeout is positive.
        if (this.currentDialog.timeoutSeconds > 0) {
            // The dialog is captured here so that onFinish can check whether currentDialog is
            // still this order before it advances the queue.
            DialogState dialogState2 = this.currentDialog;
            final long j = (long) (this.currentDialog.timeoutSeconds * 1000);
            dialogState2.countDownTimer = new CountDownTimer(j, 1000) {
                public void onFinish() {
                    String str = "Order Dialog Fail 1:";
                    try {
                        // When time runs out, mode 4 accepts with an empty time panel, so no time
                        // picker opens, and the accept moves on to the next queued order. All other
                        // modes report a timeout and then try the next queued order.
                        if (OrderDialogService.this.currentDialog.buttonMode != 4) {
                            OrderDialogService.this.broadcaster.sendTimeout(OrderDialogService.this.currentDialog.orderId);
                        } else {
                            OrderDialogService.this.hideDialog();
                            OrderDialogService.this.broadcaster.onAcceptClick(OrderDialogService.this.currentDialog.orderId, "", OrderDialogService.this.currentDialog.accertTime, OrderDialogService.this.currentDialog.distanceToOrder, OrderDialogService.this.currentDialog.message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        StringBuilder sb = new StringBuilder();
                        sb.append(str);
                        sb.append(e);
                    }
                    try {
                        if (OrderDialogService.this.currentDialog == dialogState2) OrderDialogService.this.hideDialogTryNext();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("Order Dialog Fail 2:");
                        sb2.append(ex);
                    }
                }

                // Shows the seconds left, minus one; for a 30 s timer the first tick at about
                // 29,990 ms rounds to 30 and shows 29. timeoutSeconds keeps the rounded value, 30
                // here, for any window rebuilt for this order.
                public void onTick(long j) {
                    try {
                        if (OrderDialogService.this.currentDialog.buttonMode == 3 || OrderDialogService.this.currentDialog.buttonMode == 4) {
                            SwipeButton swipeButton = OrderDialogService.this.currentDialog.swipeButton;
                            StringBuilder sb = new StringBuilder();
                            sb.append("<< Принять заказ (");
                            sb.append(((int) Math.round(((double) j) / 1000.0d)) - 1);
                            sb.append(") >>");
                            swipeButton.updateText(sb.toString());
                        } else {
                            SwipeButton swipeButton2 = OrderDialogService.this.currentDialog.swipeButton;
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("<< сюда тяни << принять\n");
                            sb2.append(((int) Math.round(((double) j) / 1000.0d)) - 1);
                            sb2.append("\nотказаться >> туда тяни >>");
                            swipeButton2.updateText(sb2.toString());
                        }
                        Button acceptButton = OrderDialogService.this.currentDialog.acceptButton;
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("Принять заказ\n(");
                        sb3.append(((int) Math.round(((double) j) / 1000.0d)) - 1);
                        sb3.append(")");
                        acceptButton.setText(sb3.toString());
                        OrderDialogService.this.currentDialog.timeoutSeconds = (int) Math.round(((double) j) / 1000.0d);
                    } catch (Exception e) {
                        StringBuilder sb4 = new StringBuilder();
                        sb4.append("Exception CountDownTimer onTick:");
                        sb4.append(e);
                        e.printStackTrace();
                    }
                }
            };
            if (this.currentDialog.countDownTimer != null) {
                this.currentDialog.countDownTimer.start();
            }
        }
    }

    /**
     * Each row holds one slot as two buttons: the left one sends its minutes and the right one its
     * end minutes, each as minutes × 60 in an accept. Either click then ends the time dialog and
     * advances the queue through dismissOnTimeAccept.
     */
    class TimeSlotAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<TimeSlot> slots = new ArrayList<>();

        private class SlotViewHolder {
            protected Button endButton;
            protected Button startButton;
        }

        public TimeSlotAdapter(Context context, ArrayList<TimeSlot> slots) {
            this.context = context;
            this.slots = slots;
        }

        public int getCount() {
            return this.slots.size();
        }

        public Object getItem(int position) {
            return this.slots.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Giving each position its own view type makes the ListView recycle a row only into the
         * same position, so a right button hidden for a labelled slot never turns up on a plain
         * slot.
         */
        public int getViewTypeCount() {
            return getCount();
        }

        public int getItemViewType(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup arg2) {
            View rowView;
            final SlotViewHolder viewHolder;
            if (view == null) {
                viewHolder = new SlotViewHolder();
                rowView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.timepicker_item, null, true);
                viewHolder.startButton = rowView.findViewById(R.id.but_left_item);
                viewHolder.endButton = rowView.findViewById(R.id.but_right_item);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (SlotViewHolder) view.getTag();
                rowView = view;
            }
            // A labelled slot, the preferred pickup time, shows its label; a plain slot shows its
            // minutes.
            if ("".equals(this.slots.get(position).getLabel())) {
                viewHolder.startButton.setText(String.valueOf(this.slots.get(position).getMinutes()) + "\n мин ");
            } else {
                viewHolder.startButton.setText(String.valueOf("\n" + this.slots.get(position).getLabel()) + "\n");
            }
            // The row position is stored on the button so the click reads the slot it was built
            // for.
            viewHolder.startButton.setTag(R.integer.btn_plus_pos, Integer.valueOf(position));
            viewHolder.startButton.setOnTouchListener(AppUtils.getTouchListener(OrderDialogService.this.getApplicationContext()));
            final SlotViewHolder holderCopy = viewHolder;
            viewHolder.startButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Integer pos = (Integer) holderCopy.startButton.getTag(R.integer.btn_plus_pos);
                    // For example, a 15-minute slot sends 900.
                    OrderDialogService.this.broadcaster.sendAccept(OrderDialogService.this.currentDialog.orderId, (long) (TimeSlotAdapter.this.slots.get(pos.intValue()).getMinutes() * 60), OrderDialogService.this.currentDialog.distanceToOrder, OrderDialogService.this.currentDialog.message);
                    OrderDialogService.this.dismissOnTimeAccept();
                }
            });
            // A labelled slot has no second choice, so its right button is hidden.
            if ("".equals(this.slots.get(position).getLabel())) {
                viewHolder.endButton.setText(String.valueOf(this.slots.get(position).getEndMinutes()) + "\n мин ");
            } else {
                viewHolder.endButton.setVisibility(View.GONE);
            }
            viewHolder.endButton.setTag(R.integer.btn_minus_pos, Integer.valueOf(position));
            viewHolder.endButton.setOnTouchListener(AppUtils.getTouchListener(OrderDialogService.this.getApplicationContext()));
            viewHolder.endButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Integer pos = (Integer) holderCopy.endButton.getTag(R.integer.btn_minus_pos);
                    OrderDialogService.this.broadcaster.sendAccept(OrderDialogService.this.currentDialog.orderId, (long) (TimeSlotAdapter.this.slots.get(pos.intValue()).getEndMinutes() * 60), OrderDialogService.this.currentDialog.distanceToOrder, OrderDialogService.this.currentDialog.message);
                    OrderDialogService.this.dismissOnTimeAccept();
                }
            });
            return rowView;
        }
    }

    /**
     * One choice in the time panel: minutes and end minutes are two offers in minutes. A non-empty
     * label marks the single preferred-time slot built from "timeL".
     */
    class TimeSlot {

        private int minutes = 0;

        private int endMinutes = 0;

        private String label = "";

        public int getMinutes() {
            return this.minutes;
        }

        public int getEndMinutes() {
            return this.endMinutes;
        }

        public String getLabel() {
            return this.label;
        }

        public void setMinutes(int i) {
            this.minutes = i;
        }

        public void setEndMinutes(int i) {
            this.endMinutes = i;
        }

        public void setLabel(String str) {
            this.label = str;
        }
    }

    /**
     * Draws the route between the cab and the order. publishProgress first draws a straight red
     * line between the two points on the UI thread. The background step asks OsrmRouter for the
     * route steps, and onPostExecute redraws them in blue and reports their summed time and
     * distance through sendTimeInfo.
     */
    class FetchRouteTask extends AsyncTask<String, Integer, String> {
        LinkedList<LocationSample> routeSteps;
        MapView mapView;
        List<org.osmdroid.util.GeoPoint> points;
        org.osmdroid.views.overlay.Polyline pathLayer;
        String orderId;
        OrderBroadcaster broadcaster;

        public FetchRouteTask(String orderId, OrderBroadcaster orderBroadcaster, MapView mapView, List<org.osmdroid.util.GeoPoint> points, org.osmdroid.views.overlay.Polyline pathOverlay) {
            this.mapView = mapView;
            this.points = points;
            this.pathLayer = pathOverlay;
            this.orderId = orderId;
            this.broadcaster = orderBroadcaster;
        }

        /**
         * Needs at least two points, cab first and order second. Each is written as longitude,latitude, and
         * the two are joined with ";".
         */
        protected String doInBackground(String... strArr) {
            // Posting progress before the route request gives an immediate straight line while the
            // route is being built.
            publishProgress(new Integer[]{Integer.valueOf(0)});
            StringBuilder sb = new StringBuilder();
            sb.append(this.points.get(0).getLongitude());
            sb.append(",");
            sb.append(this.points.get(0).getLatitude());
            sb.append(";");
            sb.append(this.points.get(1).getLongitude());
            sb.append(",");
            sb.append(this.points.get(1).getLatitude());
            this.routeSteps = OsrmRouter.buildRoute(sb.toString());
            return "+";
        }

        /**
         * The points list passed in is cleared and refilled with the route steps, so the polyline
         * and the bounding box follow the road. Any failure here, such as a route that came back
         * empty, is caught and leaves the red line in place.
         */
        protected void onPostExecute(String str) {
            try {
                if (str.equals("+")) {
                    double lengthD = 0.0d;
                    double durationD = 0.0d;
                    this.points.clear();
                    for (int i = 0; i < this.routeSteps.size(); i++) {
                        this.points.add(new org.osmdroid.util.GeoPoint(this.routeSteps.get(i).getLatitude(), this.routeSteps.get(i).getLongitude()));
                        durationD += this.routeSteps.get(i).getDuration();
                        lengthD += this.routeSteps.get(i).getDistance();
                    }
                    this.pathLayer.setPoints(this.points);
                    this.pathLayer.setColor(Color.BLUE);
                    org.osmdroid.util.BoundingBox bbPathBox = org.osmdroid.util.BoundingBox.fromGeoPoints(this.points);
                    AppUtils.zoomToBoundingBox(this.mapView, bbPathBox, true, 100);
                    StringBuilder sb = new StringBuilder();
                    sb.append("2: ");
                    sb.append(bbPathBox.toString());
                    this.mapView.invalidate();
                    // Ten is added to the summed step durations; for example, steps of 120 and 180
                    // give 310. Distance is the rounded sum of the step distances.
                    this.broadcaster.sendTimeInfo(this.orderId, 10 + Math.round(durationD), Math.round(lengthD));
                }
            } catch (Exception e) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Exception on post execute route ");
                sb2.append(e);
            }
        }

        /**
         * Styles the polyline as an anti-aliased red stroke and zooms to the two points without
         * animation.
         */
        protected void onProgressUpdate(Integer... numArr) {
            this.pathLayer.setPoints(this.points);
            this.pathLayer.setColor(Color.RED);
            this.pathLayer.getPaint().setStyle(Paint.Style.STROKE);
            this.pathLayer.getPaint().setAntiAlias(true);
            org.osmdroid.util.BoundingBox bbPathBox = org.osmdroid.util.BoundingBox.fromGeoPoints(this.points);
            StringBuilder xy0 = new StringBuilder();
            xy0.append("1: ");
            xy0.append(this.mapView.getHeight());
            xy0.append(" , ");
            xy0.append(bbPathBox.toString());
            AppUtils.zoomToBoundingBox(this.mapView, bbPathBox, false, 100);
            this.mapView.invalidate();
        }
    }

    /**
     * Empties the queue when the service is created, so a new instance starts with no pending
     * dialogs.
     */
    public void onCreate() {
        super.onCreate();
        this.dialogQueue.clear();
    }

    /**
     * Turns one start intent into a DialogState. It also overwrites the cab position and bearing
     * with the values the caller sent, then shows the dialog at once if none is showing, or queues
     * it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent and so no order.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        DialogState newDialog = new DialogState();
        newDialog.startId = startId;
        newDialog.message = intent.getStringExtra("message");
        newDialog.orderId = AppUtils.findCmdValue(newDialog.message, "id");
        newDialog.buttonMode = intent.getIntExtra("buttonmode", 0);
        newDialog.fontSize = intent.getFloatExtra("FontSize", 10.0f);
        newDialog.pressable = intent.getBooleanExtra("pressable_button", false);
        this.currentLocation.setLongitude(intent.getDoubleExtra("CabLongitude", 0.0d));
        this.currentLocation.setLatitude(intent.getDoubleExtra("CabLatitude", 0.0d));
        this.currentLocation.setBearing(intent.getFloatExtra("CabBearing", 0.0f));
        // "hSec" gives the countdown: empty or "0" means none, and a value that cannot be parsed
        // falls back to 30 seconds.
        String timeout = AppUtils.findCmdValue(newDialog.message, "hSec");
        if (!"".equals(timeout) && !"0".equals(timeout)) {
            try {
                newDialog.timeoutSeconds = Integer.valueOf(timeout).intValue();
            } catch (Exception e) {
                newDialog.timeoutSeconds = 30;
            }
        } else {
            newDialog.timeoutSeconds = 0;
        }
        newDialog.playHorn = intent.getBooleanExtra("PlayHorn", false);
        StringBuilder sb = new StringBuilder();
        sb.append("OrderDialogService: ");
        sb.append(newDialog.message);
        // The check of currentDialog and the decision to show or queue happen under the queue
        // lock, so a queue advance cannot slip between them.
        synchronized (this.dialogQueue) {
            try {
                if (this.currentDialog == null) {
                    this.currentDialog = newDialog;
                    showDialog();
                } else {
                    this.dialogQueue.add(newDialog);
                }
            } catch (Exception e2) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Exception on adding dialog list ");
                sb2.append(e2);
                e2.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces the order window with a list of pickup-time choices for the same order. It is
     * called from onAcceptClick after the order window has been removed. It reuses currentDialog,
     * so its countdown starts from the seconds left and its slot buttons send the accept.
     */
    private void showTimeDialog() {
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "InDiGo::dialogService");
        wakeLock.acquire();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        this.currentDialog.dialogView = View.inflate(getApplicationContext(), R.layout.p_current_order_accept3, null);
        StringBuilder sb = new StringBuilder();
        sb.append("OrderDialogService");
        sb.append(AppUtils.findCmdValue(this.currentDialog.message, "adrFrom"));
        this.currentDialog.dialogView.setTag(sb.toString());
        this.headerText = this.currentDialog.dialogView.findViewById(R.id.or_VrPod3);
        this.timesListView = this.currentDialog.dialogView.findViewById(R.id.list_times);
        this.backButton = this.currentDialog.dialogView.findViewById(R.id.pb_back_93);
        this.headerText.setLayoutParams(MainActivity.scaleLayoutParams(this.headerText.getLayoutParams()));
        this.headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.scaleValue(this.headerText.getTextSize()));
        this.timesListView.setLayoutParams(MainActivity.scaleLayoutParams(this.timesListView.getLayoutParams()));
        this.backButton.setLayoutParams(MainActivity.scaleLayoutParams(this.backButton.getLayoutParams()));
        this.backButton.refitText();
        // Slots come from the preferred time in "timeL" when it can be parsed; otherwise they come
        // from the "timePanel" value.
        String timePanel = AppUtils.findCmdValue(this.currentDialog.message, "timePanel");
        String prefTime = AppUtils.findCmdValue(this.currentDialog.message, "timeL");
        ArrayList<TimeSlot> slots = new ArrayList<>();
        Date sdate = null;
        // Three patterns are tried in turn: "dd.MM.yyyy HH:mm", ISO local time and plain "HH:mm".
        // If none matches, prefTime is emptied and the panel path below builds the slots.
        if (!"".equals(prefTime)) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT);
                try {
                    sdate = simpleDateFormat.parse(prefTime);
                } catch (Exception e) {
                    simpleDateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
                    try {
                        sdate = simpleDateFormat.parse(prefTime);
                    } catch (Exception e1) {
                        simpleDateFormat.applyPattern("HH:mm");
                        try {
                            sdate = simpleDateFormat.parse(prefTime);
                        } catch (Exception e2) {
                            prefTime = "";
                        }
                    }
                }
                if (!"".equals(prefTime)) {
                    Calendar cal_ord = Calendar.getInstance();
                    cal_ord.setTime(sdate);
                    long sdateTime = cal_ord.getTimeInMillis();
                    if (sdateTime - AppUtils.currentTimeMillis() < 43200000) {
                        simpleDateFormat.applyPattern("HH:mm");
                        prefTime = simpleDateFormat.format(sdate);
                    } else {
                        simpleDateFormat.applyPattern("HH:mm (dd.MM.yyyy)");
                        prefTime = simpleDateFormat.format(sdate);
                    }
                    TimeSlot tPr = new TimeSlot();
                    // The single preferred slot holds the minutes from now until that time; for
                    // example, a pickup 45 minutes away gives a slot whose button sends 2700.
                    tPr.setMinutes((int) ((sdateTime - AppUtils.currentTimeMillis()) / 60000));
                    tPr.setEndMinutes(0);
                    tPr.setLabel(" В " + prefTime + " ");
                    slots.add(tPr);
                }
            } catch (Exception e3) {
                slots.clear();
                e3.printStackTrace();
                prefTime = "";
            }
        }
        // The panel is a "-"-separated list read in pairs, each pair becoming one row.
        if ("".equals(prefTime)) {
            this.timeSlots = timePanel.split("\\-");
            int iPos = 1;
            // a trailing "*" continues the list with pairs of minutes up to an hour
            if (this.timeSlots[this.timeSlots.length - 1].equals("*")) {
                // With a trailing "*", the last number sets where the filler rows start. For
                // "5-10-15-*": the rows are 5/10, then 15/16 because 15 has no partner, then
                // 17/18, 19/20 and so on up to 59/60.
                if (this.timeSlots.length > 1) {
                    String[] strArr = this.timeSlots;
                    iPos = Integer.parseInt(strArr[strArr.length - 2].replaceAll("[\\D]", ""));
                }
                for (int i = 0; i < this.timeSlots.length - 1; i += 2) {
                    TimeSlot tS = new TimeSlot();
                    tS.setMinutes(Integer.parseInt(this.timeSlots[i]));
                    if (i + 1 < this.timeSlots.length - 1) {
                        tS.setEndMinutes(Integer.parseInt(this.timeSlots[i + 1]));
                    } else {
                        iPos++;
                        tS.setEndMinutes(iPos);
                    }
                    slots.add(tS);
                    if (tS.getEndMinutes() == iPos) {
                        iPos++;
                    }
                }
                int iPos2 = iPos;
                while (iPos2 < 60) {
                    TimeSlot tS2 = new TimeSlot();
                    tS2.setMinutes(iPos2);
                    tS2.setEndMinutes(iPos2 + 1);
                    slots.add(tS2);
                    iPos2 += 2;
                }
            } else {
                // Without "*", pairs are read as given, and a lone last number gets itself plus
                // one; for example, "5-10-15" gives the rows 5/10 and 15/16.
                for (int i = 0; i < this.timeSlots.length; i += 2) {
                    TimeSlot tS3 = new TimeSlot();
                    tS3.setMinutes(Integer.parseInt(this.timeSlots[i]));
                    if (i + 1 < this.timeSlots.length) {
                        tS3.setEndMinutes(Integer.parseInt(this.timeSlots[i + 1]));
                    } else {
                        tS3.setEndMinutes(tS3.getMinutes() + 1);
                    }
                    slots.add(tS3);
                }
            }
        }
        TimeSlotAdapter tSlotAdapter = new TimeSlotAdapter(this, slots);
        this.timesListView.setAdapter(tSlotAdapter);
        // Back cancels the timer, removes the time window and rebuilds the full order window for
        // the same order through reopenDialog.
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (OrderDialogService.this.currentDialog.timeoutSeconds > 0 && OrderDialogService.this.currentDialog.countDownTimer != null) {
                    OrderDialogService.this.currentDialog.countDownTimer.cancel();
                }
                OrderDialogService.this.hideDialog();
                OrderDialogService.this.broadcaster.reopenDialog();
            }
        });
        WindowManager.LayoutParams layoutparams;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.RGBA_8888);
        } else {
            layoutparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.RGBA_8888);
        }
        layoutparams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        layoutparams.setTitle("Order DialogTime Average");
        this.currentDialog.dialogView.setVisibility(View.VISIBLE);
        this.windowManager.addView(this.currentDialog.dialogView, layoutparams);
        this.windowManager.updateViewLayout(this.currentDialog.dialogView, layoutparams);
        // When the time panel runs out, a timeout is reported and the next order is shown; there
        // is no automatic accept here, whatever the mode.
        if (this.currentDialog.timeoutSeconds > 0) {
            this.currentDialog.countDownTimer = new CountDownTimer((long) (this.currentDialog.timeoutSeconds * 1000), 1000) {
                public void onFinish() {
                    try {
                        OrderDialogService.this.broadcaster.sendTimeout(OrderDialogService.this.currentDialog.orderId);
                        OrderDialogService.this.hideDialogTryNext();
                    } catch (Exception e) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Exception CountDownTimer onFinish:");
                        sb.append(e);
                        e.printStackTrace();
                    }
                }

                public void onTick(long j) {
                    try {
                        TextView backButtonView = OrderDialogService.this.backButton;
                        StringBuilder sb = new StringBuilder();
                        sb.append("Назад (");
                        sb.append(((int) Math.round(((double) j) / 1000.0d)) - 1);
                        sb.append(")");
                        backButtonView.setText(sb.toString());
                        OrderDialogService.this.currentDialog.timeoutSeconds = (int) Math.round(((double) j) / 1000.0d);
                    } catch (Exception e) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("Exception CountDownTimer onTick:");
                        sb2.append(e);
                        e.printStackTrace();
                    }
                }
            };
            if (this.currentDialog.countDownTimer != null) {
                this.currentDialog.countDownTimer.start();
            }
        }
    }

    /**
     * Ends the time dialog after a slot was sent. It cancels the countdown before
     * hideDialogTryNext so onFinish cannot report a timeout for an accepted order.
     */
    private void dismissOnTimeAccept() {
        try {
            if (this.currentDialog.timeoutSeconds > 0 && this.currentDialog.countDownTimer != null) {
                this.currentDialog.countDownTimer.cancel();
            }
            hideDialogTryNext();
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception MyDismissOnTimeAccept :");
            sb.append(e);
            e.printStackTrace();
        }
    }

    /**
     * Asks for high-accuracy fixes every second, at most every half second. The Google request is
     * always built, and the HMS one only when HMS is available.
     */
    private void setupLocationRequests() {
        this.mLocationRequest = new com.google.android.gms.location.LocationRequest();
        this.mLocationRequest.setInterval(1000);
        this.mLocationRequest.setFastestInterval(500);
        this.mLocationRequest.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (AppUtils.isHmsAvailable(this)) {
            this.mHuaweiLocationRequest = new LocationRequest();
            this.mHuaweiLocationRequest.setInterval(1000);
            this.mHuaweiLocationRequest.setFastestInterval(500);
            this.mHuaweiLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    /**
     * Seeds currentLocation from the last known fix without the isBetterLocation check, applying
     * the same speed rule for the bearing. It needs the client that startLocationUpdates creates
     * just before calling it.
     */
    private void fetchLastLocation() {
        try {
            if (AppUtils.isHmsAvailable(this)) {
                this.mHuaweiLocationClient.getLastLocation().addOnCompleteListener(new com.huawei.hmf.tasks.OnCompleteListener<Location>() {
                    public void onComplete(com.huawei.hmf.tasks.Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            Location l = task.getResult();
                            float speedKmh = l.getSpeed() * 3.6f;
                            if (speedKmh > 5.0f) {
                                OrderDialogService.this.setHeadingOffset(l.getBearing());
                            } else {
                                l.setBearing(OrderDialogService.this.getBearing());
                            }
                            OrderDialogService.this.currentLocation = l;
                        }
                    }
                });
            } else if (AppUtils.isGmsAvailable(this)) {
                this.mGoogleLocationClient.getLastLocation().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Location>() {
                    public void onComplete(com.google.android.gms.tasks.Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            Location l = task.getResult();
                            float speedKmh = l.getSpeed() * 3.6f;
                            if (speedKmh > 5.0f) {
                                OrderDialogService.this.setHeadingOffset(l.getBearing());
                            } else {
                                l.setBearing(OrderDialogService.this.getBearing());
                            }
                            OrderDialogService.this.currentLocation = l;
                        }
                    }
                });
            }
        } catch (SecurityException e2) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("Lost location permission.");
            sb2.append(e2);
        } catch (Exception eC2) {
            StringBuilder sb3 = new StringBuilder();
            sb3.append("GetLast location fail.");
            sb3.append(eC2);
        }
    }

    /**
     * Removes only the window. currentDialog, the queue and location updates stay as they are,
     * which the accept path relies on. Nulling dialogView makes a second call do nothing.
     */
    private void hideDialog() {
        try {
            if (!(this.currentDialog.dialogView == null || this.windowManager == null)) {
                this.windowManager.removeView(this.currentDialog.dialogView);
                this.currentDialog.dialogView = null;
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception hideDialog :");
            sb.append(e);
            e.printStackTrace();
        }
    }

    /**
     * Ends the current window: it stops location, removes the view and, only when the queue has an
     * entry, makes that entry current and shows it. It then passes the finished dialog's start id
     * to stopSelfResult. Nothing happens beyond stopping location if the view was already removed.
     */
    private void hideDialogTryNext() {
        try {
            stopLocationUpdates();
            if (!(this.currentDialog.dialogView == null || this.windowManager == null)) {
                this.windowManager.removeView(this.currentDialog.dialogView);
                this.currentDialog.dialogView = null;
                int startId = -1;
                boolean is = false;
                synchronized (this.dialogQueue) {
                    try {
                        startId = this.currentDialog.startId;
                        is = true;
                        if (!this.dialogQueue.isEmpty()) {
                            this.currentDialog = this.dialogQueue.remove(0);
                            showDialog();
                        }
                    } catch (Exception e) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Exception on extract dialog list  ");
                        sb.append(e);
                        e.printStackTrace();
                    }
                }
                if (is) {
                    stopSelfResult(startId);
                }
            }
        } catch (Exception e2) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("Exception hideDialog_tryNext:");
            sb2.append(e2);
            e2.printStackTrace();
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * The map turns so the direction of travel points up: bearing 90 gives orientation 270. The
     * marker itself stays unrotated because the map carries the turn.
     */
    private void updateCabLocation(MapView mapView, double longitude, double latitude, float orientation) {
        try {
            rotateMapTo(360.0f - orientation);
            this.currentDialog.cabMarker.setRotation(0.0f);
            animateMarkerTo(this.currentDialog.cabMarker, new org.osmdroid.util.GeoPoint(latitude, longitude));
            mapView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append(" exception updateCabLocation ");
            sb.append(e);
        }
    }


    /**
     * Moves the order marker to the order point with the same 400 ms slide as the cab.
     */
    private void updateOrderLocation(MapView mapView, Location orderLoc) {
        try {
            animateMarkerTo(this.currentDialog.orderMarker, new org.osmdroid.util.GeoPoint(orderLoc.getLatitude(), orderLoc.getLongitude()));
            mapView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append(" exception updateOrderLocation ");
            sb.append(e);
        }
    }

    /**
     * The cab point goes first and the order point second, as FetchRouteTask expects. The task
     * runs on the thread pool, so it does not wait behind other serial tasks.
     */
    private void updatePathLine(String orderId, MapView mapView, Location orderLoc, double longitude, double latitude) {
        try {
            List<org.osmdroid.util.GeoPoint> points = new ArrayList<org.osmdroid.util.GeoPoint>();
            points.add(new org.osmdroid.util.GeoPoint((float) latitude, (float) longitude));
            points.add(new org.osmdroid.util.GeoPoint((float) orderLoc.getLatitude(), (float) orderLoc.getLongitude()));
            new FetchRouteTask(orderId, this.broadcaster, mapView, points, this.currentDialog.pathLayer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } catch (Exception e) {
            e.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append(" exception updatePathLine ");
            sb.append(e);
        }
    }

    /**
     * Turns the map over 400 ms the short way round. From 350 to 10 the gap is 340, so the end
     * becomes 370 and the animation runs 350→370, shown modulo 360 as passing 0. From 10 to 350
     * the start becomes 370 and it runs 370→350.
     */
    public void rotateMapTo(float orientation) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        float mapRotation = this.mapView.getMapOrientation();
        float toValue = orientation;
        float difference = Math.abs(mapRotation - orientation);
        // turn the short way round
        if (difference > 180.0f) {
            if (mapRotation < orientation) {
                mapRotation += 360.0f;
            } else {
                toValue = orientation + 360.0f;
            }
        }
        final float startRotation = mapRotation;
        final float endRotation = toValue;
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            public void run() {
                // Frames are posted every 15 ms on the calling thread's looper; the last frame
                // sets the exact end angle.
                float t = interpolator.getInterpolation((((float) (SystemClock.uptimeMillis() - start)) * 1.0f) / 400.0f);
                OrderDialogService.this.mapView.setMapOrientation(((endRotation * t) + ((1.0f - t) * startRotation)) % 360.0f);
                if (t < 1.0d) {
                    handler.postDelayed(this, 15);
                } else {
                    OrderDialogService.this.mapView.setMapOrientation(endRotation % 360.0f);
                }
                OrderDialogService.this.mapView.postInvalidate();
            }
        });
    }

    /**
     * Slides the marker in a straight line over 400 ms in 15 ms steps; at t = 0.5 it sits at the
     * midpoint. The start is the marker position projected to screen pixels and back. If setting a
     * position fails, the marker jumps to the end.
     */
    public void animateMarkerTo(final org.osmdroid.views.overlay.Marker marker, final org.osmdroid.util.GeoPoint finalPosition) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        org.osmdroid.views.Projection projection = this.mapView.getProjection();
        Point point = projection.toPixels(marker.getPosition(), null);
        final org.osmdroid.api.IGeoPoint startPoint = projection.fromPixels(point.x, point.y);
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            public void run() {
                float t = interpolator.getInterpolation((((float) (SystemClock.uptimeMillis() - start)) * 1.0f) / 400.0f);
                double lng = (((double) t) * finalPosition.getLongitude()) + (((double) (1.0f - t)) * startPoint.getLongitude());
                double lat = (((double) t) * finalPosition.getLatitude()) + (((double) (1.0f - t)) * startPoint.getLatitude());
                try {
                    marker.setPosition(new org.osmdroid.util.GeoPoint(lat, lng));
                    if (((double) t) < 1.0d) {
                        handler.postDelayed(this, 15);
                    } else {
                        marker.setPosition(finalPosition);
                    }
                    OrderDialogService.this.mapView.postInvalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        marker.setPosition(finalPosition);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Prices are in hundredths. A preCalc of 25000 gives "не менее 250р.", the minimum. Otherwise
     * a softCost of 18000 gives "около 180р.", the approximate price. Values of 99 or less on both
     * give an empty string, which hides the line.
     */
    public String formatPrice(long preCalc, long preBackCalc) {
        if (preCalc > 99) {
            return "не менее " + (preCalc / 100) + "р.";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append("");
        String about_costStr = sb.toString();
        if (preBackCalc <= 99) {
            return about_costStr;
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(about_costStr);
        sb2.append("около ");
        return sb2.toString() + (preBackCalc / 100) + "р.";
    }

    /**
     * Decides whether a new fix should replace the current one. Fixes stamped more than 15 minutes
     * ahead of the clock are refused. A gap of more than 2 minutes decides by time alone, unless
     * the fix is a network fix 500 m or worse, or the current fix has a future stamp. Otherwise a
     * more accurate fix wins, and so does a newer one that is equally accurate, or less accurate
     * by at most 50 m from the same provider.
     */
    protected synchronized boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location.getTime() > System.currentTimeMillis() + 900000) {
            return false;
        }
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000;
        boolean isSignificantlyOlder = timeDelta < -120000;
        boolean newer = timeDelta > 0;
        if (currentBestLocation.getTime() > System.currentTimeMillis() + 900000) {
            isSignificantlyNewer = false;
            isSignificantlyOlder = false;
        }
        if (newer) {
            StringBuilder sb = new StringBuilder();
            sb.append("Тестируемое новее ");
            sb.append(newer);
        }
        if (isSignificantlyNewer) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("Тестируемое Однозначно новее ");
            sb2.append(isSignificantlyNewer);
        }
        if (isSignificantlyOlder) {
            StringBuilder sb3 = new StringBuilder();
            sb3.append("Тестируемое устарело ");
            sb3.append(isSignificantlyOlder);
        }
        // A network fix of 500 m or worse skips the time shortcut and must win on accuracy
        // instead.
        if ((location.getAccuracy() < 500.0f && "network".equals(location.getProvider())) || !"network".equals(location.getProvider())) {
            if (isSignificantlyNewer) {
                return true;
            }
            if (isSignificantlyOlder) {
                return false;
            }
        }
        // The difference is cut to whole metres, so 20.9 against 20.1 counts as equal. For
        // example, a fix 30 s newer with 25 m against 15 m is less accurate by 10, within 50, and
        // wins only when both come from the same provider.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 50;
        boolean isFromSameProvider = stringsEqual(location.getProvider(), currentBestLocation.getProvider());
        if (isMoreAccurate) {
            return true;
        }
        return newer && !isLessAccurate ? true : newer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Returns true when both are null; otherwise compares with equals, so a null provider matches
     * only another null.
     */
    private boolean stringsEqual(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    // haversine distance between the two fixes compared with their combined accuracy
    private boolean isMovedBeyondAccuracy(Location loc1, Location loc2) {
        // Degrees are turned into radians with π/180. For example, a 0.001° change in latitude
        // comes to about 111 m, so with accuracies of 20 and 30 m the cab counts as moved.
        double latDistance = (loc2.getLatitude() - loc1.getLatitude()) * 0.017453292519943295;
        double lonDistance = (loc2.getLongitude() - loc1.getLongitude()) * 0.017453292519943295;
        double sinLat = Math.sin(latDistance * 0.5);
        double sinLon = Math.sin(lonDistance * 0.5);
        return 1.2745595121712E07 * Math.asin(Math.sqrt(sinLat * sinLat
                + Math.cos(loc2.getLatitude() * 0.017453292519943295)
                * Math.cos(loc1.getLatitude() * 0.017453292519943295)
                * (sinLon * sinLon)))
                > loc1.getAccuracy() + loc2.getAccuracy();
    }

    /**
     * Stores the raw compass heading that getBearing and setHeadingOffset read.
     */
    void setSensorHeading(float heading) {
        this.mSensorHeading = heading;
    }

    /**
     * Unregisters the compass and removes whichever location callback was registered. It is safe
     * to call before any start, because the null sensor manager's exception is caught and null
     * clients are skipped.
     */
    void stopLocationUpdates() {
        try {
            this.sensorManager.unregisterListener(this.sensorListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (this.mGoogleLocationClient != null) {
            this.mGoogleLocationClient.removeLocationUpdates(this.mGoogleLocationCallback);
        }
        if (this.mHuaweiLocationClient != null) {
            this.mHuaweiLocationClient.removeLocationUpdates(this.mHuaweiLocationCallback);
        }
    }

    /**
     * Corrects the compass by the offset learned while moving and wraps the result into 0–360. For
     * example, a sensor reading of 5 with an offset of 10 gives −5, returned as 355.
     */
    float getBearing() {
        float headingNow = this.mSensorHeading - this.headingOffset;
        if (headingNow < 0.0f) {
            headingNow = 360.0f + headingNow;
        }
        if (headingNow > 360.0f) {
            return headingNow - 360.0f;
        }
        return headingNow;
    }

    /**
     * Registers the compass and a fused location client for the dialog on screen, in this order:
     * listener, client and callback, sensor, request settings, last known fix, sensor
     * registration, then location updates on the main looper. The main looper keeps handleLocation
     * on the same thread as the map and its handlers.
     */
    void startLocationUpdates() {
        try {
            this.sensorListener = new SensorEventListener() {
                public void onAccuracyChanged(Sensor sensor, int i) {
                }

                public void onSensorChanged(SensorEvent event) {
                    // Readings are rounded to 0.1°. The cab is turned only after a change of more
                    // than 3 degrees and only below 5 km/h, when the GPS bearing is not being
                    // used.
                    float headingNow = ((float) Math.round(event.values[0] * 10.0f)) / 10.0f;
                    OrderDialogService.this.setSensorHeading(headingNow);
                    if (Math.abs(OrderDialogService.this.mLastSensorHeading - headingNow) > 3.0f) {
                        if (OrderDialogService.this.currentLocation.getSpeed() * 3.6f < 5.0f) {
                            OrderDialogService.this.currentLocation.setBearing(OrderDialogService.this.getBearing());
                            if (OrderDialogService.this.mapView != null) {
                                OrderDialogService.this.updateCabLocation(OrderDialogService.this.mapView, OrderDialogService.this.currentLocation.getLongitude(), OrderDialogService.this.currentLocation.getLatitude(), OrderDialogService.this.currentLocation.getBearing());
                            }

                            StringBuilder sb = new StringBuilder();
                            sb.append(" onsensor:");
                            sb.append(OrderDialogService.this.currentLocation.getBearing());
                        }
                        OrderDialogService.this.mLastSensorHeading = headingNow;
                    }
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // HMS is preferred; Google Play services are used only when HMS is unavailable.
        if (AppUtils.isHmsAvailable(this)) {
            this.mHuaweiLocationClient = LocationServices.getFusedLocationProviderClient(this);
            this.mHuaweiLocationCallback = new LocationCallback() {
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    if (locationResult != null) {
                        for (Location loc : locationResult.getLocations()) {
                            OrderDialogService.this.handleLocation(loc);
                        }
                    }
                }
            };
        } else if (AppUtils.isGmsAvailable(this)) {
            this.mGoogleLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this);
            this.mGoogleLocationCallback = new com.google.android.gms.location.LocationCallback() {
                public void onLocationResult(com.google.android.gms.location.LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    for (Location loc : locationResult.getLocations()) {
                        OrderDialogService.this.handleLocation(loc);
                    }
                }
            };
        }

        try {
            this.sensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
            this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The request settings and the last-fix lookup must come after the client has been created
        // above.
        setupLocationRequests();
        fetchLastLocation();

        try {
            this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (AppUtils.isHmsAvailable(this)) {
                this.mHuaweiLocationClient.requestLocationUpdates(this.mHuaweiLocationRequest, this.mHuaweiLocationCallback, Looper.getMainLooper());
            } else if (AppUtils.isGmsAvailable(this)) {
                this.mGoogleLocationClient.requestLocationUpdates(this.mLocationRequest, this.mGoogleLocationCallback, Looper.getMainLooper());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Captured while moving: the sensor reads 100 while the GPS bearing is 90, so the offset is
     * 10, and a later sensor reading of 200 then gives a bearing of 190.
     */
    void setHeadingOffset(float heading) {
        this.headingOffset = this.mSensorHeading - heading;
    }

    /**
     * Sends each outcome of a dialog as a broadcast with action
     * "taxi.tools.broadcastserviseOrderDialog" and a task code, and routes accepts to either the
     * time panel or the queue advance.
     */
    public class OrderBroadcaster {

        public void sendAccept(String orderID, long accertTime, long distanceToOrder, String message) {
            Intent intersend = new Intent("taxi.tools.broadcastserviseOrderDialog");
            intersend.putExtra("task_orderdialog", OrderDialogService.ACCEPT_ORDERID);
            intersend.putExtra("orderID", orderID);
            intersend.putExtra("AccertTime", accertTime);
            intersend.putExtra("DistanceToOrder", distanceToOrder);
            intersend.putExtra("OrderDescriptionString", message);
            OrderDialogService.this.sendBroadcast(intersend);
        }

        public void sendClose(String orderID) {
            Intent intersend = new Intent("taxi.tools.broadcastserviseOrderDialog");
            intersend.putExtra("task_orderdialog", OrderDialogService.CLOSE_ORDERID);
            intersend.putExtra("orderID", orderID);
            OrderDialogService.this.sendBroadcast(intersend);
        }

        public void sendDecline(String orderID, boolean playHorn) {
            Intent intersend = new Intent("taxi.tools.broadcastserviseOrderDialog");
            intersend.putExtra("task_orderdialog", OrderDialogService.DECLINE_ORDERID);
            intersend.putExtra("orderID", orderID);
            intersend.putExtra("wosHornPlay", playHorn);
            OrderDialogService.this.sendBroadcast(intersend);
        }

        public void sendSpeech(boolean playHorn, String message, boolean timeout) {
            Intent intersend = new Intent("taxi.tools.broadcastserviseOrderDialog");
            if (playHorn) {
                intersend.putExtra("task_orderdialog", OrderDialogService.SEND_SPEECH_PLUS);
                intersend.putExtra("hornPlayPlus", timeout);
            } else {
                intersend.putExtra("task_orderdialog", OrderDialogService.SEND_SPEECH);
            }
            intersend.putExtra(OrderDialogService.SPEECH_TEXT, message);
            OrderDialogService.this.sendBroadcast(intersend);
        }

        /**
         * Besides reporting, this stores the route time and distance on currentDialog, so a later
         * accept of the order on screen carries them.
         */
        public void sendTimeInfo(String orderID, long accertTime, long distanceToOrder) {
            if (OrderDialogService.this.currentDialog != null) {
                OrderDialogService.this.currentDialog.accertTime = accertTime;
                OrderDialogService.this.currentDialog.distanceToOrder = distanceToOrder;
            }
            Intent intersend = new Intent("taxi.tools.broadcastserviseOrderDialog");
            intersend.putExtra("task_orderdialog", OrderDialogService.INFO_ORDERID);
            intersend.putExtra("orderID", orderID);
            intersend.putExtra("DistanceToOrder", distanceToOrder);
            intersend.putExtra("AccertTime", accertTime);
            OrderDialogService.this.sendBroadcast(intersend);
        }

        /**
         * Rebuilds the order window for currentDialog; the previous window must already be
         * removed.
         */
        public void reopenDialog() {
            OrderDialogService.this.showDialog();
        }

        public void sendTimeout(String orderID) {
            Intent intersend = new Intent("taxi.tools.broadcastserviseOrderDialog");
            intersend.putExtra("task_orderdialog", OrderDialogService.TIMEOUT_ORDERID);
            intersend.putExtra("orderID", orderID);
            OrderDialogService.this.sendBroadcast(intersend);
        }

        /**
         * Runs after the order window is removed. With a time panel, it broadcasts that the panel
         * opened and shows showTimeDialog for the same order. Otherwise it sends the accept, stops
         * location, makes the next queued order current (or clears currentDialog when the queue is
         * empty), shows it, and stops the service for the accepted start id.
         */
        public void onAcceptClick(String orderID, String timePan, long accertTime, long distanceToOrder, String message) {
            try {
                // "0", "false" and empty all mean no time panel.
                boolean hasTimePanel = !"0".equals(timePan) && !"false".equals(timePan) && !"".equals(timePan);
                // An order id of "0" is ignored.
                if (!"0".equals(orderID)) {
                    if (hasTimePanel) {
                        Intent intersend = new Intent("taxi.tools.broadcastserviseOrderDialog");
                        intersend.putExtra("task_orderdialog", OrderDialogService.SHOWTIME_ORDERID);
                        intersend.putExtra("orderID", orderID);
                        OrderDialogService.this.sendBroadcast(intersend);
                        OrderDialogService.this.showTimeDialog();
                    } else {
                        sendAccept(orderID, accertTime, distanceToOrder, message);
                        OrderDialogService.this.stopLocationUpdates();
                        int startId = -1;
                        boolean stop = false;
                        // The queue lock makes the swap of currentDialog and the show of the next
                        // order a single step relative to onStartCommand.
                        synchronized (OrderDialogService.this.dialogQueue) {
                            startId = OrderDialogService.this.currentDialog.startId;
                            stop = true;
                            if (!OrderDialogService.this.dialogQueue.isEmpty()) {
                                OrderDialogService.this.currentDialog = OrderDialogService.this.dialogQueue.remove(0);
                                if (OrderDialogService.this.currentDialog != null) {
                                    OrderDialogService.this.showDialog();
                                }
                            } else {
                                OrderDialogService.this.currentDialog = null;
                            }
                        }
                        if (stop) {
                            OrderDialogService.this.stopSelfResult(startId);
                        }
                    }
                }
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Exception onOrderDialogTryTimeAcceptClick ");
                sb.append(e);
                e.printStackTrace();
            }
        }
    }
}
