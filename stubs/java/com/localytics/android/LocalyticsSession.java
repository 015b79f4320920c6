// Stand-in for Localytics analytics (not served here): accepts and drops.
package com.localytics.android;

import android.content.Context;

public class LocalyticsSession {
    public LocalyticsSession(Context context, String appKey) {
    }

    public void open() {
    }

    public void close() {
    }

    public void upload() {
    }

    public void tagEvent(String event) {
    }
}
