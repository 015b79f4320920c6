/*
 * Extends the settings activity to fill its fields, a string resource and its views, and to run
 * chosen methods on the right thread. onCreate fills helpers and restores averageRating before
 * super.onCreate, then sets the settings layout; the notifier then calls onViewChanged, which
 * binds every view field and calls afterViews. The result and navigation methods are re-posted to
 * the UI thread, and fetching the rating runs on a background executor. IntentBuilder_ starts this
 * activity from a context or a fragment.
 */
package com.fenretec.mobile.followingtabs;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.FilterData_;
import com.fenretec.mobile.ui.TBAbstractFragmentActivity.FetchedRatingsFinishedDelegate;
import com.fenretec.mobile.util.ParseManager_;
import com.fenretec.mobile.util.location.LocationService_;
import com.parse.ParseUser;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsActivity3_
    extends SettingsActivity3
    implements HasViews, OnViewChangedListener
{
    /**
     * Receives the listener that init_ registers while onCreate has it installed.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so only registrations made
        // during creation reach this activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the notifier is restored; this triggers onViewChanged through the override
        // below.
        setContentView(R.layout.activity_settings);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();

        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Read once at creation from resources, so it follows the current locale at that time.
        this.scoresText = resources_.getString(R.string.scores_profile);
        this.inputMethodManager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
        this.parseManager = ParseManager_.getInstance_(this);
        this.filterData = FilterData_.getInstance_(this);
        this.locationService = LocationService_.getInstance_(this);
        // Last step, so averageRating is restored before super.onCreate.
        restoreSavedInstanceState_(savedInstanceState);
    }

    /**
     * Each overload notifies only after the superclass has set the content, so the lookups in
     * onViewChanged find the views.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    /**
     * The fragment overloads let startForResult send the result back to the calling fragment.
     */
    public static SettingsActivity3_.IntentBuilder_ intent(Context context) {
        return new SettingsActivity3_.IntentBuilder_(context);
    }

    public static SettingsActivity3_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new SettingsActivity3_.IntentBuilder_(fragment);
    }

    public static SettingsActivity3_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new SettingsActivity3_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by id and cast to its widget type; an id missing from the layout
        // leaves its field null. afterViews is called only after every field is bound.
        this.nameView = ((TextView) hasViews.findViewById(R.id.name));
        this.mottoView = ((TextView) hasViews.findViewById(R.id.motto));
        this.ratingScoreView = ((TextView) hasViews.findViewById(R.id.rating_score));
        this.wingman = ((ImageView) hasViews.findViewById(R.id.wingman));
        this.star1 = ((ImageView) hasViews.findViewById(R.id.star1));
        this.star2 = ((ImageView) hasViews.findViewById(R.id.star2));
        this.star3 = ((ImageView) hasViews.findViewById(R.id.star3));
        this.star4 = ((ImageView) hasViews.findViewById(R.id.star4));
        this.star5 = ((ImageView) hasViews.findViewById(R.id.star5));
        this.profileIcon = ((ImageView) hasViews.findViewById(R.id.profile_icon));
        this.mDisplay = ((TextView) hasViews.findViewById(R.id.display));
        // Typed as View, so any widget type with this id fits.
        this.settings = hasViews.findViewById(R.id.settings);
        this.simplePager = ((ViewPager) hasViews.findViewById(R.id.simplepager));
        this.wingmenHeader = ((TextView) hasViews.findViewById(R.id.header_wingmen));
        this.wingmenBar = hasViews.findViewById(R.id.bar_wingmen);
        this.messagesHeader = ((TextView) hasViews.findViewById(R.id.header_messages));
        this.messagesBar = hasViews.findViewById(R.id.bar_messages);
        afterViews();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Uses the same key that restoreSavedInstanceState_ reads; a null Double is stored as is.
        bundle_.putSerializable("averageRating", averageRating);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Null on a fresh start; averageRating is then left unchanged.
        if (savedInstanceState == null) {
            return;
        }
        averageRating = ((Double) savedInstanceState.getSerializable("averageRating"));
    }

    @Override
    protected void finishActivity() {
        // Posted to the UI thread, so the activity finishes after this call returns.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SettingsActivity3_.super.finishActivity();
            }
        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String result) {
        // The result is captured as final and handed over later on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SettingsActivity3_.super.returnWithResultFromActivity(result);
            }
        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String resultKey, final String wrapperJsonStr) {
        // Both strings are passed unchanged to the superclass from a UI-thread task.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SettingsActivity3_.super.returnWithResultFromActivity(resultKey, wrapperJsonStr);
            }
        }
        , 0L);
    }

    @Deprecated
    @Override
    protected void switchToMainActivity() {
        // A single UI-thread post of the superclass call.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SettingsActivity3_.super.switchToMainActivity();
            }
        }
        , 0L);
    }

    @Override
    public void getRatingInBackgroundAndSetAverageRating(final ParseUser parseUser, final FetchedRatingsFinishedDelegate fetchedRatingsFinishedCallback) {
        // Runs the superclass call on a background executor; Throwables go to the default uncaught
        // exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    SettingsActivity3_.super.getRatingInBackgroundAndSetAverageRating(parseUser, fetchedRatingsFinishedCallback);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Intent builder for this activity, adding routing of results to a fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<SettingsActivity3_.IntentBuilder_>
    {
        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        /**
         * With a plain context neither fragment field is set, so startForResult falls through to
         * the context branches.
         */
        public IntentBuilder_(Context context) {
            super(context, SettingsActivity3_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // Uses the fragment's activity as context, so the fragment must already be attached.
            super(fragment.getActivity(), SettingsActivity3_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SettingsActivity3_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment takes precedence and gets no options bundle.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // Options are passed only from Jelly Bean on.
                    if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    // An Activity context gets the result through ActivityCompat; any other
                    // context only starts the activity and ignores requestCode.
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // Returned so the caller can chain further calls on the same context.
            return new PostActivityStarter(context);
        }
    }
}
