/*
 * Turns a chosen navigation app into an Intent that opens a route or a point in that app, and
 * opens the store listing when the app is absent. Callers pick a MapApp, call buildRoute to fill
 * routeIntent, then call getRouteIntent, which returns that intent only if its target is
 * installed. The per-app intents are fields that are reused across calls. buildRoute sets data and
 * extras on those objects directly, so values from an earlier call stay unless they are
 * overwritten. The OSM entry targets the app's own osmMap activity and always counts as installed.
 */
package tools.taxi.indigo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;

public class MapNavigator extends ContextWrapper{

	/**
	 * Static, so unlike the other intents it is shared by every MapNavigator instance, and data
	 * set on it by buildRoute is seen by all of them.
	 */
	private final static Intent googleIntent = new Intent(Intent.ACTION_VIEW).setPackage("com.google.android.apps.maps");
	private final Intent wazeIntent = new Intent(Intent.ACTION_VIEW).setPackage("com.waze");
	private final Intent mapsMeIntent = new Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE").setPackage("com.mapswithme.maps.pro");
	private final Intent navitelIntent = new Intent(Intent.ACTION_VIEW).setPackage("com.navitel");
	private final Intent cityGuideIntent = new Intent(Intent.ACTION_SEND).setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd").setPackage("cityguide.probki.net");
	private final Intent osmandIntent = new Intent(Intent.ACTION_VIEW).setPackage("net.osmand");
	private final Intent yandexNaviIntent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi");
	private final Intent yandexMapsIntent = new Intent(Intent.ACTION_VIEW).setPackage("ru.yandex.yandexmaps");
    private final Intent dublGisIntent = new Intent(Intent.ACTION_VIEW).setPackage("ru.dublgis.dgismobile");

	/**
	 * Field initializers run after the constructor's super call, so the wrapped context is set and
	 * getApplicationContext works here.
	 */
	private final Intent osmIntent = new Intent(getApplicationContext(), osmMap.class);
	/**
	 * Set by buildRoute; it is null until the first buildRoute call.
	 */
	private Intent routeIntent;


	public MapNavigator(Context context) {
		super(context);
	}

    /**
     * Each constant's code equals its declaration position, from 0 to 9; toString gives the label
     * shown for it.
     */
    public enum MapApp{
		OSM(0),
		GOOGLE(1),
		WAZE(2),
		OSMAND(3),
		MAPSME(4),
		NAVITEL(5),
		CITYGUIDE(6),
		YANDEXNAVI(7),
		YANDEXMAPS(8),
        DUBLGIS(9),;

		private int code;

		MapApp(int code) {
			this.code = code;
		}

		public static MapApp fromCode(int code){
			// A code outside 0–9, or one that no constant matches, falls back to OSM, e.g.
			// fromCode(12) returns OSM.
			if ((code < 10) && (code >= 0)) for (MapApp mapApp : MapApp.values()) if (code == mapApp.getCode()) return mapApp;
			return OSM;
		}

		public int getCode (){
			return code;
		}

		/**
		 * Labels are keyed by code, so a constant without a case here would get a null label.
		 */
		public String toString(){
			switch (code){
				case 0:
					return "OSM";
				case 1:
					return "Google карты";
				case 2:
					return "Waze";
				case 3:
					return "OsmAnd";
				case 4:
					return "MapsMe";
				case 5:
					return "Navitel";
				case 6:
					return "City Guide";
				case 7:
					return "Навигатор Яндекс";
				case 8:
					return "Карты Яндекс";
                case 9:
                    return "2ГИС";
			}
			return null;
		}

	}

