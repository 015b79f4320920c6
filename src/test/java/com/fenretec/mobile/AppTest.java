package com.fenretec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fenretec.mobile.provider.MessageProvider;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseTestSupport;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run the app: the application from the manifest, on the servers that
 * stubs/servers.sh starts. Parse and the app's singletons are reset after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final String[] SINGLETONS = { "com.fenretec.mobile.util.ParseManager_:instance_",
            "com.fenretec.mobile.util.location.LocationService_:instance_",
            "com.fenretec.mobile.util.AppMessageNotificationService_:instance_",
            "com.fenretec.mobile.data.FilterData_:instance_", "com.fenretec.mobile.ui.TBFragment:singleton",
            "com.fenretec.mobile.ui.MessagesFragment:singleton",
            "com.fenretec.mobile.ui.BookingIncomingFragment:singleton",
            "com.fenretec.mobile.ui.BookingOutgoingFragment:singleton",
            "com.fenretec.mobile.followingtabs.TopStarsFragment:singleton",
            "com.fenretec.mobile.followingtabs.FollowersFragment:singleton",
            "com.fenretec.mobile.followingtabs.FollowingFragment:singleton" };

    @Before
    public void waitForParse() {
        waitFor("Parse initialised", ParseTestSupport::isInitialized);
    }

    @After
    public void resetSingletons() throws Exception {
        ParseUser.logOut();
        ParseTestSupport.destroy();
        for (String singleton : SINGLETONS) {
            String[] parts = singleton.split(":");
            Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        assertTrue("timed out waiting for: " + what, false);
    }

    /** Where the device is, as its network location provider reports it. */
    public static void setDeviceLocation(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    /** The activity that the given one started last, checked to be of the given class. */
    public static Intent startedActivity(Activity from, Class<?> expected) {
        waitFor(expected.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Lets the app work for a while, for answers that change nothing the test could wait for. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() > end);
    }

    /** A new user on the Parse server, signed in. */
    public static ParseUser signUp(String name) throws Exception {
        return signUp(name, "secret");
    }

    public static ParseUser signUp(String name, String password) throws Exception {
        ParseUser user = new ParseUser();
        String email = name.toLowerCase() + "-" + UUID.randomUUID() + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.put("name", name);
        user.signUp();
        return user;
    }

    /**
     * A user on the Parse server at the given place, with the given fields and an AverageRating
     * row, as the app's profile screens create them; left signed in.
     */
    public static ParseUser createPlayer(String name, double latitude, double longitude, double averageRating,
            Object... fields) throws Exception {
        ParseUser user = signUp(name);
        user.put("geoPoint", new ParseGeoPoint(latitude, longitude));
        user.put("userType", 0);
        for (int i = 0; i < fields.length; i += 2) {
            user.put((String) fields[i], fields[i + 1]);
        }
        user.save();
        ParseObject rating = ParseObject.create("AverageRating");
        rating.put("user", user);
        rating.put("averageRating", averageRating);
        rating.save();
        return user;
    }

    /** A place of its own for each test, so that users from other tests are not nearby. */
    public static double[] somewhere() {
        return new double[] { -50 + Math.random() * 100, -170 + Math.random() * 340 };
    }

    /** A phone of the user's, as the Parse server knows it for pushes. */
    public static void createInstallation(ParseUser user) throws Exception {
        JSONObject installation = new JSONObject().put("deviceType", "android").put("installationId", UUID.randomUUID().toString())
                .put("user", new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", user.getObjectId()));
        assertEquals(201, post("http://127.0.0.1:1337/parse/installations", installation));
    }

    /** Posts JSON to a local server, as the app's Parse client does, and gives the answer's status. */
    public static int post(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        connection.setRequestProperty("X-Parse-Client-Key", "local-client-key");
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return connection.getResponseCode();
    }

    /** A picture of the given size, as PNG. */
    public static byte[] png(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** How many rows of the app's message store match. */
    public static int storedMessages(String selection, String... args) {
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(MessageProvider.CONTENT_URI, null,
                selection, args, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    /** The pushes that the push service stand-in took, newest last. */
    public static JSONArray pushes() throws Exception {
        return getJsonArray("http://127.0.0.1:1337/pushes");
    }

    public static JSONObject getJsonObject(String url) throws Exception {
        return new JSONObject(get(url));
    }

    /** What a local server answers at the path, as JSON. */
    public static JSONArray getJsonArray(String url) throws Exception {
        return new JSONArray(get(url));
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
