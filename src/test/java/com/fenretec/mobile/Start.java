/*
 * Finds the launcher activity through the package manager's launch intent, builds it with that
 * intent and waits until it is finishing or shows a visible button. It then prints the shown texts
 * of the view tree and draws the decor view into a bitmap saved as a PNG. hasVisibleButton and
 * print walk the tree the same way, depth first, skipping any view that is not shown.
 */
package com.fenretec.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the host. Like a launcher, this creates the application and the launcher
 * activity that the manifest names, prints what the screen shows and writes target/screen.png.
 * Run by the README's start command, not with the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name from the launch intent's component; asSubclass throws
        // ClassCastException if it is not an Activity. The launch intent itself is handed to the
        // activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        View screen = activity.getWindow().getDecorView();
        // Either condition ends the wait, since an activity that finishes at once may never show a
        // button.
        waitFor("the screen is ready", () -> activity.isFinishing() || hasVisibleButton(screen));

        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(screen);
        // Measuring and laying out at the current size with EXACTLY specs makes the tree settle
        // before drawing; the w360dp-h640dp qualifier sets that size, and NATIVE graphics mode
        // lets the canvas draw real pixels.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
    }

    /**
     * A view that is not shown makes its whole subtree count as not shown, so the walk stops
     * there; the first shown Button found ends the search.
     */
    private static boolean hasVisibleButton(View view) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof Button) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasVisibleButton(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        // Button extends TextView, so buttons pass this check and get the [button] prefix; views
        // with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "  [button] " : "  ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
