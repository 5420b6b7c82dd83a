package com.ralsatec;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.taptap.payment.sdk.activity.OrderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import example.HostApp;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Login, switch account and pay, played from the example game as a player plays them: the game's
 * buttons, the SDK's pages (the activities it starts, opened in turn) and the game's printed callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ExampleLoginPayTest extends ExamplePlay {
    @Test
    public void guestLoginReachesTheGame() throws Exception {
        tap("login");
        guestLogin("login");
    }

    @Test
    public void switchAccountLogsInAgain() throws Exception {
        tap("login");
        guestLogin("login");
        tap("switch account");
        assertTrue(printed(), printed().contains("callExtendApi 3 true"));
        guestLogin("switchAccount");
    }

    @Test
    public void storePayEndsUnpaid() throws Exception {
        tap("login");
        guestLogin("login");
        tap("pay gem_60");
        // the pay page lists the product from the product list
        await(() -> find(topWindow(), "gem_60") != null);
        assertNotNull(find(topWindow(), "gem_60"));
        tap("commit");
        awaitTap("Confirm");
        await(() -> printed().contains("pay on"));
        assertTrue(printed(), printed().contains("pay onFailed cp=cp1 onBillingSetupFinished code:3"));
    }

    @After
    public void leaveTapTap() {
        System.clearProperty("stub.pay.channels");
        System.clearProperty("taptap.login.account");
    }

    /** After a guest login, "pay gem_60" with the TapTap channel alone (34), signed in to TapTap: its pay sheet. */
    private void tapTapSheet() throws Exception {
        System.setProperty("stub.pay.channels", "34");
        System.setProperty("taptap.login.account", "tia");
        tap("login");
        guestLogin("login");
        tap("pay gem_60");
        await(() -> find(topWindow(), "Alipay+") != null);
    }

    private String text(String key) throws Exception {
        return ((TextView) find(topWindow(), key)).getText().toString();
    }

    @Test
    public void tapTapSheetShowsPriceAndTermsAndItsCardFormWaitsForACard() throws Exception {
        tapTapSheet();
        // the selected method's price, on the first view
        await(() -> !text("real_price").isEmpty());
        assertEquals("$1.98", text("real_price"));
        assertTrue(text("terms"), text("terms").startsWith("By paying you agree to the Terms of Service and"));
        tap("Card");
        tap("pay");
        await(() -> find(topWindow(), "et_card_number") != null);
        assertFalse("Pay on an empty card form", tap("pay"));
        typeCard();
        assertTrue(tap("pay"));
    }

    @Test
    public void tapTapPayPalIsLeftUnpaidAndTheGameHearsTheCancel() throws Exception {
        tapTapSheet();
        tap("PayPal");
        tap("pay");
        await(() -> printed().contains("pay on"));
        assertTrue(printed(), printed().contains("pay onFailed cp=cp1 Error(code=ERROR, message=onPayPalFailure: UserCanceledException)"));
        assertEquals("Payment canceled.", text("error_text"));
    }

    @Test
    public void tapTapAlipayPlusPageAnswersUnpaidAndTheGameHearsIt() throws Exception {
        tapTapSheet();
        tap("Alipay+");
        tap("pay");
        Pattern opened = Pattern.compile("\\[runner\\] intent android.intent.action.VIEW (http\\S+)");
        await(() -> opened.matcher(serverLog()).find());
        Matcher page = opened.matcher(serverLog());
        assertTrue(serverLog(), page.find());
        // the wallet's page in the browser, and its link back to the game
        String html;
        try (InputStream in = new URL(page.group(1)).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html, html.contains("is not paid"));
        Matcher back = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, back.find());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(back.group(1).replace("&amp;", "&"))).addCategory(Intent.CATEGORY_BROWSABLE);
        activities.peek().get().startActivity(link.setComponent(link.resolveActivity(game.getPackageManager())));
        // the SDK asks the server for the order (about 7 s of retries) before it asks the player, and again after
        await(() -> find(topWindow(), "Yes, I have paid") != null);
        awaitTap("Yes, I have paid");
        // its retries after the answer outlast one await's bound: wait twice
        await(() -> printed().contains("pay on"));
        await(() -> printed().contains("pay on"));
        assertTrue(printed(), printed().contains("pay onFailed cp=cp1 Error(code=ERROR, message=confirm order failed)"));
    }

    @Test
    public void orderHistoryOpensItsPageAndCloses() throws Exception {
        tap("order history");
        await(() -> activities.peek().get() instanceof OrderActivity);
        WebView web = ((OrderActivity) activities.peek().get()).getWebView();
        assertEquals(OrderActivity.ORDER_LIST_URL, shadowOf(web).getLastLoadedUrl());
        // the browser's load ends: the page shows
        shadowOf(web).getWebViewClient().onPageFinished(web, OrderActivity.ORDER_LIST_URL);
        assertEquals(View.VISIBLE, web.getVisibility());
        topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(() -> activities.peek().get() == game);
        assertTrue(activities.peek().get() == game);
    }
}
