// Stand-in for the Facebook SDK (com.facebook): only the members this SDK calls. Login signs in the account that the setting (system property) standin.facebook.account names and reports a cancel when none is set; sharing is unavailable.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    public static final String ACCOUNT_SETTING = "standin.facebook.account";
    private static final LoginManager INSTANCE = new LoginManager();
    private static final long ONE_HOUR = 3600_000L;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Ignores the activity and permissions and answers the registered callback at once, unlike the
     * Facebook SDK, which opens a login screen and reports later through the CallbackManager.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn();
    }

    private void logIn() {
        String account = System.getProperty(ACCOUNT_SETTING, "");
        if (callback == null) {
            return;
        }
        if (account.isEmpty()) {
            callback.onCancel();
            return;
        }
        String userId = Long.toString(account.hashCode() & 0xffffffffL);
        AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId, System.currentTimeMillis() + ONE_HOUR);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(userId, account.split("@")[0]));
        callback.onSuccess(new LoginResult(token));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
