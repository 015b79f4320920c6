/*
 * Wraps the booking-edit dialog fragment so that its view fields, click handlers and two integer
 * arguments are filled in through an AndroidAnnotations notifier. onCreate registers this fragment
 * with its own OnViewChangedNotifier and copies the arguments Bundle into fields. onCreateView
 * keeps the root view, and onViewCreated fires the notifier, which runs onViewChanged to bind
 * views, attach listeners and call afterViews. closeDialog is moved to the main thread and
 * updateBooking to a worker thread, and FragmentBuilder_ creates instances with the arguments set.
 */
package com.fenretec.mobile.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.fenretec.mobile.R;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint({
    "UseSparseArrays"
})
public final class EditBookingDialogFragment_
    extends com.fenretec.mobile.ui.EditBookingDialogFragment
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    public final static String LOCAL_DB_ID_ARG = "id_db";
    public final static String CHANGE_FROM_PARTY_ARG = "status_changed_party";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped in while init_ and super.onCreate run, so the
        // registration in init_ lands on this fragment's own notifier. The earlier notifier is
        // then put back, so later objects do not register here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so localDbId and changeFromParty already hold their argument
        // values when the superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Lookups go through the kept root, so any call before onCreateView or after onDestroyView
        // yields null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // A root returned by the superclass wins. Only otherwise is the dialog layout inflated,
        // with attachToRoot false because the fragment framework adds the view to the container
        // itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.dialog_fragment_edit_booking, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root and the bound views lets the old hierarchy be freed while the fragment
        // instance lives on. They are bound again on the next onViewCreated.
        contentView_ = null;
        btnSave = null;
        btnCancel = null;
        spinner = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static EditBookingDialogFragment_.FragmentBuilder_ builder() {
        return new EditBookingDialogFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.btnSave = ((TextView) hasViews.findViewById(R.id.btn_save));
        this.btnCancel = ((TextView) hasViews.findViewById(R.id.btn_cancel));
        this.spinner = ((Spinner) hasViews.findViewById(R.id.spinner));
        // A listener is only set when its button was found, so a layout without it does not throw;
        // afterViews still runs at the end.
        if (this.btnCancel!= null) {
            this.btnCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    EditBookingDialogFragment_.this.buttonCancelClick();
                }
            }
            );
        }
        if (this.btnSave!= null) {
            this.btnSave.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    EditBookingDialogFragment_.this.buttonSaveClick();
                }
            }
            );
        }
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // A field is only overwritten when its key is present, so a missing argument keeps the
        // superclass value. Example: builder().localDbId(7).build() stores 7 under the db id key,
        // and changeFromParty keeps its default.
        if (args_!= null) {
            if (args_.containsKey(LOCAL_DB_ID_ARG)) {
                this.localDbId = args_.getInt(LOCAL_DB_ID_ARG);
            }
            if (args_.containsKey(CHANGE_FROM_PARTY_ARG)) {
                this.changeFromParty = args_.getInt(CHANGE_FROM_PARTY_ARG);
            }
        }
    }

    @Override
    protected void closeDialog() {
        // Queues the superclass body on the main thread, so this returns at once and can be called
        // from worker code such as updateBooking.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EditBookingDialogFragment_.super.closeDialog();
            }
        }
        , 0L);
    }

    @Override
    protected void updateBooking() {
        // The caller does not wait. Any Throwable from the superclass body is handed to the
        // process's default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    EditBookingDialogFragment_.super.updateBooking();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<EditBookingDialogFragment_.FragmentBuilder_, com.fenretec.mobile.ui.EditBookingDialogFragment>
    {

        @Override
        public com.fenretec.mobile.ui.EditBookingDialogFragment build() {
            // Creates this subclass, so injection and binding take place. The Bundle filled by the
            // chained setters is attached before returning.
            EditBookingDialogFragment_ fragment_ = new EditBookingDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * -1 is kept when the argument is not supplied.
         * 
         * @param localDbId
         *     value for this Fragment argument
         * @return
         *     the FragmentBuilder to chain calls
         */
        public EditBookingDialogFragment_.FragmentBuilder_ localDbId(int localDbId) {
            args.putInt(LOCAL_DB_ID_ARG, localDbId);
            return this;
        }

        /**
         * @param changeFromParty
         *     value for this Fragment argument
         * @return
         *     the FragmentBuilder to chain calls
         */
        public EditBookingDialogFragment_.FragmentBuilder_ changeFromParty(int changeFromParty) {
            args.putInt(CHANGE_FROM_PARTY_ARG, changeFromParty);
            return this;
        }
    }
}
