/*
 * Drives the TapTap payment SDK end to end against a stub HTTP server. It covers init, product
 * queries, listing and finishing unfinished purchases, the gatekeeper switches, and the pay
 * sheet's product rows, cancel and region flows. Each test calls init(), which initialises the
 * core SDK before building a TapPayment. Because callbacks arrive asynchronously, tests either
 * block on a CountDownLatch or poll while idling Robolectric's main looper, each with a 20-second
 * limit. Server-side state such as paid orders, events and regions is planted or read through
 * TapTapStandIn. Tests that need a player set taptap.login.account before calling
 * TapLoginHelper.startTapLogin.
 */
package com.taptap.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.taptap.payment.api.BillingFlowParams;
import com.taptap.payment.api.FinishPurchaseParams;
import com.taptap.payment.api.QueryProductDetailsParams;
import com.taptap.payment.api.TapPayment;
import com.taptap.payment.api.bean.ProductDetails;
import com.taptap.payment.api.bean.Purchase;
import com.taptap.payment.api.bean.TapPaymentResponseCode;
import com.taptap.payment.api.bean.TapPaymentResult;
import com.taptap.payment.sdk.service.TapSDKManager;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.TapLoginHelper;
import com.taptap.sdk.core.internal.TapGatekeeperManager;
import com.taptap.sdk.kit.internal.service.TapTapServices;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;
import stubserver.TapTapStandIn;

