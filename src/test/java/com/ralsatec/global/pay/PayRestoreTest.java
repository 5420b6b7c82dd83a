/*
 * Drives the example game through a Google Play purchase that starts pending, then checks that it
 * is later consumed. A static nested BillingClient subclass is installed through
 * BillingClient.standIn before the class's tests, and the saved value is put back after them. That
 * subclass shares the static owned and consumed lists with the test method. The test turns the
 * stored purchase into a paid one by editing its JSON in owned, which the store's purchase query
 * then returns, and it ends once consumeAsync has recorded the token.
 */
package com.ralsatec.global.pay;

import android.app.Activity;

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
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ralsatec.ExamplePlay;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import example.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Played from the example game: a Play purchase whose payment clears after the game was told
 * it is pending is shown by the ticket query, then verified at the backend and consumed when the
 * game comes back to the front.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PayRestoreTest extends ExamplePlay {
    /**
     * Captures whatever BillingClient.standIn holds when the class loads, so unpaidStore can put
     * it back for the test classes that run later.
     */
    private static final Function<PurchasesUpdatedListener, BillingClient> UNPAID = BillingClient.standIn;
    /**
     * Purchases the store currently holds, kept as JSON objects that the test may edit in place;
     * launchBillingFlow adds one and consumeAsync removes it. The list is static because
     * PendingPlayStore is a static class and the test method reads the same list.
     */
    private static final List<JSONObject> owned = new ArrayList<>();
    /**
     * Tokens passed to consumeAsync, in call order; the test expects exactly one.
     */
    private static final List<String> consumed = new ArrayList<>();

    @BeforeClass
    public static void playStore() {
        // test code alone may let the store take a payment
        BillingClient.standIn = PendingPlayStore::new;
    }

    @AfterClass
    public static void unpaidStore() {
        BillingClient.standIn = UNPAID;
    }

    @Test
    public void paymentThatClearsLaterIsTicketedThenVerifiedAndConsumedOnResume() throws Exception {
        tap("login");
        guestLogin("login");
        tap("pay gem_60");
        awaitTap("Google Play");
        tap("commit");
        // Each poll taps Confirm and then looks for a pay callback in the printed output, so the
        // loop ends on the first "pay on" line, whether it reports success or failure.
        await(() -> {
            tap("Confirm");
            return printed().contains("pay on");
        });
        // The pending purchase must reach the game as a failure for cp1; printed() is passed as
        // the message so the whole output shows if the check fails.
        assertTrue(printed(), printed().contains("pay onFailed cp=cp1 purchase status pending"));

        // the payment clears at the store; the player asks for the ticket
        owned.get(0).put("purchaseState", Purchase.PurchaseState.PURCHASED);
        String token = owned.get(0).getString("purchaseToken");
        awaitTap("query ticket");
        // Waits for the ticket dialog, found in the top window by its exact text; the assertion
        // after it fails with the label "ticket dialog" if the wait ended without it.
        await(() -> find(topWindow(), "Your payment went through. Did you receive the item?") != null);
        assertNotNull("ticket dialog", find(topWindow(), "Your payment went through. Did you receive the item?"));
        tap("Got it");

        // back in the game, the purchase is verified at the backend, which knows its order, then consumed
        Thread.sleep(2000);
        // Pauses and resumes the top activity, which takes the game back to the front; the
        // purchase is still in owned and now marked purchased, so that path can find, verify and
        // consume it.
        activities.peek().pause().resume();
        await(() -> !consumed.isEmpty());
        // Exactly one consume, of this purchase's token; consuming the same purchase a second time
        // would lengthen the list and fail here.
        assertEquals(Collections.singletonList(token), consumed);
    }

    /** A Play Store that takes the payment as pending; it stays owned until it is consumed. */
    private static final class PendingPlayStore extends BillingClient {
        /**
         * One shared OK result with an empty debug message, returned by every call below.
         */
        private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
        private final PurchasesUpdatedListener listener;

        PendingPlayStore(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        /**
         * Always ready, and startConnection reports setup finished before it returns, so callers
         * never wait for a connection.
         */
        @Override public boolean isReady() { return true; }
        @Override public void startConnection(BillingClientStateListener state) { state.onBillingSetupFinished(OK); }
        @Override public void endConnection() { }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener details) {
            // Answers each requested product with a one-time offer of $0.99, whose micros are 0.99
            // × 1,000,000 = 990,000, and keeps the requested id and type.
            List<ProductDetails> list = new ArrayList<>();
            for (QueryProductDetailsParams.Product p : params.getProductList()) {
                list.add(new ProductDetails(p.getProductId(), p.getProductType(), "Gems", "",
                        new ProductDetails.OneTimePurchaseOfferDetails("$0.99", "USD", 990_000L), null));
            }
            details.onProductDetailsResponse(OK, new QueryProductDetailsResult(list));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            try {
                String order = params.getObfuscatedAccountId();
                JSONObject purchase = new JSONObject().put("orderId", "GPA." + order).put("purchaseToken", "token-" + order)
                        .put("purchaseState", Purchase.PurchaseState.PENDING).put("obfuscatedAccountId", order);
                // Stored before the listener is told, so a purchase query made from inside the
                // update callback already sees it.
                owned.add(purchase);
                // Reported with state PENDING, so the game hears of an unpaid purchase; the
                // signature is the fixed text sig.
                listener.onPurchasesUpdated(OK, Collections.singletonList(new Purchase(purchase.toString(), "sig")));
            } catch (Exception e) {
                // JSON errors are rethrown unchecked because launchBillingFlow declares no checked
                // exceptions.
                throw new IllegalStateException(e);
            }
            return OK;
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchases) {
            List<Purchase> list = new ArrayList<>();
            try {
                for (JSONObject p : owned) {
                    list.add(new Purchase(p.toString(), "sig"));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            purchases.onQueryPurchasesResponse(OK, list);
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener done) {
            // Records the token, then drops the purchase from owned so later purchase queries no
            // longer list it; an unknown token is still recorded and answered OK.
            consumed.add(params.getPurchaseToken());
            owned.removeIf(p -> p.optString("purchaseToken").equals(params.getPurchaseToken()));
            done.onConsumeResponse(OK, params.getPurchaseToken());
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener done) {
            // Acknowledge and billing-config requests always succeed, and the config result
            // carries null.
            done.onAcknowledgePurchaseResponse(OK);
        }

        @Override
        public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener config) {
            config.onBillingConfigResponse(OK, null);
        }
    }
}
