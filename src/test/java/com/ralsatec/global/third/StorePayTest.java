/*
 * Runs a Google Play purchase through ThirdController against a shared StubServer backend. Each
 * test places an order with a signed HTTP call, pays it with whatever BillingClient.standIn
 * builds, and reads the order's status back with the same signed call. The paid case installs
 * PaidPlayStore, an inner class that reports one purchased item at once and records consumed
 * tokens in the test instance's list. The other case keeps the default store, which tearDown
 * restores after every test. The callbacks write into outcome and payResult, and pay polls these
 * while idling the main looper.
 */
package com.ralsatec.global.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ralsatec.global.Config;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.cache.ParamEncoder;
import com.ralsatec.global.domain.OrderResult;
import com.ralsatec.global.third.domain.PayResult;
import com.ralsatec.global.third.interfaces.OnPayListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import stubserver.StubServer;

/** A Google Play purchase is verified at the backend's notify endpoint, then consumed. */
@RunWith(RobolectricTestRunner.class)
public class StorePayTest {
    /**
     * One server for the whole class; it knows product p1 with key k1, the same pair that setUp
     * gives the SDK and that call signs with.
     */
    private static StubServer server;
    /**
     * The BillingClient.standIn value at class load, put back after each test.
     */
    private static final Function<PurchasesUpdatedListener, BillingClient> UNPAID = BillingClient.standIn;

