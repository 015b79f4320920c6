// Stand-in for Crashlytics crash reporting: accepts and drops.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
