/*
 * Wraps BecomeACoachActivity so that its text resource, ParseManager_ instance, intent extras and
 * saved fields are set before the superclass onCreate runs, and its views and click handlers are
 * bound whenever content is set. onCreate registers this activity with its own
 * OnViewChangedNotifier and then sets activity_become_a_coach. Each setContentView overload fires
 * that notifier, which calls onViewChanged to look up views, attach two click listeners and run
 * afterViews and afterBindingViews. userid and imageBlobKey come first from the intent, then from
 * saved state. IntentBuilder_ builds the launching intent and picks how to start it.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import com.fenretec.mobile.R;
import com.fenretec.mobile.util.ParseManager_;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BecomeACoachActivity_
    extends BecomeACoachActivity
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final static String USERID_EXTRA = "identifier";
    public final static String IMAGE_BLOB_KEY_EXTRA = "image_blob_key";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only while init_ registers this activity. The later
        // setContentView calls use the field directly, so they still reach onViewChanged after the
        // previous notifier is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Content is set after super.onCreate, so views are bound and afterViews runs only once
        // the superclass setup and all injected fields are in place.
        setContentView(R.layout.activity_become_a_coach);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();

        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.becomeACoachText = resources_.getString(R.string.become_a_coach_text);
        this.parseManager = ParseManager_.getInstance_(this);
        // Extras are applied before saved state, so a restored value wins. For example, with extra
        // identifier=abc and saved userid=xyz, the field ends up as xyz.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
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

    public static BecomeACoachActivity_.IntentBuilder_ intent(Context context) {
        return new BecomeACoachActivity_.IntentBuilder_(context);
    }

    public static BecomeACoachActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new BecomeACoachActivity_.IntentBuilder_(fragment);
    }

    public static BecomeACoachActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new BecomeACoachActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup yields null when the layout lacks the id; the casts pass null through, and only
        // the two click targets are null-checked.
        this.textView = ((TextView) hasViews.findViewById(R.id.text));
        this.profileImage = ((ImageView) hasViews.findViewById(R.id.profile_image));
        View view_button = hasViews.findViewById(R.id.button);
        View view_header_back_button_touch_area = hasViews.findViewById(R.id.header_back_button_touch_area);

        // The bottom button calls backButtonClicked, while the header touch area calls
        // homeBackButtonClicked.
        if (view_button!= null) {
            view_button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    BecomeACoachActivity_.this.backButtonClicked();
                }
            }
            );
        }
        if (view_header_back_button_touch_area!= null) {
            view_header_back_button_touch_area.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    BecomeACoachActivity_.this.homeBackButtonClicked();
                }
            }
            );
        }
        // afterViews runs before afterBindingViews, and both run again on every later
        // setContentView call.
        afterViews();
        afterBindingViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Only keys that are present are copied, so a missing extra leaves its field unchanged,
        // and an intent without extras changes nothing.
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
        super.setIntent(newIntent);
        // Replacing the intent re-reads its extras, so the fields follow the newest intent.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // The saved-state keys are the field names, not the extra keys; restoreSavedInstanceState_
        // reads back the same two names.
        bundle_.putString("userid", userid);
        bundle_.putString("imageBlobKey", imageBlobKey);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // getString returns null for a missing key, so a saved bundle lacking these entries sets
        // the fields to null.
        userid = savedInstanceState.getString("userid");
        imageBlobKey = savedInstanceState.getString("imageBlobKey");
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<BecomeACoachActivity_.IntentBuilder_>
    {
        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, BecomeACoachActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's host activity serves as the context, and the fragment is kept so that
            // it receives the result.
            super(fragment.getActivity(), BecomeACoachActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), BecomeACoachActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch precedence is support fragment, then platform fragment, then an Activity
            // context, then any other context. On the support-fragment path, lastOptions is not
            // passed.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The platform Fragment overload that takes options exists only from API 16,
                    // so older devices start without options.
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
                        // A context that is not an Activity cannot receive a result, so
                        // requestCode is unused here. For example, a builder made from a service
                        // with code 42 just starts the activity.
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
         * Both extras are also kept in saved state. If an extra is absent, the field stays an empty
         *  string.
         * 
         * @param userid
         *     the value for this extra
         * @return
         *     the IntentBuilder to chain calls
         */
        public BecomeACoachActivity_.IntentBuilder_ userid(String userid) {
            return super.extra(USERID_EXTRA, userid);
        }

        /**
         * @param imageBlobKey
         *     the value for this extra
         * @return
         *     the IntentBuilder to chain calls
         */
        public BecomeACoachActivity_.IntentBuilder_ imageBlobKey(String imageBlobKey) {
            return super.extra(IMAGE_BLOB_KEY_EXTRA, imageBlobKey);
        }
    }
}
