package com.ralsatec.global.pay;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralsatec.ExamplePlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import example.HostApp;
import stubserver.TapTapStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pay pages played from the example game after a guest login: the outer web pay page, the age
 * dialog, the cancel tip of the web pay list and the refund fix-order page, with their bridges
 * called as the pages' scripts call them; the ticket query and the TapTap pay sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ExamplePayJobsTest extends ExamplePlay {
    private String uid;

    @Before
    public void logIn() throws Exception {
        tap("login");
        guestLogin("login");
        uid = printed().replaceAll("(?s).*login onSuccess uid=(\\d+).*", "$1");
    }

    @After
    public void resetServer() {
        System.clearProperty("stub.pay.mode");
        System.clearProperty("stub.pay.region");
        System.clearProperty("stub.pay.channels");
        System.clearProperty("standin.billing.connected");
        System.clearProperty("taptap.login.account");
    }

    private static WebView webIn(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the game's pay button and waits for the pay page's web view; returns the URL it loaded. */
    private String payOnPage() throws Exception {
        tap("pay gem_60");
        await(() -> webIn(topWindow()) != null);
        WebView web = webIn(topWindow());
        assertNotNull("pay page", web);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Calls the open page's bridge function as its script does, once the page has loaded. */
    @SuppressWarnings("unchecked")
    private void js(String function, String json) throws Exception {
        WebView web = webIn(topWindow());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        Field field = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
        field.setAccessible(true);
        Object task = ((Map<String, Object>) field.get(shadowOf(web))).get("__j000_invoke_func_" + function);
        task.getClass().getMethod("task", String.class, String.class).invoke(task, "1", json);
    }

    /** What the open page loaded, or what it was last told; "" when no page is open. */
    private String page(boolean told) throws Exception {
        WebView web = webIn(topWindow());
        return web == null ? "" : String.valueOf(told ? shadowOf(web).getLastEvaluatedJavascript() : shadowOf(web).getLastLoadedUrl());
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        try (InputStream in = c.getInputStream()) {
            return c.getResponseCode() == 302 ? c.getHeaderField("Location") : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void outerPayPageClosesThroughItsBridge() throws Exception {
        System.setProperty("stub.pay.mode", "outer");
        assertTrue(payOnPage().startsWith(server.url() + "pay/web?page=outer"));
        js("invokeSdkMethod", "{\"method_name\":\"closeModal\",\"params\":{}}");
        // the page closes; a retention tip that an earlier pay list set up is left as well
        await(() -> {
            tap("btn_cancel");
            return printed().contains("pay on");
        });
        assertTrue(printed(), printed().contains("pay onCancel cp=cp1"));
    }

    @Test
    public void ageDialogOnCode20001ThenTheList() throws Exception {
        System.setProperty("stub.pay.mode", "outer");
        System.setProperty("stub.pay.region", "JP");
        payOnPage();
        // the outer page hands the player to the SDK's own list, which the backend holds back until the birthday
        js("invokeSdkMethod", "{\"method_name\":\"inPay\",\"params\":{\"type\":\"1\"}}");
        awaitTap("ll_date_picker");
        awaitTap("hg_sdk_btn_confirm");
        awaitTap("btnSure");
        await(() -> find(topWindow(), "Google Play") != null);
        assertNotNull(find(topWindow(), "Google Play"));
    }

    @Test
    public void cancelTipKeptQuietForFiveDaysLetsTheWebListCancelAtOnce() throws Exception {
        System.setProperty("stub.pay.mode", "web");
        payOnPage();
        String exit = "{\"method_name\":\"current_page_exit\",\"params\":{}}";
        js("invokeSdkMethod", exit);
        awaitTap("cb_agree_five_day");
        tap("btn_sure");
        await(() -> webIn(topWindow()) != null);
        assertNotNull("the player stays on the list", webIn(topWindow()));
        js("invokeSdkMethod", exit);
        await(() -> printed().contains("pay on"));
        assertTrue(printed(), printed().contains("pay onCancel cp=cp1"));
    }

    @Test
    public void ticketQueryWithNoPlayPurchaseShowsItsDialog() throws Exception {
        // the Play Store connects (the stand-in's setting) and holds no purchase
        System.setProperty("standin.billing.connected", "true");
        tap("query ticket");
        await(() -> find(topWindow(), "Your payment went through, but the item has not been delivered yet.") != null);
        assertNotNull(find(topWindow(), "Your payment went through, but the item has not been delivered yet."));
    }

    @Test
    public void refundedOrderIsPaidAgainOnTheFixOrderPageBeforeTheLogin() throws Exception {
        // the more-pay page (a dialog): the player pays on it, then closes it
        System.setProperty("stub.pay.channels", "18");
        String orderUrl = payOnPage();
        String order = orderUrl.replaceAll(".*hgOrderNum=(\\w+).*", "$1");
        get(orderUrl.replace("pay/web?", "pay/web/pay?"));
        tap("img_close");
        await(() -> printed().contains("pay onSuccess"));
        // the game hears the order id that the frame's server gave (HU...)
        assertTrue(printed(), printed().matches("(?s).*pay onSuccess order=HU\\d+ cp=cp1 .*"));
        assertEquals("refunded", get(server.url() + "pay/refund?suid=" + uid + "&hgOrderNum=" + order));

        awaitTap("switch account");
        awaitTap("Play as guest");
        await(() -> page(false).startsWith(server.url() + "pay/web?page=fixorder"));
        assertTrue(page(false), page(false).startsWith(server.url() + "pay/web?page=fixorder"));
        js("invokeSdkNet", "{\"method_name\":\"getFixOrderList\",\"params\":{}}");
        await(() -> page(true).contains("fix" + order));
        js("invokeSdkMethod", "{\"method_name\":\"makeUpToPay\",\"params\":{\"id\":\"fix" + order
                + "\",\"propId\":\"gem_60\",\"refundOrderId\":\"" + order + "\"}}");
        await(() -> page(false).contains("hgOrderNum="));
        get(page(false).replace("pay/web?", "pay/web/pay?"));
        tap("img_close");
        // the fix order's pay goes to the page, not to the game; closing the pay dialog leaves the page open
        await(() -> page(true).contains("AndroidCallBackPayFinish"));
        assertEquals(printed(), printed().indexOf("pay onSuccess"), printed().lastIndexOf("pay onSuccess"));
        js("invokeSdkMethod", "{\"method_name\":\"makeUpFinishPay\",\"params\":{}}");
        await(() -> {
            tap("No more tips");
            return printed().contains("switchAccount on");
        });
        assertTrue(printed(), printed().contains("switchAccount onSuccess uid=" + uid));
    }

    @Test
    public void tapTapPurchasePaidAfterTheSheetClosedIsVerifiedAndConsumedAtTheNextPay() throws Exception {
        System.setProperty("stub.pay.channels", "34");
        System.setProperty("taptap.login.account", "player1");
        tap("pay gem_60");
        // the TapTap sheet signs the player in; typing a card into the card form enables its pay button
        awaitTap("Card");
        awaitTap("pay");
        await(() -> find(topWindow(), "et_card_number") != null);
        typeCard();
        assertTrue(find(topWindow(), "pay").isEnabled());
        String order = activities.peek().get().getIntent().getStringExtra("extra");
        tap("close");
        await(() -> {
            tap("close");
            tap("btn_cancel");
            return printed().contains("pay on");
        });

        // the provider reports the game's order paid after the sheet closed: the next pay, the player
        // now signed in to TapTap, gets it from the stand-in, has the backend verify it and consumes it
        TapTapStandIn.addPaidOrder("tap1", "gem_60", "exampletaptapclnt1", "player1", order);
        awaitTap("pay gem_60");
        await(() -> consumed());
        assertTrue(consumed());
        await(() -> {
            tap("close");
            tap("btn_cancel");
            return printed().indexOf("pay on") != printed().lastIndexOf("pay on");
        });
    }

    private static boolean consumed() {
        return ShadowLog.getLogsForTag("hgsdk.plugin.ThirdTapTapUtil").stream().anyMatch(log -> log.msg.equals("consumePurchase success"));
    }
}
