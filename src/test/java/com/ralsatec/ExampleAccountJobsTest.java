/*
 * Drives the example game's account buttons after a guest login and checks what each one leads to:
 * the activity and view that open, the lines printed for the game, or the answer the server gives.
 * Every test starts from the guest login made in the @Before method, which also keeps the guest's
 * uid. The open helper taps a button and waits until the expected activity is on top and shows the
 * given view. The loaded helper reads the URL that a WebView was last asked to load.
 */
package com.ralsatec;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralsatec.global.CustomWebActivity;
import com.ralsatec.global.HgActivity;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.ui.dialog.newui.KFActivity;
import com.ralsatec.global.utils.WebInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import example.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Delete account, bind account, customer service, query ticket, upload issues, the login without page
 * with "register account", and the e-mail unbind, played from the example game after a guest login: the
 * page each opens, or what the game is told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ExampleAccountJobsTest extends ExamplePlay {
    /**
     * The guest's uid, taken from the printed login line; bindAccountOpensTheBindPage expects to
     * find it on screen.
     */
    private String uid;

    @Before
    public void logIn() throws Exception {
        tap("login");
        guestLogin("login");
        // The greedy leading .* makes this keep the digits after the last "login onSuccess uid="
        // line, so "login onSuccess uid=42 token=ab" gives "42"; if no line matches, replaceAll
        // returns all of printed() unchanged.
        uid = printed().replaceAll("(?s).*login onSuccess uid=(\\d+).*", "$1");
    }

    /** Taps the game's button and waits until the page opens with the view; returns the view. */
    private View open(String button, Class<?> page, String key) throws Exception {
        tap(button);
        // Both conditions must hold: the activity check makes sure the new page has taken over,
        // and the view check makes sure its layout has been built, before find is trusted.
        await(() -> page.isInstance(activities.peek().get()) && find(topWindow(), key) != null);
        assertEquals(page, activities.peek().get().getClass());
        View view = find(topWindow(), key);
        assertNotNull(key, view);
        return view;
    }

    private static String loaded(View webView) {
        // Reads the Robolectric shadow's record of the last URL, because no page is actually
        // fetched or rendered here.
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }

    @Test
    public void deleteAccountOpensTheDeletionPage() throws Exception {
        String url = loaded(open("delete account", CustomWebActivity.class, "custom_web"));
        assertTrue(printed(), printed().contains("callExtendApi 18 true"));
        // The page URL is built on the server's base URL and carries the access token as a query
        // parameter.
        assertTrue(url, url.startsWith(server.url() + "page/logout?accessToken="));
    }

    @Test
    public void bindAccountOpensTheBindPage() throws Exception {
        // the account center, with the guest's uid and the link to bind it
        open("bind account", HgActivity.class, "tv_to_relation");
        assertTrue(printed(), printed().contains("callExtendApi 21 true"));
        // The centre shows the uid as a text "UID : " followed by the number, so a view is looked
        // up by that exact text.
        assertNotNull(find(topWindow(), "UID : " + uid));
    }

    @Test
    public void customerServiceOpensItsPageThatItsBridgeCloses() throws Exception {
        View web = open("customer service", KFActivity.class, "activity_kf_web_view");
        KFActivity page = (KFActivity) activities.peek().get();
        assertTrue(printed(), printed().contains("callExtendApi 15 true"));
        assertTrue(loaded(web), loaded(web).startsWith(server.url() + "page/kf?"));
        // the page's script: local_obj.closeWebview(msg)
        ((WebInterface) shadowOf((WebView) web).getJavascriptInterface("local_obj")).closeWebview("done");
        await(() -> activities.peek().get() == game);
        // Once the game is back on top, the customer service activity must be finishing, which
        // shows that the bridge call closed it.
        assertTrue(page.isFinishing());
    }

    @Test
    public void queryTicketAsksTheUnavailableStoreAndShowsNothing() throws Exception {
        tap("query ticket");
        await(() -> false);
        assertTrue(printed(), printed().contains("callExtendApi 17 true"));
        // the stand-in store answers unavailable: no ticket dialog covers the game
        assertNotNull(find(topWindow(), "query ticket"));
    }

    @Test
    public void loginWithoutPageKeepsAnUnregisteredAccountThatRegisterAccountLogsIn() throws Exception {
        System.setProperty("standin.facebook.account", "fb-unregistered");
        try {
            tap("login without page");
            // With no registered account behind the Facebook login, the switch returns state 2
            // rather than logging in.
            await(() -> printed().contains("switchAccount onResult"));
            assertTrue(printed(), printed().contains("switchAccount onResult Bundle[{msg=, state=2}]"));
            tap("register account");
            await(() -> printed().contains("registerAccount onResult"));
            assertTrue(printed(), printed().matches("(?s).*registerAccount onResult Bundle\\[\\{.*userType=1, .*state=0, .*"));
        } finally {
            // Cleared in finally so that later tests in the same JVM do not see this Facebook
            // account.
            System.clearProperty("standin.facebook.account");
        }
    }

    @Test
    public void emailUnbindRefusesAWrongCodeThenUnbindsWithTheSentOne() throws Exception {
        // the guest binds an e-mail address (the SDK's no-page bind)
        String email = "unbind@127.0.0.1";
        // The listener ignores the result; the code is read back through emailCode instead.
        SDKManager.sendCode(game, email, 2, new IStatusListener() {
            public void onSuccess() { }
            public void onFailed(String msg) { }
        });
        String bindCode = emailCode(email);
        List<Intent> results = new CopyOnWriteArrayList<>();
        SDKManager.emailVerify(game, email, bindCode, results::add);
        await(() -> !results.isEmpty());
        // The e-mail verification's krd_data is passed on to the bind, so results holds the verify
        // answer at index 0 and the bind answer at index 1.
        SDKManager.bindWithEmail(game, email, "Abcd1234", results.get(0).getStringExtra("krd_data"), results::add);
        await(() -> results.size() > 1);
        assertEquals(0, results.get(1).getIntExtra("state", -1));

        tap("send unbind code");
        String code = emailCode(email);
        await(() -> printed().contains("sendCode onSuccess " + email));
        EditText field = (EditText) find(topWindow(), "edit");
        // Types a code that cannot be the sent one: "1001" if the sent code is "1000", and "1000"
        // for any other code.
        field.setText(code.equals("1000") ? "1001" : "1000");
        tap("unbind e-mail");
        await(() -> printed().contains("emailVerify onResult"));
        assertTrue(printed(), printed().contains("emailVerify onResult Bundle[{krd_data=, msg=wrong code, state=-2}]"));
        // The same field is then filled with the real code, so the second tap goes through to the
        // unbind.
        field.setText(code);
        tap("unbind e-mail");
        await(() -> printed().contains("unBindWithEmail onResult"));
        assertTrue(printed(), printed().contains("unBindWithEmail onResult Bundle[{userType=16, msg=unbound, state=0}]"));
    }
}
