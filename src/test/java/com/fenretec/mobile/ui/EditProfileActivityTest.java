/*
 * Edits an existing profile through the editor opened from the profile screen. openEditor presses
 * edit, builds the editor from the intent the profile screen started, and waits until the fields
 * are filled. The first test changes the motto and feeds a gallery pick through a shadowed content
 * resolver. It then checks the backend user, the local row and the still-open profile screen. The
 * second test offers a password-protected club, refuses a wrong password, deletes the own local
 * row and saves with no club.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.FilterData;
import com.fenretec.mobile.data.FilterData_;
import com.fenretec.mobile.data.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.parse.ParseUser;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

/** Editing the own profile. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileActivityTest extends AppTest {

    /**
     * The wait compares against "Anna" literally, so this helper only serves players created with
     * that name.
     */
    private static EditProfileActivity_ openEditor(ProfileActivity_ profile) {
        profile.findViewById(R.id.btn_edit).performClick();
        Intent edit = startedActivity(profile, EditProfileActivity_.class);
        EditProfileActivity_ editor = Robolectric.buildActivity(EditProfileActivity_.class, edit).setup().get();
        waitFor("fields filled", () -> "Anna".equals(((EditText) editor.findViewById(R.id.name)).getText().toString()));
        return editor;
    }

    @Test
    public void changedFieldsAndAPickedPictureAreSavedAndShown() throws Exception {
        double[] here = somewhere();
        ParseUser me = createPlayer("Anna", here[0], here[1], 1.0, "age", 30, "motto", "Old motto", "location", "Berlin",
                "preferred", "Evenings", "interest", "3.5");
        ProfileActivity_ profile = ProfileActivityTest.open(me, 1);
        // The profile screen joins name and age as "Anna, 30".
        waitFor("profile shown", () -> ProfileActivityTest.text(profile, R.id.name).equals("Anna, 30"));
        EditProfileActivity_ editor = openEditor(profile);

        ((EditText) editor.findViewById(R.id.motto)).setText("New motto");
        Uri photo = Uri.parse("content://com.example.gallery/images/7");
        // Any read of this content URI yields the bytes of an 80 by 40 PNG built by png().
        shadowOf(editor.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png(80, 40)));
        // The cursor always moves to its first row and returns "90" for every column, so any
        // column the editor reads for orientation gives 90.
        shadowOf(editor.getContentResolver()).setCursor(photo, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return "90"; // the orientation
            }
        });
        editor.findViewById(R.id.tap_instructions).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The first entry of the picture chooser is expected to start an ACTION_PICK for a result.
        choice.getListView().performItemClick(choice.getListView().getAdapter().getView(0, null, choice.getListView()), 0, 0);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result is delivered by hand with the photo URI, as the gallery would return it.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        editor.findViewById(R.id.btn_save).performClick();

        // The editor finishing is the sign that the save has completed.
        waitFor("saved", () -> editor.isFinishing());
        ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
        assertEquals("New motto", saved.getString("motto"));
        assertNotNull(saved.getParseFile("profilePic"));
        assertNotNull(saved.getParseFile("profileThumbnail"));
        assertEquals(1, saved.getInt("profileEdited"));
        DatabaseHelper helper = OpenHelperManager.getHelper(editor, DatabaseHelper.class);
        assertEquals("New motto", helper.getProfileDao().queryForEq("userid", me.getObjectId()).get(0).getMotto());
        OpenHelperManager.releaseHelper();
        // The profile screen that opened the editor is still alive and is expected to show the new
        // motto without being rebuilt.
        waitFor("profile shows the change", () -> ProfileActivityTest.text(profile, R.id.motto).equals("New motto"));
    }

    @Test
    public void aWrongClubPasswordFallsBackToNoClub() throws Exception {
        double[] here = somewhere();
        // The club sits 0.01 degrees north and carries a club password.
        createPlayer("TC Private", here[0] + 0.01, here[1], 0.0, "userType", 1, "clubPassword", "secret");
        ParseUser me = createPlayer("Anna", here[0], here[1], 1.0, "age", 30, "motto", "Hi", "location", "Berlin",
                "preferred", "Evenings", "interest", "3.5");
        FilterData filterData = FilterData_.getInstance_(RuntimeEnvironment.getApplication());
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        // The club list is loaded from the backend around this place before the editor opens, and
        // getFetchedClubs reports when the load is done.
        filterData.populateTennisClubsFromBackendInBackend(here[0], here[1], helper.getProfileDao());
        waitFor("clubs fetched", () -> filterData.getFetchedClubs().get());
        OpenHelperManager.releaseHelper();
        ProfileActivity_ profile = ProfileActivityTest.open(me, 1);
        waitFor("profile shown", () -> ProfileActivityTest.text(profile, R.id.name).equals("Anna, 30"));
        EditProfileActivity_ editor = openEditor(profile);

        Spinner clubs = (Spinner) editor.findViewById(R.id.spinner_club);
        // Choosing position 1 is expected to open a password prompt.
        clubs.setSelection(1);
        waitFor("password asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("guess");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A refused password replaces the prompt with a new dialog and sets the spinner back to
        // the "none" entry.
        waitFor("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        assertEquals(editor.getString(R.string.club_none), clubs.getSelectedItem());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the own row has left the local table meanwhile
        helper = OpenHelperManager.getHelper(editor, DatabaseHelper.class);
        // The own local row is removed, so the save has to succeed without it.
        helper.getProfileDao().delete(helper.getProfileDao().queryForEq("userid", me.getObjectId()));
        OpenHelperManager.releaseHelper();
        editor.findViewById(R.id.btn_save).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        waitFor("saved", () -> editor.isFinishing());
        // With the club refused, officialClub is expected to be absent on the saved user.
        assertNull(ParseUser.getQuery().get(me.getObjectId()).get("officialClub"));
    }
}
