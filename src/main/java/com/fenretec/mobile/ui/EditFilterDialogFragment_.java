/*
 * Wires the filter dialog's views, services and bean around the base fragment's lifecycle.
 * onCreate swaps in this instance's view notifier while init_ registers the fragment and fills the
 * input-method service and the FilterData bean. onCreateView inflates dialog_fragment_edit_filter
 * when the parent supplies no view. onViewCreated then fires onViewChanged, which binds the view
 * fields, hooks the save button to clickSave and finally calls afterViews. onDestroyView drops the
 * view references, and FragmentBuilder_ creates an instance carrying arguments.
 */
package com.fenretec.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenretec.mobile.R;
import com.fenretec.mobile.data.FilterData_;
import com.fenretec.mobile.ui.customwidgets.TBTextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("UseSparseArrays")
public final class EditFilterDialogFragment_
        extends EditFilterDialogFragment
        implements HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to whichever notifier is current, so this instance's notifier
        // is installed first and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id) {
        // Returns null before onCreateView has run and after onDestroyView has cleared the view.
        return (contentView_ == null) ? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment machinery adds the returned view itself.
            contentView_ = inflater.inflate(R.layout.dialog_fragment_edit_filter, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets old views be released; they are bound again when the view is
        // recreated.
        contentView_ = null;
        radiusText = null;
        skillText = null;
        ageText = null;
        genderText = null;
        typeText = null;
        editText = null;
        textClub = null;
        spinnerSkillLevel = null;
        spinnerClub = null;
        spinnerGender = null;
        spinnerAge = null;
        spinnerUserType = null;
        layout = null;
        btnSave = null;
        radiusLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Uses getActivity, so it relies on the fragment already being attached when onCreate
        // runs.
        inputMethodManager = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        filterData = FilterData_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged on this fragment, the listener registered in init_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Fields are bound before afterViews runs, since afterViews reads all of them.
        radiusText = (TBTextView) hasViews.findViewById(R.id.radius_text);
        skillText = (TBTextView) hasViews.findViewById(R.id.skill_text);
        ageText = (TBTextView) hasViews.findViewById(R.id.age_text);
        genderText = (TBTextView) hasViews.findViewById(R.id.gender_text);
        typeText = (TBTextView) hasViews.findViewById(R.id.type_text);
        editText = (EditText) hasViews.findViewById(R.id.edit_text);
        textClub = (TextView) hasViews.findViewById(R.id.text_club);
        spinnerSkillLevel = (Spinner) hasViews.findViewById(R.id.spinner_skill_level);
        spinnerClub = (Spinner) hasViews.findViewById(R.id.spinner_club);
        spinnerGender = (Spinner) hasViews.findViewById(R.id.spinner_gender);
        spinnerAge = (Spinner) hasViews.findViewById(R.id.spinner_age);
        spinnerUserType = (Spinner) hasViews.findViewById(R.id.spinner_user_type);
        layout = (RelativeLayout) hasViews.findViewById(R.id.spinner_list);
        btnSave = (Button) hasViews.findViewById(R.id.btn_save);
        radiusLayout = (LinearLayout) hasViews.findViewById(R.id.radius_layout);
        {
            View view = hasViews.findViewById(R.id.btn_save);
            // The listener is attached only if the layout actually contains the save button.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditFilterDialogFragment_.this.clickSave();
                    }
                });
            }
        }
        // Runs last, so every binding above is in place first.
        afterViews();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, EditFilterDialogFragment> {

        @Override
        public EditFilterDialogFragment build() {
            // Builds this subclass rather than the base class, so the injection and view wiring
            // above take effect; args holds whatever was put on the builder.
            EditFilterDialogFragment_ fragment_ = new EditFilterDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
