/*
 * Builds the process-wide AppMessageNotificationService on the first request and returns that same
 * instance on every later one.
 */
package com.fenretec.mobile.util;

import android.content.Context;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppMessageNotificationService_
    extends AppMessageNotificationService
{
    private Context context_;
    private static AppMessageNotificationService_ instance_;

    private AppMessageNotificationService_(Context context) {
        context_ = context;
    }

    public static AppMessageNotificationService_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current notifier is set aside while the bean is built and restored afterwards,
            // so construction does not register with a notifier that a view happens to be using.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context, since the instance outlives any activity that asks
            // for it.
            instance_ = new AppMessageNotificationService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }
}
