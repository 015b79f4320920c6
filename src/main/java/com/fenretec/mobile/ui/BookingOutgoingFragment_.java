/*
 * Wraps BookingOutgoingFragment so that it registers for view notifications, restores myUserId
 * before the superclass onCreate, and binds bookingList after the view exists, then calls
 * afterViews. The view comes from the superclass, with fragment_messages inflated as the fallback.
 * It is cached between onCreateView and onDestroyView and serves findViewById. FragmentBuilder_
 * returns configured instances.
 */
package com.fenretec.mobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.fenretec.mobile.R;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BookingOutgoingFragment_
    extends com.fenretec.mobile.ui.BookingOutgoingFragment
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current only while init_ registers the fragment and restores
        // myUserId; both happen before super.onCreate, and the previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null whenever no view is cached, that is before onCreateView or after
        // onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // fragment_messages is inflated only when the superclass supplies no view, and is not
            // attached to the container here.
            contentView_ = inflater.inflate(R.layout.fragment_messages, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // The list reference is cleared with the view and set again by onViewChanged when a new
        // view is created.
        bookingList = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged after the superclass has seen the view, so bookingList is bound
        // before afterViews runs.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static BookingOutgoingFragment_.FragmentBuilder_ builder() {
        return new BookingOutgoingFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.bookingList = ((ListView) hasViews.findViewById(R.id.list));
        afterViews();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Only myUserId is saved, under its own name as the key.
        bundle_.putString("myUserId", myUserId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // A missing key yields null, which replaces any value the field had.
        myUserId = savedInstanceState.getString("myUserId");
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<BookingOutgoingFragment_.FragmentBuilder_, com.fenretec.mobile.ui.BookingOutgoingFragment>
    {

        @Override
        public com.fenretec.mobile.ui.BookingOutgoingFragment build() {
            // Returns the subclass so the lifecycle overrides above apply, with the builder's
            // arguments attached.
            BookingOutgoingFragment_ fragment_ = new BookingOutgoingFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
