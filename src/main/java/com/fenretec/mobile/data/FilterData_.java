/*
 * Keeps one FilterData for the whole process, created on the first request and tied to the
 * application context. Its two backend and database methods run on a background executor, so
 * callers return at once. getInstance_ sets the context field before returning the instance.
 */
package com.fenretec.mobile.data;

import android.annotation.SuppressLint;
import android.content.Context;
import com.fenretec.mobile.dao.ProfileDao;
import com.fenretec.mobile.data.db.ProfileDB;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint({
    "UseSparseArrays"
})
public final class FilterData_
    extends FilterData
{
    private Context context_;
    // Static, so every caller of getInstance_ shares this one instance and its state.
    private static FilterData_ instance_;

    private FilterData_(Context context) {
        context_ = context;
    }

    public static FilterData_ getInstance_(Context context) {
        if (instance_ == null) {
            // No notifier is current during construction, so nothing registered in init_ attaches
            // to an activity or fragment that is in the middle of its own onCreate.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is used instead of the caller's, so the singleton does not
            // hold an activity.
            instance_ = new FilterData_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        this.context = context_;
    }

    @Override
    public void populateTennisClubsFromBackendInBackend(final double latitude, final double longitude, final ProfileDao profileDao) {
        // Coordinates and DAO are captured as final. Throwables from the superclass call go to the
        // default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    FilterData_.super.populateTennisClubsFromBackendInBackend(latitude, longitude, profileDao);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void updateProfileInDBInBackground(final ProfileDB profileDB, final ProfileDao profileDao) {
        // Runs the profile update off the calling thread, with the same exception forwarding.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    FilterData_.super.updateProfileInDBInBackground(profileDB, profileDao);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }
}
