/*
 * getInstance_ builds one instance on the first call, binds it to the application context and
 * fills lm and context in init_. Later calls return that same instance and ignore their argument.
 */
package com.fenretec.mobile.util.location;

import android.content.Context;
import android.location.LocationManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationService_ extends LocationService {

	private Context context_;
	private static LocationService_ instance_;

	private LocationService_(Context context) {
		context_ = context;
	}

	public static LocationService_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier onViewChangedNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
			// The application context keeps the singleton from holding on to the caller's
			// activity.
			instance_ = new LocationService_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		}
		return instance_;
	}

	private void init_() {
		lm = ((LocationManager) context_.getSystemService(Context.LOCATION_SERVICE));
		context = context_;
	}
}
