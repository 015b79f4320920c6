/*
 * Stores the static application instance when the app is created. It then fills locationService,
 * parseManager and appMessageNotificationService from their getInstance_ calls and calls
 * afterInject, all before the parent's onCreate runs. getSyncTimeDiff is moved onto a background
 * executor.
 */
package com.fenretec.mobile.util;

import com.fenretec.mobile.util.location.LocationService_;
import org.androidannotations.api.BackgroundExecutor;

public final class TennisBuddyApplication_
    extends TennisBuddyApplication
{
    private static TennisBuddyApplication INSTANCE_;

    public static TennisBuddyApplication getInstance() {
        return INSTANCE_;
    }

    /**
     * Visible for testing purposes
     */
    public static void setForTesting(TennisBuddyApplication application) {
        INSTANCE_ = application;
    }

    @Override
    public void onCreate() {
        // Set first, so anything reached from init_ or super.onCreate can already use
        // getInstance().
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        this.locationService = LocationService_.getInstance_(this);
        this.parseManager = ParseManager_.getInstance_(this);
        this.appMessageNotificationService = AppMessageNotificationService_.getInstance_(this);
        afterInject();
    }

    @Override
    protected void getSyncTimeDiff() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    // Runs the parent's method on the executor thread. Anything it throws goes to
                    // the default uncaught-exception handler instead of being lost inside the
                    // task.
                    TennisBuddyApplication_.super.getSyncTimeDiff();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }
}
