/*
 * Checks, under Robolectric, that a cancelSuccess call sent through the bridge dispatcher reaches
 * the game's deletion listener and clears the stored login, and that a close call sent afterwards
 * finishes the activity with RESULT_OK. The config, login result and logout URL are placed in the
 * shared Global singleton first, so the cleared login can be observed afterwards.
 */
package com.ralsatec.global.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.ralsatec.global.Config;
import com.ralsatec.global.CustomWebActivity;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.global.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The account-deletion page: its script reports the deletion, then closes the page. */
@RunWith(RobolectricTestRunner.class)
public class AccountDeletionPageTest {
    @Test
    public void aDeletionReportedByThePageLogsOutAndTellsTheGame() {
        Global.getInstance().setConfig(new Config().setGameId("1001").setProductCode("example"));
        LoginResult account = new LoginResult();
        account.setAccessToken("token-1");
        Global.getInstance().setLoginResult(account);
        Global.getInstance().setLogoutUrl("http://127.0.0.1/page/logout");
        AtomicReference<Intent> deleted = new AtomicReference<>();
        // The listener keeps the Intent it is handed. A state extra of 0 is what the test expects
        // for a reported deletion; -1 is only the fallback when the extra is missing.
        SDKManager.setAccountDeleteListener(deleted::set);
        CustomWebActivity page = Robolectric.buildActivity(CustomWebActivity.class).setup().get();
        JsBridge bridge = new JsBridge(page, page, new WebView(page));

        // Both calls go through the entry point the page's script uses. Each carries the method
        // name and an empty params object as JSON, and they are sent in the order the page sends
        // them.
        WebMethodDispatcher.invokeSdkMethod(bridge, "invokeSdkMethod", "{\"method_name\":\"cancelSuccess\",\"params\":{}}");
        WebMethodDispatcher.invokeSdkMethod(bridge, "invokeSdkMethod", "{\"method_name\":\"close\",\"params\":{}}");

        assertEquals(0, deleted.get().getIntExtra("state", -1));
        assertNull(Global.getInstance().getLoginResult());
        assertTrue(page.isFinishing());
        // The shadow exposes the result code the activity set before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }
}
