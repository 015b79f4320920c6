/*
 * Extends the splash activity to fill its fields and views and to run chosen methods on the right
 * thread. onCreate fills service and helper fields and restores the saved average rating before
 * the superclass onCreate runs, then sets the splash layout. Setting the layout fires the
 * notifier, so onViewChanged binds the texture view and calls afterViews. UI overrides post the
 * superclass call to the UI thread, and data and network overrides run it on a background
 * executor, so each returns at once whatever thread calls it. IntentBuilder_ builds the intent
 * that starts this activity.
 */
package com.fenretec.mobile;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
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
import org.json.JSONObject;

public final class ParseSplashActivity_
    extends ParseSplashActivity
    implements HasViews, OnViewChangedListener
{
    /**
     * Notifier for this activity's own views; onCreate makes it current, so listeners registered
     * during init_ land here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is kept and put back after super.onCreate, so registrations made
        // during init_ or super.onCreate go to this activity and the global state is left as
        // found.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored; the setContentView override then notifies this
        // instance's listener, which is onViewChanged.
        setContentView(R.layout.activity_splash);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the notifier that onCreate just installed.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.inputMethodManager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
        this.mAccountManager = ((AccountManager) this.getSystemService(Context.ACCOUNT_SERVICE));
        // These helpers come from getInstance_; FilterData_ returns one shared instance for the
        // whole process.
        this.parseManager = ParseManager_.getInstance_(this);
        this.locationService = LocationService_.getInstance_(this);
        this.filterData = FilterData_.getInstance_(this);
        // Runs last in init_, so a restored averageRating is set before super.onCreate reads
        // anything.
        restoreSavedInstanceState_(savedInstanceState);
    }

    /**
     * Each setContentView overload notifies only after the superclass call, so the views that
     * onViewChanged looks up already exist.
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
     * One factory per kind of starter; a fragment passed here is remembered so startForResult can
     * route the result back to it.
     */
    public static ParseSplashActivity_.IntentBuilder_ intent(Context context) {
        return new ParseSplashActivity_.IntentBuilder_(context);
    }

    public static ParseSplashActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ParseSplashActivity_.IntentBuilder_(fragment);
    }

    public static ParseSplashActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ParseSplashActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The view with id surface is cast to TextureView, and the field is null if the layout
        // lacks that id. afterViews runs only after the binding, so it can use the field.
        this.mTextureView = ((TextureView) hasViews.findViewById(R.id.surface));
        afterViews();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // The key must match restoreSavedInstanceState_; averageRating is a Double and may be
        // null.
        bundle_.putSerializable("averageRating", averageRating);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Null on a fresh start, in which case averageRating keeps its initial value.
        if (savedInstanceState == null) {
            return;
        }
        averageRating = ((Double) savedInstanceState.getSerializable("averageRating"));
    }

    @Override
    protected void finishActivity() {
        // The superclass call is posted to the UI thread, so this returns before the activity
        // actually finishes.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ParseSplashActivity_.super.finishActivity();
            }
        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String result) {
        // The superclass result method runs later on the UI thread, not before this override
        // returns.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ParseSplashActivity_.super.returnWithResultFromActivity(result);
            }
        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String resultKey, final String wrapperJsonStr) {
        // Same UI-thread posting as the one-argument overload, passing both strings unchanged.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ParseSplashActivity_.super.returnWithResultFromActivity(resultKey, wrapperJsonStr);
            }
        }
        , 0L);
    }

    @Deprecated
    @Override
    protected void switchToMainActivity() {
        // The superclass call runs in a second UI-thread task, which the first task posts.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {

                    @Override
                    public void run() {
                        ParseSplashActivity_.super.switchToMainActivity();
                    }
                }
                , 0L);
            }
        }
        , 0L);
    }

    @Override
    protected void hideButtonAndShowProgress() {
        // Posted so it can be called from background work, such as a login running on the
        // executor.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ParseSplashActivity_.super.hideButtonAndShowProgress();
            }
        }
        , 0L);
    }

    @Override
    protected void showButtonAndHideProgress() {
        // Counterpart of hideButtonAndShowProgress, posted the same way.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ParseSplashActivity_.super.showButtonAndHideProgress();
            }
        }
        , 0L);
    }

    @Override
    protected void switchToTipsActivity() {
        // Starts the next screen from a UI-thread task.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ParseSplashActivity_.super.switchToTipsActivity();
            }
        }
        , 0L);
    }

    @Override
    protected void switchToMainActivityWithDelay() {
        // Posted with a delay of 1 where the other UI-thread overrides here pass 0.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ParseSplashActivity_.super.switchToMainActivityWithDelay();
            }
        }
        , 1L);
    }

    @Override
    public void getRatingInBackgroundAndSetAverageRating(final ParseUser parseUser, final FetchedRatingsFinishedDelegate fetchedRatingsFinishedCallback) {
        // Runs the superclass call on a background executor. Any Throwable, errors included, goes
        // to the default uncaught exception handler instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ParseSplashActivity_.super.getRatingInBackgroundAndSetAverageRating(parseUser, fetchedRatingsFinishedCallback);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void getFacebookData() {
        // Same background wrapping; the caller does not wait for the superclass method.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ParseSplashActivity_.super.getFacebookData();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void logInWithEmail(final String email, final JSONObject fbResponse) {
        // The email and the JSON response are captured as final and passed unchanged to the
        // background call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ParseSplashActivity_.super.logInWithEmail(email, fbResponse);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void signUpAllRatingsInBackground() {
        // Runs in its own background task, independent of the other background methods.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ParseSplashActivity_.super.signUpAllRatingsInBackground();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void signUpAllUsersInBackground() {
        // Same pattern as signUpAllRatingsInBackground.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ParseSplashActivity_.super.signUpAllUsersInBackground();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Starts this activity; it adds fragment-aware routing of results to the base intent builder.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ParseSplashActivity_.IntentBuilder_>
    {
        /**
         * At most one of these two fields is set, by whichever constructor is used; the Context
         * constructor sets neither.
         */
        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ParseSplashActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity is the context, so the fragment must already be attached.
            super(fragment.getActivity(), ParseSplashActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ParseSplashActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order of preference: support fragment, then platform fragment, then an Activity
            // context, then any other context.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The options bundle is passed only from Jelly Bean on, where the overload
                    // that takes it exists.
                    if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    // A context that is not an Activity cannot receive a result, so the activity
                    // is started plainly and requestCode is dropped.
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
            // Returned for chaining follow-up calls on the same context.
            return new PostActivityStarter(context);
        }
    }
}
