/*
 * Turns TipsActivity into a runnable activity for a paged tips screen. onCreate installs this
 * instance's notifier, injects the input method service and ParseManager_ instance, restores the
 * saved rating and calls initParallaxBackground. It then runs the superclass onCreate and sets
 * tips_layout, which fires onViewChanged. That binds the pager, page indicator, skip button and
 * parallax background and calls initTips. No intent extras are read. Several superclass methods
 * are moved to the main thread and the rating fetch to a background executor, and IntentBuilder_
 * starts the activity.
 */
package com.fenretec.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import com.fenretec.mobile.R;
import com.fenretec.mobile.ui.TBAbstractFragmentActivity.FetchedRatingsFinishedDelegate;
import com.fenretec.mobile.ui.customwidgets.ParallaxBackground;
import com.fenretec.mobile.util.ParseManager_;
import com.parse.ParseUser;
import com.viewpagerindicator.CirclePageIndicator;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TipsActivity_
    extends TipsActivity
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes the registration in init_ attach to this instance's notifier until super.onCreate
        // has run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Fires onViewChanged through the overridden setContentView, so initTips runs at the end
        // of onCreate.
        setContentView(R.layout.tips_layout);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.inputMethodManager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
        this.parseManager = ParseManager_.getInstance_(this);
        // Only averageRating is restored; there are no extras to read first.
        restoreSavedInstanceState_(savedInstanceState);
        // Runs before setContentView, so onViewChanged has not yet bound viewPager, pageIndicator,
        // skipBtn or parallaxBackground at this point.
        initParallaxBackground();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload rebinds the four views and calls initTips again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TipsActivity_.IntentBuilder_ intent(Context context) {
        return new TipsActivity_.IntentBuilder_(context);
    }

    public static TipsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new TipsActivity_.IntentBuilder_(fragment);
    }

    public static TipsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new TipsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The casts assume these ids hold these types; a missing id leaves its field null when
        // initTips runs.
        this.viewPager = ((ViewPager) hasViews.findViewById(R.id.pager_tips));
        this.pageIndicator = ((CirclePageIndicator) hasViews.findViewById(R.id.tips_page_indicator));
        this.skipBtn = ((Button) hasViews.findViewById(R.id.skip_btn));
        this.parallaxBackground = ((ParallaxBackground) hasViews.findViewById(R.id.masterBackground));
        // Runs only after all four view fields have been looked up.
        initTips();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Read back under the same key by restoreSavedInstanceState_.
        bundle_.putSerializable("averageRating", averageRating);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // Null on a first launch returns early; otherwise this overwrites the field, with null if
        // the key was never saved.
        averageRating = ((Double) savedInstanceState.getSerializable("averageRating"));
    }

    @Override
    protected void finishActivity() {
        // Posts the superclass call to the main thread, so worker threads may call it.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TipsActivity_.super.finishActivity();
            }
        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String result) {
        // Same main-thread hand-off; result is captured for the runnable.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TipsActivity_.super.returnWithResultFromActivity(result);
            }
        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String resultKey, final String wrapperJsonStr) {
        // Same hand-off with both strings captured.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TipsActivity_.super.returnWithResultFromActivity(resultKey, wrapperJsonStr);
            }
        }
        , 0L);
    }

    @Deprecated
    @Override
    protected void switchToMainActivity() {
        // The outer task, once on the main thread, posts the superclass call again. So it runs one
        // main-loop turn later than the other hand-offs.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {

                    @Override
                    public void run() {
                        TipsActivity_.super.switchToMainActivity();
                    }
                }
                , 0L);
            }
        }
        , 0L);
    }

    @Override
    protected void switchToEditProfileActivity(final Intent data) {
        // The intent is captured and passed to the superclass on the main thread, unchanged.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TipsActivity_.super.switchToEditProfileActivity(data);
            }
        }
        , 0L);
    }

    @Override
    public void getRatingInBackgroundAndSetAverageRating(final ParseUser parseUser, final FetchedRatingsFinishedDelegate fetchedRatingsFinishedCallback) {
        // Moves the superclass rating work to BackgroundExecutor's threads; the callback fires on
        // whatever thread the superclass uses.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    TipsActivity_.super.getRatingInBackgroundAndSetAverageRating(parseUser, fetchedRatingsFinishedCallback);
                } catch (final Throwable e) {
                    // Sends the failure to the default uncaught exception handler instead of
                    // losing it in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * No extra setters; the target class and any options are all it carries.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<TipsActivity_.IntentBuilder_>
    {
        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TipsActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment must be attached, since its activity becomes the context.
            super(fragment.getActivity(), TipsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TipsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Support fragment, then framework fragment, then Activity context, then plain
            // context. For example, intent(activity).startForResult(2) uses ActivityCompat, and
            // the result comes back to that activity with code 2.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // Without an Activity there is no result target, so requestCode is
                        // ignored; options are passed only from JELLY_BEAN on.
                        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            return new PostActivityStarter(context);
        }
    }
}
