/*
 * Subclass of GiveRatingActivity that fills in its fields, reads its launch extra and saved
 * ratings, binds its views and moves selected base methods onto the right thread. onCreate sets up
 * the fields through init_ before the base onCreate runs, then calls setContentView.
 * setContentView fires this instance's notifier, which calls onViewChanged to look up the views,
 * attach click listeners and finally call afterViews. Overridden UI methods post the base call to
 * the main thread with UiThreadExecutor. Overridden network methods run the base call on
 * BackgroundExecutor and forward any Throwable to the default uncaught exception handler.
 * IntentBuilder_ builds the launch intent and puts the id of the user to rate under
 * USER_TO_RATE_OBJECT_ID_EXTRA.
 */
package com.fenretec.mobile.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.ui.customwidgets.MyScrollView;
import com.fenretec.mobile.util.ParseManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GiveRatingActivity_
    extends GiveRatingActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * The key is shared by injectExtras_ (read) and IntentBuilder_.userToRateObjectId (write), so
     * both sides always agree on where the id travels.
     */
    public static final String USER_TO_RATE_OBJECT_ID_EXTRA = "identifier";
    /**
     * Owned by this instance; it gathers the listener registered in init_ and notifies it each
     * time a setContentView overload runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this instance's own, so
        // registerOnViewChangedListener in init_ lands on onViewChangedNotifier_; it is put back
        // right after super.onCreate, so other activities keep their own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the base onCreate already sees the services, the
        // manager, the extra and the restored ratings.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Views are bound only from here: this call triggers notifyViewChanged, then
        // onViewChanged, then afterViews, so view fields are still unset during super.onCreate.
        setContentView(R.layout.activity_rating);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        parseManager = ParseManager_.getInstance_(this);
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies, so view fields and listeners are bound again
        // whenever the content view is replaced.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Static entry points; each overload only picks which IntentBuilder_ constructor, and so which
     * start path, is used later.
     */
    public static GiveRatingActivity_ .IntentBuilder_ intent(Context context) {
        return new GiveRatingActivity_ .IntentBuilder_(context);
    }

    public static GiveRatingActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new GiveRatingActivity_ .IntentBuilder_(fragment);
    }

    public static GiveRatingActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new GiveRatingActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for ids missing from the current layout, which is why each
        // listener below is attached only after a null check.
        comment = ((TextView) hasViews.findViewById(R.id.leave_comment));
        profileImage = ((ImageView) hasViews.findViewById(R.id.profile_image));
        nameView = ((TextView) hasViews.findViewById(R.id.name));
        instructions = ((TextView) hasViews.findViewById(R.id.instructions));
        submitButton = ((TextView) hasViews.findViewById(R.id.btn_submit));
        star1 = ((ImageView) hasViews.findViewById(R.id.star1));
        star2 = ((ImageView) hasViews.findViewById(R.id.star2));
        star3 = ((ImageView) hasViews.findViewById(R.id.star3));
        star4 = ((ImageView) hasViews.findViewById(R.id.star4));
        star5 = ((ImageView) hasViews.findViewById(R.id.star5));
        myScrollView = ((MyScrollView) hasViews.findViewById(R.id.root_layout));
        if (submitButton!= null) {
            submitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    clickSubmitButton();
                }
            }
            );
        }
        // All five stars share onStarClick and pass the clicked view, so the base method has to
        // tell the stars apart by that view.
        if (star1 != null) {
            star1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onStarClick(view);
                }
            }
            );
        }
        if (star2 != null) {
            star2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onStarClick(view);
                }
            }
            );
        }
        if (star3 != null) {
            star3 .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onStarClick(view);
                }
            }
            );
        }
        if (star4 != null) {
            star4 .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onStarClick(view);
                }
            }
            );
        }
        if (star5 != null) {
            star5 .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onStarClick(view);
                }
            }
            );
        }
        // Called last, after every view field and listener is in place.
        afterViews();
    }

    private void injectExtras_() {
        // If the intent has no extras, or lacks the key, userToRateObjectId keeps its current
        // value instead of being cleared.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(USER_TO_RATE_OBJECT_ID_EXTRA)) {
                userToRateObjectId = extras_.getString(USER_TO_RATE_OBJECT_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replacement intent is read again, so its extra overwrites the id when present.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in restoreSavedInstanceState_; both values are stored as
        // Serializable boxes.
        outState.putSerializable("averageRating", averageRating);
        outState.putSerializable("currentRating", currentRating);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            // Restore only happens for a recreated activity; on first launch the bundle is null
            // and both fields keep their defaults.
            averageRating = (Double) savedInstanceState.getSerializable("averageRating");
            currentRating = (Integer) savedInstanceState.getSerializable("currentRating");
        }
    }

    @Override
    protected void finishActivity() {
        // Posts the base call to the main-thread handler with no delay, so callers on a background
        // thread can finish the activity.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                GiveRatingActivity_ .super.finishActivity();
            }
        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String result) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                GiveRatingActivity_ .super.returnWithResultFromActivity(result);
            }
        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String key, final String result) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                GiveRatingActivity_ .super.returnWithResultFromActivity(key, result);
            }
        }
        , 0L);
    }

    @Override
    @Deprecated protected void switchToMainActivity() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                GiveRatingActivity_ .super.switchToMainActivity();
            }
        }
        , 0L);
    }

    @Override
    protected void closeActivity() {
        // Unlike the other UI overrides, the base closeActivity runs one second (1000 ms) after
        // this call.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                GiveRatingActivity_ .super.closeActivity();
            }
        }
        , 1000L);
    }

    @Override
    protected void finishActivity(final String response) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                GiveRatingActivity_ .super.finishActivity(response);
            }
        }
        , 0L);
    }

    @Override
    public void getRatingInBackgroundAndSetAverageRating(final ParseUser user, final TBAbstractFragmentActivity.FetchedRatingsFinishedDelegate delegate) {
        // The base fetch runs on the BackgroundExecutor pool (empty id, no delay, empty serial). A
        // Throwable it throws is handed to the default uncaught exception handler instead of
        // ending silently on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GiveRatingActivity_ .super.getRatingInBackgroundAndSetAverageRating(user, delegate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void sendMessageInBackground(final String message) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GiveRatingActivity_ .super.sendMessageInBackground(message);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void sendRatingToServerInBackground(final Context context, final String commentText) {
        // context and commentText are captured as finals so the background task still has them
        // after this method returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GiveRatingActivity_ .super.sendRatingToServerInBackground(context, commentText);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<GiveRatingActivity_ .IntentBuilder_>
    {

        /**
         * At most one of fragment and fragmentSupport is set, depending on the constructor used;
         * both stay null for the Context constructor.
         */
        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, GiveRatingActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), GiveRatingActivity_ .class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), GiveRatingActivity_ .class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Start order: support fragment first, then platform fragment, then the context. This
            // way the result is delivered to whichever fragment built the intent.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult((intent), requestCode);
            } else {
                if (fragment!= null) {
                    // The overload with options exists only from Jelly Bean (API 16); older
                    // platforms start without lastOptions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment.startActivityForResult((intent), requestCode, lastOptions);
                    } else {
                        fragment.startActivityForResult((intent), requestCode);
                    }
                } else {
                    // A context that is not an Activity cannot receive a result, so it starts the
                    // activity plainly and requestCode is not used.
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, (intent), requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity((intent), lastOptions);
                        } else {
                            context.startActivity((intent));
                        }
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stores the id under the same key injectExtras_ reads when the activity starts.
         */
        public GiveRatingActivity_ .IntentBuilder_ userToRateObjectId(String userToRateObjectId) {
            return super.extra(USER_TO_RATE_OBJECT_ID_EXTRA, userToRateObjectId);
        }

    }

}
