package tools.taxi.indigo;

import android.app.Activity;
import android.os.Bundle;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;

/**
 * The in-app map of MapNavigator: the driver's point and the order point as two markers, zoomed
 * to both. The extra "mDiagonal" (the screen's diagonal in pixels) scales the tiles as
 * MainActivity scales its views.
 */
public class osmMap extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration.getInstance().setUserAgentValue(getPackageName());
        final MapView map = new MapView(this);
        map.setTileSource(AppUtils.tileSource);
        map.setMultiTouchControls(true);
        int diagonal = getIntent().getIntExtra("mDiagonal", 0);
        if (diagonal > 0) map.setTilesScaleFactor((float) diagonal / MainActivity.referenceDiagonal);
        setContentView(map);

        final ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
        points.add(addMarker(map, readCoordinate("latMyPoint"), readCoordinate("lonMyPoint"), "Я"));
        double latOrder = readCoordinate("latOrderPoint");
        double lonOrder = readCoordinate("lonOrderPoint");
        // 0,0 is an order without coordinates: the driver's point is shown alone.
        if ((latOrder != 0) || (lonOrder != 0)) points.add(addMarker(map, latOrder, lonOrder, "Заказ"));
        map.getController().setZoom(16.0d);
        map.getController().setCenter(points.get(0));
        if (points.size() > 1) map.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
            @Override
            public void onFirstLayout(android.view.View v, int left, int top, int right, int bottom) {
                AppUtils.zoomToBoundingBox(map, BoundingBox.fromGeoPoints(points), false, 100);
            }
        });
    }

    private GeoPoint addMarker(MapView map, double latitude, double longitude, String title) {
        GeoPoint point = new GeoPoint(latitude, longitude);
        Marker marker = new Marker(map);
        marker.setPosition(point);
        marker.setTitle(title);
        map.getOverlays().add(marker);
        return point;
    }

    /**
     * MapNavigator puts the order point as a double, or as int 0 when the address has none.
     */
    private double readCoordinate(String key) {
        Object value = (getIntent().getExtras() == null) ? null : getIntent().getExtras().get(key);
        return (value instanceof Number) ? ((Number) value).doubleValue() : 0;
    }
}
