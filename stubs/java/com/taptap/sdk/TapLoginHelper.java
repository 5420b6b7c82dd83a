// Stand-in for the TapTap login SDK (v3; not served on Maven Central here): only the members the TapTap pay code calls.
// Signs in the account that the system property "taptap.login.account" names (its open id) and
// reports a cancel when none is set. The token is made from the account name; nothing is fetched.
package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class TapLoginHelper {

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken token);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    private static TapLoginResultCallback callback;
    private static AccessToken accessToken;
    private static Profile profile;
    private static String clientId;

    public static void init(Context context, String clientId, LoginSdkConfig config) {
        TapLoginHelper.clientId = clientId;
    }

    public static void registerLoginCallback(TapLoginResultCallback loginCallback) {
        callback = loginCallback;
    }

    public static void unregisterLoginCallback() {
        callback = null;
    }

    public static AccessToken getCurrentAccessToken() {
        return accessToken;
    }

    public static Profile getCurrentProfile() {
        return profile;
    }

    public static void logout() {
        accessToken = null;
        profile = null;
    }

    /** The answer comes on the main thread after the call returns, as from the login page. */
    public static void startTapLogin(Activity activity, String... permissions) {
        final String account = System.getProperty("taptap.login.account");
        if (account != null && !account.isEmpty()) {
            AccessToken token = new AccessToken();
            token.kid = "kid-" + account;
            token.access_token = "token-" + account;
            token.token_type = "mac";
            token.mac_key = "key-" + account;
            token.mac_algorithm = "hmac-sha-1";
            Set<String> scopes = new LinkedHashSet<>();
            Collections.addAll(scopes, permissions);
            token.scopeSet = scopes;
            Profile p = new Profile();
            p.openid = account;
            p.unionid = "union-" + account;
            p.name = account;
            p.avatar = "";
            p.email = account + "@example.com";
            accessToken = token;
            profile = p;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) return;
            if (accessToken != null) callback.onLoginSuccess(accessToken);
            else callback.onLoginCancel();
        });
    }
}
