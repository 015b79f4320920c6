/*
 * Extends ProfileActivity by filling its fields and sending several of its methods to the proper
 * thread. onCreate installs a view-change notifier. init_ then loads string resources, the input
 * method manager, the ParseManager_ instance, intent extras and saved state before the superclass
 * onCreate runs. Setting the content view triggers onViewChanged, which looks up the views,
 * attaches two click listeners and calls afterViews. UI-facing overrides re-run the superclass
 * method through UiThreadExecutor and data-facing ones through BackgroundExecutor, while
 * IntentBuilder_ builds the launch intent using the extra keys injectExtras_ reads.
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

public final class ProfileActivity_
    extends ProfileActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra key for the int action, shared by injectExtras_ and IntentBuilder_.action.
     */
    public final static String ACTION_EXTRA = "action";
    /**
     * Extra key for the profile's object id, read into objectIdForProfile.
     */
    public final static String OBJECT_ID_FOR_PROFILE_EXTRA = "identifier";
    /**
     * Collects this activity's view listeners and fires them whenever a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing this activity's notifier makes the registerOnViewChangedListener call in
        // init_ attach to it; the previous notifier is restored right after the superclass
        // onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate so resources, extras and restored state are already in
        // the fields when ProfileActivity's onCreate reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after onCreate fires onViewChanged, so views are bound and afterViews
        // runs only once the superclass onCreate has finished.
        setContentView(R.layout.activity_profile);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        scoresText = resources_.getString(R.string.scores);
        messageText = resources_.getString(R.string.message_text);
        inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        parseManager = ParseManager_.getInstance_(this);
        // Extras are injected before saved state is restored, so on recreation the saved action
        // and objectIdForProfile replace the intent's values.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies, so views get bound whichever one is used.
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

    public static ProfileActivity_.IntentBuilder_ intent(Context context) {
        return new ProfileActivity_.IntentBuilder_(context);
    }

    public static ProfileActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ProfileActivity_.IntentBuilder_(fragment);
    }

    public static ProfileActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ProfileActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * findViewById yields null for ids missing from the layout; click listeners are attached only
     * to views that were found, and afterViews is called last so it sees every bound field.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        nameView = ((TextView) hasViews.findViewById(R.id.name));
        distance = ((TextView) hasViews.findViewById(R.id.distance));
        lastSeen = ((TextView) hasViews.findViewById(R.id.last_seen));
        locationView = ((TextView) hasViews.findViewById(R.id.location));
        locationTextView = ((TextView) hasViews.findViewById(R.id.location_text));
        mottoView = ((TextView) hasViews.findViewById(R.id.motto));
        aboutMe = ((TextView) hasViews.findViewById(R.id.about_text));
        prefView = ((TextView) hasViews.findViewById(R.id.preferred));
        prefViewText = ((TextView) hasViews.findViewById(R.id.preferred_text));
        chargeView = ((TextView) hasViews.findViewById(R.id.charge));
        interestView = ((TextView) hasViews.findViewById(R.id.interest));
        interestTextView = ((TextView) hasViews.findViewById(R.id.interest_text));
        ratingScoreView = ((TextView) hasViews.findViewById(R.id.rating_score));
        ratingBtn = ((TextView) hasViews.findViewById(R.id.btn_rating));
        ratingsList = ((ListView) hasViews.findViewById(R.id.ratings_list));
        noRatings = ((TextView) hasViews.findViewById(R.id.no_ratings));
        ratingsProgress = ((ProgressBar) hasViews.findViewById(R.id.progress_bar));
        profileImage = ((ImageView) hasViews.findViewById(R.id.profile_image));
        star1 = ((ImageView) hasViews.findViewById(R.id.star1));
        star2 = ((ImageView) hasViews.findViewById(R.id.star2));
        star3 = ((ImageView) hasViews.findViewById(R.id.star3));
        block = ((ImageView) hasViews.findViewById(R.id.block));
        deleteMessages = ((ImageView) hasViews.findViewById(R.id.deleteMessages));
        star4 = ((ImageView) hasViews.findViewById(R.id.star4));
        star5 = ((ImageView) hasViews.findViewById(R.id.star5));
        paralax = ((ParallaxScrollView) hasViews.findViewById(R.id.scrollView1));
        clubImageView = ((ImageView) hasViews.findViewById(R.id.club_icon));
        divider5 = hasViews.findViewById(R.id.divider5);
        badge = ((ImageView) hasViews.findViewById(R.id.badge));
        editBtn = ((TextView) hasViews.findViewById(R.id.btn_edit));
        mainInfoBackground = hasViews.findViewById(R.id.main_info_background_alpha);
        if (clubImageView!= null) {
            clubImageView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickClubIcon();
                }
            });
        }
        if (profileImage!= null) {
            profileImage.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickProfileImageWrapper();
                }
            });
        }
        afterViews();
    }

    /**
     * A field is assigned only when its key is present, so a missing extra leaves the field's
     * current value in place.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ACTION_EXTRA)) {
                action = extras_.getInt(ACTION_EXTRA);
            }
            if (extras_.containsKey(OBJECT_ID_FOR_PROFILE_EXTRA)) {
                objectIdForProfile = extras_.getString(OBJECT_ID_FOR_PROFILE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Replacing the intent re-reads the action and identifier extras into the fields.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // These keys match those read by restoreSavedInstanceState_; averageRating is stored as a
        // Serializable and cast back to Double.
        bundle_.putSerializable("averageRating", averageRating);
        bundle_.putInt("action", action);
        bundle_.putString("objectIdForProfile", objectIdForProfile);
        bundle_.putString("clubObjectId", clubObjectId);
        bundle_.putString("name", name);
        bundle_.putString("imageBlobKey", imageBlobKey);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Runs only on recreation; a missing int key yields 0 and a missing string key null.
        if (savedInstanceState!= null) {
            averageRating = ((Double) savedInstanceState.getSerializable("averageRating"));
            action = savedInstanceState.getInt("action");
            objectIdForProfile = savedInstanceState.getString("objectIdForProfile");
            clubObjectId = savedInstanceState.getString("clubObjectId");
            name = savedInstanceState.getString("name");
            imageBlobKey = savedInstanceState.getString("imageBlobKey");
        }
    }

    @Override
    protected void finishActivity() {
        // Runs the superclass version on the UI thread with no delay; calling
        // ProfileActivity_.super rather than finishActivity avoids re-entering this override,
        // which would post the task again endlessly.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileActivity_.super.finishActivity();
            }
        }, 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String result) {
        // The result is captured as a final local so the posted runnable can pass it to the
        // superclass on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileActivity_.super.returnWithResultFromActivity(result);
            }
        }, 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String key, final String result) {
        // Both key and result are captured for the UI-thread call of the two-argument superclass
        // version.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileActivity_.super.returnWithResultFromActivity(key, result);
            }
        }, 0L);
    }

    @Override
    @Deprecated
    protected void switchToMainActivity() {
        // Although deprecated, this call is still routed to the UI thread like the others.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileActivity_.super.switchToMainActivity();
            }
        }, 0L);
    }

    @Override
    protected void displayRatingOnUIThread() {
        // The superclass display runs on the UI thread even when this is called from a background
        // task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileActivity_.super.displayRatingOnUIThread();
            }
        }, 0L);
    }

    @Override
    protected void hideProgressBarOnUIThread() {
        // Hiding the progress bar is likewise moved to the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileActivity_.super.hideProgressBarOnUIThread();
            }
        }, 0L);
    }

    @Override
    protected void makeBookingButtonInvisible() {
        // Visibility changes to the booking button run on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileActivity_.super.makeBookingButtonInvisible();
            }
        }, 0L);
    }

    @Override
    protected void makeEditButtonToMessaging() {
        // The edit button is reconfigured on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileActivity_.super.makeEditButtonToMessaging();
            }
        }, 0L);
    }

    @Override
    protected void updateRatingsAdapterOnUIThread(final List<RatingNew> newFetchedGUIRatings) {
        // The same list object, not a copy, reaches the superclass later on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileActivity_.super.updateRatingsAdapterOnUIThread(newFetchedGUIRatings);
            }
        }, 0L);
    }

    @Override
    public void getRatingInBackgroundAndSetAverageRating(final ParseUser user, final TBAbstractFragmentActivity.FetchedRatingsFinishedDelegate delegate) {
        // Returns to the caller at once and runs the superclass fetch on a background thread; any
        // Throwable is passed to the default uncaught-exception handler together with that worker
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProfileActivity_.super.getRatingInBackgroundAndSetAverageRating(user, delegate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void deleteMessages() {
        // Message deletion runs off the UI thread with the same Throwable handling.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProfileActivity_.super.deleteMessages();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void fetchClub(final String objectId) {
        // The club lookup for objectId runs in the background with the same Throwable handling.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProfileActivity_.super.fetchClub(objectId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void fetchRatings() {
        // Ratings are fetched in the background with the same Throwable handling.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProfileActivity_.super.fetchRatings();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void updateProfileInDBInBackground(final ProfileDB profile) {
        // The database update for profile runs in the background with the same Throwable handling.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProfileActivity_.super.updateProfileInDBInBackground(profile);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the launch intent for ProfileActivity_ from a context, a platform fragment or a
     * support fragment; starting from a fragment lets that fragment receive the result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ProfileActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ProfileActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's activity as context, so the fragment must be attached when the
            // builder is made.
            super(fragment.getActivity(), ProfileActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ProfileActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order of preference: support fragment, then platform fragment, then an Activity
            // context; a context that is not an Activity cannot receive a result, so the activity
            // starts plainly and requestCode is ignored.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The overload taking an options bundle exists from Jelly Bean on; older
                    // versions start without lastOptions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // Returned so callers can chain further calls on the same context.
            return new PostActivityStarter(context);
        }

        /**
         * Puts action under ACTION_EXTRA, which injectExtras_ reads back with getInt.
         */
        public ProfileActivity_.IntentBuilder_ action(int action) {
            return super.extra(ACTION_EXTRA, action);
        }

        /**
         * Puts the id under the "identifier" key, which injectExtras_ reads back into
         * objectIdForProfile.
         */
        public ProfileActivity_.IntentBuilder_ objectIdForProfile(String objectIdForProfile) {
            return super.extra(OBJECT_ID_FOR_PROFILE_EXTRA, objectIdForProfile);
        }

    }

}
