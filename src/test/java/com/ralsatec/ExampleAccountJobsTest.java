package com.ralsatec;

import android.view.View;
import android.webkit.WebView;

import com.ralsatec.global.CustomWebActivity;
import com.ralsatec.global.HgActivity;
import com.ralsatec.global.ui.dialog.newui.KFActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import example.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Delete account, bind account, customer service, query ticket and upload issues, played from the
 * example game after a guest login: the page each opens, or what the game is told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ExampleAccountJobsTest extends ExamplePlay {
    private String uid;

    @Before
    public void logIn() throws Exception {
        tap("login");
        guestLogin("login");
        uid = printed().replaceAll("(?s).*login onSuccess uid=(\\d+).*", "$1");
    }

    /** Taps the game's button and waits until the page opens with the view; returns the view. */
    private View open(String button, Class<?> page, String key) throws Exception {
        tap(button);
        await(() -> page.isInstance(activities.peek().get()) && find(topWindow(), key) != null);
        assertEquals(page, activities.peek().get().getClass());
        View view = find(topWindow(), key);
        assertNotNull(key, view);
        return view;
    }

    private static String loaded(View webView) {
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }

    @Test
    public void s9DeleteAccountOpensTheDeletionPage() throws Exception {
        String url = loaded(open("delete account", CustomWebActivity.class, "custom_web"));
        assertTrue(printed(), printed().contains("callExtendApi 18 true"));
        assertTrue(url, url.startsWith(server.url() + "page/logout?accessToken="));
    }

    @Test
    public void s11BindAccountOpensTheBindPage() throws Exception {
        // the account center, with the guest's uid and the link to bind it
        open("bind account", HgActivity.class, "tv_to_relation");
        assertTrue(printed(), printed().contains("callExtendApi 21 true"));
        assertNotNull(find(topWindow(), "UID : " + uid));
    }

    @Test
    public void s12CustomerServiceOpensItsPage() throws Exception {
        String url = loaded(open("customer service", KFActivity.class, "activity_kf_web_view"));
        assertTrue(printed(), printed().contains("callExtendApi 15 true"));
        assertTrue(url, url.startsWith(server.url() + "page/kf?"));
    }

    @Test
    public void s13QueryTicketAsksTheUnavailableStoreAndShowsNothing() throws Exception {
        tap("query ticket");
        await(() -> false);
        assertTrue(printed(), printed().contains("callExtendApi 17 true"));
        // the stand-in store answers unavailable: no ticket dialog covers the game
        assertNotNull(find(topWindow(), "query ticket"));
    }
}
