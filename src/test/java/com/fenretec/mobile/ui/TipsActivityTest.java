/*
 * Checks the tips pager screen, TipsActivity_, and where its button leads. The first test passes
 * action 2, an email and a name, and expects three pages and a button that reads "Skip" until the
 * last page, where it reads "Ready". It then expects EditProfileActivity_ to start with the same
 * three extras. The second test passes only an identifier and expects MainActivity_ to start with
 * it.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The tips pager. */
public class TipsActivityTest extends AppTest {

    @Test
    public void threePagesThenANewUserGoesOnWithEverythingItBrought() {
        Intent intent = new Intent().putExtra("action", 2).putExtra("email", "new@example.com").putExtra("name", "Rafa");
        TipsActivity_ tips = Robolectric.buildActivity(TipsActivity_.class, intent).setup().get();
        ViewPager pager = (ViewPager) tips.findViewById(R.id.pager_tips);
        Button button = (Button) tips.findViewById(R.id.skip_btn);

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Skip", button.getText().toString());
        // Index 2 is the last of the three pages, so the label switches to "Ready".
        pager.setCurrentItem(2);
        assertEquals("Ready", button.getText().toString());
        button.performClick();

        Intent create = startedActivity(tips, EditProfileActivity_.class);
        assertEquals(2, create.getIntExtra("action", 0));
        assertEquals("new@example.com", create.getStringExtra("email"));
        assertEquals("Rafa", create.getStringExtra("name"));
    }

    @Test
    public void aReturningUserGoesToTheMainScreen() {
        TipsActivity_ tips = Robolectric.buildActivity(TipsActivity_.class, new Intent().putExtra("identifier", "abc")).setup().get();
        tips.findViewById(R.id.skip_btn).performClick();

        assertEquals("abc", startedActivity(tips, MainActivity_.class).getStringExtra("identifier"));
    }
}
