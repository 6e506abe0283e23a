/*
 * Draws a round sky plot of satellites. The view observes LocationTracker and receives satellite
 * data either as legacy GpsStatus events, routed through onGpsStatus to setSats, or as GnssStatus
 * through onSatellites. Both paths fill the same parallel arrays and satelliteCount, mark the view
 * active and request a redraw. onDraw then paints the dial, a north needle and one marker per
 * satellite with a usable position. Each marker is placed by elevation and azimuth, colored by
 * signal strength through snrPaint and shaped by satellite system. Start and stop callbacks only
 * toggle active, which switches the dial background between white and light gray.
 */
package tools.taxi.indigo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import java.util.Iterator;

public class GpsSkyView extends View implements LocationTracker.LocationObserver {
    final String className = this.getClass().getName();

    // Paint Objects
    private Paint backgroundPaint;
    private Paint inactiveBackgroundPaint;
    private Paint outlinePaint;
    private Paint gridPaint;
    private Paint satellitePaint;
    private Paint satelliteStrokePaint;
    private Paint needleFillPaint;
    private Paint needleStrokePaint;
    private Paint labelPaint;

    // Paint properties
    private float[] colorStops;
    /**
     * Paired index by index with colorStops: colorStops[i] is a signal value and colorValues[i]
     * its color, and snrPaint blends between neighbours.
     */
    private int[] colorValues;

    /**
     * Chooses the dial background; set by start events and by every satellite update, cleared by
     * stop events.
     */
    private boolean active;

    // Satellite data
    // NB The following can be the same length and contain 'dummy' entries,
    // because only satelliteCount entries will be valid
    private float[] signalStrengths;
    /**
     * Parallel to signalStrengths, azimuths, prns and systems: index n describes one satellite,
     * and only indexes below satelliteCount are read.
     */
    private float[] elevations;
    private float[] azimuths;
    private int[]  prns;
    private SatelliteSystem[] systems;
    /**
     * Number of valid entries; onSatellites also uses it as its loop index and resets it
     * afterwards.
     */
    private int    satelliteCount;

    // Orientation stuff
    private double rotationDegrees = 0;

    Context context;

    WindowManager windowManager;

    // ---------------------------------------------------
    // CONSTRUCTORS

    public GpsSkyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        satelliteCount = 0;
        // Must be set before initPaints, which reads it to get the window service.
        this.context = context;

