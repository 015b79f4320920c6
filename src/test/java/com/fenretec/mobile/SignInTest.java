/*
 * Tests the splash screen's Google and Facebook sign-in paths. openSplash builds the splash and
 * waits until its Google button is visible, so clicks happen only on a ready screen.
 * addGoogleAccount puts an account of type com.google into the shadow AccountManager, the type the
 * splash's accounts are read back by. A new Google or Facebook user reaches TipsActivity_ with
 * action 2 and the profile data, and a returning Google user is logged in. With no Google account
 * a toast points to Facebook. A Facebook birthday that gives only a year starts nothing and leaves
 * the buttons usable.
 */
package com.fenretec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;

import com.facebook.FacebookSdk;
import com.fenretec.mobile.ui.TipsActivity_;
import com.fenretec.mobile.util.WMConst;
import com.parse.ParseUser;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Signing in from the splash screen with Google or Facebook. */
public class SignInTest extends AppTest {

    private ParseSplashActivity_ openSplash() {
        ParseSplashActivity_ splash = Robolectric.buildActivity(ParseSplashActivity_.class).setup().get();
        waitFor("buttons shown", () -> splash.findViewById(R.id.login_google).getVisibility() == View.VISIBLE);
        return splash;
    }

    private void addGoogleAccount(String email) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
    }

    @Test
    public void aNewGoogleUserGoesToTheTipsAndThenToCreateTheProfile() {
        // A unique address means no existing user matches, so this sign-in counts as a new user.
        addGoogleAccount("new-" + System.nanoTime() + "@gmail.com");
        ParseSplashActivity_ splash = openSplash();
        splash.findViewById(R.id.login_google).performClick();

        Intent tips = startedActivity(splash, TipsActivity_.class);
        assertEquals(2, tips.getIntExtra("action", 0));
        // The email extra must be the first com.google account, the one just added.
        assertEquals(AccountManager.get(splash).getAccountsByType("com.google")[0].name, tips.getStringExtra("email"));
    }

    @Test
    public void aReturningGoogleUserIsLoggedIn() throws Exception {
        ParseUser user = signUp("Roger", WMConst.SOCIAL_LOGIN_PASSWORD);
        ParseUser.logOut();
        addGoogleAccount(user.getEmail());
        ParseSplashActivity_ splash = openSplash();
        splash.findViewById(R.id.login_google).performClick();

        Intent tips = startedActivity(splash, TipsActivity_.class);
        assertEquals(user.getObjectId(), tips.getStringExtra("identifier"));
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void withoutAGoogleAccountTheUserIsToldSoAndCanUseFacebook() throws Exception {
        ParseSplashActivity_ splash = openSplash();
        splash.findViewById(R.id.login_google).performClick();
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Google Account not available, you need to use Facebook to sign in.", ShadowToast.getTextOfLatestToast());
        // No activity may have been started by the failed Google click.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // A signed-in Facebook account is set only after the toast, so the same splash must still
        // accept the Facebook path.
        FacebookSdk.setSignedInAccount(new JSONObject().put("id", "4712").put("name", "Venus")
                .put("email", "fb-" + System.nanoTime() + "@example.com").put("gender", "female").put("birthday", "06/17/1980"));
        waitFor("Facebook button shown", () -> splash.findViewById(R.id.login_facebook).isShown());
        splash.findViewById(R.id.login_facebook).performClick();
        startedActivity(splash, TipsActivity_.class);
    }

    @Test
    public void aNewFacebookUserBringsTheFacebookProfileToTheTips() throws Exception {
        String email = "fb-" + System.nanoTime() + "@example.com";
        FacebookSdk.setSignedInAccount(new JSONObject().put("id", "4711").put("name", "Serena").put("email", email)
                .put("gender", "female").put("birthday", "11/20/1990"));
        ParseSplashActivity_ splash = openSplash();
        splash.findViewById(R.id.login_facebook).performClick();

        Intent tips = startedActivity(splash, TipsActivity_.class);
        Calendar now = Calendar.getInstance();
        // Age from the birthday 11/20/1990: in June of a year Y the month is before November,
        // giving Y minus 1991; in December it gives Y minus 1990.
        int age = now.get(Calendar.YEAR) - 1990 - (now.get(Calendar.MONTH) < Calendar.NOVEMBER ? 1 : 0);
        assertEquals(2, tips.getIntExtra("action", 0));
        assertEquals(email, tips.getStringExtra("email"));
        assertEquals("Serena", tips.getStringExtra("name"));
        // A female profile is expected to arrive as gender 1.
        assertEquals(1, tips.getIntExtra("gender", 0));
        assertEquals(String.valueOf(age), tips.getStringExtra("age"));
        // The picture link is the graph URL string resource, the Facebook id 4711 and a fixed 1000
        // by 1000 size.
        assertEquals(splash.getString(R.string.facebook_graph_url) + "/4711/picture?width=1000&height=1000", tips.getStringExtra("pic"));
    }

    @Test
    public void aFacebookProfileWithOnlyTheBirthYearLeavesTheSignInButtonsUsable() throws Exception {
        FacebookSdk.setSignedInAccount(new JSONObject().put("id", "4714").put("name", "Steffi")
                .put("email", "fb-" + System.nanoTime() + "@example.com").put("gender", "female").put("birthday", "1969"));
        ParseSplashActivity_ splash = openSplash();
        splash.findViewById(R.id.login_facebook).performClick();
        // There is no event to wait for when nothing should happen, so a fixed settle gives the
        // click time before checking that no activity started.
        settle(1500);

        assertTrue(splash.findViewById(R.id.login_facebook).isShown());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
