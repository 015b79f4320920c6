// Stand-in for the Facebook SDK (sign-in service, not served here). It keeps the account that a run
// signs in with; LoginManager and GraphRequest answer from it.
package com.facebook;

import android.content.Context;

import org.json.JSONObject;

public final class FacebookSdk {
    private static JSONObject signedInAccount;

    public static void sdkInitialize(Context context) {
    }

    /** The profile that the device's Facebook account holds (null: no account). */
    public static void setSignedInAccount(JSONObject profile) {
        signedInAccount = profile;
    }

    static JSONObject getSignedInAccount() {
        return signedInAccount;
    }
}
