/*
 * Mutable holder for one position fix, passed from each tracker to its listeners. The NMEA parser
 * and the JSR-179 tracker leave speed or course as NaN when no value is known, so readers should
 * test those fields with Float.isNaN before using them.
 */
package com.dalvivik.buddylocator2.location2;

/**
 * Holds a location fix: position, speed and course.
 */
public final class LocationEvent {
	private double latitude;
    private double longitude;
    private float speed;
    private float course;

    public LocationEvent(double lat, double lon, float spd, float course) {
    	this.latitude = lat;
        this.longitude = lon;
        this.speed = spd;
        this.course = course;
    }

    public final void setCourse(float course) {
		this.course = course;
	}

	public final void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public final void setSpeed(float speed) {
		this.speed = speed;
	}

	public final void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public final float getCourse() {
		return course;
	}

	public final double getLatitude() {
		return latitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	public final float getSpeed() {
		return speed;
	}

	public final String toString() {
    	// Only latitude and longitude are printed, for example "[60.39:5.32]"; speed and course
    	// are left out.
    	return new StringBuffer().append("[").append(latitude).append(":").append(longitude).append("]").toString();
    }
}
