/*
 * Builds the single LocationService instance. getInstance_ creates it lazily, and init_ fills in
 * context and the location manager from the application context. Later calls ignore their context
 * argument and return the same instance. init_ does not call LocationService.init, so callers
 * still start the passive listener themselves.
 */
package com.dalnolor.android.utils.location;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;

public final class LocationService_
    extends LocationService
{

    private Context context_;

    private LocationService_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        Activity activity_;
        if ((context_ instanceof Activity)) {
            activity_ = ((Activity) context_);
        }
        lm = ((LocationManager) context_.getSystemService(Context.LOCATION_SERVICE));
        context = context_;
    }

    public static LocationService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The application context is used so the shared instance is not tied to the activity
            // that asked for it first.
            instance_ = new LocationService_(context.getApplicationContext());
        }
        return instance_;
    }

    public void rebind(Context context) {
    }

    private static LocationService_ instance_;

}
