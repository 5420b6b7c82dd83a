package com.ralsatec;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralsatec.global.HgActivity;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.dialog.newui.AccountCenterNewDialog;
import com.ralsatec.global.ui.dialog.newui.KFActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import example.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account centre (the example's "bind account" button) and its pages, the guest's "relate
 * account", the consent before login and "undo deletion" before any login, played from the example
 * game: what each page shows, what the stand-in server then holds, what the game is told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ExampleAccountCentreTest extends ExamplePlay {
    private void logIn() throws Exception {
        tap("login");
        guestLogin("login");
    }

    /** Opens the account centre from the game. */
    private void centre() throws Exception {
        awaitTap("bind account");
        awaitShown("hgsdk_rl_dm");
        assertEquals(HgActivity.class, activities.peek().get().getClass());
    }

    private View awaitShown(String key) throws Exception {
        await(() -> find(topWindow(), key) != null);
        View view = find(topWindow(), key);
        assertNotNull(key + " not shown", view);
        return view;
    }

    private void type(View parent, String id, String text) {
        ((EditText) find(parent, id)).setText(text);
    }

    /** The action of the row that names the linked account, on the linked-accounts page. */
    private TextView rowAction(String name) throws Exception {
        View row = (View) awaitShown(name).getParent();
        return (TextView) find(row, "tv_to_relation");
    }

    private void pause(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void undoDeletionBeforeAnyLoginTellsTheGameToLogInFirst() throws Exception {
        // as at a fresh start: no login that an earlier test of this JVM left
        Global.getInstance().setLoginResult(null);
        Global.getInstance().setOurLoginResult(null);
        tap("undo deletion");
        await(() -> printed().contains("accountUnCancellation"));
        assertTrue(printed(), printed().contains("accountUnCancellation onFailed Please log in first(2320008)\ncallExtendApi 19 true"));
    }

    @Test
    public void protocolSettingsSendTheChangedConsent() throws Exception {
        logIn();
        centre();
        awaitTap("hgsdk_rl_auth");
        CheckBox push = (CheckBox) awaitShown("cb_protocol_new");
        assertTrue(push.isChecked());
        push.performClick();
        tap("btn_accept");
        await(() -> find(topWindow(), "btn_accept") == null);
        assertFalse(Global.getInstance().getLoginResult().getPushProtocolResult().getProtocolItems().get(0).isEnable());
        // the server holds the refusal: the account's bind state carries it
        AtomicReference<Intent> bindState = new AtomicReference<>();
        SDKManager.checkBindStatus(game, bindState::set);
        await(() -> bindState.get() != null);
        assertEquals(0, new JSONObject(bindState.get().getStringExtra("krd_data")).getJSONArray("pushAgr").getJSONObject(0).getInt("enable"));
    }

    @Test
    public void deviceManagerDeletesThisDeviceAfterTheConfirmBox() throws Exception {
        logIn();
        centre();
        // the centre asks the server for the list as it opens; its page shows what had come by then
        Object shown = DialogStack.getTopDialog(activities.peek().get());
        Field devices = AccountCenterNewDialog.class.getDeclaredField("loginDevices");
        devices.setAccessible(true);
        await(() -> devices.get(shown) != null);
        awaitTap("hgsdk_rl_dm");
        View list = awaitShown("lv_dvmg_list");
        assertEquals(1, ((ViewGroup) list).getChildCount());
        assertNotNull(find(list, "tv_ac_di"));
        tap("tv_dv_mg");
        await(() -> find(list, "cb_ac_di") != null);
        find(list, "cb_ac_di").performClick();
        tap("tv_dv_mg");
        // the generic confirm box asks first
        awaitShown("protocol_tip_title");
        tap("btnSure");
        // this device was the session's: the centre closes and the game is told of the logout
        await(() -> activities.peek().get() == game && printed().contains("logout onSuccess"));
        assertTrue(printed(), printed().endsWith("logout onSuccess\n"));
    }

    @Test
    public void linkedAccountsBindAndUnbindFacebook() throws Exception {
        logIn();
        System.setProperty("standin.facebook.account", "fb-linked");
        centre();
        awaitTap("hgsdk_rl_association");
        rowAction("Facebook").performClick();
        await(() -> rowAction("Facebook").getText().toString().equals("Unlink"));
        assertEquals("Unlink", rowAction("Facebook").getText().toString());
        // unbinding signs in to Facebook again (a second tap within half a second is dropped)
        pause(600);
        rowAction("Facebook").performClick();
        await(() -> rowAction("Facebook").getText().toString().equals("Link"));
        assertEquals("Link", rowAction("Facebook").getText().toString());
    }

    @Test
    public void customerServiceOpensItsPage() throws Exception {
        logIn();
        centre();
        awaitTap("hgsdk_rl_kf");
        await(() -> activities.peek().get() instanceof KFActivity);
        assertEquals(KFActivity.class, activities.peek().get().getClass());
    }

    /** Logs in on the login page with an e-mail code. */
    private void emailLogin(String email) throws Exception {
        awaitTap("Log in with e-mail");
        type(awaitShown("editTextEmailTwo"), "editTextEmailTwo", email);
        tap("btnGetCode");
        type(awaitShown("editTextCode"), "editTextCode", emailCode(email));
    }

    @Test
    public void switchAccountThenRecoverTheGuest() throws Exception {
        logIn();
        String guest = printed().replaceAll("(?s).*login onSuccess uid=(\\d+).*", "$1");
        centre();
        // one account on this device: switching opens the login page
        awaitTap("Switch account");
        emailLogin("switch@127.0.0.1");
        await(() -> {
            tap("Accept all");
            tap("New game");
            return printed().contains("type=email");
        });
        assertTrue(printed(), printed().matches("(?s).*login onSuccess uid=(?!" + guest + ")\\d+ token=\\w+ type=email.*"));
        centre();
        // the guest account logged in on this device: recover it, after the confirm box
        awaitTap("hgsdk_rl_find");
        // the guest's row, the latest other login on this device
        assertTrue(tap(((TextView) awaitShown("find_item_name")).getText().toString()));
        assertEquals("Guest " + guest, ((TextView) find(topWindow(), "find_item_name")).getText().toString());
        String time = ((TextView) find(topWindow(), "find_item_login_time")).getText().toString();
        assertTrue(time, time.matches("Last login: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        tap("btn_confirm");
        awaitTap("btnSure");
        await(() -> printed().endsWith("type=tourist\n"));
        assertTrue(printed(), printed().matches("(?s).*type=email\n.*login onSuccess uid=" + guest + " token=\\w+ type=tourist\n"));
    }

    @Test
    public void decliningTheConsentLogsNobodyIn() throws Exception {
        logIn();
        tap("switch account");
        emailLogin("decline@127.0.0.1");
        awaitTap("layoutToolBarClose");
        // the confirm box: refuse
        awaitTap("btn_cancel");
        // back on the login page, logged out; the game is not told
        awaitShown("Log in with e-mail");
        assertNull(Global.getInstance().getLoginResult());
        assertTrue(printed(), printed().endsWith("callExtendApi 3 true\n"));
    }

    @Test
    public void guestRelatesAnEmailWithTheImageCode() throws Exception {
        logIn();
        tap("relate account");
        awaitTap("layout_email_login");
        type(awaitShown("et_email"), "et_email", "relate@127.0.0.1");
        tap("count_down");
        // the image code, typed as shown
        String imageCode = ((TextView) awaitShown("email_img_verify_code")).getText().toString();
        type(topWindow(), "et_img_verCode", imageCode);
        tap("btn_confirm");
        type(awaitShown("et_verify_code"), "et_verify_code", emailCode("relate@127.0.0.1"));
        tap("btn_next");
        type(awaitShown("et_pwd1"), "et_pwd1", "Abcd1234");
        type(topWindow(), "et_pwd2", "Abcd1234");
        tap("btn_next");
        // related: the tip, then the page that binds a mail address for notices; closing it tells the game
        awaitShown("cb_agree");
        tap("img_close");
        await(() -> printed().contains("relate account onResult"));
        assertTrue(printed(), printed().contains("relate account onResult Bundle[{userType=21, msg=, state=-1}]"));
        // the account centre shows the related e-mail
        centre();
        awaitShown("relate@127.0.0.1");
    }

    /** Binds the e-mail address from the account centre's e-mail row: code, then password. */
    private void bindEmail(String email, String password) throws Exception {
        awaitTap("tv_to_relation");
        type(awaitShown("editTextEmail"), "editTextEmail", email);
        tap("btnNext");
        type(awaitShown("code_view"), "et", emailCode(email));
        setPassword(password);
        await(() -> find(topWindow(), email) != null);
    }

    /** Types the password twice on the password page and completes it. */
    private void setPassword(String password) throws Exception {
        type(awaitShown("hg_ac_ipv1"), "edit_pwd_email1", password);
        type(find(topWindow(), "hg_ac_ipv2"), "edit_pwd_email1", password);
        tap("btnComplete");
    }

    @Test
    public void emailBindThenChangePasswordAndEmail() throws Exception {
        logIn();
        centre();
        bindEmail("bind@127.0.0.1", "Abcd1234");
        assertEquals("Change e-mail", ((TextView) find(topWindow(), "tv_to_relation")).getText().toString());
        assertEquals("Change password", ((TextView) awaitShown("hgsdk_txt_pwd")).getText().toString());

        tap("hgsdk_rl_pwd");
        type(awaitShown("code_view"), "et", emailCode("bind@127.0.0.1"));
        setPassword("Wxyz5678");
        awaitShown("hgsdk_rl_dm");

        awaitTap("tv_to_relation");
        type(awaitShown("code_view"), "et", emailCode("bind@127.0.0.1"));
        type(awaitShown("editTextEmail"), "editTextEmail", "new@127.0.0.1");
        tap("btnNext");
        type(awaitShown("code_view"), "et", emailCode("new@127.0.0.1"));
        awaitShown("new@127.0.0.1");
        // once the change is answered (the mail bind names the new address), so does the e-mail login
        JSONObject[] state = {null};
        await(() -> {
            AtomicReference<Intent> bindState = new AtomicReference<>();
            SDKManager.checkBindStatus(game, bindState::set);
            await(() -> bindState.get() != null);
            state[0] = new JSONObject(bindState.get().getStringExtra("krd_data"));
            return "new@127.0.0.1".equals(state[0].getString("mailNickName"));
        });
        assertEquals("new@127.0.0.1", state[0].getString("emailLoginNickName"));
    }

    @Test
    public void passwordAgainstTheRulesCannotBeCompleted() throws Exception {
        logIn();
        centre();
        awaitTap("tv_to_relation");
        type(awaitShown("editTextEmail"), "editTextEmail", "rules@127.0.0.1");
        tap("btnNext");
        type(awaitShown("code_view"), "et", emailCode("rules@127.0.0.1"));
        type(awaitShown("hg_ac_ipv1"), "edit_pwd_email1", "abcd");
        type(find(topWindow(), "hg_ac_ipv2"), "edit_pwd_email1", "abcd");
        // the Complete button stays disabled: a finger's tap does nothing
        assertFalse(tap("btnComplete"));
    }

    @Test
    public void suidPasswordSetInLinkedAccounts() throws Exception {
        logIn();
        centre();
        awaitTap("hgsdk_rl_association");
        // the SUID row, where the program lists it (its name may be a uid)
        RecyclerView list = (RecyclerView) awaitShown("rv_ptf_list");
        int position = ThirdChannel.availableBindPlat(game).indexOf(ThirdChannel.SUID_PSD_LOGIN);
        await(() -> list.getLayoutManager().findViewByPosition(position) != null);
        find(list.getLayoutManager().findViewByPosition(position), "tv_to_relation").performClick();
        type(awaitShown("editTextPassword"), "editTextPassword", "Abcd1234");
        tap("btnComplete");
        // back on the list, the row (named by the account's uid now) offers a change
        await(() -> find(topWindow(), "rv_ptf_list") != null && find(topWindow(), "Change password") != null);
        assertNotNull(find(find(topWindow(), "rv_ptf_list"), "Change password"));
    }

    @Test
    public void anUnregisteredFacebookAccountRegistersAndLogsIn() throws Exception {
        System.setProperty("standin.facebook.account", "fb-new-player");
        List<Intent> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        // a switch to a Facebook account that the server does not know yet
        SDKManager.switchAccount(game, ThirdChannel.FB.getValueInt(), results::add);
        await(() -> !results.isEmpty());
        assertEquals(2, results.get(0).getIntExtra("state", -1));
        SDKManager.registerAccount(game, results::add);
        await(() -> {
            tap("Accept all");
            return results.size() > 1;
        });
        assertEquals(0, results.get(1).getIntExtra("state", -1));
        assertNotNull(results.get(1).getStringExtra("uid"));
    }
}
