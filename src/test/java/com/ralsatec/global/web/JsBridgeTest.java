/*
 * Checks that after JsBridge.setup() the WebView's client answers a request for heroJsBridge.js
 * with a script. The client is read back through Robolectric's WebView shadow and called directly,
 * with no page loaded.
 */
package com.ralsatec.global.web;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** A page of the SDK gets its bridge script (heroJsBridge) when it asks for heroJsBridge.js. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    @Test
    public void thePageIsAnsweredWithTheBridgeScript() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        new JsBridge(activity, activity, webView).setup();
        // This is the overload that takes the URL as a string.
        WebResourceResponse response = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, "http://127.0.0.1/page/heroJsBridge.js");
        assertNotNull(response);
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(script);
        }
        // The body is decoded as UTF-8. The check only looks for two words, so it shows that the
        // script is served, not what it does.
        String text = script.toString(StandardCharsets.UTF_8.name());
        assertTrue(text.contains("heroJsBridge") && text.contains("android"));
    }
}
