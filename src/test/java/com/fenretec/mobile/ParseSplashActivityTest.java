/*
 * Covers the two ways the splash screen can go. With nobody signed in, app start first launches
 * the Parse PushService, and the splash shows both sign-in buttons and the disclaimer with the
 * progress bar gone. With a signed-up user, the splash starts MainActivity_ with the user's object
 * id as identifier. That user's server record must then reach loggedIn 1 and deviceType android.
 */
package com.fenretec.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.fenretec.mobile.ui.MainActivity_;
import com.parse.ParseUser;
import com.parse.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app start and the splash screen. */
public class ParseSplashActivityTest extends AppTest {

    @Test
    public void withNobodySignedInTheSplashOffersTheSignInButtons() {
        // The service is started with the application, before any activity is built, so it is read
        // from the application's shadow queue first; getNextStartedService on the next line
        // removes it from that queue.
        waitFor("push service started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(PushService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        ParseSplashActivity_ splash = Robolectric.buildActivity(ParseSplashActivity_.class).setup().get();
        waitFor("buttons shown", () -> splash.findViewById(R.id.login_google).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_facebook).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.disclaimer1).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void aSignedInUserGoesToTheMainScreen() throws Exception {
        ParseUser user = signUp("Steffi");

        ParseSplashActivity_ splash = Robolectric.buildActivity(ParseSplashActivity_.class).setup().get();
        // Only a started activity is awaited; the splash's own views are not checked on this path.
        waitFor("main screen started", () -> shadowOf(splash).peekNextStartedActivity() != null);

        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        assertEquals(user.getObjectId(), main.getStringExtra("identifier"));
        // Polled because the intent may be started before the save reaches the server; each poll
        // fetches the user again rather than reading a cached copy.
        waitFor("login saved", () -> {
            ParseUser saved = ParseUser.getQuery().get(user.getObjectId());
            return saved.getInt("loggedIn") == 1 && "android".equals(saved.getString("deviceType"));
        });
    }
}
