package com.ralsatec;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsatec.channel.ultraglobal.ConfigUtils;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.utils.SdkConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import example.HostApp;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login pages played from the example game: the channel page, quick and guest logins, e-mail,
 * account and SUID logins, the login history, the auto login and the prompts after a login. E-mail
 * codes are read from the stand-in server's log, as a player reads the mail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ExampleLoginPagesTest extends ExamplePlay {
    /** The stand-in's init offers the web logins (Discord, GameWith): the SDK asks init once a run. */
    @BeforeClass
    public static void offerTheWebLogins() {
        System.setProperty("stub.web.logins", "true");
    }

    @After
    public void clearTheStandInSettings() {
        System.clearProperty("stub.guests.per.device");
        System.clearProperty("standin.facebook.account");
    }

    /** Types into the text field (inside the parent view when one is named), once it shows. */
    private void type(String parent, String id, String text) throws Exception {
        await(() -> field(parent, id) != null);
        field(parent, id).setText(text);
    }

    private EditText field(String parent, String id) throws Exception {
        View in = parent == null ? topWindow() : find(topWindow(), parent);
        View field = in == null ? null : find(in, id);
        return field instanceof EditText ? (EditText) field : null;
    }

    private void type(String id, String text) throws Exception {
        type(null, id, text);
    }

    /** Taps the key until the next key shows: a tap too soon after another one is dropped. */
    private void tapFor(String key, String next) throws Exception {
        tapUntil(key, () -> find(topWindow(), next) != null);
        assertNotNull(next + " after " + key + " in " + shown(topWindow()), find(topWindow(), next));
    }

    private void tapUntil(String key, Step done) throws Exception {
        for (int i = 0; i < 10 && !done.done(); i++) {
            tap(key);
            for (int j = 0; j < 40 && !done.done(); j++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                follow();
                Thread.sleep(20);
            }
        }
    }

    /** The account name on the login-success bar, a window of its own under the page's, or null. */
    @SuppressWarnings("unchecked")
    private String barName() throws Exception {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        for (View root : new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()))) {
            View name = root.isAttachedToWindow() ? find(root, "txt_account_name") : null;
            if (name != null) {
                return ((TextView) name).getText().toString();
            }
        }
        return null;
    }

    /** The ids and texts the window shows, for failure messages. */
    private static String shown(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String id = view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        StringBuilder all = new StringBuilder(id.isEmpty() && text.isEmpty() ? "" : " " + id + "'" + text + "'");
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(shown(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private String lastLine(String listener) {
        Matcher line = Pattern.compile(listener + " (onSuccess|onFailed|onCancel)[^\\n]*").matcher(printed());
        String last = null;
        while (line.find()) {
            last = line.group();
        }
        return last;
    }

    /** Waits for the next line of the listener after the given count of its lines. */
    private String next(String listener, int before) throws Exception {
        await(() -> count(listener) > before);
        assertTrue(printed(), count(listener) > before);
        return lastLine(listener);
    }

    private int count(String listener) {
        return printed().split(listener + " on", -1).length - 1;
    }

    /** E-mail code login from the login page: the code goes to the server's log; then the consent. */
    private String emailCodeLogin(String listener, String email) throws Exception {
        int before = count(listener);
        awaitTap("Log in with e-mail");
        type("editTextEmailTwo", email);
        tap("btnGetCode");
        String code = emailCode(email);
        // the code field shows once the SDK has the server's answer
        await(() -> find(topWindow(), "editTextCode") != null);
        boolean submitsItself = find(topWindow(), "editTextCode").isFocused();
        type("editTextCode", code);
        if (!submitsItself) {
            tap("btnLogin");
        }
        await(() -> tap("Accept all") || count(listener) > before || find(topWindow(), "Save account") != null);
        await(() -> count(listener) > before || find(topWindow(), "Save account") != null);
        return lastLine(listener);
    }

    private static String uid(String line) {
        return line.replaceAll(".*uid=(\\d+).*", "$1");
    }

    @Test
    public void loginPageShowsTheChannelsOrTheEmailPageByConfig() throws Exception {
        tap("login");
        await(() -> find(topWindow(), "Log in with account") != null);
        for (String channel : new String[]{"Log in with Google", "Play as guest", "Log in with e-mail", "Log in with SUID", "Log in with account"}) {
            assertNotNull(channel, find(topWindow(), channel));
        }
        assertTrue(tap("imgTClose"));
        await(() -> find(topWindow(), "login") != null);

        // global_login_rectangle_ui=2: the e-mail code page is the login page
        Application app = RuntimeEnvironment.getApplication();
        SdkConfig.getInstance().load(new ByteArrayInputStream(("global_login_rectangle_ui=2\nglobal_server_address=" + server.url() + StubServer.SDK_PREFIX
                + "\nglobal_game_id=1001\nglobal_product_code=example\nglobal_product_key=example-key\nglobal_project_id=1\n")
                .getBytes(StandardCharsets.UTF_8)));
        ConfigUtils.setConfiguration(app);
        awaitTap("login");
        await(() -> find(topWindow(), "btnGetCode") != null);
        assertNotNull(find(topWindow(), "btnPassWordLogin"));
        assertNull(find(topWindow(), "Play as guest"));
        // the channel list holds the other channels, and no template row stands beside it
        assertNull(shown(topWindow()), find(topWindow(), "Item"));
        // its code page: the resend button counts down under one label
        tapFor("btnPassWordLogin", "btnForgotPassword");
        type("editTextEmail", "l1@127.0.0.1");
        tapFor("btnForgotPassword", "btnNext");
        tapFor("btnNext", "code_view");
        String button = shown(find(topWindow(), "btnGetCode"));
        assertTrue(button, button.matches(" btnGetCode'' 'Send again \\(\\d+ s\\)'"));
    }

    @Test
    public void quickLoginReplaysTheGuestAndAFullDeviceShowsTheSeveralGuestsDialog() throws Exception {
        tap("quick login");
        await(() -> printed().contains("quickLogin state="));
        Matcher guest = Pattern.compile("quickLogin state=0 uid=(\\d+) type=0 ").matcher(printed());
        assertTrue(printed(), guest.find());
        // again: the cached guest
        tapUntil("quick login", () -> printed().split("quickLogin state=").length > 2);
        assertTrue(printed(), printed().matches("(?s).*quickLogin state=0 uid=" + guest.group(1) + " type=0 .*quickLogin state=0 uid="
                + guest.group(1) + " type=0 .*"));

        // one guest a device: the player declines the consent (the guest is forgotten), then plays as a new guest
        System.setProperty("stub.guests.per.device", "1");
        awaitTap("switch account");
        awaitTap("Play as guest");
        awaitTap("layoutToolBarClose");
        awaitTap("btn_cancel");
        awaitTap("Play as guest");
        await(() -> find(topWindow(), "This device already has 1 guest accounts.") != null);
        assertNotNull(shown(topWindow()), find(topWindow(), "Reminder"));
        assertTrue(tap("Close"));
    }

    @Test
    public void emailCodeLoginMakesTheAccountAndLogsIn() throws Exception {
        tap("login");
        String line = emailCodeLogin("login", "l3@127.0.0.1");
        assertTrue(printed(), line.matches("login onSuccess uid=\\d+ token=\\w+ type=email"));
        assertEquals("l3@127.0.0.1", Global.getInstance().getLoginResult().getUsername());
    }

    @Test
    public void l4l5ForgotPasswordThenEmailAccountAndSuidPasswordLogins() throws Exception {
        String email = "l4@127.0.0.1";
        tap("login");
        String uid = uid(emailCodeLogin("login", email));

        // forgot password: the code, then the new password, which logs the account in
        tap("switch account");
        awaitTap("Log in with e-mail");
        tapFor("btnPassWordLogin", "btnForgotPassword");
        type("editTextEmail", email);
        tapFor("btnForgotPassword", "btnNext");
        tapFor("btnNext", "code_view");
        String code = emailCode(email);
        type("code_view", "et", code);
        type("hg_ac_ipv1", "edit_pwd_email1", "Passw0rd12");
        type("hg_ac_ipv2", "edit_pwd_email1", "Passw0rd12");
        tapUntil("btnComplete", () -> count("switchAccount") > 0);
        String line = next("switchAccount", 0);
        assertEquals(line, "switchAccount onSuccess uid=" + uid, line.replaceAll(" token.*", ""));

        // e-mail and password
        tap("switch account");
        awaitTap("Log in with e-mail");
        tapFor("btnPassWordLogin", "btnForgotPassword");
        type("editTextEmail", email);
        type("editTextPassword", "Passw0rd12");
        tapUntil("btnLogin", () -> count("switchAccount") > 1);
        line = next("switchAccount", 1);
        assertEquals(line, "switchAccount onSuccess uid=" + uid, line.replaceAll(" token.*", ""));
        assertTrue(line, line.endsWith("type=email"));

        // the same account by its name (the e-mail) and password, then by its SUID and password
        tap("switch account");
        awaitTap("Log in with account");
        type("et_account", email);
        type("et_account_psd", "Passw0rd12");
        tapUntil("btn_account_confirm", () -> count("switchAccount") > 2);
        line = next("switchAccount", 2);
        assertTrue(line, line.startsWith("switchAccount onSuccess uid=" + uid) && line.endsWith("type=account"));

        tap("switch account");
        awaitTap("Log in with SUID");
        type("et_id", uid);
        type("et_psd", "Passw0rd12");
        tapUntil("btn_confirm", () -> count("switchAccount") > 3);
        line = next("switchAccount", 3);
        assertTrue(line, line.startsWith("switchAccount onSuccess uid=" + uid) && line.endsWith("type=suid"));
    }

    @Test
    public void historySwitchesToACachedAccountAndDeletesOne() throws Exception {
        tap("login");
        guestLogin("login");
        String guest = uid(lastLine("login"));
        tap("switch account");
        await(() -> find(topWindow(), "Log in with e-mail") != null);
        emailCodeLogin("switchAccount", "l6@127.0.0.1");
        awaitTap("New game");
        String email = uid(next("switchAccount", 0));

        // the history: the e-mail account is the current one, the guest a row below
        tap("switch account");
        await(() -> find(topWindow(), "UID：" + guest) != null);
        assertNotNull(find(topWindow(), "UID：" + email));
        assertTrue(tap("UID：" + guest));
        String line = next("switchAccount", 1);
        assertTrue(line, line.startsWith("switchAccount onSuccess uid=" + guest));

        // delete the e-mail account from the history
        tap("switch account");
        awaitTap("txt_manage");
        assertTrue(tap("UID：" + email));
        awaitTap("OK");
        await(() -> find(topWindow(), "UID：" + email) == null);
        assertNull(find(topWindow(), "UID：" + email));
        assertNotNull(find(topWindow(), "UID：" + guest));
    }

    @Test
    public void loginAgainLogsInTheCachedAccountWithoutAPage() throws Exception {
        tap("login");
        guestLogin("login");
        String guest = uid(lastLine("login"));
        awaitTap("login");
        String line = next("login", 1);
        assertTrue(line, line.startsWith("login onSuccess uid=" + guest));
    }

    @Test
    public void discordLogsInThroughItsWebLoginPage() throws Exception {
        tap("login");
        await(() -> find(topWindow(), "Log in with Discord") != null);
        assertNotNull(shown(topWindow()), find(topWindow(), "Log in with GameWith"));
        assertTrue(tap("Log in with Discord"));
        await(() -> find(topWindow(), "web_view") != null);
        // the page's sign-in form sends it to its return link with the Discord account's token
        WebView page = (WebView) find(topWindow(), "web_view");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                server.url() + "page/weblogin?code%3A%5Bsuccess%3Aexit%5D=&access_token=discord-l8");
        await(() -> tap("Accept all") || count("login") > 0);
        String line = next("login", 0);
        assertTrue(line, line.matches("login onSuccess uid=\\d+ token=\\w+ type=discord"));
    }

    @Test
    public void saveAccountRelationKeepsTheFacebookLogin() throws Exception {
        // a guest on this device, then a Facebook account: "Link account" relates the guest to it
        System.setProperty("standin.facebook.account", "fb-l9");
        tap("login");
        guestLogin("login");
        String guest = uid(lastLine("login"));
        tap("switch account");
        awaitTap("Log in with Facebook");
        await(() -> tap("Accept all") || find(topWindow(), "Link account") != null);
        awaitTap("Link account");
        // the guest's account, now with the Facebook login; the history holds no guest row
        String line = next("switchAccount", 0);
        assertTrue(line, line.startsWith("switchAccount onSuccess uid=" + guest) && line.endsWith("type=facebook"));
        for (SdkUser user : CommonUtils.getHistoryUserList(game)) {
            assertTrue(user.toShortString(), user.loginType != ThirdChannel.TOURIST.getValueInt());
        }
        // the cached account logs in again as the Facebook account
        int before = count("login");
        awaitTap("login");
        line = next("login", before);
        assertTrue(line, line.startsWith("login onSuccess uid=" + guest) && line.endsWith("type=facebook"));
        // a second guest, then the linked account from the history: an account made before is not offered
        // to save that guest, and keeps its uid
        int switches = count("switchAccount");
        tap("switch account");
        guestLogin("switchAccount");
        tap("switch account");
        awaitTap("UID：" + guest);
        line = next("switchAccount", switches + 1);
        assertTrue(line, line.startsWith("switchAccount onSuccess uid=" + guest) && line.endsWith("type=facebook"));
    }

    @Test
    public void saveAccountSuccessBarAndTheAccountInDeletionTip() throws Exception {
        // a guest on this device, then an e-mail account: it offers to save (relate) the guest
        tap("login");
        guestLogin("login");
        tap("switch account");
        await(() -> find(topWindow(), "Log in with e-mail") != null);
        emailCodeLogin("switchAccount", "l9@127.0.0.1");
        assertNotNull(shown(topWindow()), find(topWindow(), "Save account"));
        // the success bar names the account
        tap("New game");
        await(() -> barName() != null);
        assertTrue(shown(topWindow()), barName() != null && !barName().isEmpty());
        String line = next("switchAccount", 0);
        assertTrue(line, line.endsWith("type=email"));

        // the deletion page's Delete button puts the account in deletion; the next login tells of it
        String token = Global.getInstance().getLoginResult().getAccessToken();
        HttpURLConnection page = (HttpURLConnection) new URL(server.url() + "page/logout/delete?accessToken=" + token).openConnection();
        assertEquals(200, page.getResponseCode());
        page.disconnect();
        int before = count("login");
        awaitTap("login");
        await(() -> find(topWindow(), "Continue login") != null);
        assertNotNull(find(topWindow(), "Reminder"));
        // undo the deletion and go on
        tap("check");
        assertTrue(tap("Continue login"));
        line = next("login", before);
        assertTrue(line, line.startsWith("login onSuccess uid=" + uid(lastLine("switchAccount"))));
    }
}
