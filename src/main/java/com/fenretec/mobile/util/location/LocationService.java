/*
 * Tracks one best location. Passive, network and GPS listeners all feed fixes into
 * updateLocationIfBetter, which keeps or drops each one and tells one optional
 * LocationUpdateListener when it keeps one. init seeds the state from the passive provider's
 * cached fix and starts passive updates. enableActiveProviders and disableActiveProviders switch
 * network and GPS on and off, and shutdown removes all three. lm must be set before any of these
 * run.
 */
package com.fenretec.mobile.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.dalnolor.android.utils.common.LogEnabled;
import com.dalnolor.android.utils.common.Utils;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * Keeps the best known location from the passive, network and GPS providers.
 */
@EBean(scope = EBean.Scope.Singleton)
public class LocationService {

	@RootContext
	protected Context context;

	private static final String TAG = LocationService.class.getSimpleName();

	@SystemService
	protected LocationManager lm;

	/**
	 * timedelta in ms to decide when a location is signifcantly newer
	 */
	private final static int LOCATION_REFRESH_THRESHOLD = 120000;

	/**
	 * the current best known location
	 */
	private Location lastLocation = null;

	/**
	 * helper variable to enter debugging easily
	 */
	private boolean logEnabled = LogEnabled.TRUE;

	/**
	 * are active providers enabled?
	 */
	private boolean enabledActiveProviders = false;

	/**
	 * Each provider has its own listener instance, so removeUpdates can stop one provider without
	 * touching the others.
	 */
	private PassiveLocationListener passiveLocationListener = new PassiveLocationListener();

	private class PassiveLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(final Location location) {
			updateLocationIfBetter(location);
		}

		@Override
		public void onProviderDisabled(final String provider) {}

		@Override
		public void onProviderEnabled(final String provider) {}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {}

	}

	private NetworkLocationListener networkLocationListener = new NetworkLocationListener();

	private class NetworkLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(final Location location) {
			updateLocationIfBetter(location);
		}

		@Override
		public void onProviderDisabled(final String provider) {}

		@Override
		public void onProviderEnabled(final String provider) {}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {}

	}

	private GPSLocationListener gpsLocationListener = new GPSLocationListener();

	private class GPSLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(final Location location) {
			updateLocationIfBetter(location);
		}

		@Override
		public void onProviderDisabled(final String provider) {}

		@Override
		public void onProviderEnabled(final String provider) {}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {}

	}

	/**
	 * listener to register on the location service for location updates
	 */
	LocationUpdateListener locationUpdateListener = null;

	/**
	 * Receives each accepted location, called synchronously from inside updateLocationIfBetter;
	 * only one can be registered at a time.
	 */
	public interface LocationUpdateListener {
		void onLocationChanged(Location location);
	}

	public LocationService() {}

	/**
	 * Stops network and GPS updates; passive updates continue and lastLocation is kept.
	 */
	public void disableActiveProviders() {
		if (logEnabled) {
			Log.d(TAG, "disableActiveProviders:");
		}
		lm.removeUpdates(networkLocationListener);
		lm.removeUpdates(gpsLocationListener);
	}

	public void enableActiveProviders() {
		if (logEnabled) {
			Log.d(TAG, "enableActiveProviders: provider=" + LocationManager.NETWORK_PROVIDER);
		}
		// Asks for updates at most every 400 ms and after at least 1 meter of movement.
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1.0f, networkLocationListener);
		if (logEnabled) {
			Log.d(TAG, "enableActiveProviders: provider=" + LocationManager.GPS_PROVIDER);
		}
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400, 1.0f, gpsLocationListener);
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	// INIT

	public void init() {
		// Seeds the state from the passive provider's cached fix first; a null result is ignored,
		// so lastLocation may stay null.
		updateLocationIfBetter(lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
		lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 400, 1.0f, passiveLocationListener);
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}

	/**
	 * Stores the fix before notifying, so a callback that reads getLastLocation already sees the
	 * new value.
	 */
	private void overtakeNewLocation(final Location newLocation) {
		lastLocation = newLocation;
		if (logEnabled) {
			Log.d(TAG, "updateLocationIfBetter: overtaking as best new location=" + lastLocation.toString());
		}
		if (locationUpdateListener != null) {
			locationUpdateListener.onLocationChanged(lastLocation);
		}
	}

	/**
	 * Replaces any previous listener; passing null stops notifications.
	 */
	public void putLocationUpdateListener(final LocationUpdateListener locationUpdateListener) {
		this.locationUpdateListener = locationUpdateListener;
	}

	/**
	 * Sets the fix directly, with no comparison and no listener call.
	 */
	public void setLastLocation(final Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	public void setLogEnabled(final boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	/**
	 * Unlike disableActiveProviders, this also removes the passive listener.
	 */
	public void shutdown() {
		lm.removeUpdates(passiveLocationListener);
		lm.removeUpdates(networkLocationListener);
		lm.removeUpdates(gpsLocationListener);
	}

	/**
	 * decides if a new location is better than the current one and overtakes it if so
	 *
	 * @param newLocation the candidate location, ignored if null
	 */
	public void updateLocationIfBetter(final Location newLocation) {
		if (newLocation != null) {
			if (logEnabled) {
				Log.d(TAG, "updateLocationIfBetter: newLocation=" + newLocation.toString());
			}

			if (lastLocation == null) {

				overtakeNewLocation(newLocation);

			} else {
				// Positive when the candidate is newer; a candidate more than 120000 ms (two
				// minutes) newer wins at once, whatever its accuracy or provider.
				final long timeDelta = newLocation.getTime() - lastLocation.getTime();
				final boolean isSignificantlyNewer = timeDelta > LOCATION_REFRESH_THRESHOLD;
				final boolean isNewer = timeDelta > 0;

				if (isSignificantlyNewer) {

					overtakeNewLocation(newLocation);

				} else {

					// check accuracies
					final int accuracyDelta = (int) (newLocation.getAccuracy() - lastLocation.getAccuracy());
					// Accuracy is a radius in meters, so a larger value is worse; the int cast
					// truncates, so a 0.5 m difference counts as equal.
					final boolean isLessAccurate = accuracyDelta > 0;
					final boolean isMoreAccurate = accuracyDelta < 0;
					final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

					// and providers
					final boolean isFromSameProvider = Utils.equalsNullSafe(newLocation.getProvider(), lastLocation.getProvider());

					// Example: an old GPS fix at t=0 with 50 m and a network candidate at t=60000
					// with 300 m give delta 250, which is less accurate, significantly so, and
					// from another provider, so no branch matches and the fix is dropped. A more
					// accurate candidate wins even when it is older.
					if (isMoreAccurate) {

						overtakeNewLocation(newLocation);

					} else if (isNewer && !isLessAccurate) {

						overtakeNewLocation(newLocation);

					} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {

						// A newer fix that is worse by up to 200 m is still taken when it comes
						// from the same provider.
						overtakeNewLocation(newLocation);

					}
				}
			}
		}
	}

}
