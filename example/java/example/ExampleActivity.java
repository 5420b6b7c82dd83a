/*
 * Builds one scrolling screen of buttons that drive the game SDK facade, the bloc SDK and the
 * global SDK's direct calls, and prints every listener answer to standard output and to a text
 * view under the buttons. onCreate registers all facade listeners and calls sdk.onCreate before
 * any button exists, so each later facade call already has a listener for its result. Every
 * lifecycle override calls super first and then passes the same event to the facade. Two fields
 * carry state between buttons: orderCount numbers orders for both pay paths, and boundEmail takes
 * the bound address from the send-code button to the unbind button.
 */
package example;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsatec.bean.ShareInfo;
import com.ralsatec.bean.UserInfo;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.bean.SkuDetailBean;
import com.ralsatec.global.listener.ISkuDetailsListener;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.listener.IAccountDeleteListener;
import com.ralsatec.listener.IAccountUnCancellationListener;
import com.ralsatec.listener.IExitListener;
import com.ralsatec.listener.IExtendListener;
import com.ralsatec.listener.IGlobalIDListener;
import com.ralsatec.listener.IInitListener;
import com.ralsatec.listener.IKickListener;
import com.ralsatec.listener.ILoginListener;
import com.ralsatec.listener.ILogoutListener;
import com.ralsatec.listener.IPayListener;
import com.ralsatec.listener.IResultListener;
import com.ralsatec.listener.IShareListener;
import com.taptap.payment.sdk.activity.OrderActivity;
import com.torsato.BlocSdk;
import com.torsato.TorsaTo;
import com.torsato.bean.OrderInfo;
import com.torsato.bean.RoleInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The example game: one button for each facade job; every listener callback is printed (standard
 * output and the text at the bottom).
 */
public class ExampleActivity extends Activity {
    /**
     * Both are singletons fetched once, so every button and lifecycle call acts on the same
     * instances.
     */
    private final TorsaTo sdk = TorsaTo.getInstance();
    private final BlocSdk bloc = BlocSdk.getInstance();
    private LinearLayout buttons;
    private TextView log;
    /**
     * Incremented before each use, so the first order of an activity instance is "cp1". Both pay()
     * and the xsolla button read it, so their cp ids do not repeat within one instance.
     */
    private int orderCount;
    /**
     * Stays null until the send-unbind-code button parses a bind state. The unbind button passes
     * whatever it holds at tap time, null included.
     */
    private String boundEmail;

    /**
     * Needs log to be set. onCreate creates it before registering any listener, so a callback that
     * arrived earlier would throw a NullPointerException.
     */
    void print(String line) {
        System.out.println("[game] " + line);
        log.append(line + "\n");
    }

    /**
     * The same listener shape serves three facade slots. Only the name prefix differs, so the log
     * shows which one answered, e.g. "switchAccount onCancel".
     */
    private ILoginListener login(final String name) {
        return new ILoginListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                print(name + " onSuccess uid=" + userInfo.getUid() + " token=" + userInfo.getToken() + " type=" + userInfo.getLoginType());
            }

            @Override
            public void onFailed(String msg) {
                print(name + " onFailed " + msg);
            }

