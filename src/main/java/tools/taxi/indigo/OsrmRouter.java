/*
 * Turns a start and an end point into a list of timed route samples by querying OSRM-style HTTP
 * routing servers. buildRoute sends the point pair through queryWithRetry, which builds each URL
 * from the current entry of a shared static server list and moves to the next entry when a server
 * answers with an error status. The step geometries of the JSON reply become LocationSample
 * points, each carrying its distance from the previous point and a duration scaled by that step's
 * seconds per meter. If every attempt fails, the list falls back to the start point plus the end
 * point with a straight-line distance and an estimated time.
 */
package tools.taxi.indigo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class OsrmRouter {
    /**
     * OSRM routing endpoints.
     */
    static List<String> servers=new ArrayList<String>();
    /**
     * Index of the server in use, shared by all callers; it is -1 until initServers runs, and
     * after that it stays within 0..servers.size()-1 because nextServer wraps around.
     */
    private static int serverIndex=-1;

    /**
     * Math constant, degrees to radians.
     */
    static double degToRad = Math.PI / 180;

    /**
     * Math constant, radius of earth in meters.
     */
    static double earthRadius = 6372797.560856;

    /**
     * Get haversine distance between two points.
     *
     * @param lat1          lat coord of point one
     * @param long1         long coord of point one
     * @param lat2          lat coord of point two
     * @param long2         long coord of point two
     *
     * @return                  distance in meters
     */
    public static double haversineDistance(double lat1, double long1, double lat2, double long2) {
        // Worked example: points one degree of latitude apart on the same meridian give dlat ≈
        // 0.017453 rad, a ≈ 0.0087265 and b = 0, so d = 2 × 6372797.56 × asin(0.0087265) ≈ 111,226
        // m.
        double dlat = degToRad * (lat1-lat2);
        double dlong = degToRad * (long1-long2);
        double a = Math.sin(dlat * 0.5);
        double b = Math.sin(dlong * 0.5);
        // Haversine formula: a and b are the sines of the half-differences, and asin of the root
        // gives half the central angle, hence the factor 2 in front of the earth radius.
        double d = 2 * earthRadius * Math.asin(Math.sqrt(a*a + Math.cos(degToRad * lat1) * Math.cos(degToRad * lat2) * (b*b)));
        return d;
    }

    /**
     * Run a routing query against the current endpoint.
     *
     * The query is retried several times; when a server answers with an
     * error code, the next server of the list is used.
     *
     * @param coords    string composed of comma separated routing points
     * @param options   options for the query
     *
     * @return          string representation of JSON object, or null
     */
    private static String queryWithRetry(String coords, String options) {
        // srv keeps the last URL built, so the IOException log can show which server failed.
        String srv = "";

        // The counter starts at 6 and the post-decrement test admits the values 6 through 0, so
        // the body runs at most seven times.
        int tryCount=6;
        while (tryCount--  >=0) {
            InputStreamReader inp = null;
            try {

                // The URL is rebuilt on each pass, so a nextServer call made on an earlier pass
                // takes effect here.
                srv = buildUrl(coords,options);
                String query =srv ;
                URL url = new URL(query);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(15000); // setting read timeout to 15 sec
                connection.setRequestMethod("GET");
                // Asks for a gzip-compressed reply; the Content-Encoding header checked below
                // decides whether the stream is decompressed.
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");

                int responseCode = connection.getResponseCode();
                // 301 and 302 are accepted alongside 200, and their body is read as the reply.
                if (responseCode == 200 || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {


                    String enc = connection.getContentEncoding();
                    String charset = "UTF-8";

                    // With no Content-Encoding header the body is read as plain UTF-8; a gzip body
                    // is decompressed and is also read as UTF-8.
                    if (enc == null) enc = "UTF-8";
                    InputStream inputStream = null;
                    if("gzip".equalsIgnoreCase(enc) ){
                        inputStream = new GZIPInputStream(connection.getInputStream());
                    }else{
                        inputStream = connection.getInputStream();
                        charset = enc;
                    }


                    inp = new InputStreamReader(inputStream, charset);
                    // The whole body is read in 2048-char chunks until the end of the stream.
                    char[] buffer = new char[2048];
                    StringBuilder builder = new StringBuilder();
                    int len;
                    while ((len = inp.read(buffer)) != -1) {
                        builder.append(buffer, 0, len);
                    }
                    // An empty body counts as a failed try; continue jumps straight to the loop
                    // test, so this path and the server-switch path below both skip the 800 ms
                    // pause.
                    if (builder.length()==0) {
                        continue;
                    }
                    return builder.toString();
                }
                else{
                    // try other server if it's exists
                    nextServer();
                    continue;
                }
            } catch (IOException e) {
                System.out.println(" IOException e "+ srv    +"\n"+e);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This runs on every pass, including after continue and return, so the reader and
                // its stream are closed before the next try.
                if (null != inp) {
                    try {
                        inp.close();
                        inp=null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only the exception paths reach this point; the pause is skipped after the final try,
            // when tryCount has become -1.
            if (tryCount >= 0) {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // null after all seven tries fail; buildRoute treats that as a failed attempt.
        return null;
    }
    static String buildUrl(String coords, String options) {
            // Joins the current server base, the fixed path /route/v1/car/, the coordinate string
            // and the option string with no separator added, so options must begin with '?' and
            // coords must already be in path form.
            return currentServer()+"/route/v1/car/"+coords+options ;
    }

    static String currentServer() {
        // Loads the list on first use, so the index is never -1 when the list is read.
        if(serverIndex==-1){ initServers(); }
        return servers.get(serverIndex);
    }
    static void initServers() {
        // the setting "routeServers" (comma-separated) points the list elsewhere; these URLs are its default
        String given = "http://router.service.example:5000,http://router1.service.example:5000,http://router.project-osrm.org";
        servers.clear();
        // The setting is read through the application-wide globals holder; splitting on commas
        // gives one list entry per server.
        servers.addAll(Arrays.asList(AppUtils.globals.get().getSharedPreferences("settings", 0).getString("routeServers", given).split(",")));
        serverIndex=0;
    }
    static int nextServer() {
        if(serverIndex==-1){ initServers(); }
        // Advances by one and wraps to 0 after the last entry, e.g. with three servers 0→1→2→0;
        // with a single server it stays at 0.
        if(serverIndex<servers.size()-1){
            serverIndex++;
        }else {
            serverIndex=0;
        }
        return serverIndex;
    }

    /**
     * Expects coords as two semicolon-separated points, each made of two comma-separated numbers;
     * fewer parts throw before any query is made. The returned list always begins with the start
     * sample and ends with the end sample.
     */
    public static LinkedList<LocationSample> buildRoute(String coords){
        LinkedList<LocationSample> arr=new LinkedList<LocationSample>();
        System.out.println("try get rout for: "+coords);

        long startTime=System.currentTimeMillis() ;

        LocationSample prevLoc ;
        String[] fromTo=coords.split(";");
        String[] from=fromTo[0].split(",");
        // The end sample is built up front so it can be appended after a successful route or given
        // a straight-line estimate on failure.
        LocationSample toLoc =new LocationSample(AppUtils.toDouble(fromTo[1].split(",")[0]),AppUtils.toDouble(fromTo[1].split(",")[1]),0,20.0);
        arr.add(new LocationSample(AppUtils.toDouble(from[0]),AppUtils.toDouble(from[1]),0,10.0));
        prevLoc =  arr.getFirst();

        // The post-decrement test allows four attempts, and each of them may make up to seven HTTP
        // tries inside queryWithRetry.
        int retry=3;
        while(retry--  >=0){
            try{
                String json = queryWithRetry(coords,"?overview=false&steps=true&geometries=geojson");
                // No reply or a non-OK code moves on to the next attempt; no points have been
                // added on these paths, so the list still holds only the start sample.
                if(json==null){continue;}
                JSONObject obj = new JSONObject(json);
                if(!"OK".equalsIgnoreCase(obj.get("code").toString())){continue;}
                JSONArray routes = obj.getJSONArray("routes");
                // Only the first route of the reply is used.
                JSONObject route=new JSONObject(routes.get(0).toString());
                JSONArray legs = route.getJSONArray("legs");
                for (int j = 0; j < legs.length(); j++) {
                    JSONArray steps = legs.getJSONObject(j).getJSONArray("steps");
                    for (int i = 0; i < steps.length(); i++) {
                        JSONObject step = steps.getJSONObject(i);
                        double time = Double.parseDouble(step.get("duration").toString());
                        double distance = Double.parseDouble(step.get("distance").toString());
                        // Zero or tiny step lengths are clamped to 0.01 m so the division below
                        // never divides by zero.
                        if (distance <= 0.01) { distance = 0.01; }
                        // seconds needed per meter of this step
                        double speedDistToTime = time / distance;
                        // A near-zero ratio, such as a step reported with zero duration, falls
                        // back to 0.5 s per meter. Example of the normal case: a 100 m step taking
                        // 12 s gives 0.12 s/m.
                        if (speedDistToTime < 0.0001) {
                            speedDistToTime=0.5;
                        }
                        JSONObject geometry = new JSONObject(step.get("geometry").toString());
                        JSONArray points = geometry.getJSONArray("coordinates");

                        // Each GeoJSON position is [longitude, latitude]; every point becomes a
                        // sample whose distance is measured from the previously added sample,
                        // which may belong to an earlier step.
                        for (int pi = 0; pi < points.length(); pi++) {
                            JSONArray point = points.getJSONArray(pi);
                            LocationSample locationSample = new LocationSample();
                            locationSample.setLongitude(Double.parseDouble(point.get(0).toString()));
                            locationSample.setLatitude(Double.parseDouble(point.get(1).toString()));
                            double lenOfPath = OsrmRouter.haversineDistance(prevLoc.getLatitude(), prevLoc.getLongitude(), locationSample.getLatitude(), locationSample.getLongitude());
                            // A step with a single point uses the geometry's distance field when
                            // present, raised to the straight-line length if that is larger;
                            // without the field, the straight-line length is used.
                            if( points.length()==1 ) {
                                try {
                                    if(geometry.has("distance")){
                                        locationSample.setDistance(Double.parseDouble(geometry.get("distance").toString()));
                                        if(lenOfPath>locationSample.getDistance()){
                                            locationSample.setDistance(lenOfPath);
                                        }
                                    }else{
                                        locationSample.setDistance(lenOfPath);

                                    }
                                }catch (Exception e){
                                    System.err.println("Excetion "+e);
                                    System.err.println("Excetion on  "+geometry.toString());
                                }
                            }else {
                                locationSample.setDistance(lenOfPath);
                            }

                            // Duration follows from the step's rate: a point 25 m from the
                            // previous one in a 0.12 s/m step gets 3 s.
                            locationSample.setDuration(locationSample.getDistance() * speedDistToTime);
                            arr.add(locationSample);

                            prevLoc = locationSample;
                        }

                    }
                }
                System.out.println("Size of road way list: " + arr.size()  +" ticks: "+(System.currentTimeMillis()-startTime));
                // The end sample is appended with whatever distance and duration it was
                // constructed with; neither is computed on this path.
                arr.add(toLoc);

                return arr;
            } catch (Exception e) {
                e.printStackTrace();
                // Points of the failed reply are dropped, so a retry starts again at the start point.
                while (arr.size() > 1) arr.removeLast();
                // prevLoc must be reset too, otherwise the next attempt would measure its first
                // distance from a dropped point.
                prevLoc = arr.getFirst();
            }

        }

        // Reached only when every attempt failed; the end sample then gets the straight-line
        // distance and a time of distance/11 + 30 s, e.g. 2200 m gives 230 s.
        if(arr.size()==1){
            toLoc.setDistance(OsrmRouter.haversineDistance(arr.getFirst().getLatitude(),arr.getFirst().getLongitude(),toLoc.getLatitude(),toLoc.getLongitude()));
            toLoc.setDuration( toLoc.getDistance()/11.0+30);
        }
        arr.add(toLoc);

        return arr;
    }


}
