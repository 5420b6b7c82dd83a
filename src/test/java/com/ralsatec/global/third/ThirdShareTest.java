/*
 * Shares through SDKManager and checks the result Intents the callback receives and the activity
 * it starts. The Discord case shares twice, before and after a com.discord package is installed in
 * the shadow package manager, and then ends the share with SDKManager.onResume. The Facebook case
 * reads the request from Robolectric's captured log and checks the reported result.
 */
package com.ralsatec.global.third;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.ralsatec.global.Config;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.bean.ShareInfo;
import com.ralsatec.global.config.ConfigHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Sharing through SDKManager to a channel's app. */
@RunWith(RobolectricTestRunner.class)
public class ThirdShareTest {
    private Activity activity;
    /**
     * Every result Intent the share callback delivers, in order; each carries a code extra, and
     * the failure checked here also carries msg.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        Config config = new Config();
        config.putThirdExtra("FB_APP_ID", "1234567890");
        config.putThirdExtra("FB_CLIENT_TOKEN", "client-token");
        ConfigHolder.setConfig(config);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a plain-text share for the given platform number with type 3, the type these tests
     * use for text.
     */
    private ShareInfo text(int platform, String text) {
        ShareInfo info = new ShareInfo();
        info.setPlatform(platform);
        info.setType(3);
        info.setText(text);
        return info;
    }

    @Test
    public void discordShareGoesToTheDiscordAppAndEndsWhenTheGameResumes() {
        SDKManager.shareThirdPlatform(activity, text(30011, "Join my guild"), results::add);
        // With no Discord package installed, the share ends at once with code -2 and this message.
        assertEquals(-2, results.get(0).getIntExtra("code", 0));
        assertEquals("discord app not installed", results.get(0).getStringExtra("msg"));

        PackageInfo discord = new PackageInfo();
        discord.packageName = "com.discord";
        shadowOf(activity.getPackageManager()).installPackage(discord);
        SDKManager.shareThirdPlatform(activity, text(30011, "Join my guild"), results::add);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.discord", sent.getPackage());
        assertEquals("Join my guild", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The second share starts Discord's send activity but reports nothing yet, so results
        // still holds only the earlier failure.
        assertEquals(1, results.size());

        // Resuming the game completes the pending share, and code 0 arrives as the second result.
        SDKManager.onResume(activity);
        assertEquals(0, results.get(1).getIntExtra("code", -1));
    }

    @Test
    public void facebookLinkShareSharesTheLink() {
        // null means the callback never ran, so FALSE below shows that it ran and reported a
        // failure.
        final Boolean[] shared = {null};
        SDKManager.openFBShareLink(activity, "My title", "Come play", "https://example.com/game", "https://example.com/a.png",
                ok -> shared[0] = ok);
        String asked = null;
        // Keeps the last log line that starts with openFBShareLink, which holds the link and title
        // passed in.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("openFBShareLink")) {
                asked = item.msg;
            }
        }
        assertTrue(asked, asked.startsWith("openFBShareLink contentUrl:https://example.com/game contentTitle:My title"));
        // no Facebook account signed in: the stand-in reports an error, and the game hears it
        assertEquals(Boolean.FALSE, shared[0]);
    }
}
