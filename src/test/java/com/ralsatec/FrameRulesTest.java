/*
 * Tests the frame's own rules on a plain Activity, with no host application. setUp loads a minimal
 * three-key config whose fixed server is a StubServer created on the first test, then builds the
 * activity. Channels are dynamic proxies: silent ones that answer every call with nothing, or ones
 * wired to record what the frame hands them. Each test that installs one puts null back at the
 * end. await runs the main looper until a condition holds, and events collects pay and login
 * listener calls for the assertions.
 */
package com.ralsatec;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.ralsatec.base.IFactoryBase;
import com.ralsatec.base.IPayBase;
import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;
import com.ralsatec.bean.UserInfo;
import com.ralsatec.compat.PayCompat;
import com.ralsatec.dialog.ChooseRoleDialog;
import com.ralsatec.dialog.RoleBindDialog;
import com.ralsatec.http.DomainHandle;
import com.ralsatec.listener.ILoginListener;
import com.ralsatec.listener.IPayListener;
import com.ralsatec.utils.SdkConfig;
import com.ralsatec.utils.ResourceUtils;
import com.ralsatec.utils.SdkManager;
import com.torsato.utils.BlocManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The frame's own rules, against the stand-in server: config, server choice, the price table, the
 * backend's login check and the Bloc config.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    /**
     * Static, so the server created by the first setUp serves every later test in the class.
     */
    private static StubServer server;

    /**
     * Synchronized because listener callbacks can add to it from another thread while the test
     * thread reads it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new StubServer(0);
        }
        // Only ccn, fixed_server and global_game_id are loaded, so every other param is absent,
        // and fixed_server pins the frame to the test server.
        SdkConfig.getInstance().load(new ByteArrayInputStream(("ccn=test\nfixed_server=" + server.url()
                + "\nglobal_game_id=1001\n").getBytes(StandardCharsets.UTF_8)));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 20 ms looper time plus 20 ms of sleep, about 4 s; it returns without
        // error on timeout, so callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** A channel that does nothing, where only the frame's own part of a job is under test. */
    private static void installSilentChannel() {
        SdkManager.getInstance().setChannelApi((IFactoryBase) silent(IFactoryBase.class));
    }

    /**
     * Each method answers by its declared return type: another silent proxy for an interface,
     * false for boolean, and null otherwise. Chained calls such as getPay().pay(...) therefore do
     * nothing instead of throwing.
     */
    private static Object silent(Class<?> type) {
        return Proxy.newProxyInstance(FrameRulesTest.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                method.getReturnType().isInterface() ? silent(method.getReturnType())
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    private static RoleInfo role() {
        // Only the role and server ids are set; every other field keeps RoleInfo's default.
        RoleInfo role = new RoleInfo();
        role.setRoleId("r1");
        role.setServerId("s1");
        return role;
    }

    private static void click(Dialog dialog, String id) {
        // The view id is looked up by resource name at run time, so names such as
        // hu_dialog_confirm must exist in the SDK's resources.
        dialog.findViewById(ResourceUtils.getId(dialog.getContext(), id)).performClick();
    }

    /** A clipboard bind command read at resume, then the game's login: the bind dialog asks. */
    private UserInfo loginWithClipboardBind(String data) throws Exception {
        // The silent channel makes the channel side of the role submit and the login do nothing.
        installSilentChannel();
        RalsaTec.getInstance().submitRoleInfo(activity, role(), 1);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText("cmd", "usdk-3d4f25a6c633a2122dc6aed0565ac0d0://h5bind?data=" + data));
        // The clipboard is read at resume, so the clip has to be set before this call.
        RalsaTec.getInstance().onResume(activity);
        UserInfo user = new UserInfo();
        user.setUid("u1");
        user.setToken("t1");
        // The login listener is silent; the helper waits only for the bind dialog to appear.
        RalsaTec.huLogin(activity, user, (ILoginListener) silent(ILoginListener.class));
        await(() -> ShadowDialog.getLatestDialog() instanceof RoleBindDialog);
        // Returned so a test can log the same user in again.
        return user;
    }

    @Test
    public void aClipboardBindCommandBindsTheChosenRoleAfterLogin() throws Exception {
        loginWithClipboardBind("kf-1");
        // Confirming the bind dialog opens the role chooser, and confirming that one binds the
        // role and shows a toast.
        click(ShadowDialog.getLatestDialog(), "hu_dialog_confirm");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChooseRoleDialog);
        click(ShadowDialog.getLatestDialog(), "hu_dialog_confirm");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Role bound", ShadowToast.getTextOfLatestToast());
        // Resets the channel so later tests do not inherit the silent proxy.
        SdkManager.getInstance().setChannelApi(null);
    }

    @Test
    public void aDeclinedClipboardBindIsNotAskedAgainAtTheNextLogin() throws Exception {
        UserInfo user = loginWithClipboardBind("kf-2");
        // Declining the bind closes the only dialog this test has shown so far.
        click(ShadowDialog.getLatestDialog(), "hu_dialog_cancel");
        final List<String> logins = new ArrayList<>();
        // This listener records method names, so any callback, success or failure, ends the wait.
        RalsaTec.huLogin(activity, user, (ILoginListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ILoginListener.class}, (proxy, method, args) -> logins.add(method.getName())));
        await(() -> !logins.isEmpty());
        // One more idle lets a dialog posted right after the callback be shown before the count.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first bind dialog was ever shown; the declined command opened no second one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        SdkManager.getInstance().setChannelApi(null);
    }

    @Test
    public void shippedConfigLoadsAndAnAbsentParamIsEmpty() {
        // Loads the shipped asset, replacing the minimal config from setUp.
        SdkConfig.getInstance().load(RuntimeEnvironment.getApplication());
        assertEquals("heroglobal", RalsaTec.getInstance().getCcn());
        assertEquals("1001", RalsaTec.getInstance().getCustomParams("global_game_id"));
        // A key absent from the config reads as an empty string, not null.
        assertEquals("", RalsaTec.getInstance().getCustomParams("global_tiktok_client_key"));
        assertFalse(RalsaTec.getInstance().isPureVersion());
    }

    @Test
    public void theFixedServerIsTheOnlyServer() {
        DomainHandle domains = new DomainHandle();
        // With fixed_server set, the list holds exactly that one URL.
        domains.ensureInit();
        assertEquals(Collections.singletonList(server.url()), domains.getHuServerList());
    }

    @Test
    public void payHandsTheChannelThePriceTablesAmountInCents() throws Exception {
        final List<OrderInfo> paid = Collections.synchronizedList(new ArrayList<>());
        IPayBase pay = new IPayBase() {
            @Override
            public void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo) {
                paid.add(orderInfo);
            }

            @Override
            public String getChannelPayParams() {
                return "";
            }
        };
        // getPay returns the recording IPayBase, and every other channel method answers null.
        SdkManager.getInstance().setChannelApi((IFactoryBase) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IFactoryBase.class}, (proxy, method, args) -> method.getName().equals("getPay") ? pay : null));
        RalsaTec.getInstance().setPayListener(new IPayListener() {
            public void onSuccess(String orderId, String cpOrderId, String extraParams) {
                events.add("success");
            }

            public void onFailed(String cpOrderId, String msg) {
                events.add("failed " + cpOrderId + " " + msg);
            }

            public void onCancel(String cpOrderId) {
                events.add("cancel");
            }
        });
        OrderInfo known = new OrderInfo();
        known.setCpOrderId("cp2");
        // gem_60 is in the price table, and the order sets no amount of its own.
        known.setGoodsId("gem_60");
        // The channel may be called on another thread, so paid is synchronized and the test waits
        // for it to fill.
        PayCompat.pay(activity, known, new RoleInfo());
        await(() -> !paid.isEmpty());
        // 99 cents is the price table's amount for gem_60, written into the order before it
        // reaches the channel.
        assertEquals(99, paid.get(0).getAmount());
        // No pay listener callback fired on the way to the channel.
        assertTrue(events.isEmpty());
        SdkManager.getInstance().setChannelApi(null);
    }

    @Test
    public void huLoginHandsOnTheUserThatTheBackendChecked() throws Exception {
        final List<UserInfo> users = new ArrayList<>();
        ILoginListener listener = new ILoginListener() {
            public void onSuccess(UserInfo userInfo) {
                users.add(userInfo);
            }

            public void onFailed(String msg) {
                events.add("failed " + msg);
            }

            public void onCancel() {
                events.add("cancel");
            }
        };
        UserInfo channelUser = new UserInfo();
        channelUser.setUid("u1");
        channelUser.setToken("channel-token");
        // The first user carries a channel token; the second has none and must fail the backend
        // check.
        RalsaTec.huLogin(activity, channelUser, listener);
        UserInfo noToken = new UserInfo();
        noToken.setUid("u2");
        RalsaTec.huLogin(activity, noToken, listener);
        // Each login ends in one callback, so the wait ends when the successes and failures add up
        // to 2.
        await(() -> users.size() + events.size() == 2);
        assertEquals("u1", users.get(0).getUid());
        // The user handed on holds the token the backend issued, not the channel's.
        assertFalse("channel-token".equals(users.get(0).getToken()));
        // The frame keeps that same checked user as its current user.
        assertEquals(users.get(0), RalsaTec.getInstance().getUserInfo());
        assertEquals(Collections.singletonList("failed no channel user to check"), events);
    }

    @Test
    public void blocModulesComeFromTheBlocConfig() throws Exception {
        BlocManager bloc = BlocManager.getInstance();
        bloc.setServerUrl(new String[]{server.url()});
        bloc.initBlocSdk(activity);
        // The module config arrives asynchronously after initBlocSdk.
        await(() -> bloc.isActivityAvailable(activity));
        assertTrue(bloc.isActivityAvailable(activity));
        assertTrue(bloc.isShowRedPot(activity, "community"));
        bloc.showEntrance(activity, "community", "x");
        // The community red dot shows until that entrance is opened once, and opening it clears
        // the dot.
        assertFalse(bloc.isShowRedPot(activity, "community"));
        // Reset so later tests start without this server URL.
        bloc.setServerUrl(null);
    }
}
