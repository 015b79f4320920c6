/*
 * Keeps one best-known device location. Fixes come from a passive provider, which init starts, and
 * from network and GPS providers, which enableActiveProviders turns on and disableActiveProviders
 * turns off. Every fix from the three listeners goes through updateLocationIfBetter, which
 * replaces lastLocation only when the new fix is much newer, more accurate, or newer without
 * losing too much accuracy, and then tells the one registered LocationUpdateListener. init needs
 * lm already set because it calls the location manager. shutdown removes all three listeners.
 */
package com.dalnolor.android.utils.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.dalnolor.android.utils.common.LogEnabled;
import com.dalnolor.android.utils.common.Utils;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.api.Scope;

/**
 * Singleton scope means one instance is shared across the app, so its lastLocation and its
 * registered listener are shared as well.
 */
@EBean(scope = Scope.Singleton)
public class LocationService {

    /**
     * This is two minutes in milliseconds: 2 * 60 * 1000 = 120000. It is compared with the
     * difference of two Location.getTime values, which are also in milliseconds.
     */
    private static final int LOCATION_REFRESH_THRESHOLD = 2 * 60 * 1000;
    private static final String TAG = LocationService.class.getSimpleName();
    @RootContext
    protected Context context;
    @SystemService
    protected LocationManager lm;

    /**
     * This stays null until the first non-null fix arrives, and while it is null
     * updateLocationIfBetter accepts any fix.
     */
    private Location lastLocation = null;
    private boolean logEnabled = LogEnabled.TRUE;
    private boolean enabledActiveProviders = false;
    private PassiveLocationListener passiveLocationListener = new PassiveLocationListener();
    private NetworkLocationListener networkLocationListener = new NetworkLocationListener();
    private GPSLocationListener gpsLocationListener = new GPSLocationListener();
    /**
     * Only one listener is held: putLocationUpdateListener replaces any previous one, and null
     * means nobody is notified.
     */
    LocationUpdateListener locationUpdateListener = null;

    public void disableActiveProviders() {
        if (logEnabled)
            Log.d(TAG, "disableActiveProviders:");
        
        // The passive listener keeps running here, so fixes that other apps request still reach
        // updateLocationIfBetter.
        lm.removeUpdates(networkLocationListener);
        lm.removeUpdates(gpsLocationListener);
    }

    public void enableActiveProviders() {
            if (logEnabled)
                Log.d(TAG, "enableActiveProviders: provider=network");
            // Updates come at most every 400 ms and only after a move of at least 1 m. The same
            // listener instance is passed each time so that removeUpdates in
            // disableActiveProviders and shutdown can detach it.
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1, networkLocationListener);

            if (logEnabled)
                Log.d(TAG, "enableActiveProviders: provider=" + LocationManager.GPS_PROVIDER);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400, 1, gpsLocationListener);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void init() {
        // The service is seeded with the platform's last known passive fix before it starts
        // listening, so getLastLocation can be non-null at once. A null result is ignored.
        updateLocationIfBetter(lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
        lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 400, 1, passiveLocationListener);
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * lastLocation is assigned before the listener is called, so a listener that calls
     * getLastLocation sees the new fix.
     */
    private void overtakeNewLocation(Location newLocation) {
        lastLocation = newLocation;
        if (logEnabled)
            Log.d(TAG, "updateLocationIfBetter: overtaking as best new location=" + lastLocation.toString());
        if (locationUpdateListener != null)
            locationUpdateListener.onLocationChanged(lastLocation);
    }
    
    public void putLocationUpdateListener(LocationUpdateListener lstnr) {
        locationUpdateListener = lstnr;
    }

    /**
     * This goes around the comparison in updateLocationIfBetter and notifies no listener.
     */
    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    /**
     * Unlike disableActiveProviders, this also removes the passive listener, so fixes stop
     * arriving until init runs again.
     */
    public void shutdown() {
        lm.removeUpdates(passiveLocationListener);
        lm.removeUpdates(networkLocationListener);
        lm.removeUpdates(gpsLocationListener);
    }

    public void updateLocationIfBetter(Location newLocation) {

        if (newLocation != null) {

            if (logEnabled)
                Log.d(TAG, "updateLocationIfBetter: newLocation=" + newLocation.toString());

            if (lastLocation == null)
                overtakeNewLocation(newLocation);
            else {
                // Example: the last fix is at 10:00:00 and the new one at 10:03:00, so dT =
                // 180000, which is above 120000, and the new fix is taken whatever its accuracy. A
                // dT of zero or less means the new fix is taken only if it is more accurate.
                long dT = newLocation.getTime() - lastLocation.getTime();
                boolean isSignificantlyNewer = dT > LOCATION_REFRESH_THRESHOLD;
                boolean isNewer = dT > 0;

                // take it if significantly newer
                if (isSignificantlyNewer)
                    overtakeNewLocation(newLocation);
                else {
                    // Accuracy is a radius in metres, and smaller is better. The cast truncates
                    // toward zero, so a difference such as 0.6 m becomes 0 and the fix counts as
                    // neither more nor less accurate.
                    int accuracyDelta = (int) (newLocation.getAccuracy() - lastLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    // Example: the last fix is 50 m and a newer fix from the same provider is 300
                    // m, so the delta of 250 is rejected. A newer 200 m fix gives a delta of 150
                    // and is taken by the last branch.
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                    boolean isFromSameProvider = Utils.equalsNullSafe(newLocation.getProvider(),  lastLocation.getProvider());

                    // take it if more accurate, or if newer and not less accurate, or if newer, from same provider and not significantly less accurate
                    if (isMoreAccurate)
                        overtakeNewLocation(newLocation);
                    else if (isNewer && !isLessAccurate)
                        overtakeNewLocation(newLocation);
                    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
                        overtakeNewLocation(newLocation);
                }
            }
        }
    }
    
    /**
     * This receives each fix that updateLocationIfBetter accepts, after lastLocation has been
     * updated.
     */
    public interface LocationUpdateListener {
        public void onLocationChanged(Location newLocation);
    }

    /**
     * The three listener classes behave the same. They are separate instances so that each
     * provider can be removed on its own.
     */
    private class GPSLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {
            updateLocationIfBetter(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    private class NetworkLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {
            updateLocationIfBetter(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    private class PassiveLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {
            updateLocationIfBetter(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
