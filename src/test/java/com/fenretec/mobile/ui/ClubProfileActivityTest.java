/*
 * Builds the club profile screen for a club account stored on the backend. Once the name arrives,
 * it checks the distance, courts, fee and address texts, and checks that tapping the website
 * starts a view intent for that address. A second screen then opens for another club while the
 * logged-in viewer has no stored geoPoint, and the test only waits for that club's name to show.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A club's profile, fetched from the server. */
public class ClubProfileActivityTest extends AppTest {

    @Test
    public void aFetchedClubIsShownAndItsWebsiteOpens() throws Exception {
        double[] here = somewhere();
        // The club lies 0.01 degrees of latitude north of the place where Anna is created; the
        // screen is expected to render that gap as "0.7 away".
        ParseUser club = createPlayer("TC Blau", here[0] + 0.01, here[1], 0.0, "userType", 1, "clubCourts", 6,
                "clubPriceMembership", "300 EUR", "location", "Lakeside 1", "clubWebsite", "www.tc-blau.example");
        ParseUser anna = createPlayer("Anna", here[0], here[1], 1.0, "age", 30);

        ClubProfileActivity_ profile = Robolectric.buildActivity(ClubProfileActivity_.class,
                new Intent().putExtra("identifier", club.getObjectId())).setup().get();
        // The club is fetched in the background, so the name is polled rather than read at once;
        // the other texts are only asserted after it appears.
        waitFor("club shown", () -> ProfileActivityTest.text(profile, R.id.name).equals("TC Blau"));

        assertEquals("0.7 away", ProfileActivityTest.text(profile, R.id.distance));
        assertEquals("6", ProfileActivityTest.text(profile, R.id.clubCourts_text));
        assertEquals("300 EUR", ProfileActivityTest.text(profile, R.id.clubMembershipFee_text));
        assertEquals("Lakeside 1", ProfileActivityTest.text(profile, R.id.address_text));
        profile.findViewById(R.id.clubWebsite_text).performClick();
        Intent browser = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.tc-blau.example", browser.getDataString());

        // a viewer whose place is not known
        ParseUser gelb = createPlayer("TC Gelb", here[0], here[1] + 0.01, 0.0, "userType", 1);
        // Anna logs in again and her geoPoint is removed and saved before the second screen is
        // built, so that screen runs for a viewer with no known place.
        ParseUser.logIn(anna.getUsername(), "secret");
        ParseUser.getCurrentUser().remove("geoPoint");
        ParseUser.getCurrentUser().save();
        ClubProfileActivity_ second = Robolectric.buildActivity(ClubProfileActivity_.class,
                new Intent().putExtra("identifier", gelb.getObjectId())).setup().get();
        waitFor("second club shown", () -> ProfileActivityTest.text(second, R.id.name).equals("TC Gelb"));
    }
}
