package com.ralsatec;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsatec.channel.ultraglobal.ConfigUtils;
import com.ralsatec.global.net.CdnServerManager;
import com.ralsatec.global.net.HttpManager;
import com.ralsatec.utils.SdkConfig;
import com.ralsatec.utils.StreamUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import example.ExampleActivity;
import example.ExampleRunner;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The example game played as a player plays it, for the tests: the game's buttons, the SDK's pages (the
 * activities it starts, opened in turn) and the game's printed callbacks. The device, the windows and the taps are
 * the example runner's.
 */
@Config(qualifiers = "h2000dp")
public abstract class ExamplePlay {
    protected static StubServer server;

    protected final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Deque<Intent> startIntents = new ArrayDeque<>();
    protected ExampleActivity game;
    /** What the stand-in server (and the game) printed since the last e-mail code was read. */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        stdout = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                synchronized (serverLog) {
                    serverLog.write(b);
                }
            }
        }, true));
        if (server == null) {
            server = new StubServer(0);
            server.addProduct("example", "example-key");
        }
        // the game's config has TapTap keys: the TapTap hosts are the stand-in server's
        System.setProperty("taptap.base.url", server.url());
        Application app = RuntimeEnvironment.getApplication();
        String config;
        try (InputStream in = app.getAssets().open(SdkConfig.FILE_NAME)) {
            config = StreamUtils.readString(in).replace("http://127.0.0.1:18080/", server.url());
        }
        SdkConfig.getInstance().load(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        ConfigUtils.setConfiguration(app);
        // the app's start resolved the shipped config's server: forget it
        Field resolver = HttpManager.class.getDeclaredField("hostResolver");
        resolver.setAccessible(true);
        Field servers = CdnServerManager.class.getDeclaredField("servers");
        servers.setAccessible(true);
        ((List<?>) servers.get(resolver.get(HttpManager.getInstance()))).clear();
        ExampleRunner.addBrowser(app);
        activities.push(Robolectric.buildActivity(ExampleActivity.class).setup());
        startIntents.push(new Intent());
        game = (ExampleActivity) activities.peek().get();
        tap("init");
        await(() -> printed().contains("init onSuccess"));
    }

    @After
    public void restoreStdout() {
        System.setOut(stdout);
    }

    /** The last e-mail code that the stand-in server logged for the address; the next call waits for a newer one. */
    protected String emailCode(String email) throws Exception {
        Pattern sent = Pattern.compile("e-mail code for " + Pattern.quote(email) + ": (\\d+)");
        await(() -> sent.matcher(serverLog()).find());
        Matcher code = sent.matcher(serverLog());
        String last = null;
        while (code.find()) {
            last = code.group(1);
        }
        assertTrue(serverLog(), last != null);
        synchronized (serverLog) {
            serverLog.reset();
        }
        return last;
    }

    protected String serverLog() {
        synchronized (serverLog) {
            return serverLog.toString();
        }
    }

    /** Opens the activity that the top one started, closes the top one once it finishes. */
    protected void follow() throws Exception {
        ExampleRunner.follow(activities, startIntents);
    }

    /** The top window: a dialog over the activity, or the activity. */
    protected View topWindow() throws Exception {
        return ExampleRunner.topWindow(activities.peek().get());
    }

    protected static View find(View view, String key) {
        return ExampleRunner.find(view, key);
    }

    /** Taps the text or id on the top window as the example's runner does; false when it isn't shown or enabled. */
    protected boolean tap(String key) throws Exception {
        return ExampleRunner.tap(topWindow(), key);
    }

    protected String printed() {
        ViewGroup buttons = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        buttons = (ViewGroup) buttons.getChildAt(0);
        return ((TextView) buttons.getChildAt(buttons.getChildCount() - 1)).getText().toString();
    }

    protected interface Step {
        boolean done() throws Exception;
    }

    protected void await(Step done) throws Exception {
        for (int i = 0; i < 250 && !done.done(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
            Thread.sleep(20);
        }
    }

    protected void awaitTap(String key) throws Exception {
        await(() -> tap(key));
    }

    /** Types a test card into the fields of the TapTap sheet's card form. */
    protected void typeCard() throws Exception {
        String[][] card = {{"et_card_number", "4242424242424242"}, {"et_expiry_month", "12"}, {"et_expiry_year", "30"}, {"et_cvc", "123"}};
        for (String[] field : card) {
            ((TextView) find(topWindow(), field[0])).setText(field[1]);
        }
    }

    /** A guest login on the login page, through the consent and the guest's prompts, to the game's listener. */
    protected void guestLogin(String listener) throws Exception {
        int before = printed().split(listener + " onSuccess", -1).length;
        awaitTap("Play as guest");
        await(() -> {
            tap("Accept all");
            tap("No more tips");
            return printed().split(listener + " onSuccess", -1).length > before;
        });
        assertTrue(printed(), printed().matches("(?s).*" + listener + " onSuccess uid=\\d+ token=\\w+ type=tourist.*"));
    }
}
