package com.ralsatec;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.ralsatec.global.global.Global;
import com.ralsatec.global.utils.FullBuryUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import example.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Upload issues and the links that come back into the game (the mall link, the X
 * sign-in return), played from the example game.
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
    public void g2UploadIssuesSendsTheSdkLogsSealed() throws Exception {
        // the analytics host that the code names can't be reached here: its requests are kept
        List<byte[]> uploads = new CopyOnWriteArrayList<>();
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                assertEquals(FullBuryUtil.STR_FULL_BURY_URL, url.toString());
                return new HttpURLConnection(url) {
                    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

                    @Override
                    public OutputStream getOutputStream() {
                        return body;
                    }

                    @Override
                    public int getResponseCode() {
                        uploads.add(body.toByteArray());
                        return HTTP_NO_CONTENT;
                    }

                    @Override
                    public void connect() {
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
        tap("login");
        guestLogin("login");
        String uid = printed().replaceAll("(?s).*login onSuccess uid=(\\d+).*", "$1");
        tap("upload issues");
        await(() -> !uploads.isEmpty());
        // gzip of the Base64 of: 12, the IV, the AES-GCM ciphertext
        String base64 = new String(new GZIPInputStream(new ByteArrayInputStream(uploads.get(0))).readAllBytes(), StandardCharsets.UTF_8);
        byte[] sealed = Base64.getDecoder().decode(base64);
        assertEquals(12, sealed[0]);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(FullBuryUtil.BURY_POINT_AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, sealed, 1, 12));
        JSONObject sent = new JSONObject(new String(cipher.doFinal(sealed, 13, sealed.length - 13), StandardCharsets.UTF_8));
        assertEquals("log", sent.getString("action"));
        assertEquals("global_log", sent.getString("name"));
        assertEquals(uid, sent.getString("userId"));
        // the SDK's own log lines, such as the one its init writes
        assertTrue(sent.toString(), sent.getJSONArray("data").toString().contains(", pkg:" + game.getPackageName()));
    }

    @Test
    public void g6MallLinkOpensTheMallForTheChosenRole() throws Exception {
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
    public void g6XSignInReturnLogsIn() throws Exception {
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
}