/** The TapTap payment SDK's jobs against the stand-in server: init, product details. */
@RunWith(RobolectricTestRunner.class)
public class TapPaymentTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(0);
        // The base URL goes into a JVM-wide system property, set once before any init() in this
        // class.
        System.setProperty("taptap.base.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("taptap.base.url");
    }

    /**
     * TapTapSdk.init runs before the payment builder, and both are given the same client id "cid"
     * and token "ctoken". The remaining core options are empty, null, 1 or false.
     */
    private TapPayment init() {
        Context context = RuntimeEnvironment.getApplication();
        TapTapSdk.init(context, new TapTapSdkOptions("cid", "ctoken", 1, "", null, false, false, null, null, false));
        return TapPayment.newBuilder(context).setClientId("cid").setClientToken("ctoken").build();
    }

    @Test
    public void initStartsTheServicesAndThePaymentModule() {
        assertNotNull(init());
        assertTrue(TapTapSdk.isInitialized());
        assertNotNull(TapTapServices.INSTANCE.find("TapTapPayment"));
        assertEquals("cid", TapSDKManager.INSTANCE.getClientId());
    }

    /**
     * Holds the three values the product-details callback hands over. The latch's countDown before
     * await returns makes these plain fields visible to the test thread.
     */
    private static final class Answer {
        TapPaymentResult result;
        List<ProductDetails> details;
        List<String> unavailable;
    }

    /**
     * Builds one in-app product entry per id, in order, then waits up to 20 seconds for the
     * callback. With no ids the product list is empty.
     */
    private Answer query(TapPayment payment, String... ids) throws InterruptedException {
        QueryProductDetailsParams.Product[] products = new QueryProductDetailsParams.Product[ids.length];
        for (int i = 0; i < ids.length; i++) {
            products[i] = QueryProductDetailsParams.Product.newBuilder().setProductId(ids[i]).setProductType("inapp").build();
        }
        Answer answer = new Answer();
        CountDownLatch done = new CountDownLatch(1);
        payment.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Arrays.asList(products)).build(),
                (result, details, unavailable) -> {
                    answer.result = result;
                    answer.details = details;
                    answer.unavailable = unavailable;
                    done.countDown();
                });
        // await returns false on timeout, so the test fails with "no answer" rather than a null
        // pointer later on.
        assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
        return answer;
    }

    @Test
    public void queryProductDetailsReturnsTheServersProducts() throws Exception {
        // One request covers both outcomes: gem100 should come back as a product and "bad id" in
        // the unavailable list.
        Answer answer = query(init(), "gem100", "bad id");
        assertEquals(answer.result.toString(), TapPaymentResponseCode.OK, answer.result.getResponseCode());
        assertEquals(1, answer.details.size());
        ProductDetails gem = answer.details.get(0);
        assertEquals("gem100", gem.getProductId());
        assertEquals("Product gem100", gem.getName());
        // Prices are in micros: 1_980_000 micros is 1.98 in the product's currency.
        assertEquals(1_980_000L, gem.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
        assertEquals(Arrays.asList("bad id"), answer.unavailable);
    }

    @Test
    public void queryProductDetailsWithoutIdsIsAnErrorWithoutRequest() throws Exception {
        // With no ids, the query is expected to answer ERROR.
        Answer answer = query(init());
        assertEquals(TapPaymentResponseCode.ERROR, answer.result.getResponseCode());
    }

    @Test
    public void unfinishedPurchasesAreListedAndFinished() throws Exception {
        TapPayment payment = init();
        // The account is chosen before login. The paid order is planted for the same openId
        // player1 and client id cid, so it belongs to the player who logs in.
        System.setProperty("taptap.login.account", "player1");
        TapLoginHelper.startTapLogin(null, "basic_info");
        String token = TapTapStandIn.addPaidOrder("paid1", "gem100", "cid", "player1");

        AtomicReference<List<Purchase>> unfinished = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        payment.queryUnfinishedPurchaseAsync((result, purchases) -> {
            // Purchases are kept only on OK. For any other code, unfinished stays null and the
            // lookup below throws.
            if (result.getResponseCode() == TapPaymentResponseCode.OK) unfinished.set(purchases);
            listed.countDown();
        });
        assertTrue(listed.await(20, TimeUnit.SECONDS));
        // Orders planted by other tests in this class may be listed too, so only paid1 is picked
        // out.
        Purchase paid = unfinished.get().stream().filter(it -> it.getOrderId().equals("paid1")).findFirst().get();
        assertEquals(1, paid.getPurchaseState());
        // hg-paid1 is the default extra from addPaidOrder: "hg-" followed by the order id.
        assertEquals("hg-paid1", paid.getExtra());

        AtomicReference<Purchase> finished = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The token returned by addPaidOrder is passed as both the order token and the purchase
        // token.
        payment.finishPurchaseAsync(FinishPurchaseParams.newBuilder().setId("paid1").setOrderToken(token).setPurchaseToken(token).build(),
                (result, purchase) -> {
                    finished.set(purchase);
                    done.countDown();
                });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(finished.get().getAcknowledged());
    }

    @Test
    public void finishingWithAWrongTokenFails() throws Exception {
        TapPayment payment = init();
        // The order's real token is discarded and "x" is sent instead, so the answer should be
        // anything but OK.
        TapTapStandIn.addPaidOrder("paid2", "gem100", "cid", "player1");
        AtomicReference<TapPaymentResult> answer = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        payment.finishPurchaseAsync(FinishPurchaseParams.newBuilder().setId("paid2").setOrderToken("x").setPurchaseToken("x").build(),
                (result, purchase) -> {
                    answer.set(result);
                    done.countDown();
                });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(answer.get().getResponseCode() != TapPaymentResponseCode.OK);
    }

    @Test
    public void initSendsTheDeviceLoginEventAndTheGatekeeperSwitchesApply() throws Exception {
        init();
        // A one-element array lets the lambda set a flag. The callback is a Kotlin function, so it
        // returns kotlin.Unit.INSTANCE.
        boolean[] refreshed = {false};
        TapGatekeeperManager.INSTANCE.queryGatekeeper(() -> {
            refreshed[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        long end = System.currentTimeMillis() + 20_000;
        // Every 100 ms for up to 20 s, this idles the main looper so posted work runs. It stops
        // once the gatekeeper callback has run and the server has logged device_login.
        while (System.currentTimeMillis() < end && !(refreshed[0] && TapTapStandIn.events().contains("device_login"))) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // The received event list is the failure message, showing what arrived instead.
        assertTrue(TapTapStandIn.events().toString(), TapTapStandIn.events().contains("device_login"));
        assertTrue(refreshed[0]);
        assertTrue(TapGatekeeperManager.INSTANCE.isAutoEventEnable());
        // the stand-in switches the heartbeat off; the built-in default is on
        assertTrue(!TapGatekeeperManager.INSTANCE.isHeartbeatEnable());
    }

    @Test
    public void thePaySheetChecksOutTheProductAndATapOutsideCancels() throws Exception {
        TapPayment payment = init();
        System.setProperty("taptap.login.account", "player1");
        TapLoginHelper.startTapLogin(null, "basic_info");
        // A plain activity stands in for the game. The sheet it starts is not run; its intent is
        // read from the shadow.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The product details come from a real query, so the sheet gets what the server returned
        // for gem100.
        ProductDetails gem = query(payment, "gem100").details.get(0);
        AtomicReference<TapPaymentResult> updated = new AtomicReference<>();
        TapPaymentResult launched = payment.launchBillingFlow(game, BillingFlowParams.newBuilder().setObfuscatedAccountId("hg7")
                .setProductDetailsParams(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(gem).build()).build(),
                (result, purchase) -> updated.set(result));
        // Runs anything the launch posted to the main looper before the started intent is read.
        ShadowLooper.idleMainLooper();
        assertEquals(TapPaymentResponseCode.OK, launched.getResponseCode());
        Intent intent = org.robolectric.Shadows.shadowOf(game).getNextStartedActivity();
        assertEquals("gem100", intent.getStringExtra("productId"));
        assertEquals("hg7", intent.getStringExtra("extra"));

        @SuppressWarnings("unchecked")
        Class<Activity> sheetClass = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity sheet = Robolectric.buildActivity(sheetClass, intent).setup().get();
        RecyclerView rows = sheet.findViewById(com.taptap.payment.sdk.R.id.payment_details);
        long end = System.currentTimeMillis() + 20_000;
        // Rows fill in asynchronously, so this waits for at least five, the count asserted next.
        while (System.currentTimeMillis() < end && (rows.getAdapter() == null || rows.getAdapter().getItemCount() < 5)) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // product, region and the server's three pay methods
        assertEquals(5, rows.getAdapter().getItemCount());

        View outside = sheet.findViewById(com.taptap.payment.sdk.R.id.root);
        // A click on the root view acts as the tap outside the sheet. The assert right after it
        // expects the listener to have been called during the click, with no looper idling in
        // between.
        outside.performClick();
        assertEquals(TapPaymentResponseCode.USER_CANCELED, updated.get().getResponseCode());
    }

    /**
     * The polling loop from above, factored out. On timeout it returns quietly and leaves the
     * check to later steps.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    /**
     * A RecyclerView creates view holders only after layout, so the list is measured at exactly
     * 1080 wide and at most 1920 high, then laid out. If the position is not bound after layout,
     * the holder is null and .itemView throws.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void choosingARegionOnThePaySheetUpdatesItAtTheServer() throws Exception {
        TapPayment payment = init();
        System.setProperty("taptap.login.account", "player1");
        TapLoginHelper.startTapLogin(null, "basic_info");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ProductDetails gem = query(payment, "gem300").details.get(0);
        payment.launchBillingFlow(game, BillingFlowParams.newBuilder().setObfuscatedAccountId("hg9")
                .setProductDetailsParams(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(gem).build()).build(),
                (result, purchase) -> { });
        ShadowLooper.idleMainLooper();
        Intent intent = org.robolectric.Shadows.shadowOf(game).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<Activity> sheetClass = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity sheet = Robolectric.buildActivity(sheetClass, intent).setup().visible().get();
        RecyclerView rows = sheet.findViewById(com.taptap.payment.sdk.R.id.payment_details);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() >= 5);

        row(rows, 1).performClick(); // the region row
        waitFor(() -> {
            // The region list is looked up on every poll because it appears only after the click.
            RecyclerView regions = sheet.findViewById(com.taptap.payment.sdk.R.id.region_list);
            return regions != null && regions.getAdapter() != null && regions.getAdapter().getItemCount() >= 8;
        });
        RecyclerView regions = sheet.findViewById(com.taptap.payment.sdk.R.id.region_list);
        row(regions, 1).performClick(); // "J" heading, then Japan
        ShadowLooper.idleMainLooper();
        // Choosing a region opens a confirm dialog. getLatestDialog gives the most recently shown
        // one, and its confirm button sends the change.
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.findViewById(com.taptap.payment.sdk.R.id.confirm).performClick();
        // regionOf answers US until a region is stored, so polling for JP waits for the server to
        // record the choice.
        waitFor(() -> "JP".equals(stubserver.TapTapStandIn.regionOf("player1")));
        assertEquals("JP", stubserver.TapTapStandIn.regionOf("player1"));
    }
}
