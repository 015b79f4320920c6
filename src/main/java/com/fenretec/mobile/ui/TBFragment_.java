/*
 * Turns TBFragment into a usable fragment. onCreate installs this instance's notifier, fetches the
 * FilterData_ instance for the host activity, registers for view changes and then runs the
 * superclass onCreate. The view comes from the superclass onCreateView, or from inflating
 * fragment_wingmen when that returns null. onViewCreated fires the notifier so that onViewChanged
 * calls afterViews. Filter text updates are posted to the main thread, and FragmentBuilder_
 * creates instances carrying their arguments.
 */
package com.fenretec.mobile.ui;

import java.util.Map;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.FilterData_;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TBFragment_
    extends com.fenretec.mobile.ui.TBFragment
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped in only around init_ and super.onCreate, so the registration in init_ lands on
        // this fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * TBFragment looks up the filter views of the main screen, so lookups go through the activity.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass may supply its own view; the fallback inflation is used only when it
        // returns null.
        if (contentView_ == null) {
            // attachToRoot is false, so the container supplies only layout parameters and the
            // fragment manager adds the view itself.
            contentView_ = inflater.inflate(R.layout.fragment_wingmen, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference so the destroyed view hierarchy is not held past onDestroyView.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // onCreate follows attachment, so getActivity is non-null here.
        this.filterData = FilterData_.getInstance_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view now exists, so afterViews runs through onViewChanged once per created view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TBFragment_.FragmentBuilder_ builder() {
        return new TBFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        afterViews();
    }

    @Override
    public void updateFilterTextOnGUI(final Map<String, String> selectedFilter, final int numberResult) {
        // Posted to the main thread so background work can report filter results; both arguments
        // are captured unchanged.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TBFragment_.super.updateFilterTextOnGUI(selectedFilter, numberResult);
            }
        }
        , 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TBFragment_.FragmentBuilder_, com.fenretec.mobile.ui.TBFragment>
    {

        @Override
        public com.fenretec.mobile.ui.TBFragment build() {
            // Arguments gathered by the builder are set before the fragment is returned, so they
            // are in place before it is added.
            TBFragment_ fragment_ = new TBFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
