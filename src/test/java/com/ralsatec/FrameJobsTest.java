/*
 * Drives the example game activity from Robolectric. Each test taps a button found by its label,
 * then either checks SDK singletons directly or runs the main looper until the game's printed text
 * shows the expected callback line. setUp creates one static StubServer for the whole class and
 * publishes its URL as a system property. It then calls start, which loads the shipped config with
 * the server address swapped in, applies it through ConfigUtils and builds a fresh activity. A
 * test that needs other settings calls start again with extra config lines, which replaces the
 * activity that later taps and reads act on.
 */
package com.ralsatec;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.katana.provider.InstallReferrerProvider;
import com.facebook.login.LoginManager;
import com.ralsatec.channel.ultraglobal.ConfigUtils;
import com.ralsatec.channel.ultraglobal.RoleInfoUtil;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.net.CdnServerManager;
import com.ralsatec.global.net.HttpManager;
import com.ralsatec.utils.SdkConfig;
import com.ralsatec.utils.SdkManager;
import com.ralsatec.utils.StreamUtils;
import com.torsato.compat.adapter.ChannelApiAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import example.ExampleActivity;
import example.HostApp;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The facade's jobs, played from the example game (its buttons and its printed callbacks) against
 * the stand-in server, started as a game starts: HostApp and the shipped framework config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class FrameJobsTest {
    /**
     * Static, so the first setUp builds the server and registers the "example" product, and every
     * later test in the class reuses both.
     */
    private static StubServer server;

    /**
     * The activity of the current test; tap and printed always act on this one, so a call to start
     * redirects them to the new activity.
     */
    private ExampleActivity game;

    @Before
    public void setUp() throws Exception {
        // Null only before the first test of the class runs, so the server and its product are
        // created once.
        if (server == null) {
            server = new StubServer(0);
            server.addProduct("example", "example-key");
        }
        // Set on every test, before start, so the property names this server whenever the SDK
        // reads it.
        System.setProperty("taptap.base.url", server.url());
        // An empty string leaves the shipped config as it is.
        start("");
    }

    /** Loads the shipped config with the given lines changed, and starts the game. */
    private void start(String changed) throws Exception {
        // the shipped config, pointed at this test's server
        Application app = RuntimeEnvironment.getApplication();
        String config;
        try (InputStream in = app.getAssets().open(SdkConfig.FILE_NAME)) {
            // The asset is read whole and every occurrence of its local address becomes the test
            // server's URL; changed is appended at the end, so callers begin it with a newline to
            // keep it off the config's last line.
            config = StreamUtils.readString(in).replace("http://127.0.0.1:18080/", server.url()) + changed;
        }
        // The edited text goes in as UTF-8 bytes, and ConfigUtils applies it before the activity
        // is built, so the activity starts against the edited config.
        SdkConfig.getInstance().load(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        ConfigUtils.setConfiguration(app);
        // setup() takes the activity through create, start and resume, so its buttons exist once
        // this returns.
        game = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    /**
     * Depth-first search for the first TextView whose text equals the label exactly; Buttons are
     * TextViews, so this finds buttons too, and it returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tap(String button) {
        // Searches only the game window's decor view, so a button in a dialog's separate window is
        // not found; a missing label ends in a NullPointerException here.
        find(game.getWindow().getDecorView(), button).performClick();
    }

    /** The game's printed callbacks. */
    private String printed() {
        // Depends on the game's layout: the content view's first child wraps a group whose last
        // child is the TextView the game prints callbacks into, and a layout change breaks every
        // test that reads it.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        buttons = (ViewGroup) buttons.getChildAt(0);
        return ((TextView) buttons.getChildAt(buttons.getChildCount() - 1)).getText().toString();
    }

    /**
     * Gives up without error after 250 rounds, each advancing the main looper 20 ms and sleeping
     * 20 ms of real time so background work can answer; callers assert afterwards, so a timeout of
     * about 5 s surfaces as a failed assertion.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private void awaitPrinted(String line) throws InterruptedException {
        await(() -> printed().contains(line));
        // The whole printed text is the failure message, so a failing test shows everything the
        // game printed.
        assertTrue(printed(), printed().contains(line));
    }

    @Test
    public void theApplicationStartsTheFrameAndTheChannel() {
        // Checks only state left by HostApp and the shipped config at application start; no button
        // is tapped.
        assertTrue(SdkManager.getInstance().getChannelApi() instanceof ChannelApiAdapter);
        assertEquals("heroglobal", RalsaTec.getInstance().getCcn());
        assertEquals("1001", SDKManager.getConfig().getGameId());
    }

    @Test
    public void initReportsSuccess() throws Exception {
        tap("init");
        awaitPrinted("init onSuccess");
    }

    @Test
    public void logoutReportsSuccess() throws Exception {
        tap("logout");
        awaitPrinted("logout onSuccess");
    }

    @Test
    public void submittedRoleReachesTheChannelAndTheOrders() {
        tap("submit role");
        // The channel's role helper and the frame's current role both hold the ids the example
        // game submits, r1 and s1.
        assertEquals("r1", RoleInfoUtil.getRoleId());
        assertEquals("s1", SdkManager.getInstance().getCurrentRole().getServerId());
    }

    @Test
    public void exitLeavesTheDialogToTheGame() throws Exception {
        tap("exit");
        // contains must match both lines in this order, joined by a newline.
        awaitPrinted("exit: the game asks the player itself\nexit onSuccess");
    }

    @Test
    public void payFailsForAProductMissingFromThePriceTable() throws Exception {
        tap("pay unknown");
        // cp1 is the game's order id; the text after it is the frame's failure message for a
        // product absent from the price table.
        awaitPrinted("pay onFailed cp=cp1 未在中台配置此商品");
    }

    @Test
    public void deviceIds() throws Exception {
        tap("gaid");
        // Only the line prefixes are checked; the id values themselves are not compared.
        awaitPrinted("id onRet ");
        tap("gaid local");
        awaitPrinted("local id onResult ");
    }

    @Test
    public void facebookInstallReferrer() throws Exception {
        // the device's Facebook app (its stand-in, which the example host registers) knows the referrer
        System.setProperty(InstallReferrerProvider.REFERRER_SETTING, "utm_source=ads");
        try {
            // The property is cleared in finally so it does not leak into later tests if the tap
            // throws; since awaiting starts only after clearing, the referrer must be captured
            // during the tap.
            tap("install referrer");
        } finally {
            System.clearProperty(InstallReferrerProvider.REFERRER_SETTING);
        }
        awaitPrinted("install referrer utm_source=ads");
    }

    @Test
    public void changeLanguageShowsTheGameInIt() {
        tap("language");
        // The tap switches the game's own configuration to Simplified Chinese.
        assertEquals(Locale.SIMPLIFIED_CHINESE, game.getResources().getConfiguration().getLocales().get(0));
        // the choice is kept: the next page opens in it, even where the device's language is set again
        Configuration device = game.getResources().getConfiguration();
        device.setLocale(Locale.US);
        // Updating the old page's resources changes the language the device reports, which a new
        // page would normally follow.
        game.getResources().updateConfiguration(device, game.getResources().getDisplayMetrics());
        // A page built after the device change must still open in the language the game chose.
        ExampleActivity next = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, next.getResources().getConfiguration().getLocales().get(0));
        // also where the device is set to the other Chinese
        device.setLocale(Locale.TRADITIONAL_CHINESE);
        game.getResources().updateConfiguration(device, game.getResources().getDisplayMetrics());
        next = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, next.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void silentLoginAtInitNoticesThePreToken() throws Exception {
        // Restarts with one extra config line, building a new activity that the taps below use.
        start("\nglobal_is_silent_login=yes\n");
        // the app's start resolved the shipped config's server: forget it
        Field resolver = HttpManager.class.getDeclaredField("hostResolver");
        // The private fields are reached by reflection; renaming either one makes getDeclaredField
        // throw NoSuchFieldException and fails the test.
        resolver.setAccessible(true);
        Field servers = CdnServerManager.class.getDeclaredField("servers");
        servers.setAccessible(true);
        ((List<?>) servers.get(resolver.get(HttpManager.getInstance()))).clear();
        tap("init");
        // Waits only for the prefix; the full line is checked below.
        awaitPrinted("preToken onSuccess uid=");
        // the silent guest login, with its account and token
        assertTrue(printed(), printed().matches("(?s).*preToken onSuccess uid=\\d+ token=\\w+ type=tourist.*"));
    }

    @Test
    public void backInTheGameTheSdkHearsTheResume() {
        // a share through another app waits for the game to come back to the front
        ActivityController<ExampleActivity> page = Robolectric.buildActivity(ExampleActivity.class).setup();
        // A one-element array lets the lambda store the intent, since a local captured by a lambda
        // must be effectively final.
        final Intent[] result = new Intent[1];
        Global.getInstance().setShareCallback(data -> result[0] = data);
        page.pause();
        // Nothing is reported while the page is only paused.
        assertNull(result[0]);
        page.resume();
        // Resuming delivers the share callback with code 0; the -1 default would reveal an intent
        // without a code.
        assertEquals(0, result[0].getIntExtra("code", -1));
    }

    @Test
    public void shareToAPlatformAndBySystemShare() throws Exception {
        // the game's link, shared by the player's Facebook account
        System.setProperty(LoginManager.ACCOUNT_SETTING, "ann@127.0.0.1");
        try {
            tap("share");
        } finally {
            // Cleared in finally so later tests run with no account set.
            System.clearProperty(LoginManager.ACCOUNT_SETTING);
        }
        tap("system share");
        // Both outcomes must appear, code 0 and code 30002; each is awaited on its own, so the
        // order they are printed in does not matter.
        awaitPrinted("share onShareSucceed 0");
        awaitPrinted("share onShareSucceed 30002");
    }

    /** With the runner's graphics: the game's picture file is decoded and reaches the platform as an image. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareAnImageFile() throws Exception {
        tap("share image");
        // The share ends in failure code 30002 with an empty message, and the missing "image is
        // empty" text shows that decoding the picture succeeded first.
        awaitPrinted("share onShareFailed 30002 \n");
        assertFalse(printed(), printed().contains("image is empty"));
    }

    @Test
    public void versionInfo() throws Exception {
        tap("version");
        // The SDK part of the expected line comes from SDKManager, so it follows the build, while
        // the bloc part is a fixed string.
        awaitPrinted("version " + SDKManager.getVersionName() + " bloc 5.0.0.03_50003_20250102_1907");
    }

    @Test
    public void blocModulesComeFromTheBlocServer() throws Exception {
        tap("bloc init");
        // The module flags arrive asynchronously after bloc init, so bloc modules is tapped again
        // on every round until the activity flag prints true.
        await(() -> {
            tap("bloc modules");
            return printed().contains("activity true");
        });
        // Once the wait ends, all five modules must report true.
        assertTrue(printed(), printed().contains("bloc club true activity true strategy true match true minGame true"));
        // the float button opens the entrance that the SDK asks for
        tap("float view");
        tap("Bloc");
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The uid query parameter is empty because no login happens in this test.
        assertEquals(server.url() + "bloc/page/phone?uid=", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void oneFloatViewThatHideFloatHides() {
        tap("float view");
        tap("float view");
        tap("hide float");
        // Showing the float view twice and then hiding it must leave the Bloc button GONE; find
        // returns only the first match.
        assertEquals(View.GONE, find(game.getWindow().getDecorView(), "Bloc").getVisibility());
    }

    @Test
    public void aDeepLinkOpensItsPageForTheSubmittedRole() throws Exception {
        tap("submit role");
        tap("deep link");
        final Intent[] opened = new Intent[1];
        // getNextStartedActivity returns and removes the next intent the page started, so the loop
        // waits until the deep link has opened one.
        await(() -> (opened[0] = shadowOf(game).getNextStartedActivity()) != null);
        // The page opened carries the submitted role's ids, r1 and s1, as query parameters.
        assertEquals("http://127.0.0.1:18080/bloc/page/mall?roleId=r1&serverId=s1", opened[0].getDataString());
    }
}
