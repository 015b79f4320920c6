/*
 * Turns ShowImageFullScreen into a runnable activity that shows a single image view in a
 * fullscreen window. onCreate installs this instance's notifier, injects the input method service
 * and ParseManager_ instance, and sets the fullscreen window flag. It also reads the user id and
 * image key extras and restores saved fields, then runs the superclass onCreate and sets the
 * layout. Setting the layout fires onViewChanged, which binds profileImageView and calls
 * afterViews. Four superclass methods are routed to the main thread and the rating fetch to a
 * background executor; IntentBuilder_ starts the activity and supplies both extras.
 */
package com.fenretec.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import com.fenretec.mobile.R;
import com.fenretec.mobile.ui.TBAbstractFragmentActivity.FetchedRatingsFinishedDelegate;
import com.fenretec.mobile.util.ParseManager_;
import com.parse.ParseUser;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ShowImageFullScreen_
    extends ShowImageFullScreen
    implements HasViews, OnViewChangedListener
{
    /**
     * Current notifier only during init_ and super.onCreate; each setContentView overload fires
     * it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Keys shared with the builder methods userid and imageBlobKey; an extra stored under any
     * other key is ignored.
     */
    public final static String USERID_EXTRA = "identifier";
    public final static String IMAGE_BLOB_KEY_EXTRA = "image_blob_key";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes the registration in init_ attach to this instance's notifier; the previous
        // notifier is restored right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Setup runs before super.onCreate, so the superclass already sees the services, extras
        // and restored fields.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_show_image_full_screen);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.inputMethodManager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
        this.parseManager = ParseManager_.getInstance_(this);
        // The window is switched to fullscreen before any layout is attached.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Extras are read before saved state, so after recreation the saved userid and
        // imageBlobKey replace the intent values.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The layout is in place at this point, so onViewChanged can look up profile_image.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * For example, intent(ctx).userid(u).imageBlobKey(k).start() fills both fields through
     * injectExtras_.
     */
    public static ShowImageFullScreen_.IntentBuilder_ intent(Context context) {
        return new ShowImageFullScreen_.IntentBuilder_(context);
    }

    public static ShowImageFullScreen_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ShowImageFullScreen_.IntentBuilder_(fragment);
    }

    public static ShowImageFullScreen_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ShowImageFullScreen_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The only bound view; it stays null if the layout lacks profile_image, and afterViews
        // runs right after.
        this.profileImageView = ((ImageView) hasViews.findViewById(R.id.profile_image));
        afterViews();
    }

    private void injectExtras_() {
        // Each extra is copied only when its key is present, so the two fields are set
        // independently and a missing key keeps the earlier value.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(USERID_EXTRA)) {
                this.userid = extras_.getString(USERID_EXTRA);
            }
            if (extras_.containsKey(IMAGE_BLOB_KEY_EXTRA)) {
                this.imageBlobKey = extras_.getString(IMAGE_BLOB_KEY_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras so the fields follow the newest intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Each key here matches the one restoreSavedInstanceState_ reads; change both sides
        // together.
        bundle_.putSerializable("averageRating", averageRating);
        bundle_.putString("userid", userid);
        bundle_.putString("imageBlobKey", imageBlobKey);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Null on a first launch, leaving the injected values.
        if (savedInstanceState == null) {
            return;
        }
        // Overwrites every field, even with null when a key was never saved.
        averageRating = ((Double) savedInstanceState.getSerializable("averageRating"));
        userid = savedInstanceState.getString("userid");
        imageBlobKey = savedInstanceState.getString("imageBlobKey");
    }

    @Override
    protected void finishActivity() {
        // Posts the superclass call to the main thread, so worker threads may call it; it runs
        // after this method returns.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ShowImageFullScreen_.super.finishActivity();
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
                ShowImageFullScreen_.super.returnWithResultFromActivity(result);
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
                ShowImageFullScreen_.super.returnWithResultFromActivity(resultKey, wrapperJsonStr);
            }
        }
        , 0L);
    }

    @Deprecated
    @Override
    protected void switchToMainActivity() {
        // Same main-thread hand-off as finishActivity.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ShowImageFullScreen_.super.switchToMainActivity();
            }
        }
        , 0L);
    }

    @Override
    public void getRatingInBackgroundAndSetAverageRating(final ParseUser parseUser, final FetchedRatingsFinishedDelegate fetchedRatingsFinishedCallback) {
        // Moves the superclass rating work onto BackgroundExecutor's threads; the callback runs on
        // whatever thread the superclass calls it from.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ShowImageFullScreen_.super.getRatingInBackgroundAndSetAverageRating(parseUser, fetchedRatingsFinishedCallback);
                } catch (final Throwable e) {
                    // Reports the failure through the default uncaught exception handler instead
                    // of losing it in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * The constructor used decides who receives the result in startForResult.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ShowImageFullScreen_.IntentBuilder_>
    {
        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ShowImageFullScreen_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // Needs an attached fragment, because its activity becomes the context.
            super(fragment.getActivity(), ShowImageFullScreen_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ShowImageFullScreen_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Support fragment first, then framework fragment, then Activity context, then plain
            // context. For example, a framework fragment with requestCode 5 on API 16 or later
            // also passes lastOptions, and the result returns to that fragment.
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
                        // A non-Activity context gets a plain start, and the request code is
                        // ignored.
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

        /**
         * @param userid
         *     the value for this extra
         * @return
         *     the IntentBuilder to chain calls
         */
        public ShowImageFullScreen_.IntentBuilder_ userid(String userid) {
            // The same key that injectExtras_ reads into userid.
            return super.extra(USERID_EXTRA, userid);
        }

        /**
         * @param imageBlobKey
         *     the value for this extra
         * @return
         *     the IntentBuilder to chain calls
         */
        public ShowImageFullScreen_.IntentBuilder_ imageBlobKey(String imageBlobKey) {
            // Read back into imageBlobKey by injectExtras_.
            return super.extra(IMAGE_BLOB_KEY_EXTRA, imageBlobKey);
        }
    }
}
