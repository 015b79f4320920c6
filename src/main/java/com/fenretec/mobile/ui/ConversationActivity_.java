/*
 * Wraps ConversationActivity so that its title string, input-method and inflater services,
 * ParseManager_ and AppMessageNotificationService_ instances, intent extras and saved fields are
 * set before the superclass onCreate runs, after which afterInject is called. Once
 * activity_conversation is set, onViewChanged binds the title, profile icon and message list and
 * runs afterViews. Several superclass methods are rerouted: the finish, result, switch and update
 * methods are queued to the UI thread, while rating lookup, message sending and mandrillEmail run
 * on the background executor. IntentBuilder_ puts the receiver id and name into the launching
 * intent.
 */
package com.fenretec.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.fenretec.mobile.R;
import com.fenretec.mobile.ui.TBAbstractFragmentActivity.FetchedRatingsFinishedDelegate;
import com.fenretec.mobile.util.AppMessageNotificationService_;
import com.fenretec.mobile.util.ParseManager_;
import com.parse.ParseUser;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class ConversationActivity_
    extends ConversationActivity
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final static String RECEIVER_OBJECT_ID_EXTRA = "identifier";
    public final static String NAME_EXTRA = "name";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to this activity's notifier because it is swapped in first;
        // the old notifier is restored before setContentView fires.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Content is set after super.onCreate, so views are bound only after the superclass setup;
        // each later setContentView overload binds them again.
        setContentView(R.layout.activity_conversation);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();

        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.title = resources_.getString(R.string.conversation_title);
        // Both system services are looked up here, before super.onCreate, so the superclass can
        // use them from its own onCreate onward.
        this.inputMethodManager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
        this.inflater = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.parseManager = ParseManager_.getInstance_(this);
        this.appMessageNotificationService = AppMessageNotificationService_.getInstance_(this);
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
        // afterInject runs last in init_, after extras and saved state are both applied, and still
        // before super.onCreate.
        afterInject();
    }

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

    public static ConversationActivity_.IntentBuilder_ intent(Context context) {
        return new ConversationActivity_.IntentBuilder_(context);
    }

    public static ConversationActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ConversationActivity_.IntentBuilder_(fragment);
    }

    public static ConversationActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ConversationActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.titleView = ((TextView) hasViews.findViewById(R.id.title));
        this.image = ((ImageView) hasViews.findViewById(R.id.profile_icon));
        // Views are assigned without null checks, so an id missing from the layout leaves a null
        // field for afterViews.
        this.msgList = ((ListView) hasViews.findViewById(R.id.message_list));
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Only present keys overwrite fields. This key string is the same one
            // BecomeACoachActivity_ uses for USERID_EXTRA.
            if (extras_.containsKey(RECEIVER_OBJECT_ID_EXTRA)) {
                this.receiverObjectId = extras_.getString(RECEIVER_OBJECT_ID_EXTRA);
            }
            if (extras_.containsKey(NAME_EXTRA)) {
                this.name = extras_.getString(NAME_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replaced intent is read again, so receiverObjectId and name follow the newest intent.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // averageRating is stored as a Serializable, so a null value is kept as null.
        bundle_.putSerializable("averageRating", averageRating);
        bundle_.putString("receiverObjectId", receiverObjectId);
        bundle_.putString("name", name);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // Saved state is applied after extras and overrides them. A missing key restores null for
        // all three fields, and the cast to Double accepts null.
        averageRating = ((Double) savedInstanceState.getSerializable("averageRating"));
        receiverObjectId = savedInstanceState.getString("receiverObjectId");
        name = savedInstanceState.getString("name");
    }

    @Override
    protected void finishActivity() {
        // The superclass call is queued to the UI thread with an empty id and zero delay, so it
        // runs after this method returns and can be requested from a background thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ConversationActivity_.super.finishActivity();
            }
        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String result) {
        // result is final so the queued Runnable can capture it; the superclass method then runs
        // on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ConversationActivity_.super.returnWithResultFromActivity(result);
            }
        }
        , 0L);
    }

    @Override
    protected void returnWithResultFromActivity(final String resultKey, final String wrapperJsonStr) {
        // Both arguments are captured for the queued UI-thread call, as in the one-argument form.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ConversationActivity_.super.returnWithResultFromActivity(resultKey, wrapperJsonStr);
            }
        }
        , 0L);
    }

    @Deprecated
    @Override
    protected void switchToMainActivity() {
        // Rerouted to the UI thread like the other queued methods, and it also returns before the
        // superclass body runs.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ConversationActivity_.super.switchToMainActivity();
            }
        }
        , 0L);
    }

    @Override
    protected void updateAfterReceiverUserIsObtained() {
        // Queued so that the superclass update runs on the UI thread even when the receiver user
        // is obtained from background work.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                ConversationActivity_.super.updateAfterReceiverUserIsObtained();
            }
        }
        , 0L);
    }

    @Override
    public void getRatingInBackgroundAndSetAverageRating(final ParseUser parseUser, final FetchedRatingsFinishedDelegate fetchedRatingsFinishedCallback) {
        // Returns at once while the superclass lookup runs on BackgroundExecutor; the task has an
        // empty id and serial and no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ConversationActivity_.super.getRatingInBackgroundAndSetAverageRating(parseUser, fetchedRatingsFinishedCallback);
                } catch (final Throwable e) {
                    // Any Throwable from the task is passed to the default uncaught-exception
                    // handler instead of being lost in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void sendMessageInBackground(final String message) {
        // Sending runs on the background executor, so this call returns before the superclass send
        // has finished.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ConversationActivity_.super.sendMessageInBackground(message);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    void mandrillEmail(final String urlEmail, final JSONObject jsonObj) {
        // The superclass mandrillEmail runs on the background executor with the same URL and JSON
        // object, and errors are routed the same way.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    ConversationActivity_.super.mandrillEmail(urlEmail, jsonObj);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ConversationActivity_.IntentBuilder_>
    {
        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ConversationActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity serves as the context; keeping the fragment lets
            // startForResult deliver the result to it.
            super(fragment.getActivity(), ConversationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ConversationActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The first builder source set wins: support fragment, then platform fragment, then an
            // Activity context, then a plain context.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // Options can be passed to a platform Fragment only from API 16, so earlier
                    // devices start without lastOptions.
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
                        // Without an Activity no result can come back, so requestCode is unused
                        // and the activity is simply started.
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
         * @param receiverObjectId
         *     the value for this extra
         * @return
         *     the IntentBuilder to chain calls
         */
        public ConversationActivity_.IntentBuilder_ receiverObjectId(String receiverObjectId) {
            return super.extra(RECEIVER_OBJECT_ID_EXTRA, receiverObjectId);
        }

        /**
         * @param name
         *     the value for this extra
         * @return
         *     the IntentBuilder to chain calls
         */
        public ConversationActivity_.IntentBuilder_ name(String name) {
            return super.extra(NAME_EXTRA, name);
        }
    }
}
