/*
 * Extends ClubProfileActivity with the wiring it needs at run time. In onCreate it loads string
 * resources, the input method service and the shared ParseManager_, reads the profile object id
 * from the intent extras and restores saved state, then inflates the club profile layout.
 * Inflating the layout binds the views in onViewChanged, which then calls afterViews. The
 * overridden helpers either post the parent's work to the UI thread through UiThreadExecutor or
 * run it on a worker through BackgroundExecutor, so callers may invoke them from any thread. The
 * nested IntentBuilder_ builds the intent that opens this screen, with the object id under the
 * "identifier" extra.
 */
package com.fenretec.mobile.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.RatingNew;
import com.fenretec.mobile.data.db.ProfileDB;
import com.fenretec.mobile.util.ParseManager_;

import java.util.List;

import net.appkraft.parallax.ParallaxScrollView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ClubProfileActivity_ extends ClubProfileActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra key read by injectExtras_ and written by IntentBuilder_.objectIdForProfile, so both
     * the sending and the receiving side use the same value.
     */
    public final static String OBJECT_ID_FOR_PROFILE_EXTRA = "identifier";
    /**
     * Collects the listeners registered during init_ and calls them each time a content view is
     * set, which is what triggers onViewChanged on this activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is installed only around init_ and super.onCreate, so any listener
        // registered in that window, including this activity in init_, attaches to this activity's
        // notifier. The previous notifier is put back afterwards, so objects created later are not
        // affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so injected resources, services, extras and restored
        // state are already set when the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout goes through the overridden setContentView, which fires
        // onViewChanged to bind the view fields and then call afterViews.
        setContentView(R.layout.activity_club_profile);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        // Registers with the notifier installed in onCreate for the duration of this call.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        scoresText = resources_.getString(R.string.scores);
        messageText = resources_.getString(R.string.message_text);
        inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        parseManager = ParseManager_.getInstance_(this);
        // Extras are read before saved state is restored. When the activity is recreated with a
        // non-null bundle, the saved objectIdForProfile therefore replaces the value taken from
        // the intent.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies listeners only after the parent has set the
        // hierarchy, so the findViewById lookups can find the views.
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
     * Static entry points that build a launch intent from a Context, a platform Fragment or a
     * support Fragment. The fragment variants let startForResult deliver the result back to that
     * fragment.
     */
    public static ClubProfileActivity_ .IntentBuilder_ intent(Context context) {
        return new ClubProfileActivity_ .IntentBuilder_(context);
    }

    public static ClubProfileActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new ClubProfileActivity_ .IntentBuilder_(fragment);
    }

    public static ClubProfileActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ClubProfileActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById yields null for any id that is absent from the inflated layout. Of these
        // fields, only profileImage is null-checked here, before its listener is attached.
        nameView = ((TextView) hasViews.findViewById(R.id.name));
        distance = ((TextView) hasViews.findViewById(R.id.distance));
        clubCourtsView = ((TextView) hasViews.findViewById(R.id.clubCourts));
        clubCourtsText = ((TextView) hasViews.findViewById(R.id.clubCourts_text));
        clubMembershipFeeView = ((TextView) hasViews.findViewById(R.id.clubMembershipFee));
        clubMembershipFeeText = ((TextView) hasViews.findViewById(R.id.clubMembershipFee_text));
        clubWebsite = ((TextView) hasViews.findViewById(R.id.clubWebsite));
        clubWebsiteText = ((TextView) hasViews.findViewById(R.id.clubWebsite_text));
        clubAddressView = ((TextView) hasViews.findViewById(R.id.clubAddress));
        clubAddressText = ((TextView) hasViews.findViewById(R.id.address_text));
        ratingScoreView = ((TextView) hasViews.findViewById(R.id.rating_score));
        ratingBtn = ((TextView) hasViews.findViewById(R.id.btn_rating));
        ratingsList = ((ListView) hasViews.findViewById(R.id.ratings_list));
        noRatings = ((TextView) hasViews.findViewById(R.id.no_ratings));
        ratingsProgress = ((ProgressBar) hasViews.findViewById(R.id.progress_bar));
        profileImage = ((ImageView) hasViews.findViewById(R.id.profile_image));
        paralax = ((ParallaxScrollView) hasViews.findViewById(R.id.scrollView1));
        star1 = ((ImageView) hasViews.findViewById(R.id.star1));
        star2 = ((ImageView) hasViews.findViewById(R.id.star2));
        star3 = ((ImageView) hasViews.findViewById(R.id.star3));
        star4 = ((ImageView) hasViews.findViewById(R.id.star4));
        star5 = ((ImageView) hasViews.findViewById(R.id.star5));
        clubImageView = ((ImageView) hasViews.findViewById(R.id.club_icon));
        editBtn = ((TextView) hasViews.findViewById(R.id.btn_edit));
        mainInfoBackground = ((View) hasViews.findViewById(R.id.main_info_background_alpha));
        if (profileImage!= null) {
            profileImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Clicks on the profile image are forwarded to the parent's
                    // clickProfileImageWrapper.
                    ClubProfileActivity_.this.clickProfileImageWrapper();
                }

            }
            );
        }
        // afterViews runs only after every view field above has been assigned.
        afterViews();
    }

    private void injectExtras_() {
        // getExtras returns null when the intent carries no extras. In that case, and when the key
        // is absent, objectIdForProfile keeps its current value.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(OBJECT_ID_FOR_PROFILE_EXTRA)) {
                objectIdForProfile = ((String) extras_.getString(OBJECT_ID_FOR_PROFILE_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so that an intent passed to setIntent also updates
        // objectIdForProfile.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these four fields survive recreation. restoreSavedInstanceState_ reads them back
        // under the same keys, and averageRating is stored as a Serializable Double.
        outState.putSerializable("averageRating", averageRating);
        outState.putString("objectIdForProfile", objectIdForProfile);
        outState.putString("name", name);
        outState.putString("imageBlobKey", imageBlobKey);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            // The cast matches the putSerializable call in onSaveInstanceState. A missing key
            // yields null here rather than a number.
            averageRating = ((Double) savedInstanceState.getSerializable("averageRating"));
            objectIdForProfile = savedInstanceState.getString("objectIdForProfile");
            name = savedInstanceState.getString("name");
            imageBlobKey = savedInstanceState.getString("imageBlobKey");
        }
    }

    @Override
    protected void finishActivity() {
        // Posts the parent's work to the UI thread with no delay and an empty id, so callers on
        // worker threads can invoke this directly.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ClubProfileActivity_.super.finishActivity();
            }
        }
        , 0);
    }

    @Override
    protected void returnWithResultFromActivity(final String reason) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ClubProfileActivity_.super.returnWithResultFromActivity(reason);
            }
        }
        , 0);
    }

    @Override
    protected void returnWithResultFromActivity(final String objectId, final String action) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ClubProfileActivity_.super.returnWithResultFromActivity(objectId, action);
            }
        }
        , 0);
    }

    @Override
    @Deprecated
    protected void switchToMainActivity() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ClubProfileActivity_.super.switchToMainActivity();
            }
        }
        , 0);
    }

    @Override
    protected void hideProgressBarOnUIThread() {
        // The progress bar is hidden on the UI thread, because views may only be touched from that
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ClubProfileActivity_.super.hideProgressBarOnUIThread();
            }
        }
        , 0);
    }

    @Override
    protected void updateRatingsAdapterOnUIThread(final List<RatingNew> newFetchedGUIRatings) {
        // The list of fetched ratings is handed to the parent on the UI thread, where the adapter
        // is updated.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ClubProfileActivity_.super.updateRatingsAdapterOnUIThread(newFetchedGUIRatings);
            }
        }
        , 0);
    }

    @Override
    public void getRatingInBackgroundAndSetAverageRating(final ParseUser user, final TBAbstractFragmentActivity.FetchedRatingsFinishedDelegate delegate) {
        // Runs the parent's rating fetch on a worker thread. Any throwable it raises is passed to
        // the default uncaught exception handler together with the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ClubProfileActivity_.super.getRatingInBackgroundAndSetAverageRating(user, delegate);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void fetchClub(final String objectId) {
        // Runs the parent's club fetch for the given objectId on a worker thread, reporting any
        // throwable in the same way.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ClubProfileActivity_.super.fetchClub(objectId);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void updateProfileInDBInBackground(final ProfileDB profile) {
        // Writes the profile to the local database off the UI thread, reporting any throwable in
        // the same way.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ClubProfileActivity_.super.updateProfileInDBInBackground(profile);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Builder for the launch intent. It remembers which kind of caller created it, so
     * startForResult can route the result back to that caller.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ClubProfileActivity_ .IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, ClubProfileActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment must be attached, so that getActivity returns the host used as the
            // context.
            super(fragment.getActivity(), ClubProfileActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ClubProfileActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment first, then the platform fragment, then the context. Only
            // an Activity context can receive a result; any other context just starts the
            // activity, and the request code goes unused.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // Fragment.startActivityForResult with an options bundle needs Jelly Bean or
                    // newer, so lastOptions is dropped on older devices.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    Context context = this.context;
                    if (context instanceof Activity) {
                        // ActivityCompat passes the options bundle on in a way that works across
                        // API levels.
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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
         * Stores the value under the "identifier" extra that injectExtras_ reads on the receiving
         * side, and returns this builder for chaining.
         */
        public ClubProfileActivity_ .IntentBuilder_ objectIdForProfile(String objectIdForProfile) {
            return ((ClubProfileActivity_ .IntentBuilder_) super.extra(OBJECT_ID_FOR_PROFILE_EXTRA, objectIdForProfile));
        }

    }

}
