package com.ralsatec;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.ralsatec.global.global.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import example.HostApp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Upload issues, the SDK's own logout on an expired token and the links that come back into the
 * game (the mall link, the X sign-in return), played from the example game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ExampleGeneralJobsTest extends ExamplePlay {
    /** Intents that leave the app (a browser's pages), in order. */
    private final List<Intent> outside = new ArrayList<>();

    @Override
    protected void follow() throws Exception {
        ShadowActivity top = shadowOf(activities.peek().get());
        if (top.peekNextStartedActivity() != null && top.peekNextStartedActivity().getComponent() == null) {
            outside.add(top.getNextStartedActivity());
        }
        super.follow();
    }

    /** A link opened outside the game (a browser, another app): the activity whose intent filter takes it. */
    private void openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ComponentName target = intent.resolveActivity(game.getPackageManager());
        assertNotNull(link, target);
        activities.peek().get().startActivity(intent.setComponent(target));
    }

    private boolean opened(String url) {
        return outside.stream().anyMatch(intent -> String.valueOf(intent.getData()).equals(url));
    }

    @Test
    public void uploadIssuesSendsTheSdkLogsSealed() throws Exception {
        tap("login");
        guestLogin("login");
        String uid = printed().replaceAll("(?s).*login onSuccess uid=(\\d+).*", "$1");
        tap("upload issues");
        // the stand-in server (the game's config points the upload at it) opens the sealed logs
        String got = "(?s).*issue upload: action=log name=global_log userId=" + uid + " pkgName=" + game.getPackageName() + " entries=[1-9].*";
        await(() -> serverLog().matches(got));
        assertTrue(serverLog(), serverLog().matches(got));
    }

    @Test
    public void anExpiredTokenLogsTheGameOut() throws Exception {
        tap("login");
        guestLogin("login");
        System.setProperty("stub.token.seconds", "1");
        try {
            Thread.sleep(1100);
            tap("submit role");
            await(() -> printed().contains("logout onSuccess"));
        } finally {
            System.clearProperty("stub.token.seconds");
        }
        assertTrue(printed(), printed().endsWith("logout onSuccess\n"));
        assertNull(RalsaTec.getInstance().getUserInfo());
    }

    @Test
    public void mallLinkOpensTheMallForTheChosenRole() throws Exception {
        tap("login");
        guestLogin("login");
        tap("submit role");
        await(() -> !Global.getInstance().getRoleInfoList(game).isEmpty());
        String mall = server.url() + "page/mall";
        openLink("com.ralsatec.global://cnmall?baseUrl="
                + Base64.getEncoder().encodeToString(mall.getBytes(StandardCharsets.UTF_8)));
        // the link's activity hands on to the game; back in the game, the role chooser
        await(() -> find(topWindow(), "Role:Hero(r1)") != null);
        tap("hg_sdk_btn_confirm");
        await(() -> opened(mall + "?roleId=r1&serverId=s1"));
        assertTrue(String.valueOf(outside), opened(mall + "?roleId=r1&serverId=s1"));
    }

    @Test
    public void xSignInReturnLogsIn() throws Exception {
        tap("login");
        awaitTap("Log in with X");
        await(() -> !outside.isEmpty());
        assertTrue(String.valueOf(outside), String.valueOf(outside.get(0).getData()).startsWith(server.url() + "page/weblogin"));
        // the X sign-in page sends the player back with the token
        openLink("com.ralsatec.global://hgsdk?access_token=x-token-1");
        await(() -> {
            tap("Accept all");
            return printed().contains("login on");
        });
        assertTrue(printed(), printed().matches("(?s).*login onSuccess uid=\\d+ token=\\w+ type=twitter.*"));
    }

    @Test
    public void googleSignsInFromTheLoginPageEachAccountAsItsOwn() throws Exception {
        System.setProperty("standin.google.account", "gina@gmail.test");
        try {
            tap("login");
            awaitTap("Log in with Google");
            await(() -> {
                tap("Accept all");
                return printed().contains("login on");
            });
            // another Google account on this device
            System.setProperty("standin.google.account", "gail@gmail.test");
            awaitTap("switch account");
            awaitTap("Log in with Google");
            await(() -> {
                tap("Accept all");
                return printed().contains("switchAccount on");
            });
        } finally {
            System.clearProperty("standin.google.account");
        }
        Matcher gina = Pattern.compile("login onSuccess uid=(\\d+) token=\\w+ type=google").matcher(printed());
        assertTrue(printed(), gina.find());
        assertTrue(printed(), printed().matches("(?s).*switchAccount onSuccess uid=(?!" + gina.group(1) + "\\b)\\d+ token=\\w+ type=google.*"));
        // the history names each by its own account
        awaitTap("switch account");
        await(() -> find(topWindow(), "gina@gmail.test") != null);
        assertNotNull(find(topWindow(), "gina@gmail.test"));
        assertNotNull(find(topWindow(), "gail@gmail.test"));
    }

    @Test
    public void theStoresOfTheGameConfigAreAsked() throws Exception {
        tap("login");
        guestLogin("login");
        try {
            // each store alone on the pay list: the game's keys bring the pay to the store's own answer
            String[] stores = {"9", "35"};
            for (int i = 0; i < stores.length; i++) {
                int answered = i + 1;
                System.setProperty("stub.pay.channels", stores[i]);
                awaitTap("pay gem_60");
                await(() -> printed().split("pay on").length > answered);
            }
        } finally {
            System.clearProperty("stub.pay.channels");
        }
        assertTrue(printed(), printed().contains("pay onFailed cp=cp1 service unavailable: no ONE store here"));
        assertTrue(printed(), printed().contains("pay onFailed cp=cp2 RuStore checkPurchasesAvailability error"));
    }
}
