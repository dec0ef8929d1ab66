/*
 * Mutable latitude and longitude of one fix in degrees. A new instance starts at 0, 0, and the
 * copy constructor copies both values, so setting one copy leaves the other unchanged.
 */
package com.baidu.location;

/**
 * A location fix: latitude and longitude in degrees.
 */
public class BDLocation {
    private double latitude;
    private double longitude;

    public BDLocation() {
    }

    public BDLocation(BDLocation location) {
        this.latitude = location.latitude;
        this.longitude = location.longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
