package tools.taxi.indigo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The main screen: GPS reception status, district, order lists; creates and joins the app's parts
 * and starts MyIndigoService.
 */
public class MainActivity extends FragmentActivity {
    /** Diagonal of the 552x1024 screen the sizes were drawn for. */
    static final int referenceDiagonal = (int) Math.round(Math.sqrt(552 * 552 + 1024 * 1024));
    public static int screenDiagonal = referenceDiagonal;

    public TextView locationsValueText, locationsNmaText, fixStatusText;
    public ImageView receptionIcon;
    public LocationFinder addressResolver;
    LocationTracker locationTracker;
    DistanceTracker distanceTracker;
    TelematSender telematSender;
    GpsSkyView skyView;
    final AppSettings settings = new AppSettings();
    PacketParser packetParser;
    OrderListAdapter myOrdersAdapter, freeOrdersAdapter;

    /** Sizes given in pixels grow and shrink with the screen's diagonal. */
    public static ViewGroup.LayoutParams scaleLayoutParams(ViewGroup.LayoutParams params) {
        if (params == null) return null;
        if (params.width > 0) params.width = Math.round(scaleValue(params.width));
        if (params.height > 0) params.height = Math.round(scaleValue(params.height));
        return params;
    }

    public static float scaleValue(float value) {
        return value * screenDiagonal / referenceDiagonal;
    }

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level < 0 || scale <= 0) return;
            settings.batteryLevel = level * 100 / scale;
            telematSender.onBatteryChanged(settings.batteryLevel);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.globals.set(getApplicationContext());
        AppUtils.database.attach(getApplicationContext());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenDiagonal = (int) Math.round(Math.sqrt(metrics.widthPixels * metrics.widthPixels
                + metrics.heightPixels * metrics.heightPixels));
        setContentView(R.layout.activity_main);
        locationsValueText = findViewById(R.id.locationsValueText);
        locationsNmaText = findViewById(R.id.locationsNmaText);
        fixStatusText = findViewById(R.id.fixStatusText);
        receptionIcon = findViewById(R.id.receptionIcon);
        skyView = findViewById(R.id.gpsSkyView);

        addressResolver = new LocationFinder(zonesFile().getPath());
        distanceTracker = new DistanceTracker();
        distanceTracker.enable();
        packetParser = MyIndigoService.parser(this);
        settings.serverAddress = MyIndigoService.hosts(this).get(0);
        telematSender = new TelematSender(settings, packetParser);
        telematSender.startTimer(telematSender.computeDeltaTime());
        locationTracker = new LocationTracker(this);
        locationTracker.addObserver(addressResolver);
        locationTracker.addObserver(distanceTracker);
        locationTracker.addObserver(telematSender);
        locationTracker.addObserver(skyView);
        packetParser.telematSender = telematSender;
        packetParser.locationTracker = locationTracker;
        packetParser.settings = settings;

        float textSize = getResources().getDisplayMetrics().scaledDensity * 16;
        myOrdersAdapter = new OrderListAdapter(packetParser.orders.primaryItems, this, textSize);
        freeOrdersAdapter = new OrderListAdapter(packetParser.orders.secondaryItems, this, textSize);
        ((ListView) findViewById(R.id.myOrdersList)).setAdapter(myOrdersAdapter);
        ((ListView) findViewById(R.id.freeOrdersList)).setAdapter(freeOrdersAdapter);
        packetParser.screen = this;

        findViewById(R.id.registrationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, registration.class).putExtra("mDiagonal", screenDiagonal));
            }
        });
        findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView menu = new ListView(MainActivity.this);
                menu.setAdapter(new Navigator2(MainActivity.this, packetParser.menuItems, textSize));
                new AlertDialog.Builder(MainActivity.this).setView(menu).show();
            }
        });
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        startService(new Intent(this, MyIndigoService.class).putExtra("task", "start"));
        handleIntent(getIntent());
    }

    /** The districts file ships with the app and is copied to the app's folder at first start. */
    private File zonesFile() {
        File file = new File(getFilesDir(), "locations.txt");
        if (!file.exists()) {
            try (InputStream in = getResources().openRawResource(R.raw.locations);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (Exception e) {
                AppLogger.logException("MainActivity", "zones " + e);
            }
        }
        return file;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if (intent.hasExtra("SimpleHtml")) {
            MessageDialogFragment.newInstance(intent.getStringExtra("SimpleHtml"))
                    .show(getSupportFragmentManager(), "SimpleHtml");
        }
        if (intent.hasExtra("PhoneRequest")) {
            // a size of 0 lets the dialog scale its layout's own text size
            PhoneEntryDialog.createWithMessage(intent.getStringExtra("PhoneMessage"), intent.getStringExtra("PhoneRequest"), 0)
                    .show(getSupportFragmentManager(), "PhoneRequest");
        }
        if (intent.getBooleanExtra("OverlayInfo", false)) {
            MessageDialogs.newInstance("Заказы: " + intent.getIntExtra("OrdersCountInfo", 0) + " / на время: "
                    + intent.getIntExtra("OrdersCountOnTimeInfo", 0), 0, null).show(getSupportFragmentManager(), "OverlayInfo");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        locationTracker.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        myOrdersAdapter.notifyDataSetChanged();
        freeOrdersAdapter.notifyDataSetChanged();
        startService(new Intent(this, OverlayInfoService.class).putExtra("mode", 0));
        startService(new Intent(this, OverlayPttButtonService.class).putExtra("mode", 20));
    }

    @Override
    protected void onStop() {
        locationTracker.stop();
        startService(new Intent(this, OverlayInfoService.class).putExtra("mode", 1)
                .putExtra("oMy", packetParser.orders.primaryItems.size())
                .putExtra("oCurrent", packetParser.orders.secondaryItems.size()));
        startService(new Intent(this, OverlayPttButtonService.class).putExtra("mode", 21));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(batteryReceiver);
        telematSender.stopTimer();
        if (packetParser.screen == this) packetParser.screen = null;
        super.onDestroy();
    }

    /** Brings the screen to the front, e.g. to show the request to enable GPS. */
    public void restartActivity() {
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /** The phone number entered in PhoneEntryDialog goes to the server with the request id. */
    public void updateTerminalNumber(String phone, String enterPhoneId) {
        packetParser.sendCommand("R_PHONE", enterPhoneId, "phone:" + phone);
    }
}
