// Small replacement for the AKParallax scroll view (not served): a ScrollView whose top image is
// stretched while the list is pulled down past its top, and springs back on release.
package net.appkraft.parallax;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * At the top, each downward touch drag grows the image by half the drag; its first height is saved
 * and put back when the finger lifts.
 */
public class ParallaxScrollView extends ScrollView {
    private ImageView imageView;
    private int imageHeight = -1;

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageViewToParallax(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (imageView != null && isTouchEvent && deltaY < 0 && scrollY == 0) {
            if (imageHeight < 0) {
                imageHeight = imageView.getHeight();
            }
            imageView.getLayoutParams().height = imageView.getHeight() - deltaY / 2;
            imageView.requestLayout();
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (imageView != null && imageHeight >= 0 && event.getAction() == MotionEvent.ACTION_UP) {
            imageView.getLayoutParams().height = imageHeight;
            imageView.requestLayout();
        }
        return super.onTouchEvent(event);
    }
}
