// Stand-in for the Facebook SDK: the token of the signed-in account.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken current;
    final JSONObject profile;

    AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Signs the device's account in; null when the device holds none. */
    public static AccessToken logInSignedInAccount() {
        JSONObject account = FacebookSdk.getSignedInAccount();
        current = account == null ? null : new AccessToken(account);
        return current;
    }
}
