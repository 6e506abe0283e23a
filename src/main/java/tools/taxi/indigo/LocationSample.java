/*
 * Holds a position together with a distance and a duration as plain doubles. All four default to
 * zero, and toString prints them inside braces.
 */
package tools.taxi.indigo;

public class LocationSample {
	double distance;
	double duration;

	double latitude;
	double longitude;

	public LocationSample() {
		distance=duration=longitude=latitude=0;
	}

	public double getDistance() {
		return distance;
	}

	public double getDuration() {
		return duration;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setDistance(double distance) {
		this.distance=distance;
	}

	public void setDuration(double duration) {
		this.duration=duration;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}


	public String toString() {
		String result="";
		result="{lat: "+latitude+", lon: "+longitude+", dist: "+distance+", duration: "+duration+"}";
		return result;
	}

	/**
	 * The arguments come longitude first and then latitude, the reverse of the order toString
	 * prints.
	 */
	public LocationSample(double longitude, double latitude, double distance, double duration) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.duration = duration;
		this.distance = distance;
	}
}
