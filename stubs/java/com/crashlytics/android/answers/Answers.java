// Stand-in for Answers analytics: accepts and drops.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
