/*
 * Drives the profile editor in action 2, the mode a new user is handed over in, and checks what a
 * save writes. open adds that action to any intent, and fill types the five text fields with a
 * chosen motto. The first test prepares a club, a device location and a picture URL, saves, and
 * reads back the new backend user, its AverageRating row and the local profile row. The second
 * test checks that an empty motto, and then an address already taken, each end in a toast with
 * nothing saved and the save button usable again.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.FilterData_;
import com.fenretec.mobile.data.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new Google or Facebook user creates the profile. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileActivityCreateTest extends AppTest {

    private EditProfileActivity_ open(Intent intent) {
        // Action 2 is the value the e-mail sign-up screen also puts into the editor's intent for a
        // new account.
        return Robolectric.buildActivity(EditProfileActivity_.class, intent.putExtra("action", 2)).setup().get();
    }

    /**
     * Every field but the motto is fixed; an empty motto is how the second test produces missing
     * data.
     */
    private void fill(EditProfileActivity_ profile, String motto) {
        ((EditText) profile.findViewById(R.id.name)).setText("Steffi");
        ((EditText) profile.findViewById(R.id.age)).setText("27");
        ((EditText) profile.findViewById(R.id.location)).setText("Bruehl");
        ((EditText) profile.findViewById(R.id.motto)).setText(motto);
        ((EditText) profile.findViewById(R.id.preferred)).setText("Mornings");
    }

    @Test
    public void theFilledProfileIsSavedAsANewUserWithTheFacebookPicture() throws Exception {
        // The club is signed up with userType 1 and then logged out, so the editor starts with no
        // current user. Registering the club through putclubForProfileGUI is what lets spinner
        // position 0 resolve to it as officialClub.
        ParseUser club = signUp("Rot-Weiss");
        club.put("userType", 1);
        club.save();
        ParseUser.logOut();
        FilterData_.getInstance_(RuntimeEnvironment.getApplication()).putclubForProfileGUI("Rot-Weiss", "", club.getObjectId());
        // This is the position the new user's geoPoint is expected to get, checked to 1e-6.
        setDeviceLocation(52.52, 13.40);
        String email = "new-" + System.nanoTime() + "@gmail.com";
        // as the splash hands a new Facebook user on, whose account has no picture of its own
        EditProfileActivity_ profile = open(new Intent().putExtra("email", email).putExtra("name", "Steffi").putExtra("pic",
                RuntimeEnvironment.getApplication().getString(R.string.facebook_graph_url) + "/4713/picture?width=1000&height=1000"));
        ImageView picture = (ImageView) profile.findViewById(R.id.profile_image);
        // The picture is loaded from the pic URL in the background; saving before it shows would
        // leave no picture data to assert on.
        waitFor("picture shown", () -> picture.getDrawable() instanceof BitmapDrawable);
        fill(profile, "Never give up");
        ((Spinner) profile.findViewById(R.id.spinner_skill_level)).setSelection(4);
        ((Spinner) profile.findViewById(R.id.spinner_club)).setSelection(0);
        // The female button is expected to be stored as gender 1.
        profile.findViewById(R.id.gender_fem).performClick();
        profile.findViewById(R.id.btn_save).performClick();

        Intent main = startedActivity(profile, MainActivity_.class);
        ParseUser user = ParseUser.getQuery().whereEqualTo("email", email).getFirst();
        assertEquals(user.getObjectId(), main.getStringExtra("identifier"));
        assertEquals("Steffi", user.getString("name"));
        assertEquals(27, user.getInt("age"));
        assertEquals(1, user.getInt("gender"));
        assertEquals("Never give up", user.getString("motto"));
        assertEquals("Mornings", user.getString("preferred"));
        assertEquals("Bruehl", user.getString("location"));
        assertEquals("3.5", user.getString("interest"));
        // A player is stored as userType 0, unlike the club set up above with 1.
        assertEquals(0, user.getInt("userType"));
        assertEquals(club.getObjectId(), user.getParseUser("officialClub").getObjectId());
        assertTrue(user.getParseFile("profilePic").getData().length > 0);
        ParseGeoPoint geoPoint = user.getParseGeoPoint("geoPoint");
        assertEquals(52.52, geoPoint.getLatitude(), 1e-6);
        assertEquals(13.40, geoPoint.getLongitude(), 1e-6);
        assertEquals(1, new ParseQuery<>("AverageRating").whereEqualTo("user", user).count());
        // Each getHelper is paired with releaseHelper once the row has been read.
        DatabaseHelper helper = OpenHelperManager.getHelper(profile, DatabaseHelper.class);
        assertEquals("Steffi", helper.getProfileDao().queryForEq("userid", user.getObjectId()).get(0).getName());
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void anEmptyFieldOrATakenAddressIsReportedAndNothingIsSaved() throws Exception {
        String email = "incomplete-" + System.nanoTime() + "@gmail.com";
        EditProfileActivity_ profile = open(new Intent().putExtra("email", email));
        fill(profile, "");
        profile.findViewById(R.id.btn_save).performClick();
        // The save opens an alert dialog, and the test continues through its negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(profile.getString(R.string.edit_my_missing_data), ShadowToast.getTextOfLatestToast());
        // The pause gives any late save the chance to appear, so the empty query shows that
        // nothing was written.
        settle(500);
        assertTrue(ParseUser.getQuery().whereEqualTo("email", email).find().isEmpty());

        ParseUser taken = signUp("Taken");
        ParseUser.logOut();
        // The e-mail of an account that already exists is reused, so the backend refuses the
        // sign-up.
        EditProfileActivity_ again = open(new Intent().putExtra("email", taken.getEmail()));
        fill(again, "Never give up");
        again.findViewById(R.id.btn_save).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The backend's refusal text is expected in the toast verbatim, after which the progress
        // dialog must be closed and the save button enabled for another try.
        waitFor("told", () -> "Account already exists for this username.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(again.findViewById(R.id.btn_save).isEnabled());
    }
}
