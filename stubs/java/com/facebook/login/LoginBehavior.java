// Stand-in for the Facebook SDK: login behaviours.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