    private Activity activity;
    private String outcome;
    private PayResult payResult;
    /**
     * Filled by PaidPlayStore.consumeAsync; it is an instance field, so each test starts with an
     * empty list.
     */
    private final List<String> consumed = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        server = StubServer.shared();
        server.addProduct("p1", "k1");
    }

    @Before
    public void setUp() {
        // A fresh activity and SDK init for each test, with the SDK's only server URL pointing at
        // the stub's SDK prefix.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKManager.init(activity, new Config().setGameId("1001").setProductCode("p1").setProductKey("k1")
                .setUrlServer(new String[]{server.url() + StubServer.SDK_PREFIX}));
    }

    @After
    public void tearDown() {
        BillingClient.standIn = UNPAID;
    }

    /**
     * Posts to the stub server the way the SDK does. kv holds key, value pairs: ("goodsId",
     * "gem_300", "accessToken", "t1") gives two entries. An odd count throws
     * ArrayIndexOutOfBoundsException, and a key that is not a String throws ClassCastException.
     */
    private static JSONObject call(String path, Object... kv) throws Exception {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put((String) kv[i], kv[i + 1]);
        }
        // The encoded text is used twice, in the digest input and as the data parameter, so the
        // two always agree.
        String data = ParamEncoder.encode(params);
        StringBuilder sign = new StringBuilder();
        // The sign is the MD5 of data=<encoded>&pcode=p1&timestamp=1 followed by &k1, the product
        // key, written as lowercase hex. Masking with 0xff turns a byte such as -1 into 255,
        // printed as ff, so every byte takes exactly two digits.
        for (byte b : MessageDigest.getInstance("MD5").digest(("data=" + data + "&pcode=p1&timestamp=1&k1").getBytes(StandardCharsets.UTF_8))) {
            sign.append(String.format("%02x", b & 0xff));
        }
        // pcode and timestamp in the URL must equal the values in the signed string; the fixed
        // timestamp 1 keeps both sides the same.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path + "?data=" + data
                + "&pcode=p1&sign=" + sign + "&timestamp=1").openConnection();
        // A POST with no body: every parameter travels in the query string.
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // The reply is parsed as a single JSON object; for an error status
            // HttpURLConnection.getInputStream throws, which fails the test.
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        }
    }

    /**
     * Asks the backend for a Google Play order for goods gem_300 and fills an OrderResult from the
     * reply; the status checks use its hgOrderNum.
     */
    private OrderResult placeOrder() throws Exception {
        OrderResult order = new OrderResult();
        order.parseJson(call("v1/pay/gp/placeOrder.lg", "goodsId", "gem_300", "accessToken", "t1"));
        return order;
    }

    private void pay(OrderResult order) throws InterruptedException {
        // Cleared first so the wait below stops only on this payment's callback.
        outcome = null;
        ThirdController.payThird(activity, ThirdChannel.GOOGLE, order, new OnPayListener() {
            @Override
            public void onPaySucceed(ThirdChannel channel, PayResult result) {
                outcome = "succeed";
                payResult = result;
            }

            @Override
            public void onPayFailed(ThirdChannel channel, String message) {
                outcome = "failed: " + message;
            }

            @Override
            public void onPayCancel(ThirdChannel channel) {
                outcome = "cancel";
            }
        });
        // Waits up to 250 × 20 ms = 5 s and idles the main looper each time so callbacks posted
        // there run; if none arrives, outcome stays null and the caller's assertion fails.
        for (int i = 0; i < 250 && outcome == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aPaidPurchaseIsVerifiedAtTheBackendThenConsumed() throws Exception {
        // Every BillingClient the SDK builds during this test is a PaidPlayStore bound to this
        // test instance.
        BillingClient.standIn = PaidPlayStore::new;
        OrderResult order = placeOrder();
        // Before payment, the order status check answers code 2.
        assertEquals(2, call("v1/pay/more/orderStatusCheck", "hgOrderNum", order.getHgOrderNum()).getInt("code"));

        pay(order);
        assertEquals("succeed", outcome);
        assertEquals(order.getHgOrderNum(), payResult.getHgOrderNum());
        // GPA.1 and token-1 are the fixed values that PaidPlayStore's launchBillingFlow reports,
        // so these checks show that this Play purchase was passed on and consumed once.
        assertEquals("GPA.1", payResult.getOrderId());
        assertEquals(Collections.singletonList("token-1"), consumed);
        // After verification, the same check answers 0.
        assertEquals(0, call("v1/pay/more/orderStatusCheck", "hgOrderNum", order.getHgOrderNum()).getInt("code"));
    }

    @Test
    public void theStandInStoreAnswersNotPaid() throws Exception {
        // No store is installed here, so the default put back by tearDown answers; the payment
        // must fail and the order must keep code 2.
        OrderResult order = placeOrder();
        pay(order);
        assertTrue(outcome, outcome.startsWith("failed"));
        assertEquals(2, call("v1/pay/more/orderStatusCheck", "hgOrderNum", order.getHgOrderNum()).getInt("code"));
    }

    /** A Play Store where every purchase goes through: the buyer pays at once. */
    private class PaidPlayStore extends BillingClient {
        /**
         * A response code, not a BillingResult; each call wraps it in a new result with an empty
         * message.
         */
        private static final int OK = BillingResponseCode.OK;
        private final PurchasesUpdatedListener listener;
        /**
         * Set by startConnection and cleared by endConnection, so isReady reports false until a
         * connection has started.
         */
        private boolean connected;

        PaidPlayStore(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isReady() {
            return connected;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            // Marked connected before the callback runs, so isReady is already true inside
            // onBillingSetupFinished.
            connected = true;
            stateListener.onBillingSetupFinished(new BillingResult(OK, ""));
        }

        @Override
        public void endConnection() {
            connected = false;
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
            List<ProductDetails> list = new ArrayList<>();
            for (QueryProductDetailsParams.Product p : params.getProductList()) {
                // Each requested product comes back at $4.99, which is 4.99 × 1,000,000 =
                // 4,990,000 micros.
                list.add(new ProductDetails(p.getProductId(), p.getProductType(), "Gems", "499 gems",
                        new ProductDetails.OneTimePurchaseOfferDetails("$4.99", "USD", 4_990_000L), null));
            }
            detailsListener.onProductDetailsResponse(new BillingResult(OK, ""), new QueryProductDetailsResult(list));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
            // Always an empty list: this store never reports earlier purchases.
            purchasesListener.onQueryPurchasesResponse(new BillingResult(OK, ""), new ArrayList<>());
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            try {
                String json = new JSONObject().put("orderId", "GPA.1").put("purchaseToken", "token-1")
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                        .put("obfuscatedAccountId", params.getObfuscatedAccountId()).toString();
                listener.onPurchasesUpdated(new BillingResult(OK, ""), Collections.singletonList(new Purchase(json, "sig")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return new BillingResult(OK, "");
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
            // Records the token in the outer test's list, then reports success for that same
            // token.
            consumed.add(params.getPurchaseToken());
            consumeListener.onConsumeResponse(new BillingResult(OK, ""), params.getPurchaseToken());
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
            ackListener.onAcknowledgePurchaseResponse(new BillingResult(OK, ""));
        }

        @Override
        public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener configListener) {
            // Acknowledges always succeed, and the billing config names the country US.
            configListener.onBillingConfigResponse(new BillingResult(OK, ""), new BillingConfig("US"));
        }
    }
}