            @Override
            public void onCancel() {
                print(name + " onCancel");
            }
        };
    }

    /**
     * One listener is shared by the facade share, the system share and shareImage. The platform
     * int is printed as received.
     */
    private final IShareListener shareListener = new IShareListener() {
        @Override
        public void onShareSucceed(int platform) {
            print("share onShareSucceed " + platform);
        }

        @Override
        public void onShareFailed(int platform, String msg) {
            print("share onShareFailed " + platform + " " + msg);
        }

        @Override
        public void onShareCancel(int platform) {
            print("share onShareCancel " + platform);
        }
    };

    /**
     * Registers each facade listener once. onCreate calls it before sdk.onCreate, so the listeners
     * are in place before the facade is created.
     */
    private void setListeners() {
        sdk.setInitListener(new IInitListener() {
            public void onSuccess() { print("init onSuccess"); }
            public void onFailed(String msg) { print("init onFailed " + msg); }
        });
        sdk.setExitListener(new IExitListener() {
            public void onSuccess() { print("exit onSuccess"); }
            public void onFailed(String msg) { print("exit onFailed " + msg); }
        });
        sdk.setLoginListener(login("login"));
        sdk.setSwitchAccountListener(login("switchAccount"));
        sdk.setPreTokenListener(login("preToken"));
        sdk.setLogoutListener(new ILogoutListener() {
            public void onSuccess() { print("logout onSuccess"); }
            public void onFailed(String msg) { print("logout onFailed " + msg); }
        });
        sdk.setPayListener(new IPayListener() {
            public void onSuccess(String orderId, String cpOrderId, String extraParams) {
                print("pay onSuccess order=" + orderId + " cp=" + cpOrderId + " extra=" + extraParams);
            }
            public void onFailed(String cpOrderId, String msg) { print("pay onFailed cp=" + cpOrderId + " " + msg); }
            public void onCancel(String cpOrderId) { print("pay onCancel cp=" + cpOrderId); }
        });
        sdk.setKickListener(new IKickListener() {
            public void onKick(int code, String msg) { print("kick onKick " + code + " " + msg); }
        });
        sdk.setAccountDeleteListener(new IAccountDeleteListener() {
            public void onSuccess() { print("accountDelete onSuccess"); }
            public void onCancel() { print("accountDelete onCancel"); }
        });
        sdk.setExtendListener(new IExtendListener() {
            public void onSuc(int type, Bundle extraData) { print("extend onSuc " + type + " " + extraData); }
            public void onFail(int type, String msg) { print("extend onFail " + type + " " + msg); }
        });
        sdk.setAccountUnCancellationListener(new IAccountUnCancellationListener() {
            public void onSuccess() { print("accountUnCancellation onSuccess"); }
            public void onFailed(String msg) { print("accountUnCancellation onFailed " + msg); }
        });
        // The answer Intent may be null here. The ternary prints null instead of calling getExtras
        // on it.
        sdk.setGlobalBindStateListener(data -> print("globalBindState onResult " + (data == null ? null : data.getExtras())));
    }

    /**
     * Buttons are appended in call order, so the screen lists them in the order onCreate creates
     * them.
     */
    private void button(String text, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(action);
        buttons.addView(button);
    }

    /**
     * Each call returns a new RoleInfo with the same fixed values. Submit role, both pay paths and
     * xsolla pay therefore all report role r1 on server s1.
     */
    private RoleInfo role() {
        RoleInfo role = new RoleInfo();
        role.setRoleId("r1");
        role.setRoleName("Hero");
        role.setRoleLevel("10");
        role.setVipLevel("1");
        role.setServerId("s1");
        role.setServerName("Server 1");
        return role;
    }

    /**
     * A second tap gives cp id "cp2" and extra "extra2". The goods name repeats the id, and "pay
     * unknown" sends no_such_goods through the same path.
     */
    private void pay(String goodsId) {
        OrderInfo order = new OrderInfo();
        order.setCpOrderId("cp" + (++orderCount));
        order.setGoodsId(goodsId);
        order.setGoodsName(goodsId);
        order.setExtraParams("extra" + orderCount);
        order.setCallbackUrl("http://127.0.0.1:18080/game/notify");
        sdk.pay(this, order, role());
    }

    /**
     * Returns a new object each call. shareImage can set type 2 on its copy while the plain share
     * buttons keep type 1.
     */
    private ShareInfo shareInfo() {
        ShareInfo info = new ShareInfo();
        info.setTitle("Example game");
        info.setText("Play with me");
        info.setUrl("https://example.com/game");
        info.setType(1);
        return info;
    }

    /** A picture the game saved (here a plain one) shared as an image (type 2) by its file path. */
    private void shareImage() {
        // The same cache file is overwritten on every tap.
        File file = new File(getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64x64 bitmap. PNG is lossless, so the quality argument of 100 has no effect
            // on the output.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            print("share image " + e);
        }
        ShareInfo info = shareInfo();
        info.setType(2);
        info.setImagePath(file.getPath());
        // The same extend call and arguments as the "share" button; only the ShareInfo differs.
        sdk.callExtendApiNew(1007, this, 30002, info, shareListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(buttons);
        setContentView(scroll);
        // Created here but added to the layout only at the end of onCreate, so it sits under every
        // button.
        log = new TextView(this);
        setListeners();
        // Runs after the listeners are set and before the buttons are built.
        sdk.onCreate(this);

        button("init", v -> sdk.init(this));
        button("login", v -> sdk.login(this));
        // The value callExtendApi returns is printed at once. Each button passes its number as it
        // stands.
        button("switch account", v -> print("callExtendApi 3 " + sdk.callExtendApi(this, 3)));
        button("logout", v -> sdk.logout(this));
        button("submit role", v -> sdk.submitRoleInfo(this, role(), 1));
        button("pay gem_60", v -> pay("gem_60"));
        button("pay unknown", v -> pay("no_such_goods"));
        // the TapTap pay library's order history, a screen of its own that the host game opens
        button("order history", v -> startActivity(new Intent(this, OrderActivity.class)));
        button("exit", v -> {
            // When the facade reports no exit dialog of its own, only a note is printed. exit is
            // called in either case.
            if (!sdk.isChannelHasExitDialog()) {
                print("exit: the game asks the player itself");
            }
            sdk.exit(this);
        });
        button("delete account", v -> print("callExtendApi 18 " + sdk.callExtendApi(this, 18)));
        button("undo deletion", v -> print("callExtendApi 19 " + sdk.callExtendApi(this, 19)));
        button("bind account", v -> print("callExtendApi 21 " + sdk.callExtendApi(this, 21)));
        button("customer service", v -> print("callExtendApi 15 " + sdk.callExtendApi(this, 15)));
        button("query ticket", v -> print("callExtendApi 17 " + sdk.callExtendApi(this, 17)));
        button("upload issues", v -> print("callExtendApi 20 " + sdk.callExtendApi(this, 20)));
        // Each listener is shared by two buttons below, so the log line does not tell which of the
        // pair answered.
        IResultListener idListener = id -> print("id onRet " + id);
        IGlobalIDListener localIdListener = (first, second) -> print("local id onResult " + first + " " + second);
        button("gaid", v -> sdk.callExtendApiNew(1001, this, idListener));
        button("app set id", v -> sdk.callExtendApiNew(1002, this, idListener));
        button("gaid local", v -> sdk.callExtendApiNew(1003, this, localIdListener));
        button("app set id local", v -> sdk.callExtendApiNew(1004, this, localIdListener));
        button("install referrer", v -> {
            // The call writes into the builder passed to it. It is printed right after the call
            // returns, so it shows only what was appended by then.
            StringBuilder referrer = new StringBuilder();
            sdk.callExtendApiNew(1005, this, referrer);
            print("install referrer " + referrer);
        });
        button("language", v -> sdk.callExtendApiNew(1006, this, Integer.valueOf(1)));
        button("share", v -> sdk.callExtendApiNew(1007, this, 30002, shareInfo(), shareListener));
        button("system share", v -> bloc.share(this, shareInfo(), true, 0, shareListener));
        button("share image", v -> shareImage());
        button("version", v -> print("version " + sdk.getChannelVersion() + " bloc " + bloc.getVersionDesc()));
        button("bloc init", v -> bloc.initBlocSdk(this));
        button("bloc modules", v -> print("bloc club " + bloc.isClubAvailable(this) + " activity " + bloc.isActivityAvailable(this)
                + " strategy " + bloc.isStrategyAvailable(this) + " match " + bloc.isMatchAvailable(this)
                + " minGame " + bloc.isMinGameAvailable(this)));
        button("bloc activity", v -> bloc.showActivity(this));
        button("bloc entrance", v -> {
            print("entrance community show=" + bloc.isShowEntrance(this, "community") + " red=" + bloc.isShowRedPot(this, "community"));
            bloc.showEntrance(this, "community", "from_example");
        });
        button("float view", v -> {
            // In this button the float view is initialised before it is shown. The three zeros are
            // passed as given.
            bloc.initFloatView(this, 0, 0, 0);
            bloc.showFloatView(this);
        });
        button("hide float", v -> bloc.hideFloatView(this));
        button("bind phone float", v -> bloc.showBindPhoneFloat(this));
        button("bloc server", v -> {
            // Each tap flips the debug mode. The server list and the mode are read after the flip.
            bloc.setBlocDebugMode(!bloc.getBlocDebugMode());
            print("bloc server " + String.join(",", bloc.getServerUrl()) + " debug " + bloc.getBlocDebugMode());
        });
        // Builds a VIEW intent with scheme example and host cnmall. Its baseUrl is the Base64 of a
        // local page address; NO_WRAP keeps a line break out of the query value. Calling
        // onNewIntent directly takes the same path as a delivered intent, through to
        // sdk.onNewIntent.
        button("deep link", v -> onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("example://cnmall?baseUrl="
                + Base64.encodeToString("http://127.0.0.1:18080/bloc/page/mall".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)))));
        // Puts the command text on the clipboard, then calls sdk.onResume directly, as a return to
        // the game would, without a real pause and resume.
        button("clipboard bind", v -> {
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("cmd",
                    "usdk-3d4f25a6c633a2122dc6aed0565ac0d0://h5bind?data=kf-session-1"));
            print("a web page copied a bind command; back in the game:");
            sdk.onResume(this);
        });
        // the global SDK's one-tap login (the last account, else a guest), which the facade doesn't offer
        button("quick login", v -> SDKManager.quickLogin(this, data -> print("quickLogin state=" + data.getIntExtra("state", -1)
                + " uid=" + data.getStringExtra("uid") + " type=" + data.getIntExtra("userType", -1) + " msg=" + data.getStringExtra("msg"))));
        // the global SDK's e-mail bind, which a guest reaches as "relate account"; the facade has no way to it
        button("relate account", v -> SDKManager.startEmailBind(this, data -> print("relate account onResult " + data.getExtras())));
        // the e-mail unbind, which the account centre doesn't start: a code to the bound address, then the code typed
        // here is verified, and its token unbinds
        button("send unbind code", v -> SDKManager.getBindState(this, data -> {
            try {
                // Reads the bound address from the bindState JSON. A missing extra, bad JSON or a
                // missing key prints the extras and returns, so no code is sent and boundEmail
                // keeps its earlier value.
                boundEmail = new JSONObject(data.getStringExtra("bindState")).getString("mailNickName");
            } catch (Exception e) {
                print("getBindState onResult " + data.getExtras());
                return;
            }
            // The 3 is passed as it stands. The address printed on success is the field's current
            // value.
            SDKManager.sendCode(this, boundEmail, 3, new IStatusListener() {
                public void onSuccess() { print("sendCode onSuccess " + boundEmail); }
                public void onFailed(String msg) { print("sendCode onFailed " + msg); }
            });
        }));
        // The android.R.id.edit id gives the field the resource name "edit", which the runner's
        // type command looks up by id name.
        EditText code = new EditText(this);
        code.setId(android.R.id.edit);
        code.setHint("e-mail code");
        buttons.addView(code);
        // The typed code is read at tap time. The unbind runs only when the verify answer's state
        // is 0, and it passes the krd_data extra from that answer.
        button("unbind e-mail", v -> SDKManager.emailVerify(this, boundEmail, code.getText().toString(), data -> {
            print("emailVerify onResult " + data.getExtras());
            if (data.getIntExtra("state", -1) == 0) {
                SDKManager.unBindWithEmail(this, boundEmail, data.getStringExtra("krd_data"),
                        result -> print("unBindWithEmail onResult " + result.getExtras()));
            }
        }));
        // more of the global SDK's calls that the facade doesn't offer; the login without pages (the SDK's no-page
        // switch) keeps a provider account that the server doesn't know (state 2), which "register account" registers
        button("login without page", v -> SDKManager.switchAccount(this, ThirdChannel.FB.getValueInt(),
                data -> print("switchAccount onResult " + data.getExtras())));
        // Like the buttons below it, this prints the answer's extras as received.
        button("register account", v -> SDKManager.registerAccount(this, data -> print("registerAccount onResult " + data.getExtras())));
        button("reset all accounts", v -> SDKManager.resetAllAccountWithSuccess(this, data -> print("resetAllAccount onResult " + data.getExtras())));
        button("bind state", v -> SDKManager.getBindState(this, data -> print("getBindState onResult " + data.getExtras())));
        button("check bind status", v -> SDKManager.checkBindStatus(this, data -> print("checkBindStatus onResult " + data.getExtras())));
        // The Bundle carries the same goods id and role values as the facade pay. Its cpOrder
        // draws on the shared counter, so a facade pay followed by this one gives cp1 then cp2.
        button("xsolla pay", v -> {
            Bundle order = new Bundle();
            order.putString("goodsId", "gem_60");
            order.putString("cpOrder", "cp" + (++orderCount));
            RoleInfo role = role();
            order.putString("roleId", role.getRoleId());
            order.putString("roleName", role.getRoleName());
            order.putString("serverId", role.getServerId());
            order.putString("serverName", role.getServerName());
            // no listener: the store page answers the player
            SDKManager.startXsollaPay(this, order, false);
        });
        // Asks for two goods ids at once. The list returned on success is printed with its own
        // toString.
        button("sku details", v -> SDKManager.getSkuDetailsList(this, Arrays.asList("gem_60", "gem_300"), new ISkuDetailsListener() {
            public void onSuccess(List<SkuDetailBean> skuDetails) { print("skuDetails onSuccess " + skuDetails); }
            public void onFailed(String msg) { print("skuDetails onFailed " + msg); }
        }));
        // Added last, so the log sits under every button in the scroll view.
        buttons.addView(log);
    }

    /**
     * Each lifecycle override below calls super before the facade, so the facade sees an activity
     * that has already completed the step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sdk.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdk.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sdk.onDestroy(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdk.onRestart(this);
    }

    /**
     * Also reached from the deep-link button, which calls it with an intent built in place.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdk.onNewIntent(this, intent);
    }

    /**
     * Passes every activity result to the facade, whatever the request code, so screens the SDK
     * starts for a result can deliver it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdk.onActivityResult(this, requestCode, resultCode, data);
    }
}
