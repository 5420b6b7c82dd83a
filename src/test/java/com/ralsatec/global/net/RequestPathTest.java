/*
 * Exercises the SDK's request path against the shared StubServer. Requests go through
 * TrackDataBuilder, AccountApi, SDKManager or LoginUtil, and answers reach a callback that fills
 * an AtomicReference, which within and await poll while idling the main looper. Before each test
 * the package gets a signature, and Global gets a Config carrying the example product code, the
 * product key and the server's SDK path. Tests that log in store a LoginResult in Global and set
 * it back to null at the end, so the next test starts logged out.
 */
package com.ralsatec.global.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ralsatec.global.Config;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.TopActivityHolder;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.domain.HelpInfo;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IProtocolListener;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.login.LoginFlow;
import com.ralsatec.global.login.LoginUtil;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.interfaces.OnLoginListener;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** The SDK's request path (sign, encode, POST, parse, code handling) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RequestPathTest {
    private static StubServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server is obtained before the class's first test and kept for all its tests.
        server = StubServer.shared();
    }

    @Before
    public void pointTheSdkAtTheServer() {
        app = RuntimeEnvironment.getApplication();
        // an installed app is signed; the init request sends the MD5 of the signature
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        useProductKey(StubServer.EXAMPLE_PRODUCT_KEY);
        // Global also receives the application context, alongside the Config from useProductKey.
        Global.getInstance().setApplicationContext(app);
    }

    private void useProductKey(String key) {
        // The whole Config is rebuilt on each call, so a test that signs with another key replaces
        // it, and the next test's setUp restores the example key; the URL list holds the one SDK
        // path on the server.
        Config config = new Config().setGameId("1001").setProductCode(StubServer.EXAMPLE_PRODUCT_CODE)
                .setProductKey(key).setProjectId("1").setUrlServer(new String[]{server.url() + StubServer.SDK_PREFIX});
        Global.getInstance().setConfig(config);
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    private static boolean within(BooleanSupplier condition) throws InterruptedException {
        // Sleeps before idling so the request thread can post its answer; the final check is
        // returned so callers decide how to fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper until the answer has been handed to the callback. */
    private static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        // A timeout fails with "no answer" rather than returning null.
        assertTrue("no answer", within(() -> answer.get() != null));
        return answer.get();
    }

    /**
     * Both outcomes land in one reference: success stores the parsed object and failure stores
     * "code:msg". A test casts the object back to the type it asked for, or compares the string,
     * for example CODE_BAD_SIGN followed by ":bad sign".
     */
    private static <T extends Result> ResultCallbackBase<T> into(Class<T> type, AtomicReference<Object> answer) {
        return new ResultCallbackBase<T>(type) {
            @Override
            public void onSuccess(T response, boolean fromCache) {
                answer.set(response);
            }

            @Override
            public void onFailure(int code, String msg) {
                answer.set(code + ":" + msg);
            }
        };
    }

    @Test
    public void guestLoginMakesAnAccountOnceAndKeepsIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty suid asks for a new account, and sending that suid back must return the same
        // account.
        String first = guestLogin(activity, "");
        assertFalse(first.isEmpty());
        assertEquals(first, guestLogin(activity, first));
    }

    private String guestLogin(Activity activity, String suid) throws Exception {
        return guestLoginAnswer(activity, suid).getSuid();
    }

    private LoginResult guestLoginAnswer(Activity activity, String suid) throws Exception {
        AtomicReference<LoginResult> answer = new AtomicReference<>();
        HashMap<String, Object> params = new HashMap<>();
        params.put("suid", suid);
        AccountApi.getInstance().touristLogin(activity, params, new OnLoginListener() {
            @Override
            public void onLoginSucceed(ThirdChannel channel, com.ralsatec.global.third.domain.LoginResult result) {
                // The SDK's own LoginResult travels inside the third-party result as the extra
                // "login_result".
                answer.set((LoginResult) result.getExtra("login_result"));
            }

            @Override
            public void onLoginFailed(ThirdChannel channel, String message) {
            }

            @Override
            public void onLoginCancel(ThirdChannel channel) {
            }
        });
        return await(answer);
    }

    /** A third-party account (userType), made at its first login. */
    private LoginResult thirdLogin(int userType, String cUid) throws Exception {
        AtomicReference<Object> login = new AtomicReference<>();
        HashMap<String, Object> params = new HashMap<>();
        params.put("userType", userType);
        params.put("cUid", cUid);
        // The channel token is derived from cUid, so the same cUid always sends the same token.
        params.put("cToken", cUid + "-token");
        TrackDataBuilder.track(app, UrlConfig.ApiEndpoint.THIRD_LOGIN.getFullUrl(), params, into(LoginResult.class, login));
        return (LoginResult) await(login);
    }

    /** X's sign-in gives the SDK a token and no account id: the server asks X whose token it is. */
    @Test
    public void twoXAccountsAreTwoAccounts() throws Exception {
        // The same token twice gives one suid, and a different token gives another.
        assertEquals(xLogin("x-ann"), xLogin("x-ann"));
        assertNotEquals(xLogin("x-ann"), xLogin("x-bob"));
    }

    private String xLogin(String token) throws Exception {
        AtomicReference<Object> login = new AtomicReference<>();
        TrackDataBuilder.track(app, UrlConfig.ApiEndpoint.THIRD_LOGIN.getFullUrl(),
                LoginFlow.buildThirdLoginParams(ThirdChannel.TWITTER.getValueInt(), token, null, "{}"), into(LoginResult.class, login));
        return ((LoginResult) await(login)).getSuid();
    }

    @Test
    public void aLoggedInAccountGetsItsBindState() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // userType 2 with a fresh cUid makes an account at its first login; storing it in Global
        // gives checkBindStatus a logged-in account.
        Global.getInstance().setLoginResult(thirdLogin(2, "google-user-1"));
        AtomicReference<Intent> answer = new AtomicReference<>();
        SDKManager.checkBindStatus(activity, answer::set);
        Intent bindState = await(answer);
        assertEquals(0, bindState.getIntExtra("state", -1));
        // The bind flags arrive as a JSON string in the krd_data extra.
        assertEquals(1, new JSONObject(bindState.getStringExtra("krd_data")).getInt("googleBind"));
        Global.getInstance().setLoginResult(null);
    }

    @Test
    public void resettingAllAccountsDropsTheLoggedInGuest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String guest = guestLogin(activity, "");
        // Logging the guest in again with its own suid yields a full LoginResult to store in
        // Global.
        Global.getInstance().setLoginResult(guestLoginAnswer(activity, guest));
        AtomicReference<Intent> reset = new AtomicReference<>();
        SDKManager.resetAllAccountWithSuccess(activity, reset::set);
        assertEquals(0, await(reset).getIntExtra("state", -1));
        // the server no longer knows the guest: its suid makes a new account
        assertNotEquals(guest, guestLogin(activity, guest));
        Global.getInstance().setLoginResult(null);
    }

    @Test
    public void anAccountWithAPasswordLogsInWithSuidAndPassword() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginResult account = thirdLogin(8, "line-user-5");
        Global.getInstance().setLoginResult(account);
        AtomicReference<Intent> set = new AtomicReference<>();
        // Sets a password on the account currently stored in Global.
        LoginUtil.setPassword(activity, "pass1234", set::set);
        assertEquals(0, await(set).getIntExtra("state", -1));

        AtomicReference<Intent> wrong = new AtomicReference<>();
        LoginUtil.loginBySuidPassword(activity, account.getSuid(), "pass9999", wrong::set, false);
        // A wrong password answers state -2; the 0 default differs from -2, so a missing state
        // also fails.
        assertEquals(-2, await(wrong).getIntExtra("state", 0));
        AtomicReference<Intent> login = new AtomicReference<>();
        LoginUtil.loginBySuidPassword(activity, account.getSuid(), "pass1234", login::set, false);
        Intent result = await(login);
        assertEquals(0, result.getIntExtra("state", -1));
        assertEquals(account.getSuid(), result.getStringExtra("uid"));
        // Password login reports userType 6, though the account was made with userType 8.
        assertEquals(6, result.getIntExtra("userType", -1));
        Global.getInstance().setLoginResult(null);
    }

    @Test
    public void anEmailCodeFromTheServersLogLogsIn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String email = "player@127.0.0.1";
        PrintStream stdout = System.out;
        ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
        AtomicReference<String> sent = new AtomicReference<>();
        // The server runs in this JVM and prints the code to System.out, so output is captured
        // here and restored in finally.
        System.setOut(new PrintStream(serverLog, true));
        try {
            AccountApi.getInstance().sendEmailVerifyCode(activity, email, 5, new IStatusListener() {
                @Override
                public void onSuccess() {
                    sent.set("sent");
                }

                @Override
                public void onFailed(String msg) {
                    sent.set(msg);
                }
            });
            assertEquals("sent", await(sent));
        } finally {
            System.setOut(stdout);
        }
        // Pattern.quote keeps the address's characters literal, and group 1 captures the digits of
        // the code.
        Matcher code = Pattern.compile("e-mail code for " + Pattern.quote(email) + ": (\\d+)").matcher(serverLog.toString());
        assertTrue(code.find());
        AtomicReference<Intent> login = new AtomicReference<>();
        LoginUtil.loginEmailWithType(activity, null, 0, email, code.group(1), login::set, false);
        Intent result = await(login);
        assertEquals(0, result.getIntExtra("state", -1));
        // Email login reports userType 16.
        assertEquals(16, result.getIntExtra("userType", -1));
        Global.getInstance().setLoginResult(null);
    }

    @Test
    public void theGameGetsTheAgreementsToShow() throws Exception {
        AtomicReference<String> agreements = new AtomicReference<>();
        SDKManager.getProtocolInfo(app, new IProtocolListener() {
            @Override
            public void onResult(String json) {
                agreements.set(json);
            }

            @Override
            public void onFailed(String msg) {
                agreements.set("failed " + msg);
            }
        });
        JSONObject answer = new JSONObject(await(agreements));
        assertEquals(2, answer.getJSONArray("agr").length());
        // The server sends two agreements, and the first carries require 1.
        assertEquals(1, answer.getJSONArray("agr").getJSONObject(0).getInt("require"));
    }

    @Test
    public void aRequestSignedWithAnotherKeyFails() throws Exception {
        // Only the key changes, so the server rejects the signature and onFailure receives
        // CODE_BAD_SIGN with "bad sign".
        useProductKey("not-the-key");
        AtomicReference<Object> answer = new AtomicReference<>();
        TrackDataBuilder.track(app, UrlConfig.ApiEndpoint.INIT.getFullUrl(), new HashMap<>(), into(HelpInfo.class, answer));
        assertEquals(StubServer.CODE_BAD_SIGN + ":bad sign", await(answer));
    }

    @Test
    public void anExpiredTokenLogsOutInsteadOfAnsweringTheCaller() throws Exception {
        TopActivityHolder.register(app);
        // Built after register, so the holder is in place when this activity starts.
        Robolectric.buildActivity(Activity.class).setup();
        AtomicReference<Intent> logout = new AtomicReference<>();
        Global.getInstance().setLogoutListener(logout::set);
        AtomicReference<Object> answer = new AtomicReference<>();
        HashMap<String, Object> params = new HashMap<>();
        // An access token unknown to the server makes it answer with an expired-token result.
        params.put("accessToken", "unknown");
        params.put("password", "secret");
        TrackDataBuilder.track(app, UrlConfig.ApiEndpoint.SET_PWD.getFullUrl(), params, into(Result.class, answer));
        // The logout listener is called with code 0.
        assertEquals(0, await(logout).getIntExtra("code", -1));
        // The caller's callback has received neither success nor failure.
        assertEquals(null, answer.get());
    }
}
