/*
 * Lets the user pick a place on a Google map and returns its street address. onCreate requests the
 * map asynchronously. onMapReady registers the load and click callbacks, and onMapLoaded jumps to
 * the device location and wires the my-location button. A map tap or a location fix stores the
 * coordinates in default SharedPreferences and starts geocodeLocation. geocodeLocation
 * reverse-geocodes in an AsyncTask and shows the text in addressView. Save returns the last
 * address in the result intent under "address". An analytics session is opened and closed with the
 * activity lifecycle.
 */
package com.fenretec.mobile.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.localytics.android.LocalyticsSession;
import com.fenretec.mobile.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public class LocationActivity extends FragmentActivity implements
		GoogleMap.OnMapLoadedCallback, GoogleMap.OnMapClickListener, LocationListener,
		OnMapReadyCallback {

	private GoogleMap map;
	/**
	 * Holds the latest geocoding result; it starts empty, so pressing Save before any lookup
	 * finishes returns "".
	 */
	private String address = "";
	private Typeface tf;
	private LocalyticsSession localyticsSession;
	private SharedPreferences preferences;
	private TextView addressView;
	/**
	 * At most one lookup is tracked: geocodeLocation replaces it, onPostExecute clears it.
	 */
	private AsyncTask<Void, Void, String> geocodeTask;
	private Geocoder geoCoder;
	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

	// Declaring a Location Manager
	protected LocationManager locationManager;

	// flag for GPS status
	boolean isGPSEnabled = false;

	// flag for network status
	boolean isNetworkEnabled = false;

	// flag for whether any location provider is available
	boolean canGetLocation = false;

	/**
	 * location is reset and refilled by each getUserLocationCoordinates call; latitude and
	 * longitude change only when a provider returns a last known fix.
	 */
	Location location; // location
	double latitude; // latitude
	double longitude; // longitude

	protected void geocodeLocation(final double lat, final double lon) {
		// Cancelling the earlier task means its onPostExecute is not run, so a slower old lookup
		// cannot overwrite the address of a newer tap.
		if (geocodeTask != null) {
			geocodeTask.cancel(true);
			geocodeTask = null;
			addressView.setText(getString(R.string.turn_on_gps_network));
		}

		geocodeTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String add = "";
				try {
					Log.e("Location", " " + geoCoder);
					// Geocoder does blocking I/O, hence doInBackground; at most one result is
					// requested.
					List<Address> addresses = geoCoder.getFromLocation(lat,
							lon,
							1);
					// No match yields "", which onPostExecute shows as the turn_on message.
					if (addresses.size() < 1) {
						return "";
					}
					// The thoroughfare comes first, then each address line whose text is not
					// already contained, each followed by ", ". For example, thoroughfare "Elm
					// Road" with lines "Elm Road" and "Old Town" gives "Elm Road, Old Town, ".
					if (addresses.get(0).getThoroughfare() != null) {
						add += addresses.get(0).getThoroughfare() + ", ";

					}
					if (addresses.size() > 0) {
						String stringTemp = null;
						// The bound is inclusive because getMaxAddressLineIndex is the highest
						// index; it is -1 when there are no lines, so the loop is skipped.
						for (int i = 0; i <= addresses.get(0)
								.getMaxAddressLineIndex(); i++) {
							stringTemp = addresses.get(0).getAddressLine(i);
							if (add != null && stringTemp != null
									&& !add.contains(stringTemp)) {
								add += stringTemp + ", ";
							}
						}

					}
				} catch (IOException e) {
					e.printStackTrace();
					return "";
				}
				String finalAddress;
				try {
					// Drops the trailing ", "; for an empty add, substring(0, -2) throws and the
					// result becomes "".
					finalAddress = add.substring(0, add.length() - 2);
				} catch (Exception e) {
					e.toString();
					finalAddress = "";
				}
				return finalAddress;
			}

			@Override
			protected void onPostExecute(String result) {
				geocodeTask = null;

				// Runs on the main thread, so the view can be updated here.
				address = result;
				Log.e("Location", "adress " + address);
				if (address.equals("")) {
					addressView.setText(getString(R.string.turn_on));
				} else {
					addressView.setText(address);
				}
				Log.e("LocationActivity", result);

			}

			// Joins all lines with no separators and closes the reader in finally, even after a
			// read error.
			private String readStream(InputStream in) {
				BufferedReader reader = null;
				String response = "";
				try {
					reader = new BufferedReader(new InputStreamReader(in));
					String line = "";
					while ((line = reader.readLine()) != null) {
						response += line;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return response;
			}
		};
		// doInBackground ignores its parameters, so the three nulls only fill the varargs.
		geocodeTask.execute(new Void[] { null, null, null });
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		localyticsSession = new LocalyticsSession(this.getApplicationContext(),
				"YOUR_LOCALYTICS_APP_KEY"); // Context used to access device
										// resources
		localyticsSession.open(); // open the session
		localyticsSession.upload(); // upload any data

		addressView = (TextView) findViewById(R.id.address_view);
		tf = Typeface.create(
				Typeface.createFromAsset(getAssets(),
						"font/JosefinSans-Regular.ttf"), Typeface.NORMAL);
		addressView.setTypeface(tf);
		TextView header = (TextView) findViewById(R.id.header);
		// Addresses come back in the device's default locale.
		geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
		TextView saveBtn = (TextView) findViewById(R.id.btn_save);
		saveBtn.setTypeface(tf);
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns whatever address is current, which may be empty or from an earlier tap
				// if a lookup is still running.
				localyticsSession.tagEvent("location_save_clicked");
				Intent data = new Intent();
				data.putExtra("address", address);

				// Activity finished ok, return the data
				setResult(RESULT_OK, data);
				LocationActivity.this.finish();
			}
		});

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		map = googleMap;

		// Shows the blue-dot layer and button; this needs location permission at run time.
		map.setMyLocationEnabled(true);
		map.setOnMapLoadedCallback(this);
		map.setOnMapClickListener(this);
	}
	
	@Override
	public void onMapClick(LatLng point) {
		Log.e("Location", "point " + point.latitude + " " + point.longitude);
		geocodeLocation(point.latitude, point.longitude);
		// The same two keys, including the spelling LONGTITUDE, are also written by getMyLocation,
		// so readers must use these exact strings.
		preferences.edit()
				.putString("TAP_ON_MAP_LATITUDE",
						String.valueOf(point.latitude)).apply();
		preferences.edit()
				.putString("TAP_ON_MAP_LONGTITUDE",
						String.valueOf(point.longitude)).apply();

	}

	@Override
	public void onMapLoaded() {
		// enable current location button and make it functional
		try {
			// Any exception here is ignored. If getMyLocation throws, the button listener is never
			// set and the button keeps the map's default behaviour.
			getMyLocation();
			map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

				@Override
				public boolean onMyLocationButtonClick() {
					getMyLocation();
					// Returning true consumes the click, so the map's own recentering does not
					// also run.
					return true;
				}
			});
		} catch (Exception e) {
		}
	}

	private void getMyLocation() {
		// zoom to the current location, capped at zoom level 16
		if (getUserLocationCoordinates() != null) {
			Location location = getUserLocationCoordinates();
			LatLng currentLatLng = new LatLng(location.getLatitude(),
					location.getLongitude());
			float maxZoom = map.getMaxZoomLevel();
			// The zoom is min(16, maxZoom): a map allowing 21 zooms to 16, one allowing only 15
			// zooms to 15.
			if (maxZoom > 16) {
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(
						currentLatLng, 16));
			} else {
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(
						currentLatLng, maxZoom));
			}
			preferences
					.edit()
					.putString("TAP_ON_MAP_LATITUDE",
							String.valueOf(location.getLatitude())).apply();
			preferences
					.edit()
					.putString("TAP_ON_MAP_LONGTITUDE",
							String.valueOf(location.getLongitude())).apply();

			geocodeLocation(location.getLatitude(), location.getLongitude());
		} else {
			// Neither provider gave a fix, or both are disabled.
			addressView.setText(getString(R.string.turn_on_gps_network));
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The session is closed and its data uploaded on every pause; onResume opens it again.
		this.localyticsSession.close(); // close the session
		this.localyticsSession.upload(); // upload any data

	}

	@Override
	protected void onResume() {
		super.onResume();
		this.localyticsSession.open(); // open the session
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationManager != null) {
			// getUserLocationCoordinates registers this activity for updates, so they are removed
			// here to stop callbacks after destroy.
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onStop() {

		super.onStop();
		if (geocodeTask != null) {
			// Stops a running lookup from updating the view after the activity is no longer
			// visible.
			geocodeTask.cancel(true);
		}
	}

	private Location getUserLocationCoordinates() {

		try {
			// each call looks the location up afresh
			location = null;
			locationManager = (LocationManager) this
					.getSystemService(LOCATION_SERVICE);
			// getting GPS status
			isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// getting network status
			isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (isGPSEnabled || isNetworkEnabled) {
				this.canGetLocation = true;

				// Network is tried first; GPS is asked only when network gave no last known fix.
				// Updates are requested at most every minute or 10 m, but the listener callbacks
				// below are empty, so only getLastKnownLocation values are used.
				if (isNetworkEnabled) {
					locationManager
							.requestLocationUpdates(
									LocationManager.NETWORK_PROVIDER,
									MIN_TIME_BW_UPDATES,
									MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					Log.e("Network", "Network");
					if (locationManager != null) {
						location = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (location != null) {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
						}
					}
				}
				// if GPS Enabled get lat/long using GPS Services
				if (isGPSEnabled) {
					// only when the network gave no location
					if (location == null) {
						locationManager
								.requestLocationUpdates(
										LocationManager.GPS_PROVIDER,
										MIN_TIME_BW_UPDATES,
										MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
						Log.e("GPS Enabled", "GPS Enabled");
						if (locationManager != null) {
							location = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null) {
								latitude = location.getLatitude();
								longitude = location.getLongitude();
							}
						}
					}
				}
			}

		} catch (Exception e) {
			// Any failure, such as a missing permission, is printed and the method returns
			// whatever location holds, possibly null.
			e.printStackTrace();
		}

		return location;
	}

	/**
	 * All four listener callbacks are empty; location is only read on demand through
	 * getUserLocationCoordinates.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
}
