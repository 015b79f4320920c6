/*
 * Prepares the app's main screen around MainActivity. Before the superclass's onCreate, it
 * registers a view notifier, loads the scores string and the input method service, and fetches the
 * ParseManager_, LocationService_ and FilterData_ singletons. It also restores averageRating at
 * that point. Setting activity_main afterwards fires the notifier, and onViewChanged binds the
 * tabs, pager, headers, profile widgets and star images before calling afterViews. The remaining
 * overrides send superclass methods either to the main thread (GUI updates, progress, finishing
 * and returning results) or to a worker thread (rating fetch, installation setup, blocking,
 * database updates, duplicate removal, broadcasts and deletion). In each case the method returns
 * before the work is done.
 */
package com.fenretec.mobile.ui;

import java.util.Map;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.FilterData_;
import com.fenretec.mobile.data.db.ProfileDB;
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

public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is replaced only for init_ and super.onCreate, so the registration
        // in init_ reaches this activity's own notifier. The previous one is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The view fields are still null while super.onCreate runs. They are filled when this call
        // fires the notifier, and code that needs them belongs in afterViews.
        setContentView(R.layout.activity_main);
    }

    private void init_(Bundle savedInstanceState) {
        // All of these fields are set before super.onCreate, so the superclass's onCreate can
        // already use the services, the filter data and the scores string.
        Resources resources_ = this.getResources();

        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.scoresText = resources_.getString(R.string.scores_profile);
        this.inputMethodManager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
        this.parseManager = ParseManager_.getInstance_(this);
        this.locationService = LocationService_.getInstance_(this);
        this.filterData = FilterData_.getInstance_(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload fires the notifier after the content is set, so replacing the content
        // binds the fields again and calls afterViews once more.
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

    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    public static MainActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new MainActivity_.IntentBuilder_(fragment);
    }

    public static MainActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MainActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // No lookup is null-checked or guarded, so an id missing from activity_main leaves its
        // field null. afterViews runs only after every field has been assigned.
        this.tabs = ((LinearLayout) hasViews.findViewById(R.id.tabs));
        this.mDisplay = ((TextView) hasViews.findViewById(R.id.display));
        this.simplePager = ((ViewPager) hasViews.findViewById(R.id.simplepager));
        this.wingmenHeader = ((TextView) hasViews.findViewById(R.id.header_wingmen));
        this.wingmenHeaderRel = ((RelativeLayout) hasViews.findViewById(R.id.header_wingmen_rel));
        this.messagesHeader = ((TextView) hasViews.findViewById(R.id.header_messages));
        this.headerMessagesBox = hasViews.findViewById(R.id.header_messages_box);
        this.headerWingmenBox = hasViews.findViewById(R.id.header_wingmen_box);
        this.settings = hasViews.findViewById(R.id.settings);
        this.messagesBar = hasViews.findViewById(R.id.bar_messages);
        this.wingmenBar = hasViews.findViewById(R.id.bar_wingmen);
        this.nameView = ((TextView) hasViews.findViewById(R.id.name));
        this.mottoView = ((TextView) hasViews.findViewById(R.id.motto));
        this.ratingScoreView = ((TextView) hasViews.findViewById(R.id.rating_score));
        this.profileIcon = ((ImageView) hasViews.findViewById(R.id.profile_icon));
        this.editFilterButton = ((ImageView) hasViews.findViewById(R.id.edit_filter));
        this.star1 = ((ImageView) hasViews.findViewById(R.id.star1));
        this.star2 = ((ImageView) hasViews.findViewById(R.id.star2));
        this.star3 = ((ImageView) hasViews.findViewById(R.id.star3));
        this.star4 = ((ImageView) hasViews.findViewById(R.id.star4));
        this.star5 = ((ImageView) hasViews.findViewById(R.id.star5));
        this.wingman = ((ImageView) hasViews.findViewById(R.id.wingman));
        this.unread_messages = ((TextView) hasViews.findViewById(R.id.unread_messages));
        afterViews();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Uses the same key that restoreSavedInstanceState_ reads. A null rating round-trips as
        // null.
        bundle_.putSerializable("averageRating", averageRating);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // Runs from init_ before super.onCreate. A missing key gives null, and a stored value must
        // be a Double or the cast throws.
        averageRating = ((Double) savedInstanceState.getSerializable("averageRating"));
    }

    @Override
    protected void finishActivity() {
        // Queued on the main thread, so it can be called from a worker task and returns before the
        // activity actually finishes.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.finishActivity();
            }
        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String result) {
        // The result string is captured as a final reference and passed unchanged to the
        // superclass when the task runs.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.returnWithResultFromActivity(result);
            }
        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String resultKey, final String wrapperJsonStr) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.returnWithResultFromActivity(resultKey, wrapperJsonStr);
            }
        }
        , 0L);
    }

    @Deprecated
    @Override
    protected void switchToMainActivity() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.switchToMainActivity();
            }
        }
        , 0L);
    }

    @Override
    public void updateFilterTextOnGUI(final Map<String, String> selectedFilter, final int numberResult) {
        // The map is captured by reference, not copied. Any change a caller makes to it before the
        // task runs is seen by the superclass.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.updateFilterTextOnGUI(selectedFilter, numberResult);
            }
        }
        , 0L);
    }

    @Override
    protected void displayRatingOnUIThread(final ParseUser user) {
        // Called from worker code that has loaded the user. The ParseUser is handed over as the
        // same object, and the display work happens on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.displayRatingOnUIThread(user);
            }
        }
        , 0L);
    }

    @Override
    void publishProgress(final boolean indeterminate, final String text) {
        // Package-private, so only classes in this package can call it. It can be called from a
        // worker task to update progress on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.publishProgress(indeterminate, text);
            }
        }
        , 0L);
    }

    @Override
    public void getRatingInBackgroundAndSetAverageRating(final ParseUser parseUser, final FetchedRatingsFinishedDelegate fetchedRatingsFinishedCallback) {
        // Runs the superclass's rating fetch on a worker thread. Any Throwable goes to the default
        // uncaught-exception handler rather than back to the caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.getRatingInBackgroundAndSetAverageRating(parseUser, fetchedRatingsFinishedCallback);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void initializeInstallationInBackground() {
        // Takes no arguments, so the superclass reads the fields it needs when the worker runs,
        // not at the time of this call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.initializeInstallationInBackground();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void blockUser() {
        // Like the other worker-thread wrappers, it returns before the block has happened, so
        // callers cannot rely on the result right after the call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.blockUser();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void updateProfileInDBInBackground(final ProfileDB profile) {
        // The profile object is shared with the worker thread, so the caller should not change it
        // until the update has run.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.updateProfileInDBInBackground(profile);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void updateRatingInDBInBackground(final ParseUser user) {
        // The ParseUser reference is captured and used on the worker thread by the superclass.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.updateRatingInDBInBackground(user);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void removeDuplicateMessagesReal() {
        // The duplicate removal runs off the main thread, and nothing here waits for it to finish.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.removeDuplicateMessagesReal();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void removeDuplicateMessages(final String message) {
        // The message string is captured as final and passed unchanged to the superclass on the
        // worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.removeDuplicateMessages(message);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void removeDuplicates(final String message) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.removeDuplicates(message);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void sendBuddyBroadcastRequestInBackground(final String requestMessage) {
        // The request is sent in the background, and this call returns before it has been sent.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.sendBuddyBroadcastRequestInBackground(requestMessage);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void deleteMessagesAll() {
        // Deletion runs on a worker thread. Failures surface only through the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.deleteMessagesAll();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MainActivity_.IntentBuilder_>
    {
        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's host activity is used as the context, and the fragment is kept so
            // that startForResult can deliver the result to it.
            super(fragment.getActivity(), MainActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The starter is chosen in the same order as elsewhere: support fragment, then
            // platform fragment, then the context. lastOptions is only passed where the API level
            // or ActivityCompat allows.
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
                    // A non-Activity Context cannot get a result back, so it starts the activity
                    // without a request code.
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
            return new PostActivityStarter(context);
        }
    }
}
