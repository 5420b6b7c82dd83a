/*
 * Opens the payment SDK's two web pages under Robolectric and checks what their WebViews load. The
 * order page is expected to load a fixed list URL with two JavaScript interfaces, and the terms
 * page to show the title and load the URL from its intent. One stub server is started for the
 * whole class, and its URL is published in the taptap.base.url system property. The core SDK is
 * initialised again before each test.
 */
package com.taptap.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.taptap.payment.sdk.R;
import com.taptap.payment.sdk.activity.OrderActivity;
import com.taptap.payment.sdk.page.PaymentWebViewActivity;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The TapTap payment SDK's pages: order history and the terms page. */
@RunWith(RobolectricTestRunner.class)
public class TapPaymentPagesTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 is passed rather than a fixed port, and url() then gives the address to publish.
        server = new StubServer(0);
        System.setProperty("taptap.base.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property keeps this server's address out of test classes that run later in
        // the same JVM.
        System.clearProperty("taptap.base.url");
    }

    @Before
    public void initSdk() {
        // the pages open after the SDK's init, which hands them the app context
        TapTapSdk.init(RuntimeEnvironment.getApplication(), new TapTapSdkOptions("cid", "ctoken", 1, "", null, false, false, null, null, false));
    }

    @Test
    public void orderHistoryLoadsTheOrderListWithItsBridges() throws Exception {
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals(OrderActivity.ORDER_LIST_URL, shadowOf(web).getLastLoadedUrl());
        // TapSDK is only checked to exist. System is a plain object, so its platform method is
        // found and called by reflection.
        assertNotNull(shadowOf(web).getJavascriptInterface("TapSDK"));
        Object system = shadowOf(web).getJavascriptInterface("System");
        assertEquals("Android", system.getClass().getMethod("platform").invoke(system));
    }

    @Test
    public void termsPageShowsItsTitleAndLoadsItsUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentWebViewActivity.class)
                .putExtra(PaymentWebViewActivity.INTENT_PARAMS_TITLE, "Terms")
                .putExtra(PaymentWebViewActivity.INTENT_PARAMS_URL, "https://terms.example/doc");
        // setup() runs create, start and resume, so the title is set and the page loaded before
        // the asserts run.
        PaymentWebViewActivity activity = Robolectric.buildActivity(PaymentWebViewActivity.class, intent).setup().get();
        assertEquals("Terms", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("https://terms.example/doc", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
