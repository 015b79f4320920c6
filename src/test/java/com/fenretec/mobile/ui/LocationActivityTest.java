/*
 * Follows a place from a map tap back into the saved profile. A signed-up user with the profile
 * fields set is copied into the local table, and the editor opens in action 1 and starts the map
 * screen. The map screen's private geocoder is reached by reflection and set to return one fixed
 * address, and a tap is dispatched on the map view. The test then checks the shown address, the
 * editor's location field, and the saved geoPoint against the device latitude and the tapped
 * longitude kept in shared preferences.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.db.DatabaseHelper;
import com.fenretec.mobile.data.db.ProfileDB;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Picking a place on the map for the profile. */
public class LocationActivityTest extends AppTest {

    @Test
    public void aTappedPlaceIsGeocodedAndGoesBackToTheProfile() throws Exception {
        ParseUser user = signUp("Boris");
        user.put("age", 40);
        user.put("motto", "Boom");
        user.put("preferred", "Grass");
        user.put("location", "Leimen");
        user.save();
        // the main screen keeps the own profile in the local table
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        // The editor in action 1 is expected to fill its fields from this local row, which is why
        // the wait below looks for "Boris".
        helper.getProfileDao().createOrUpdateWithoutNotifyChange(ProfileDB.getInstanceFromParseUser(user, 0d));
        OpenHelperManager.releaseHelper();
        // The saved latitude is expected within 1e-4 of this value, since the tap is made at half
        // the map's height.
        setDeviceLocation(48.1374, 11.5755);
        EditProfileActivity_ profile = Robolectric.buildActivity(EditProfileActivity_.class,
                new Intent().putExtra("action", 1)).setup().get();
        waitFor("profile loaded", () -> "Boris".equals(((EditText) profile.findViewById(R.id.name)).getText().toString()));
        profile.findViewById(R.id.btn_location).performClick();
        Intent pick = startedActivity(profile, LocationActivity.class);

        LocationActivity map = Robolectric.buildActivity(LocationActivity.class, pick).setup().get();
        Address address = new Address(Locale.GERMANY);
        address.setThoroughfare("Marienplatz");
        address.setAddressLine(0, "Marienplatz 1");
        address.setAddressLine(1, "80331 Muenchen");
        // The geocoder is a private field, so it is made accessible and its shadow set to return
        // this one address for any lookup.
        Field geocoder = LocationActivity.class.getDeclaredField("geoCoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(map)).setFromLocation(Arrays.asList(address));
        View area = map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The tap position is computed from the view's size, which is zero until layout.
        waitFor("map laid out", () -> area.getWidth() > 0);
        // The tap lands at three quarters of the width, so the longitude differs from the device's
        // and is compared with what the map screen stored.
        tap(area, area.getWidth() * 0.75f, area.getHeight() / 2f);
        waitFor("address shown", () -> ((TextView) map.findViewById(R.id.address_view)).getText().toString().contains("Muenchen"));
        // The shown text joins the thoroughfare and both address lines with ", ".
        assertEquals("Marienplatz, Marienplatz 1, 80331 Muenchen", ((TextView) map.findViewById(R.id.address_view)).getText().toString());
        map.findViewById(R.id.btn_save).performClick();

        // The map screen's result intent is handed to the editor as the answer to its pick
        // request.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        assertEquals("Marienplatz, Marienplatz 1, 80331 Muenchen", ((EditText) profile.findViewById(R.id.location)).getText().toString());
        profile.findViewById(R.id.btn_save).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("profile saved", () -> profile.isFinishing());
        ParseGeoPoint geoPoint = ParseUser.getQuery().get(user.getObjectId()).getParseGeoPoint("geoPoint");
        SharedPreferences tapped = PreferenceManager.getDefaultSharedPreferences(map);
        assertEquals(48.1374, geoPoint.getLatitude(), 1e-4);
        // The map screen stores the tapped longitude as a string under "TAP_ON_MAP_LONGTITUDE",
        // and the saved geoPoint must match it to 1e-6.
        assertEquals(Double.parseDouble(tapped.getString("TAP_ON_MAP_LONGTITUDE", "")), geoPoint.getLongitude(), 1e-6);
    }

    /**
     * Sends a down event and an up event 50 ms later at the same point with the same down time, so
     * the view receives one short tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
