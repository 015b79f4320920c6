// Stand-in for the Facebook SDK: a login signs in the device's account (FacebookSdk) and completes
// through the callback registered for it, cancelled when the device holds no account.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
        this.callbackManager = callbackManager;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
    }

    /**
     * Ignores activity and permissions and shows no dialog, unlike the SDK. The stored account
     * gives success and none gives cancel, posted to the main looper.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final CallbackManager manager = callbackManager;
        final AccessToken token = AccessToken.logInSignedInAccount();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (manager == null || manager.getLoginCallback() == null) {
                    return;
                }
                if (token == null) {
                    manager.getLoginCallback().onCancel();
                } else {
                    manager.getLoginCallback().onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