        initPaints();
    }

    // ---------------------------------------------------
    // PUBLIC METHODS

    public void activate() {
        active = true;
        invalidate();
    }

    public void deactivate() {
        active = false;
        invalidate();
    }

    /**
     * Copies a legacy status report into the arrays. They are sized by getMaxSatellites and filled
     * in iteration order, so satelliteCount ends as the number actually reported and the remaining
     * slots stay zero.
     */
    public void setSats(GpsStatus gpsStatus) {

        Iterable<GpsSatellite> sats = gpsStatus.getSatellites();
        Iterator<GpsSatellite> satI = sats.iterator();

        signalStrengths = null;
        elevations = null;
        azimuths = null;
        prns = null;

        int count = gpsStatus.getMaxSatellites();

        // Create dummy arrays large enough to hold the maximum (theoretical)
        // number of satellites
        signalStrengths = new float[count];
        elevations = new float[count];
        azimuths = new float[count];
        prns = new int[count];
        systems = new SatelliteSystem[count];

        satelliteCount = 0;

        while (satI.hasNext()) {
            GpsSatellite gpsSat = satI.next();

            signalStrengths[satelliteCount] = gpsSat.getSnr();
            elevations[satelliteCount] = gpsSat.getElevation();
            azimuths[satelliteCount] = gpsSat.getAzimuth();
            prns[satelliteCount] = gpsSat.getPrn();
            // Legacy reports carry no constellation, so the system is resolved from the PRN alone.
            systems[satelliteCount] = SatelliteSystemResolver.systemOf(gpsSat.getPrn());

            satelliteCount += 1;
        }

        // A status report marks the view active even without a preceding start event.
        active = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Makes bound to limit the minimum to smallest dimension
        int smallestDimension = (canvas.getClipBounds().bottom - canvas.getClipBounds().top) > (canvas.getClipBounds().right - canvas.getClipBounds().left) ?
                (canvas.getClipBounds().right - canvas.getClipBounds().left) : (canvas.getClipBounds().bottom - canvas.getClipBounds().top);

        // The dial is a square of the smaller clip dimension drawn from the top-left corner, e.g.
        // 400 for a 400 by 600 clip; dial and needle go first so satellite markers stay on top.
        drawDial(canvas, smallestDimension);
        drawNeedle(canvas, smallestDimension);

        // Null until the first satellite update arrives.
        if ( elevations != null ) {
            for (int n=0; n < satelliteCount; n++) {
                // Skips satellites with no signal and those with elevation and azimuth both 0,
                // which carry no usable position.
                if (signalStrengths[n] > 0.0f && (elevations[n] != 0.0f || azimuths[n] != 0.0f)) {
                    drawSatellite(canvas, smallestDimension, elevations[n], azimuths[n], signalStrengths[n], prns[n], systems[n]);
                }
            }
        }
    }

    // ---------------------------------------------------
    // PUBLIC METHODS in IMPLEMENTED LISTENERS

    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onLocationNotified(Location location) {}

    @Override
    public void onGnssStarted() {
        activate();
    }

    @Override
    public void onGnssStopped() {
        deactivate();
    }

    @Override
    public void onSatellites(GnssStatus gnssStatus) {
        // GnssStatus exists only from Android 7.0, so older versions keep the previous data.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;


        int count = gnssStatus.getSatelliteCount();

        // One entry per reported satellite
        this.signalStrengths = new float[count];
        this.elevations = new float[count];
        this.azimuths = new float[count];
        this.prns = new int[count];
        this.systems = new SatelliteSystem[count];

        // Fills the arrays from the last index down to 0, using satelliteCount as the index.
        satelliteCount = count-1;

        while (satelliteCount>=0 ) {

            this.signalStrengths[satelliteCount] = gnssStatus.getCn0DbHz(satelliteCount);
            this.elevations[satelliteCount] = gnssStatus.getElevationDegrees(satelliteCount);
            this.azimuths[satelliteCount] = gnssStatus.getAzimuthDegrees(satelliteCount);
            // getSvid numbers satellites per constellation, so the same number can occur in
            // different systems: the system comes from the constellation type, and only the others
            // fall back to the number.
            this.prns[satelliteCount] = gnssStatus.getSvid(satelliteCount);
            switch (gnssStatus.getConstellationType(satelliteCount)) {
                case GnssStatus.CONSTELLATION_GLONASS: this.systems[satelliteCount] = SatelliteSystem.GLONASS; break;
                case GnssStatus.CONSTELLATION_QZSS: this.systems[satelliteCount] = SatelliteSystem.QZSS; break;
                case GnssStatus.CONSTELLATION_BEIDOU: this.systems[satelliteCount] = SatelliteSystem.BEIDOU; break;
                default: this.systems[satelliteCount] = SatelliteSystemResolver.systemOf(this.prns[satelliteCount]);
            }
            satelliteCount = satelliteCount-1;
        }
        // Restored to the real count, since the loop leaves it at -1, which would draw nothing.
        satelliteCount = count;

        this.active = true;
        invalidate();

    }

    @Override
    public void onGpsStatus(int event, GpsStatus gpsStatus) {

        // Start and stop events toggle the background and a satellite status event reloads the
        // arrays; other events are ignored.
        switch ( event ) {
            case GpsStatus.GPS_EVENT_STARTED:
                activate();
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                deactivate();
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                setSats(gpsStatus);
                break;
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onQualityUpdate(LocationTracker.ReceptionQuality quality, float speed) {}



    // ---------------------------------------------------
    // PRIVATE METHODS

    void initPaints() {

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);

        inactiveBackgroundPaint = new Paint();
        inactiveBackgroundPaint.setColor(Color.LTGRAY);
        inactiveBackgroundPaint.setStyle(Paint.Style.FILL);
        inactiveBackgroundPaint.setAntiAlias(true);

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2.0f);
        outlinePaint.setAntiAlias(true);

        gridPaint = new Paint();
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);

        satellitePaint = new Paint();
        satellitePaint.setColor(Color.YELLOW);
        satellitePaint.setStyle(Paint.Style.FILL);
        satellitePaint.setAntiAlias(true);

        satelliteStrokePaint = new Paint();
        satelliteStrokePaint.setColor(Color.BLACK);
        satelliteStrokePaint.setStyle(Paint.Style.STROKE);
        satelliteStrokePaint.setStrokeWidth(2.0f);
        satelliteStrokePaint.setAntiAlias(true);

        // Signal breakpoints for marker colors: at or below 0 gray, 10 red, 20 yellow, at or above
        // 30 green.
        colorStops = new float[]{0, 10, 20, 30};
        colorValues = new int[]{Color.GRAY, Color.RED, Color.YELLOW, Color.GREEN};

        needleStrokePaint = new Paint();
        needleStrokePaint.setColor(Color.BLACK);
        needleStrokePaint.setStyle(Paint.Style.STROKE);
        needleStrokePaint.setStrokeWidth(4.0f);
        needleStrokePaint.setAntiAlias(true);

        needleFillPaint = new Paint();
        needleFillPaint.setColor(Color.GRAY);
        needleFillPaint.setStyle(Paint.Style.FILL);
        needleFillPaint.setStrokeWidth(4.0f);
        needleFillPaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setColor(Color.BLACK);
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setStrokeWidth(4.0f);
        labelPaint.setTextSize(20.0f);
        labelPaint.setAntiAlias(true);

        setFocusable(true);
    }

    private void drawDial(Canvas canvas, int canvasSize) {

        // Integer division happens first, so a canvasSize of 401 gives 200.
        float half = (float)(canvasSize/2);

        canvas.drawCircle(half,half,half, active? backgroundPaint : inactiveBackgroundPaint);

        // Both crosshair lines have their midpoint at the dial centre, so drawGridLine turns them
        // about the centre.
        drawGridLine(canvas, (float)0, half, half*2, half);
        drawGridLine(canvas, half, (float)0,  half, half*2);


        // different gray circles represent different degrees of elevation
        canvas.drawCircle(half,half, elevationToRadius(canvasSize, (float)60.0), gridPaint);
        canvas.drawCircle(half,half, elevationToRadius(canvasSize, (float)30.0), gridPaint);
        // The horizon ring sits 8 px inside the outline; with canvasSize 400, r0 is 192, so the
        // 60, 30 and 0 degree rings have radii 64, 128 and 192.
        canvas.drawCircle(half,half, elevationToRadius(canvasSize, (float)0.0), gridPaint);


        // draw outline
        canvas.drawCircle(half,half, half, outlinePaint);
    }

    /**
     * Rotates both endpoints by -rotationDegrees about the segment midpoint with the standard 2D
     * rotation, then draws the line.
     */
    private void drawGridLine(Canvas c, float x0, float y0, float x1, float y1) {

        float cx = (x0 + x1) / (float)2;
        float cy = (y0 + y1) / (float)2;

        double theta = Math.toRadians(-rotationDegrees);
        float  cosT = (float)Math.cos(theta);
        float  sinT = (float)Math.sin(theta);

        float  x0r, y0r, x1r, y1r;

        x0r = (x0-cx)*cosT - (y0-cy)*sinT + cx;
        y0r = (x0-cx)*sinT + (y0-cy)*cosT + cy;

        x1r = (x1-cx)*cosT - (y1-cy)*sinT + cx;
        y1r = (x1-cx)*sinT + (y1-cy)*cosT + cy;

        c.drawLine( x0r, y0r, x1r, y1r, gridPaint );

    }

    /**
     * Builds a thin triangle whose tip is at the top of the dial, since elevationToRadius for 90
     * degrees is 0, then turns it about the centre by -rotationDegrees. With canvasSize 400 the
     * tip is (200, 0) and the base corners are (210, 20) and (190, 20).
     */
    private void drawNeedle(Canvas canvas, int canvasSize) {

        float half = (float)(canvasSize/2);
        float x0, y0;
        Path needle;

        x0 = half;

        double theta = Math.toRadians(-rotationDegrees);

        y0 = elevationToRadius(canvasSize, (float)90.0);

        needle = new Path();
        // Path starts at North, i.e. 0 degrees, i.e. 'up'
        needle.setFillType(Path.FillType.EVEN_ODD);
        needle.moveTo(x0,y0);

        x0 = half + 0.05f*half;
        y0 += 0.1f*half;

        needle.lineTo(x0,y0);

        x0 = half - 0.05f*half;

        needle.lineTo(x0,y0);

        x0 = half;
        y0 = elevationToRadius(canvasSize, (float)90.0);

        needle.lineTo(x0,y0);

        needle.close();

        Matrix rotateMatrix = new Matrix();


        rotateMatrix.postRotate(
                (float)(-rotationDegrees),
                half, half);

        needle.transform(rotateMatrix);

        // Stroke first, then fill, so the fill covers the inner half of the 4 px outline.
        canvas.drawPath(needle, needleStrokePaint);
        canvas.drawPath(needle, needleFillPaint);
    }

    /**
     * Draws a closed pentagon within 8 px of the centre point, from the top vertex through the
     * left, lower-left, lower-right and right vertices, filled with the signal paint and then
     * outlined.
     */
    private void drawBeidouMarker(Canvas c, float cx, float cy, Paint satPaint) {

        Path beidouMarker = new Path();

        float starDelta = 8;

        beidouMarker.moveTo(cx, cy - starDelta);

        beidouMarker.lineTo(cx - starDelta, cy - starDelta/4);
        beidouMarker.lineTo(cx - starDelta/2, cy + starDelta);
        beidouMarker.lineTo(cx + starDelta/2, cy + starDelta);
        beidouMarker.lineTo(cx + starDelta, cy - starDelta/4);

        beidouMarker.close();

        c.drawPath(beidouMarker, satPaint);
        c.drawPath(beidouMarker, satelliteStrokePaint);
    }

    /**
     * Places the marker by polar coordinates: radius from elevation, angle from azimuth minus
     * rotationDegrees, with x = c + r·sin θ and y = c − r·cos θ, so azimuth 0 points up and 90
     * points right. E.g. canvasSize 400, elevation 45 and azimuth 90 give r = 96 and a marker at
     * (296, 200).
     */
    private void drawSatellite(Canvas canvas, int canvasSize, float elevation, float azimuth, float snr, int prn, SatelliteSystem system) {

        float    x0, y0;                  // center of satellite (in pixels)

        float    diameter = 8.0f;

        Paint satPaint = snrPaint(satellitePaint, snr);

        double radius = elevationToRadius(canvasSize, elevation);
        double theta  = (float) Math.toRadians( (float)(azimuth - rotationDegrees) );

        // Also serves as the vertical centre, since the dial is square.
        double cx     = canvasSize/2;

        x0 = (float)( radius*Math.sin( theta ) + cx );
        y0 = (float)( cx - radius*Math.cos( theta ) );

        // Picks the marker shape by system; a value not listed here draws no marker, but the label
        // below is still drawn.
        switch (system) {
            case QZSS:
                drawQzssMarker(canvas, x0, y0, satPaint);
                break;
            case BEIDOU:
                drawBeidouMarker(canvas, x0, y0, satPaint);
                break;
            case GLONASS:
                // GLONASS gets a square reaching 8 px from the centre on each side; NAVSTAR below
                // gets a circle of radius 8.
                canvas.drawRect(x0-(diameter), y0-diameter, x0+diameter, y0+diameter, satPaint);
                canvas.drawRect(x0-(diameter), y0-diameter, x0+diameter, y0+diameter, satelliteStrokePaint);
                break;
            case NAVSTAR:
                canvas.drawCircle(x0,y0, diameter, satPaint);
                canvas.drawCircle(x0,y0, diameter, satelliteStrokePaint);
                break;
        }

        // The PRN label is drawn below and slightly left of the marker.
        canvas.drawText(String.valueOf(prn), x0-(diameter+3), y0+(diameter+20), labelPaint);
    }

    /**
     * Draws an upward triangle 16 px wide and 16 px tall centred on the point, filled with the
     * signal paint and then outlined.
     */
    private void drawQzssMarker(Canvas c, float cx, float y0, Paint satPaint) {
        float x0 = cx;
        float y1 = y0 - 8;
        float y2 = y0 + 8;
        Path qzssMarker = new Path();
        qzssMarker.setFillType(Path.FillType.EVEN_ODD);
        qzssMarker.moveTo(x0,y1);
        qzssMarker.lineTo(x0 - 8,y2);
        qzssMarker.lineTo(x0 + 8,y2);
        qzssMarker.lineTo(x0,y1);
        qzssMarker.close();

        c.drawPath(qzssMarker, satPaint);
        c.drawPath(qzssMarker, satelliteStrokePaint);
    }

    /**
     * Maps elevation linearly onto the radius: with canvasSize 400, r0 is 192, so 0 degrees gives
     * 192, 45 gives 96 and 90 gives 0.
     */
    private float elevationToRadius(int canvasSize, float elevation) {

        float r0;

        // Half the canvas size in pixels minus some margin
        r0 = (float)(canvasSize/2 - 8);

        // ( 0 degrees -> radius r0, 90 degrees -> radius 0 )
        return r0 * ( 1.0f - ( elevation / 90.0f ) );
    }

    // As snr ranges from colorStops[i] to colorStops[i+1] the color ranges from
    // colorValues[i] to colorValues[i+1] and so this returns the interpolated color

    private Paint snrPaint( Paint basePaint, float snr ) {

        int red0, green0, blue0, red1, green1, blue1;
        int red, green, blue;
        float ratio, hratio;

        // Works on a copy so the shared satellitePaint keeps its color between satellites.
        Paint snrPaint = new Paint(basePaint);

        // Values outside the first and last stops are clamped to the end colors.
        if ( snr <= colorStops[0] ) {
            snrPaint.setColor(colorValues[0]);

        } else if ( snr >= colorStops[colorStops.length-1] ) {
            snrPaint.setColor(colorValues[colorStops.length-1]);

        } else {
            for (int i = 0; i < colorStops.length - 1; i++) {

                if (snr >= colorStops[i] && snr <= colorStops[i + 1]) {

                    int colour0 = colorValues[i];
                    red0   = Color.red(colour0);
                    green0 = Color.green(colour0);
                    blue0  = Color.blue(colour0);

                    int colour1 = colorValues[i+1];
                    red1 = Color.red(colour1);
                    green1 = Color.green(colour1);
                    blue1 = Color.blue(colour1);

                    // E.g. snr 15 lies between stops 10 and 20, so hratio is 0.5, and red blended
                    // with yellow gives rgb(255, 127, 0).
                    hratio = (snr - colorStops[i]) / (colorStops[i + 1] - colorStops[i]);
                    ratio = 1.0f - hratio;

                    red = (int) (red0 * ratio + red1 * hratio);
                    green = (int) (green0 * ratio + green1 * hratio);
                    blue = (int) (blue0 * ratio + blue1 * hratio);

                    // Color.rgb makes the result fully opaque.
                    snrPaint.setColor(Color.rgb(red, green, blue));

                    return snrPaint;
                }
            }

            // Reached only when no segment contains snr, for example a NaN value, which fails
            // every comparison.
            snrPaint.setColor(Color.MAGENTA);
        }

        return snrPaint;
    }

}
