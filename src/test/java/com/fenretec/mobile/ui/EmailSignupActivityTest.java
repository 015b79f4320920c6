/*
 * Enters an e-mail and password on the sign-up screen. enter builds a fresh screen, types both
 * fields and presses enter. For an unknown address, the screen hands on to the profile editor with
 * action 2, and after the editor saves, the same password logs in. For a known address, a wrong
 * password leaves no current user, starts nothing and shows the backend's message. The right
 * password opens the main screen with the user's id.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing up and logging in with e-mail and password. */
public class EmailSignupActivityTest extends AppTest {

    /**
     * The screen is returned so the caller can read which activity it started.
     */
    private EmailSignupActivity_ enter(String email, String password) {
        EmailSignupActivity_ screen = Robolectric.buildActivity(EmailSignupActivity_.class).setup().get();
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.enter).performClick();
        return screen;
    }

    @Test
    public void aNewUserSignsUpCreatesTheProfileAndSeesTheMainScreen() throws Exception {
        // The nanoTime suffix keeps the address unused, so the sign-up path is taken rather than
        // the login path.
        String email = "mail-" + System.nanoTime() + "@example.com";
        Intent create = startedActivity(enter(email, "pass1234"), EditProfileActivity_.class);
        assertEquals(2, create.getIntExtra("action", 0));

        EditProfileActivity_ profile = Robolectric.buildActivity(EditProfileActivity_.class, create).setup().get();
        ((EditText) profile.findViewById(R.id.name)).setText("Martina");
        ((EditText) profile.findViewById(R.id.age)).setText("33");
        ((EditText) profile.findViewById(R.id.location)).setText("Zurich");
        ((EditText) profile.findViewById(R.id.motto)).setText("Serve and volley");
        ((EditText) profile.findViewById(R.id.preferred)).setText("Doubles");
        profile.findViewById(R.id.btn_save).performClick();
        // The save opens an alert dialog, and the test continues through its negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Intent main = startedActivity(profile, MainActivity_.class);
        ParseUser user = ParseUser.getQuery().whereEqualTo("email", email).getFirst();
        assertEquals(user.getObjectId(), main.getStringExtra("identifier"));
        assertEquals("Martina", user.getString("name"));
        assertEquals(33, user.getInt("age"));
        // Creating the profile is expected to create exactly one AverageRating row for the user.
        assertEquals(1, new ParseQuery<>("AverageRating").whereEqualTo("user", user).count());
        // Logging out and back in shows that the password typed on the sign-up screen was stored
        // with the account.
        ParseUser.logOut();
        assertEquals(user.getObjectId(), ParseUser.logIn(email, "pass1234").getObjectId());
    }

    @Test
    public void anExistingUserLogsInWithThePasswordAndNotWithAnother() throws Exception {
        ParseUser user = signUp("Andre", "right-password");
        ParseUser.logOut();

        EmailSignupActivity_ wrong = enter(user.getEmail(), "wrong-password");
        // The pause lets the failed login finish, so the three checks below show its final state
        // rather than a pending one.
        settle(1500);
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertEquals("Invalid username/password.", ShadowToast.getTextOfLatestToast());

        Intent main = startedActivity(enter(user.getEmail(), "right-password"), MainActivity_.class);
        assertEquals(user.getObjectId(), main.getStringExtra("identifier"));
    }
}
