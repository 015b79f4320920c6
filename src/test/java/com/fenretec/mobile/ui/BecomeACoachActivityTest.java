/*
 * Opens BecomeACoachActivity_ with an identifier and a picture URL. It checks that the text begins
 * with the coach heading and has link movement, and that the picture loads at its 60 px width.
 * Both the bottom button and the back area must finish the screen; a second instance is opened for
 * the back area because the first is already finishing.
 */
package com.fenretec.mobile.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenretec.mobile.AppTest;
import com.fenretec.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The become-a-coach screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BecomeACoachActivityTest extends AppTest {

    /**
     * The picture arrives as the image_blob_key extra, the identifier as a fixed string.
     */
    private static BecomeACoachActivity_ open(String picture) {
        return Robolectric.buildActivity(BecomeACoachActivity_.class,
                new Intent().putExtra("identifier", "someone").putExtra("image_blob_key", picture)).setup().get();
    }

    @Test
    public void theTextWithItsLinksAndThePictureAreShownAndBothButtonsClose() throws Exception {
        String picture = ProfileActivityTest.picture(60, 30).getUrl();
        BecomeACoachActivity_ screen = open(picture);
        TextView text = (TextView) screen.findViewById(R.id.text);
        ImageView image = (ImageView) screen.findViewById(R.id.profile_image);

        assertTrue(text.getText().toString().startsWith("Become a coach"));
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // Polled because the image may load after setup; NATIVE graphics mode keeps the decoded
        // bitmap at its real width.
        waitFor("picture shown", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 60);
        screen.findViewById(R.id.button).performClick();
        assertTrue(screen.isFinishing());
        BecomeACoachActivity_ again = open(picture);
        again.findViewById(R.id.header_back_button_touch_area).performClick();
        assertTrue(again.isFinishing());
    }
}
