package com.galvevik.sdk;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Date;

/**
 * Keeps the most precise fix reported in the last five minutes. Get it through getInstance.
 */
class LocationTracker implements LocationListener {

    private static volatile LocationTracker instance;

    private Date lastFix = new Date(0);
    private GeoLocation location;

    private LocationTracker() {
    }

    static LocationTracker getInstance() {
        if (instance == null) {
            synchronized (LocationTracker.class) {
                if (instance == null) {
                    instance = new LocationTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Before any fix arrives, lastFix is the epoch, so this returns null. 300000 ms is the five
     * minutes named below.
     */
    public GeoLocation getLocation() {
        // a fix older than five minutes is not reported
        if (lastFix.getTime() + 300000 < new Date().getTime()) {
            return null;
        }
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            if (this.location != null) {
                // A smaller accuracy value is a tighter fix, so a more precise reading replaces
                // the stored one, and any reading replaces a fix older than five minutes. A less
                // precise reading does not refresh lastFix while the stored fix is still current.
                if (location.getAccuracy() < this.location.getAccuracy()
                        || lastFix.getTime() + 300000 < new Date().getTime()) {
                    this.location = new GeoLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                    this.lastFix = new Date();
                }
            } else {
                this.location = new GeoLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                this.lastFix = new Date();
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Snapshot of latitude, longitude and accuracy copied from a platform Location. Nothing
     * changes it after construction.
     */
    static class GeoLocation {

        private double latitude;
        private double longitude;
        private double accuracy;

        public GeoLocation(double latitude, double longitude, double accuracy) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
        }

        public double getAccuracy() {
            return accuracy;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
