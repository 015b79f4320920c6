/*
 * Subclass of EditProfileActivity that wires the screen before and after the parent code runs. It
 * loads strings, services and singletons, reads the "action" and "email" extras and restores saved
 * state. It then binds views once the content view is set, and hooks the save button before
 * calling afterViews. Overridden UI methods are re-posted to the main thread, and the two profile
 * and rating loaders run on a background executor. The nested IntentBuilder_ writes the same extra
 * keys that injectExtras_ reads, so callers can start this screen with typed setters.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.FilterData_;
import com.fenretec.mobile.util.ParseManager_;
import com.fenretec.mobile.util.location.LocationService_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditProfileActivity_
    extends EditProfileActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Public names for the intent extra keys; they hold the same literals that injectExtras_ and
     * IntentBuilder_ use.
     */
    public final static String ACTION_EXTRA = "action";
    public final static String EMAIL_NEW_USER_EXTRA = "email";
    /**
     * Notifier owned by this instance; it collects the view-changed listener registered in init_
     * and fires it from every setContentView overload.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one while init_ runs, so that
        // registerOnViewChangedListener(this) attaches to it. The previous notifier is put back
        // after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so resources, singletons, extras and saved state are
        // already in the fields when the parent's onCreate reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after super.onCreate triggers notifyViewChanged, which runs
        // onViewChanged and so binds the views and calls afterViews.
        setContentView(R.layout.activity_edit_profile);
    }

    /**
     * Order matters here: injectExtras_ runs before restoreSavedInstanceState_. On a recreated
     * activity the saved action and email therefore overwrite the values taken from the intent.
     */
    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        addPicHint = resources_.getString(R.string.profile_edit_add_picture_hint);
        passwordIncorrect = resources_.getString(R.string.password_incorrect);
        enterPassword = resources_.getString(R.string.enter_password);
        noButtonText = resources_.getString(R.string.no);
        noClubSelectionText = resources_.getString(R.string.club_none);
        inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        parseManager = ParseManager_.getInstance_(this);
        filterData = FilterData_.getInstance_(this);
        locationService = LocationService_.getInstance_(this);
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every content-view overload notifies after the parent call, so view lookups in
        // onViewChanged see the newly inflated hierarchy.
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    /**
     * Looks up every widget by id. Any id missing from the layout leaves its field null.
     * afterViews is called only after all fields are assigned.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        spinnerSkillLevel = ((Spinner) hasViews.findViewById(R.id.spinner_skill_level));
        spinnerClub = ((Spinner) hasViews.findViewById(R.id.spinner_club));
        nameField = ((EditText) hasViews.findViewById(R.id.name));
        ageField = ((EditText) hasViews.findViewById(R.id.age));
        locationField = ((EditText) hasViews.findViewById(R.id.location));
        mottoField = ((EditText) hasViews.findViewById(R.id.motto));
        ntrpInfo = ((ImageButton) hasViews.findViewById(R.id.ntrp_info));
        preferredField = ((EditText) hasViews.findViewById(R.id.preferred));
        chargeField = ((EditText) hasViews.findViewById(R.id.charge));
        paypalField = ((EditText) hasViews.findViewById(R.id.paypal));
        paypalTag = ((TextView) hasViews.findViewById(R.id.paypal_tag));
        chargeTag = ((TextView) hasViews.findViewById(R.id.charge_tag));
        nameTag = ((TextView) hasViews.findViewById(R.id.name_tag));
        ageTag = ((TextView) hasViews.findViewById(R.id.age_tag));
        genderTag = ((TextView) hasViews.findViewById(R.id.gender_tag));
        aboutTag = ((TextView) hasViews.findViewById(R.id.motto_tag));
        skillLevelTag = ((TextView) hasViews.findViewById(R.id.interests_tag));
        locationTag = ((TextView) hasViews.findViewById(R.id.location_tag));
        preferredTag = ((TextView) hasViews.findViewById(R.id.preferred_tag));
        clubTag = ((TextView) hasViews.findViewById(R.id.club_tag));
        pictureView = ((ImageView) hasViews.findViewById(R.id.profile_image));
        tapText = ((TextView) hasViews.findViewById(R.id.tap_instructions));
        genderGroup = ((RadioGroup) hasViews.findViewById(R.id.genderGroup));
        saveBtn = ((TextView) hasViews.findViewById(R.id.btn_save));
        // The click listener is attached only when the layout actually contains btn_save, which
        // avoids a null dereference.
        if (saveBtn!= null) {
            saveBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickSaveButton();
                }

            });
        }
        afterViews();
    }

    /**
     * Each field is overwritten only when its key is present, so an intent without extras keeps
     * the values already in the fields. For example, an intent carrying only "action" = 2 sets
     * action and leaves emailNewUser untouched.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("action")) {
                action = extras_.getInt("action");
            }
            if (extras_.containsKey("email")) {
                emailNewUser = extras_.getString("email");
            }
        }
    }

    /**
     * Replacing the intent re-reads its extras, so action and emailNewUser follow the new intent.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The saved-state keys differ from the extra keys ("emailNewUser" versus "email").
        // restoreSavedInstanceState_ must use these saved-state names.
        savedInstanceState.putSerializable("averageRating", averageRating);
        savedInstanceState.putInt("action", action);
        savedInstanceState.putString("emailNewUser", emailNewUser);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The cast yields null when no rating was stored, so averageRating may be null after a
            // restore.
            averageRating = ((Double) savedInstanceState.getSerializable("averageRating"));
            action = savedInstanceState.getInt("action");
            emailNewUser = savedInstanceState.getString("emailNewUser");
        }
    }

    @Override
    protected void finishActivity() {
        // The parent's finishActivity runs only after the task has been queued on the UI thread
        // twice, once per nested runTask.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        EditProfileActivity_.super.finishActivity();
                    }

                }, 0);
            }

        }, 0);
    }

    @Override
    protected void returnWithResultFromActivity(final String result) {
        // This and the following overrides queue the parent implementation on the UI thread with
        // no delay, so callers on background threads can use them.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EditProfileActivity_.super.returnWithResultFromActivity(result);
            }

        }, 0);
    }

    @Override
    protected void returnWithResultFromActivity(final String activityResult, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EditProfileActivity_.super.returnWithResultFromActivity(activityResult, message);
            }

        }, 0);
    }

    @Override
    @Deprecated
    protected void switchToMainActivity() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EditProfileActivity_.super.switchToMainActivity();
            }

        }, 0);
    }

    @Override
    protected void adoptProfileImageInstructions() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EditProfileActivity_.super.adoptProfileImageInstructions();
            }

        }, 0);
    }

    @Override
    protected void setSaveButtonClickable(final boolean clickable) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EditProfileActivity_.super.setSaveButtonClickable(clickable);
            }

        }, 0);
    }

    @Override
    protected void showProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EditProfileActivity_.super.showProgressDialog();
            }

        }, 0);
    }

    @Override
    public void getRatingInBackgroundAndSetAverageRating(final ParseUser userId, final FetchedRatingsFinishedDelegate delegate) {
        // Runs the parent's rating lookup on the background executor, so the call returns
        // immediately. Any Throwable is passed to the default uncaught-exception handler instead
        // of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    EditProfileActivity_.super.getRatingInBackgroundAndSetAverageRating(userId, delegate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Same background wrapping as the rating lookup: the parent's create-or-update logic runs off
     * the UI thread, and its failures go to the default uncaught-exception handler.
     */
    @Override
    protected void createOrUpdateProfileInBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    EditProfileActivity_.super.createOrUpdateProfileInBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * At most one of these is set, by the matching constructor. startForResult uses it to
         * route the launch through that fragment.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EditProfileActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EditProfileActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EditProfileActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Picks the launcher in this order: support fragment, then platform fragment, then an
         * Activity context, then a plain context. Launch options reach the platform fragment and
         * plain-context paths only on Jelly Bean or later. A context that is not an Activity gets
         * startActivity with no request code, so no result comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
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
            return new PostActivityStarter(context);
        }

        /**
         * Stores under "action", the key injectExtras_ reads into the action field.
         */
        public IntentBuilder_ action(int action) {
            return ((IntentBuilder_) super.extra("action", action));
        }

        /**
         * Stores under "email", which injectExtras_ copies into emailNewUser.
         */
        public IntentBuilder_ emailNewUser(String emailNewUser) {
            return ((IntentBuilder_) super.extra("email", emailNewUser));
        }

    }

}