	/**
	 * The internal osmIntent is matched by identity, because it names a component rather than a
	 * package. For any other intent, the package manager throws NameNotFoundException when the
	 * package is absent, and that maps to false.
	 */
	private boolean isInstalled(Intent intent){
		try {
			if (intent == osmIntent) return true;
			return getApplicationContext().getPackageManager()
					.getPackageInfo(intent.getPackage(), 0).packageName.equalsIgnoreCase(intent.getPackage());
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void openMarketPage(Intent intent){
		Uri uri = Uri.parse(String.format("market://details?id=%s", intent.getPackage()));
		// NEW_TASK is needed because the wrapped context need not be an activity.
		startActivity(new Intent(Intent.ACTION_VIEW, uri)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * OSM falls to the default case and returns early, since it is part of the app. When no app
	 * handles market links, startActivity throws ActivityNotFoundException to the caller.
	 */
	public void openStoreIfMissing(MapApp mapApp) throws ActivityNotFoundException{
		Intent intent;
		switch (mapApp) {
			case GOOGLE:
				intent = googleIntent;
				break;
			case NAVITEL:
				intent = navitelIntent;
				break;
			case OSMAND:
				intent = osmandIntent;
				break;
			case WAZE:
				intent = wazeIntent;
				break;
			case MAPSME:
				intent = mapsMeIntent;
				break;
			case YANDEXNAVI:
				intent = yandexNaviIntent;
				break;
			case YANDEXMAPS:
				intent = yandexMapsIntent;
				break;
			case CITYGUIDE:
				intent = cityGuideIntent;
				break;
            case DUBLGIS:
                intent = dublGisIntent;
                break;
            default:
                return;
		}
		if (!isInstalled(intent)) openMarketPage(intent);
	}

	/**
	 * Returns null when the target of the last built route is not installed, so callers must check
	 * for null before starting it.
	 */
	public Intent getRouteIntent(){
		if (isInstalled(routeIntent)) return routeIntent;
		else return null;
	}

	/**
	 * @param mapApp       Приложение карты, которое используется
	 * @param gpsCoordinates       Текущие координаты в путешествии
	 * @param toLatitude   Широта пункта назначения
	 * @param toLongitude  Долгота пункта назначения
	 */
	public MapNavigator buildRoute(MapApp mapApp, Location gpsCoordinates, String toLongitude, String toLatitude, boolean isToRoute) {
		// Every MapApp constant has a case below, so this placeholder is replaced on each call
		// with a non-null mapApp.
		routeIntent = new Intent();
		switch (mapApp) {
            case GOOGLE:
                // With isToRoute, a navigation URI to the point is used; otherwise a geo: URI only
                // shows it, e.g. "geo:55.7,37.6". Latitude comes first in both forms.
                Uri googleUri = (isToRoute) ? Uri.parse("google.navigation:q=" + toLatitude + "," + toLongitude) :
                                Uri.parse("geo:" + toLatitude + "," + toLongitude);
				routeIntent = googleIntent.setData(googleUri);
				break;
			case NAVITEL:
				// NAVITEL and OSMAND get the same navigation URI form with an ll parameter,
				// latitude first.
				Uri toNavitel = Uri.parse(String.format("google.navigation:ll=%s,%s", toLatitude, toLongitude));
				routeIntent = navitelIntent.setData(toNavitel);
				break;
			case OSMAND:
				Uri osmandUri = Uri.parse(String.format("google.navigation:ll=%s,%s", toLatitude, toLongitude));
				routeIntent = osmandIntent.setData(osmandUri);
				break;
			case WAZE:
				Uri wazeUri = Uri.parse(String.format("waze://?ll=%s,%s&navigate=yes", toLatitude, toLongitude));
				routeIntent = wazeIntent.setData(wazeUri);
				break;
			case MAPSME:
				// These intents carry extras instead of data; putExtra on the reused field
				// replaces the values from the previous call under the same keys.
				routeIntent = mapsMeIntent;
				routeIntent.putExtra("lat_to", toLatitude);
				routeIntent.putExtra("lon_to", toLongitude);
				routeIntent.putExtra("router", "vehicle");
				break;
			case YANDEXNAVI:
				routeIntent = yandexNaviIntent;
				routeIntent.putExtra("lat_to", toLatitude);
				routeIntent.putExtra("lon_to", toLongitude);
				break;
			case YANDEXMAPS:
				// Only this case and OSM read gpsCoordinates. Here they start an rtext range from
				// the current position to the destination, e.g. "55.7,37.6~55.8,37.5".
				Uri yandexMapsUri = Uri.parse(String.format("yandexmaps://maps.yandex.ru/?rtext=%s,%s~%s,%s&rtt=auto",
						gpsCoordinates.getLatitude() + "", gpsCoordinates.getLongitude() + "", toLatitude, toLongitude));
				routeIntent = yandexMapsIntent.setData(yandexMapsUri);
				break;
			case CITYGUIDE:
				routeIntent = cityGuideIntent;
				// The command text is "cgcmd delroute setroute 0" followed by latitude and
				// longitude separated by spaces, e.g. "cgcmd delroute setroute 0 55.8 37.5".
				String cgcmd = "0 " + toLatitude + " " + toLongitude;
				routeIntent.putExtra(Intent.EXTRA_TEXT, String.format("cgcmd delroute setroute %s", cgcmd));
				break;
			case OSM:
				routeIntent = osmIntent;
                if (isToRoute) {
                    // An empty destination string is sent as 0 instead of being parsed. Without
                    // isToRoute no order point is put, and one from an earlier route is removed.
                    if ((toLongitude.equals("")) || (toLatitude.equals(""))) {
                        routeIntent.putExtra("latOrderPoint", 0);
                        routeIntent.putExtra("lonOrderPoint", 0);
                    } else {
                        routeIntent.putExtra("latOrderPoint", AppUtils.toDouble(toLatitude));
                        routeIntent.putExtra("lonOrderPoint", AppUtils.toDouble(toLongitude));
                    }
                } else {
                    routeIntent.removeExtra("latOrderPoint");
                    routeIntent.removeExtra("lonOrderPoint");
                }
                // The current position and the screen diagonal are attached whether or not
                // isToRoute is set.
                routeIntent.putExtra("latMyPoint", LocationTracker.latitudeOf(gpsCoordinates));
                routeIntent.putExtra("lonMyPoint", LocationTracker.longitudeOf(gpsCoordinates));
                routeIntent.putExtra("mDiagonal", MainActivity.screenDiagonal);
				break;
            case DUBLGIS:
                // Unlike the other URIs, this one puts longitude before latitude.
                Uri dublgis = Uri.parse(String.format("dgis://2gis.ru/routeSearch/rsType/car/to/%s,%s", toLongitude, toLatitude));
                routeIntent = dublGisIntent.setData(dublgis);
                break;
        }
		return this;
	}
}
