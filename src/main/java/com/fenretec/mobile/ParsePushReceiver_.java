/*
 * Supplies the appMessageNotificationService bean before passing each broadcast on to
 * ParsePushReceiver.onReceive.
 */
package com.fenretec.mobile;

import android.content.Context;
import android.content.Intent;

import com.fenretec.mobile.util.AppMessageNotificationService_;

public final class ParsePushReceiver_
        extends ParsePushReceiver {

    private void init_(Context context) {
        appMessageNotificationService = AppMessageNotificationService_.getInstance_(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This must come before super.onReceive, which calls notifyForMessage on that field.
        init_(context);
        super.onReceive(context, intent);
    }

}
