/*
 * Wraps ParseManager so its work runs on the right threads. doInitialize, getCurrentInstallation
 * and getCurrentUser each schedule the inherited method as a BackgroundExecutor task with no
 * delay. The three *FinishedOnUIThread methods post the inherited callback to the main thread
 * through UiThreadExecutor. One shared instance, built by getInstance_ from the application
 * context, serves every caller, and init_ runs right after construction so the inherited context
 * field is filled before use. The delegates passed in are captured by the posted tasks and handed
 * on unchanged.
 */
package com.fenretec.mobile.util;

import android.content.Context;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ParseManager_
    extends ParseManager
{

    /**
     * Context given to the constructor; init_ copies it into the inherited context field.
     */
    private Context context_;
    /**
     * Created lazily on the first getInstance_ call and reused after that.
     */
    private static ParseManager_ instance_;

    private ParseManager_(Context context) {
        context_ = context;
    }

    /**
     * Stores the application context rather than the caller's, so an activity passed in here is
     * not the context kept by the shared instance.
     */
    public static ParseManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // Clears the current OnViewChangedNotifier while the instance is built and puts the
            // previous one back afterwards, leaving the caller's notifier as it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ParseManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

    protected void doInitializeFinishedOnUIThread() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ParseManager_.super.doInitializeFinishedOnUIThread();
            }

        }
        , 0L);
    }

    protected void getCurrentInstallationFinishedOnUIThread(final GetCurrentInstallationFinishedDelegate currentInstallationFinishedDelegate, final ParseInstallation currentInstallation) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ParseManager_.super.getCurrentInstallationFinishedOnUIThread(currentInstallationFinishedDelegate, currentInstallation);
            }

        }
        , 0L);
    }

    protected void getCurrentUserFinishedOnUIThread(final GetCurrentUserFinishedDelegate getCurrentUserFinishedDelegate, final ParseUser currentUser) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ParseManager_.super.getCurrentUserFinishedOnUIThread(getCurrentUserFinishedDelegate, currentUser);
            }

        }
        , 0L);
    }

    public void doInitialize(final ParseInitializeFinishedDelegate parseInitializeFinishedDelegate) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ParseManager_.super.doInitialize(parseInitializeFinishedDelegate);
                } catch (Throwable e) {
                    // Any Throwable from the inherited method goes to the default uncaught
                    // exception handler for the current thread, so a failure reaches it as if it
                    // were uncaught.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void getCurrentInstallation(final GetCurrentInstallationFinishedDelegate currentInstallationFinishedDelegate) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ParseManager_.super.getCurrentInstallation(currentInstallationFinishedDelegate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void getCurrentUser(final GetCurrentUserFinishedDelegate getCurrentUserFinishedDelegate) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ParseManager_.super.getCurrentUser(getCurrentUserFinishedDelegate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
