// Stand-in for Google Maps: keeps the camera and the listeners, and turns a tap at a point of the
// map view into the coordinate there (Web Mercator scale around the camera target).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnMapClickListener onMapClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    /**
     * Ignored here; Google Maps shows the my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public float getMaxZoomLevel() {
        return 21f;
    }

    /**
     * Jumps to the target at once with no animation, unlike Google Maps, which animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
    }

    void loaded() {
        if (onMapLoadedCallback != null) {
            onMapLoadedCallback.onMapLoaded();
        }
    }

    void tap(float x, float y, int width, int height, float density) {
        if (onMapClickListener == null) {
            return;
        }
        double degreesPerPixel = 360.0 / (256 * Math.pow(2, zoom) * density);
        double lng = target.longitude + (x - width / 2.0) * degreesPerPixel;
        double lat = target.latitude - (y - height / 2.0) * degreesPerPixel * Math.cos(Math.toRadians(target.latitude));
        onMapClickListener.onMapClick(new LatLng(lat, lng));
    }
}
