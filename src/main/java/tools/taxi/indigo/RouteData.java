/*
 * Holds a named route parsed from text of the form name|a,b;a,b;... and keeps its points and their
 * bounding box, where Y spans longitudes and X spans latitudes. hashCode depends only on the two
 * text parts.
 */
package tools.taxi.indigo;

import java.util.ArrayList;

class RouteData {
	
	private String name = "";
	private String pointsText = "";
	private ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();

	public double minY=0, maxY=0, minX=0, maxX=0;

	public String getName() {
		return name;
	}

	public ArrayList<GeoPoint> getPoints() {
		return points;
	}

	public void parse(String txt) {
		String[] o = txt.split("\\|");
		name = o[0];

		pointsText = o[1];

		o = pointsText.split("\\;");
		// The last ';'-separated segment is not parsed, and each parsed point is appended to any
		// points already held.
		for (int i = 0; i <= o.length-2; i++) {
			String[] tk = o[i].split("\\,");
			points.add(new GeoPoint(AppUtils.toDouble(tk[0]), AppUtils.toDouble(tk[1])));
		}

		// The box starts from the first point, so a route with no parsed points throws
		// IndexOutOfBoundsException.
		minY=points.get(0).getLongitude();
		maxY=points.get(0).getLongitude();
		minX=points.get(0).getLatitude();
		maxX=points.get(0).getLatitude();
		for (int i = 1; i < points.size(); i++) {
			GeoPoint p = points.get(i);
			minY=Math.min(p.getLongitude(), minY);
			maxY=Math.max(p.getLongitude(), maxY);
			minX=Math.min(p.getLatitude(), minX);
			maxX=Math.max(p.getLatitude(), maxX);
		}
		
	}

	@Override
	public int hashCode() {
		return (name+pointsText).hashCode();
	}
	
}
