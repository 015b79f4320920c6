/*
 * Wraps TopStarsFragment so that its filterData field is filled in and its afterViews hook runs
 * once the fragment's view exists. During onCreate, init_ registers this fragment with its own
 * OnViewChangedNotifier. The later onViewCreated notification therefore reaches onViewChanged,
 * which calls afterViews. The content view is cached from onCreateView until onDestroyView and
 * serves findViewById, and FragmentBuilder_ creates instances that carry arguments.
 */
package com.fenretec.mobile.followingtabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenretec.mobile.R;
import com.fenretec.mobile.data.FilterData_;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TopStarsFragment_
    extends com.fenretec.mobile.followingtabs.TopStarsFragment
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current while init_ runs, so the registration lands on it,
        // and filterData is set before the superclass onCreate body runs. The previous notifier is
        // restored right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups outside the view's
        // lifetime find nothing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // If the superclass supplies no view, fragment_wingmen is inflated with attachToRoot
        // false, leaving attachment to the fragment machinery.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_wingmen, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the cached view makes findViewById return null until a new view is created.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        this.filterData = FilterData_.getInstance_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged, and so afterViews, only after the superclass has handled the new
        // view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TopStarsFragment_.FragmentBuilder_ builder() {
        return new TopStarsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TopStarsFragment_.FragmentBuilder_, com.fenretec.mobile.followingtabs.TopStarsFragment>
    {

        @Override
        public com.fenretec.mobile.followingtabs.TopStarsFragment build() {
            // Building the subclass keeps the injection above in effect; the arguments gathered by
            // the builder become the fragment's arguments.
            TopStarsFragment_ fragment_ = new TopStarsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
