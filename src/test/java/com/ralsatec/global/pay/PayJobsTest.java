/*
 * Runs the global pay flow under Robolectric against the shared stub server, from SDKManager's pay
 * entry points to the listener that collects result Intents. Before each test the SDK is pointed
 * at that server and a guest login is set; the login itself runs once and is then reused. Each
 * test then drives the pay page through its views, dialogs and web view bridges, or calls the
 * stub's pay URLs over HTTP, and checks the "state" and "order" extras the listener received.
 * System properties steer what the stub offers, and each test that sets one clears it in a finally
 * block.
 */
package com.ralsatec.global.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralsatec.global.Config;
import com.ralsatec.global.HgActivity;
import com.ralsatec.global.OrderInfo;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.bean.SkuDetailBean;
import com.ralsatec.global.cache.LastPayTypePrefs;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.ISkuDetailsListener;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.net.CdnServerManager;
import com.ralsatec.global.net.HttpManager;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.PayCancelTipDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubserver.StubServer;

/** The global pay flow against the stand-in server: SDKManager.startPay to the pay listener. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    private static StubServer server;
    /**
     * Static, so the tourist login runs only while this is still null; later tests in the class
     * reuse the stored result.
     */
    private static LoginResult guest;
    private Activity game;
    /**
     * Filled through the results::add listener given to SDKManager.startPay. The tests expect
     * state 0 after a paid order, -1 after the retention tip's cancel and -2 after the help
     * dialog.
     */
    private final List<Intent> results = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
        // Registers product code p1 with key k1, the pair that logIn puts into the SDK Config.
        server.addProduct("p1", "k1");
    }


    /**
     * Polls up to 200 times, idling the main looper and sleeping 50 ms each round, so it gives up
     * after about ten seconds. It never fails by itself; the assertion after each call does. The
     * final idle runs tasks posted while the condition became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void logIn() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Config config = new Config().setGameId("1001").setProductCode("p1").setProductKey("k1")
                .setUrlServer(new String[]{server.url() + StubServer.SDK_PREFIX});
        SDKManager.init(game, config);
        // an earlier test may have started the SDK against its own server: point it at this one
        Global.getInstance().getConfig().setGameId("1001").setProductCode("p1").setProductKey("k1")
                .setUrlServer(new String[]{server.url() + StubServer.SDK_PREFIX});
        // Empties the server list held by HttpManager's host resolver, reached by reflection, so
        // no list kept from an earlier test stays in it.
        Field resolver = HttpManager.class.getDeclaredField("hostResolver");
        resolver.setAccessible(true);
        Field servers = CdnServerManager.class.getDeclaredField("servers");
        servers.setAccessible(true);
        ((List<?>) servers.get(resolver.get(HttpManager.getInstance()))).clear();
        if (guest == null) {
            // A one-slot array, so the anonymous listener can hand its result out to the await
            // below.
            LoginResult[] login = new LoginResult[1];
            AccountApi.getInstance().touristLogin(game, new HashMap<>(), new OnLoginListener() {
                @Override
                public void onLoginSucceed(ThirdChannel channel, com.ralsatec.global.third.domain.LoginResult result) {
                    // The channel's result carries the SDK's own LoginResult under the
                    // "login_result" extra.
                    login[0] = (LoginResult) result.getExtra("login_result");
                }

                @Override
                public void onLoginCancel(ThirdChannel channel) {
                }

                @Override
                public void onLoginFailed(ThirdChannel channel, String msg) {
                }
            });
            await(() -> login[0] != null);
            assertNotNull("guest login at the stand-in", login[0]);
            guest = login[0];
        }
        // Set on every test, since the pay flow runs for the player held in Global.
        Global.getInstance().setLoginResult(guest);
    }

    /**
     * The SDK only asks the game activity to start the pay page, and Robolectric records that
     * request without launching it. So after idling, the next started Intent is taken and
     * HgActivity is built and set up from it by hand. The cp order is always "cp1".
     */
    private HgActivity startPay(String goodsId) throws Exception {
        OrderInfo order = new OrderInfo().setGoodsId(goodsId).setCpOrder("cp1");
        SDKManager.startPay(game, order, results::add);
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(game).getNextStartedActivity();
        assertNotNull("pay page started", page);
        ActivityController<HgActivity> controller = Robolectric.buildActivity(HgActivity.class, page).setup();
        return controller.get();
    }

    private static View find(View root, String text) {
        // Depth-first search for a TextView whose text equals the string exactly. It returns the
        // first match in child order, or null if none matches.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void nativeListOrdersAtGoogleAndTheUnpaidStoreEndsThePay() throws Exception {
        HgActivity page = startPay("gem_60");
        View root = page.getWindow().getDecorView();
        await(() -> find(root, "Google Play") != null);
        assertNotNull("the pay list shows the channels", find(root, "Google Play"));
        ((View) find(root, "Google Play").getParent()).performClick();
        page.findViewById(com.ralsatec.global.R.id.commit).performClick();
        // the billing stand-in is unavailable: the Google page offers its help dialog, then ends the pay
        await(() -> shown(com.ralsatec.global.ui.dialog.PayFailedHelpDialog.class) != null);
        shown(com.ralsatec.global.ui.dialog.PayFailedHelpDialog.class).findViewById(com.ralsatec.global.R.id.btn_confirm).performClick();
        await(() -> !results.isEmpty());
        assertEquals(1, results.size());
        assertEquals(-2, results.get(0).getIntExtra("state", 0));
    }

    @Test
    public void leavingThePayListOffersTheRetentionTipThenCancels() throws Exception {
        HgActivity page = startPay("gem_60");
        await(() -> find(page.getWindow().getDecorView(), "Google Play") != null);
        page.onBackPressed();
        await(() -> shown(PayCancelTipDialog.class) != null);
        assertNotNull("retention tip", shown(PayCancelTipDialog.class));
        shown(PayCancelTipDialog.class).findViewById(com.ralsatec.global.R.id.btn_cancel).performClick();
        await(() -> !results.isEmpty());
        // The default -9 makes a missing "state" extra fail this check instead of passing as -1.
        assertEquals(-1, results.get(0).getIntExtra("state", -9));
    }

    /**
     * Dismissed dialogs stay in ShadowDialog's shown list, so isShowing picks one still on screen.
     * It returns the first match or null.
     */
    private static android.app.Dialog shown(Class<?> type) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void myCardWebOrderIsPaidOnItsPageAndTheCallbackUrlEndsThePay() throws Exception {
        // The channel value the stub offers for this test. It is cleared in finally so it cannot
        // leak into other tests even when startPay fails.
        System.setProperty("stub.pay.channels", "46");
        HgActivity page;
        try {
            page = startPay("gem_300");
            await(() -> page.getWindow().getDecorView().findViewById(com.ralsatec.global.R.id.webview) != null);
        } finally {
            System.clearProperty("stub.pay.channels");
        }
        WebView web = page.getWindow().getDecorView().findViewById(com.ralsatec.global.R.id.webview);
        String orderUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(orderUrl, orderUrl.startsWith(server.url() + "pay/web?hgOrderNum="));
        // the player pays on the order page, which sends the browser on to the order's callback URL
        HttpURLConnection pay = (HttpURLConnection) new URL(orderUrl.replace("pay/web?", "pay/web/pay?")).openConnection();
        pay.setInstanceFollowRedirects(false);
        assertEquals(302, pay.getResponseCode());
        String callback = pay.getHeaderField("Location");
        // Hands the callback to the page's WebViewClient as the web view would. True means the
        // client took over the load, and that ends the pay.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        await(() -> !results.isEmpty());
        assertEquals(0, results.get(0).getIntExtra("state", -9));
        // Takes everything after the first '=', so the order extra must equal the whole query
        // value. For example ".../pay/web?hgOrderNum=A1" expects "A1".
        assertEquals(orderUrl.substring(orderUrl.indexOf('=') + 1), results.get(0).getStringExtra("order"));
    }

    private static WebView webIn(View root) {
        if (root instanceof WebView) {
            return (WebView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                WebView found = webIn(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void webListPicksAWebPayOrderThatIsCheckedWhenItsPageCloses() throws Exception {
        System.setProperty("stub.pay.mode", "web");
        HgActivity page;
        try {
            page = startPay("gem_980");
            await(() -> webIn(page.getWindow().getDecorView()) != null);
        } finally {
            System.clearProperty("stub.pay.mode");
        }
        WebView list = webIn(page.getWindow().getDecorView());
        // Reads Robolectric's private map of objects added with addJavascriptInterface, keyed by
        // the name the page registered them under.
        Field field = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
        field.setAccessible(true);
        Object invokeSdkMethod = ((Map<String, Object>) field.get(shadowOf(list))).get("__j000_invoke_func_invokeSdkMethod");
        assertNotNull("the page's bridge", invokeSdkMethod);
        // the page's script hands on the player's choice: the list's web pay item
        String item = "{\"payId\":20,\"propId\":1,\"propName\":\"gem_980\",\"goodsId\":\"gem_980\",\"price\":14.99,"
                + "\"currency\":\"USD\",\"showOnWifi\":1,\"webPayType\":true,\"paySubType\":\"card\",\"payAlias\":\"Web pay\","
                + "\"regionCode\":\"US\",\"sort\":20,\"payConfId\":20}";
        // Calls the bridge object's task method reflectively, as the page's script would, with "1"
        // as the first argument and the JSON message as the second.
        invokeSdkMethod.getClass().getMethod("task", String.class, String.class).invoke(invokeSdkMethod, "1",
                "{\"method_name\":\"pay_detail\",\"params\":{\"payItem\":" + item + "}}");
        // The pick opens a web dialog. The test waits until the dialog shows and its web view
        // exists before reading the loaded URL.
        await(() -> shown(com.ralsatec.global.ui.dialog.MorePayWebDialog.class) != null && webIn(shown(com.ralsatec.global.ui.dialog.MorePayWebDialog.class).getWindow().getDecorView()) != null);
        String orderUrl = shadowOf(webIn(shown(com.ralsatec.global.ui.dialog.MorePayWebDialog.class).getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(orderUrl, orderUrl.startsWith(server.url() + "pay/web?hgOrderNum="));
        // The chosen item's payId 20 is saved as the last pay type.
        assertEquals(20, LastPayTypePrefs.loadLastPayType(game).getPayType());
        // the player pays on the page, then closes it: the order's status decides
        ((HttpURLConnection) new URL(orderUrl.replace("pay/web?", "pay/web/pay?")).openConnection()).getResponseCode();
        // Closing the dialog makes the SDK check the order, which is now paid, so the listener
        // gets state 0.
        shown(com.ralsatec.global.ui.dialog.MorePayWebDialog.class).onBackPressed();
        await(() -> !results.isEmpty());
        assertEquals(0, results.get(0).getIntExtra("state", -9));
    }

    @Test
    public void xsollaStorePageIsCheckedWhenThePlayerClosesIt() throws Exception {
        android.os.Bundle role = new android.os.Bundle();
        role.putString("goodsId", "gem_60");
        role.putString("roleId", "r1");
        role.putString("roleName", "Hero");
        role.putString("serverId", "s1");
        // Starts the store pay with the role bundle. As with startPay, the host activity has to be
        // built from the started Intent.
        SDKManager.startXsollaPay(game, role, false);
        shadowOf(Looper.getMainLooper()).idle();
        HgActivity host = Robolectric.buildActivity(HgActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        Class<?> storePage = com.ralsatec.global.ui.dialog.XsollaWebDialog.class;
        await(() -> shown(storePage) != null && webIn(shown(storePage).getWindow().getDecorView()) != null);
        android.app.Dialog page = shown(storePage);
        String storeUrl = shadowOf(webIn(page.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(storeUrl, storeUrl.startsWith(server.url() + "pay/web?hgOrderNum="));
        // the player pays on the store page and closes it: the paid order ends the page without the retention tip
        ((HttpURLConnection) new URL(storeUrl.replace("pay/web?", "pay/web/pay?")).openConnection()).getResponseCode();
        page.findViewById(com.ralsatec.global.R.id.img_close).performClick();
        await(() -> !page.isShowing());
        // Both must hold: the store dialog is gone and its host activity is finishing.
        assertTrue("store page closed", !page.isShowing() && host.isFinishing());
        // A paid order closes without the retention tip.
        assertEquals(null, shown(PayCancelTipDialog.class));
    }

    /** A Play Store that sells every product asked for at 0.99 USD; nothing is owned or bought. */
    private static final class StoreWithProducts extends BillingClient {
        /**
         * One OK result, shared by every callback below.
         */
        private static final BillingResult OK = new BillingResult(BillingClient.BillingResponseCode.OK, "");

        @Override public boolean isReady() { return true; }
        /**
         * Reports setup finished at once, on the calling thread.
         */
        @Override public void startConnection(BillingClientStateListener listener) { listener.onBillingSetupFinished(OK); }
        @Override public void endConnection() { }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            List<ProductDetails> products = new ArrayList<>();
            for (QueryProductDetailsParams.Product p : params.getProductList()) {
                // Prices each requested product at 990000 micros, which is 0.99 USD, titled "T "
                // plus its id.
                products.add(new ProductDetails(p.getProductId(), p.getProductType(), "T " + p.getProductId(), "",
                        new ProductDetails.OneTimePurchaseOfferDetails("$0.99", "USD", 990000), null));
            }
            listener.onProductDetailsResponse(OK, new QueryProductDetailsResult(products));
        }
        @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            listener.onQueryPurchasesResponse(OK, new ArrayList<>());
        }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Every billing flow ends as user-cancelled, so nothing is ever bought.
            return new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "");
        }
        /**
         * Consume and acknowledge never call their listeners.
         */
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) { }
        @Override public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
            listener.onBillingConfigResponse(OK, null);
        }
    }

    @Test
    public void skuDetailsListPairsTheGamesGoodsWithTheStoresProducts() throws Exception {
        // Keeps the unavailable factory so the finally block can put it back.
        Function<PurchasesUpdatedListener, BillingClient> unavailable = BillingClient.standIn;
        BillingClient.standIn = listener -> new StoreWithProducts();
        // the SDK keeps the store connection that it made at init, to the unavailable stand-in
        Field connection = com.ralsatec.global.third.google.ThirdGoogleUtil.class.getDeclaredField("billingClient");
        connection.setAccessible(true);
        // Drops the static client made at init, so the next query builds a new one through the
        // replaced factory. The finally block drops it again so later tests rebuild from the
        // restored factory.
        connection.set(null, null);
        List<SkuDetailBean> skus = new ArrayList<>();
        String[] failure = new String[1];
        try {
            SDKManager.getSkuDetailsList(game, Arrays.asList("gem_60", "gem_300"), new ISkuDetailsListener() {
                @Override
                public void onSuccess(List<SkuDetailBean> list) {
                    skus.addAll(list);
                }

                @Override
                public void onFailed(String msg) {
                    failure[0] = msg;
                }
            });
            // Stops at whichever callback comes first, success with items or failure.
            await(() -> !skus.isEmpty() || failure[0] != null);
        } finally {
            BillingClient.standIn = unavailable;
            connection.set(null, null);
        }
        assertEquals(null, failure[0]);
        assertEquals(2, skus.size());
        assertEquals("gem_60", skus.get(0).getGoogleGoodsId());
        assertEquals("$0.99", skus.get(0).getPrice());
    }
}
