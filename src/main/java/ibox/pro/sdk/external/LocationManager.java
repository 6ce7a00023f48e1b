/*
 * Process-wide LocationListener singleton that keeps one best recent fix and passes each accepted
 * fix to a single delegate. start registers it with the platform location service for every
 * provider, and stop unregisters it. A fix counts as current for five minutes after it was stored,
 * after which getCurrentLocation returns null. A new fix is stored only when there is none yet,
 * when it is more accurate, or when the stored one has expired.
 */
package ibox.pro.sdk.external;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Date;

@SuppressWarnings({"ALL", "WeakerAccess"})
class LocationManager implements LocationListener {
    // 1000 * 60 * 5 = 300000 ms, that is five minutes.
    private final static int EXPIRATION_TIME = 1000 * 60 * 5;

    // volatile lets the double-checked locking in getInstance publish a fully built instance to
    // other threads.
    private static volatile LocationManager instance;

    private Date mLocationUpdated;
    private Location mLocation;

    private LocationChangedListener mLocationChangedListener;

    private android.location.LocationManager manager;

    private LocationManager() {
        // Starting at time 0 makes any stored fix count as expired, so getCurrentLocation returns
        // null until the first fix arrives.
        mLocationUpdated = new Date(0);
    }

    static LocationManager getInstance() {
        if (instance == null) {
            synchronized (LocationManager.class) {
                if (instance == null) {
                    instance = new LocationManager();
                }
            }
        }

        return instance;
    }

    public Location getCurrentLocation() {
        // Strict comparison: stored at t=0, a call at t=300000 still returns the fix, while one at
        // t=300001 returns null.
        if (mLocationUpdated.getTime() + EXPIRATION_TIME < (new Date().getTime())) {
            return null;
        }
        return mLocation;
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        if (location != null) {
            // The first fix is stored whatever its accuracy.
            if (mLocation == null) {
                mLocation = new Location(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                mLocationUpdated = new Date();
                if (mLocationChangedListener != null)
                    mLocationChangedListener.onLocationChanged(mLocation);
            } else {
                // A later fix replaces the stored one only if its accuracy value is strictly
                // smaller or the stored one has expired. Otherwise it is ignored, and the listener
                // is not notified.
                if (location.getAccuracy() < mLocation.getAccuracy() || getCurrentLocation() == null) {
                    mLocation = new Location(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                    mLocationUpdated = new Date();
                    if (mLocationChangedListener != null)
                        mLocationChangedListener.onLocationChanged(mLocation);
                }
            }
        }
    }

    // Provider enable, disable and status changes are ignored; only actual fixes matter.
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @SuppressLint("unused")
    public void start(Context context) {
        // Takes the platform service from the given Context and keeps it so that stop can
        // unregister.
        manager = (android.location.LocationManager) context.getSystemService(Context
                .LOCATION_SERVICE);

        // Registers on every provider the platform lists, with minTime and minDistance of 0, so
        // each provider reports as often as it can.
        for (String provider : manager.getAllProviders()) {
            manager.requestLocationUpdates(provider, 0, 0, this);
        }
    }

    @SuppressLint("unused")
    public void stop() {
        // Calling stop before start does nothing because no manager has been obtained yet.
        if (manager != null) {
            manager.removeUpdates(this);
        }
    }

    @SuppressLint("unused")
    public void setLocationDelegate(LocationChangedListener listener) {
        // Only one delegate is held: a new one replaces the old, and null stops notifications.
        mLocationChangedListener = listener;
    }

    interface LocationChangedListener {
        void onLocationChanged(Location location);
    }

    // Mutable copy of a platform fix. Accuracy is the platform's value widened from float, and a
    // smaller value means a more precise fix.
    static class Location {
        private double Latitude;
        private double Longitude;
        private double Accuracy;

        public Location(double latitude, double longitude, double accuracy) {
            Latitude = latitude;
            Longitude = longitude;
            Accuracy = accuracy;
        }

        public double getAccuracy() {
            return Accuracy;
        }

        public double getLatitude() {
            return Latitude;
        }

        public double getLongitude() {
            return Longitude;
        }

        @SuppressLint("unused")
        public void setAccuracy(double accuracy) {
            Accuracy = accuracy;
        }

        @SuppressLint("unused")
        public void setLatitude(double latitude) {
            Latitude = latitude;
        }

        @SuppressLint("unused")
        public void setLongitude(double longitude) {
            Longitude = longitude;
        }
    }
}
