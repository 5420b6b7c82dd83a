/*
 * Logs in through ThirdController with Facebook, LINE and Google and checks what OnLoginListener
 * hears. Each test names an account in the system property given by the library class's
 * ACCOUNT_SETTING and clears it to get a cancel; tearDown clears all three properties. For
 * Facebook and Google, login polls the main looper until a callback arrives. LINE is driven by
 * hand: its started login activity is built from the intent, and that activity's result is handed
 * back to ThirdController.onActivityResult.
 */
package com.ralsatec.global.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.facebook.login.LoginManager;
import com.google.android.libraries.identity.googleid.StandInCredentialProvider;
import com.linecorp.linesdk.auth.StandInLineLoginActivity;
import com.ralsatec.global.Config;
import com.ralsatec.global.config.ConfigHolder;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

/** A channel login through ThirdController, answered by the account that the stand-in setting names. */
@RunWith(RobolectricTestRunner.class)
public class ThirdLoginTest {
    private Activity activity;
    private String outcome;
    private LoginResult result;

    /**
     * Stores the callback kind and the channel in outcome, such as "cancel " followed by the
     * channel, and keeps the result of a success for the assertions.
     */
    private final OnLoginListener listener = new OnLoginListener() {
        @Override
        public void onLoginSucceed(ThirdChannel channel, LoginResult loginResult) {
            outcome = "succeed " + channel;
            result = loginResult;
        }

        @Override
        public void onLoginFailed(ThirdChannel channel, String message) {
            outcome = "failed " + channel + ": " + message;
        }

        @Override
        public void onLoginCancel(ThirdChannel channel) {
            outcome = "cancel " + channel;
        }
    };

    @Before
    public void setUp() {
        Config config = new Config();
        // The Facebook and LINE ids go into the config's third-party extras before any login reads
        // them.
        config.putThirdExtra("FB_APP_ID", "1234567890");
        config.putThirdExtra("FB_CLIENT_TOKEN", "client-token");
        config.putThirdExtra("LINE_CHANNEL_ID", "1650000000");
        ConfigHolder.setConfig(config);
        // Like a device before Android 14: the credential library asks the provider that the manifest names.
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService("credential", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Clears every account property so the next test starts with no account set.
        System.clearProperty(LoginManager.ACCOUNT_SETTING);
        System.clearProperty(StandInCredentialProvider.ACCOUNT_SETTING);
        System.clearProperty(StandInLineLoginActivity.ACCOUNT_SETTING);
    }

    private void login(ThirdChannel channel) throws InterruptedException {
        outcome = null;
        ThirdController.loginThird(activity, channel, listener);
        // Waits up to 100 × 20 ms = 2 s for a callback and runs main-looper tasks between sleeps.
        for (int i = 0; i < 100 && outcome == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void facebookSignsInTheSetAccountAndCancelsWithoutOne() throws Exception {
        System.setProperty(LoginManager.ACCOUNT_SETTING, "ann@example.com");
        login(ThirdChannel.FB);
        assertEquals("succeed " + ThirdChannel.FB, outcome);
        assertEquals("ann", result.getUsername());
        assertNotNull(result.getAccessToken());
        // the login request's cUid
        assertNotNull(result.getOpenId());

        // The same login with no account set must end in a cancel, not a failure.
        System.clearProperty(LoginManager.ACCOUNT_SETTING);
        login(ThirdChannel.FB);
        assertEquals("cancel " + ThirdChannel.FB, outcome);
    }

    /** LINE answers through its login screen's activity result, which the game's activity hands on. */
    private void lineLogin() {
        outcome = null;
        ThirdController.loginThird(activity, ThirdChannel.LINE, listener);
        // A LINE login starts an activity for a result and returns; no callback has run yet.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Builds that login activity from the same intent, lets it set up, and reads the result
        // code and data it set.
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(StandInLineLoginActivity.class, started.intent).setup().get());
        // The original request code is handed back so that ThirdController routes the result to
        // the LINE login.
        ThirdController.onActivityResult(activity, started.requestCode, screen.getResultCode(), screen.getResultIntent());
    }

    @Test
    public void lineCancelsWithoutAnAccountThenSignsInTheSetOne() {
        // With no account property set, the result from the LINE screen is read as a cancel.
        lineLogin();
        assertEquals("cancel " + ThirdChannel.LINE, outcome);

        System.setProperty(StandInLineLoginActivity.ACCOUNT_SETTING, "cy@example.com");
        lineLogin();
        assertEquals("succeed " + ThirdChannel.LINE, outcome);
        assertEquals("cy", result.getUsername());
        assertTrue(result.getUid().startsWith("U"));
    }

    @Test
    public void googleSignsInThroughTheCredentialManagerWithTheManifestClientId() throws Exception {
        System.setProperty(StandInCredentialProvider.ACCOUNT_SETTING, "bob@example.com");
        login(ThirdChannel.GOOGLE);
        assertEquals("succeed " + ThirdChannel.GOOGLE, outcome);
        assertEquals("bob@example.com", result.getEmail());
        // The access token is dot-separated, and its second part is URL-safe Base64 JSON; its aud
        // must be the manifest's web client id and its nonce must be 44 characters long.
        String payload = result.getAccessToken().split("\\.")[1];
        JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("stand-in-web-client-id", claims.getString("aud"));
        assertEquals(44, claims.getString("nonce").length());

        System.clearProperty(StandInCredentialProvider.ACCOUNT_SETTING);
        login(ThirdChannel.GOOGLE);
        // Only the cancel kind is checked here, so any text after "cancel" is allowed.
        assertTrue(outcome, outcome.startsWith("cancel"));
    }
}
