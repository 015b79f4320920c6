/*
 * Subclass that the booking screen runs as. It fills resources, service instances, intent extras
 * and saved state before the parent's onCreate, binds views and click handlers once the layout is
 * set, and then calls afterViews. Methods the parent runs in the background are routed through
 * BackgroundExecutor, and navigation helpers through UiThreadExecutor; each override calls the
 * parent version inside a task. IntentBuilder_ builds the launching intent, putting extras under
 * the keys that injectExtras_ reads back.
 */
package com.fenretec.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.fenretec.mobile.R;
import com.fenretec.mobile.util.AppMessageNotificationService_;
import com.fenretec.mobile.util.ParseManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BookingFragmentActivity_
    extends BookingFragmentActivity
    implements HasViews, OnViewChangedListener
{

    public final static String USER_ID_OTHER_EXTRA = "identifier";
    public final static String ACTION_EXTRA = "action";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this screen's notifier makes the registration in init_ attach to it. The
        // previous notifier is put back after super.onCreate, so later registrations are
        // unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so fields, extras and restored state are ready when
        // the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires notifyViewChanged, which binds the views and then calls
        // afterViews. View fields stay null until this point.
        setContentView(R.layout.activity_booking);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        scoresText = resources_.getString(R.string.scores);
        inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        parseManager = ParseManager_.getInstance_(this);
        appMessageNotificationService = AppMessageNotificationService_.getInstance_(this);
        // Extras are read first, then saved state, then afterInject runs, so its log shows the
        // result of both.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies, so onViewChanged binds the views whichever form
        // is used.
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
     * The three overloads record where the later start is made from: a context, a framework
     * fragment or a support fragment.
     */
    public static BookingFragmentActivity_.IntentBuilder_ intent(Context context) {
        return new BookingFragmentActivity_.IntentBuilder_(context);
    }

    public static BookingFragmentActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new BookingFragmentActivity_.IntentBuilder_(fragment);
    }

    public static BookingFragmentActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new BookingFragmentActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup yields null when the id is absent from the layout. Click listeners are attached
        // only to views that were found.
        nameView = ((TextView) hasViews.findViewById(R.id.name));
        headerTextView = ((TextView) hasViews.findViewById(R.id.header));
        locationView = ((TextView) hasViews.findViewById(R.id.location));
        mottoView = ((TextView) hasViews.findViewById(R.id.motto));
        prefView = ((TextView) hasViews.findViewById(R.id.preferred));
        interestView = ((TextView) hasViews.findViewById(R.id.interest));
        ratingScoreView = ((TextView) hasViews.findViewById(R.id.rating_score));
        profileImage = ((ImageView) hasViews.findViewById(R.id.profile_image));
        star1 = ((ImageView) hasViews.findViewById(R.id.star1));
        star2 = ((ImageView) hasViews.findViewById(R.id.star2));
        star3 = ((ImageView) hasViews.findViewById(R.id.star3));
        star4 = ((ImageView) hasViews.findViewById(R.id.star4));
        star5 = ((ImageView) hasViews.findViewById(R.id.star5));
        bookingIncoming = ((View) hasViews.findViewById(R.id.bar_incoming));
        bookingOutgoing = ((View) hasViews.findViewById(R.id.bar_outgoing));
        separator = ((View) hasViews.findViewById(R.id.separator));
        bookThisWingmanButton = ((View) hasViews.findViewById(R.id.book_this_wingman));
        simplePager = ((ViewPager) hasViews.findViewById(R.id.simplepager));
        View view_header_incoming = hasViews.findViewById(R.id.header_incoming);
        View view_header_outgoing = hasViews.findViewById(R.id.header_outgoing);
        if (bookThisWingmanButton != null) {
            bookThisWingmanButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookingFragmentActivity_.this.bookWingmanButtonClicked();
                }

            });
        }
        if (view_header_incoming != null) {
            view_header_incoming.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookingFragmentActivity_.this.headerIncomingClicked();
                }

            });
        }
        if (view_header_outgoing != null) {
            view_header_outgoing.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    BookingFragmentActivity_.this.headerOutgoingClicked();
                }

            });
        }
        // afterViews runs last, so the parent's setup sees every bound view.
        afterViews();
    }

    private void injectExtras_() {
        // A missing bundle or key leaves the field's initial value: an empty userIdOther and a
        // null action.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(USER_ID_OTHER_EXTRA)) {
                userIdOther = extras_.getString(USER_ID_OTHER_EXTRA);
            }
            if (extras_.containsKey(ACTION_EXTRA)) {
                // action is read as a Serializable Integer, which matches how
                // IntentBuilder_.action stores it.
                action = ((Integer) extras_.getSerializable(ACTION_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reading extras here lets a new intent update userIdOther and action. Keys the new
        // intent lacks keep their previous values.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Only averageRating and myUserId survive recreation. userIdOther and action are read
        // again from the intent.
        bundle_.putSerializable("averageRating", averageRating);
        bundle_.putString("myUserId", myUserId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means a fresh start, so the fields keep their injected or initial values.
        if (savedInstanceState == null) {
            return;
        }
        averageRating = ((Double) savedInstanceState.getSerializable("averageRating"));
        myUserId = savedInstanceState.getString("myUserId");
    }

    @Override
    protected void finishActivity() {
        // Posting through UiThreadExecutor with zero delay lets these navigation calls be made
        // from background tasks, while the parent version still runs on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                BookingFragmentActivity_.super.finishActivity();
            }

        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String result) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                BookingFragmentActivity_.super.returnWithResultFromActivity(result);
            }

        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String key, final String result) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                BookingFragmentActivity_.super.returnWithResultFromActivity(key, result);
            }

        }
        , 0L);
    }

    @Override
    @Deprecated
    protected void switchToMainActivity() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                BookingFragmentActivity_.super.switchToMainActivity();
            }

        }
        , 0L);
    }

    @Override
    public void getRatingInBackgroundAndSetAverageRating(final ParseUser user, final TBAbstractFragmentActivity.FetchedRatingsFinishedDelegate delegate) {
        // The parent's method runs on a BackgroundExecutor thread. Any exception is passed to the
        // thread's default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    BookingFragmentActivity_.super.getRatingInBackgroundAndSetAverageRating(user, delegate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void bookWingman() {
        // This wrapping lets bookWingman block on the server call without holding up the click
        // handler that started it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    BookingFragmentActivity_.super.bookWingman();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void getAllBookings() {
        // getAllBookings is wrapped the same way, so a call from setup or from a message callback
        // returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    BookingFragmentActivity_.super.getAllBookings();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Builds the launching intent. The fragment fields record which caller the start should go
     * through.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<BookingFragmentActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BookingFragmentActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), BookingFragmentActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), BookingFragmentActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order of choice: support fragment, then framework fragment, then the context. On the
            // framework fragment path, options are passed only on API 16 and up.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    // A plain Context cannot receive a result, so the request code is dropped and
                    // the activity is simply started.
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
            // Every branch returns a PostActivityStarter built on the same context.
            return new PostActivityStarter(context);
        }

        /**
         * Written under USER_ID_OTHER_EXTRA, the key that injectExtras_ reads into userIdOther.
         */
        public BookingFragmentActivity_.IntentBuilder_ userIdOther(String userIdOther) {
            return super.extra(USER_ID_OTHER_EXTRA, userIdOther);
        }

        /**
         * Stored as an Integer extra and read back with getSerializable. Pass WMConst.JUST_BOOKED
         * to open on the outgoing tab.
         */
        public BookingFragmentActivity_.IntentBuilder_ action(Integer action) {
            return super.extra(ACTION_EXTRA, action);
        }

    }

}
