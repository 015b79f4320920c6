/*
 * Wraps the messages list fragment so that its ListView field and notification service are set
 * through an AndroidAnnotations notifier. onCreate registers this fragment with its own notifier
 * and fetches the notification service. onCreateView keeps the root view, and onViewCreated fires
 * the notifier, which binds the list and calls afterViews. FragmentBuilder_ creates instances with
 * an arguments Bundle.
 */
package com.fenretec.mobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.fenretec.mobile.R;
import com.fenretec.mobile.util.AppMessageNotificationService_;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessagesFragment_
    extends com.fenretec.mobile.ui.MessagesFragment
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the static notifier routes the registration in init_ to this fragment's own
        // notifier. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, since lookups go through the
        // kept root.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass's own view is used when it returns one. Otherwise fragment_messages is
        // inflated without attaching, because the framework adds it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_messages, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root and the list lets the old views be freed while the fragment lives on.
        contentView_ = null;
        messageList = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs during onCreate, when the fragment is attached, so getActivity supplies the context
        // for the service.
        this.appMessageNotificationService = AppMessageNotificationService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MessagesFragment_.FragmentBuilder_ builder() {
        return new MessagesFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // afterViews runs after the list lookup. If the id is missing from the layout, messageList
        // is null there.
        this.messageList = ((ListView) hasViews.findViewById(R.id.list));
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<MessagesFragment_.FragmentBuilder_, com.fenretec.mobile.ui.MessagesFragment>
    {

        @Override
        public com.fenretec.mobile.ui.MessagesFragment build() {
            // Instantiates this subclass so that the binding above applies, then attaches the
            // builder's arguments Bundle.
            MessagesFragment_ fragment_ = new MessagesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
