package example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric (the Android host here), with the stand-in server on port
 * 18080 (the port and the product that the game's frame_config.properties names), and plays it by typed commands on
 * standard input: tap, type, back, screen, shot, js, open, wait, quit. Activities that the game or the SDK
 * starts are opened on top; other intents (web pages, share) are printed. -Dexample.log=true also
 * prints Android's log. Start: mvn -B -ntp -q test-compile exec:java (the pom's exec configuration).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {
    private static final String HELP = "commands: tap <text or id> | type <[parent/]id> <text> | back | screen | shot <file.png>"
            + " | js <method> <json> | open <link> | wait [ms] | quit | go <link>";

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Deque<Intent> startIntents = new ArrayDeque<>();
    private final Map<WebView, String> loadedPages = new WeakHashMap<>();

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(18080);
        server.addProduct("example", "example-key");
        System.setProperty("example.stdin", "true");
        // the game's config has TapTap keys: the TapTap hosts are the stand-in server's
        System.setProperty("taptap.base.url", System.getProperty("taptap.base.url", server.url()));
        System.out.println("[runner] stand-in server at " + server.url());
        Result result = JUnitCore.runClasses(ExampleRunner.class);
        result.getFailures().forEach(failure -> System.out.println("[runner] " + failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        if (Boolean.getBoolean("example.log")) {
            ShadowLog.stream = System.out;
        }
        activities.push(Robolectric.buildActivity(ExampleActivity.class).setup());
        startIntents.push(new Intent());
        settle(200);
        System.out.println("[runner] " + HELP);
        // commands come from standard input when main runs the game; a test run (Surefire owns the
        // fork's standard input) just starts the game
        BufferedReader in = new BufferedReader(Boolean.getBoolean("example.stdin") ? new InputStreamReader(System.in)
                : new java.io.StringReader(""));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
                settle(200);
            } catch (Exception e) {
                System.out.println("[runner] " + line + ": " + e);
            }
        }
    }

    private void command(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": {
                View view = find(topWindow(), arg);
                System.out.println("[runner] tap " + (view != null ? arg : arg + ": not found"));
                // a label's click goes to its clickable row, as a finger's would; in a list, to the list's row
                while (view != null && !view.isClickable() && view.getParent() instanceof View
                        && !(view.getParent() instanceof AdapterView)) {
                    view = (View) view.getParent();
                }
                if (view != null && !view.isClickable() && view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    break;
                }
                if (view != null) {
                    view.performClick();
                }
                break;
            }
            case "type": {
                String[] idText = arg.split(" ", 2);
                // "parent/id" names a field inside a view (two password views hold the same field id)
                String[] path = idText[0].split("/", 2);
                View view = path.length > 1 && find(topWindow(), path[0]) != null ? find(find(topWindow(), path[0]), path[1])
                        : find(topWindow(), idText[0]);
                if (view instanceof EditText) {
                    ((EditText) view).setText(idText.length > 1 ? idText[1] : "");
                } else {
                    System.out.println("[runner] no text field " + idText[0]);
                }
                break;
            }
            case "back": {
                View root = topWindow();
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
            case "screen":
                print(topWindow(), "");
                if (ShadowToast.getTextOfLatestToast() != null) {
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                    ShadowToast.reset();
                }
                break;
            case "shot": {
                View root = topWindow();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("[runner] saved " + arg);
                break;
            }
            case "js":
                js(arg);
                break;
            case "open": {
                // a link opened outside the game (a browser, another app): the activity whose filter takes it
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE);
                Activity top = activities.peek().get();
                top.startActivity(link.setComponent(link.resolveActivity(top.getPackageManager())));
                break;
            }
            case "go": {
                // the open page goes to a link (one of its links or forms): its client sees it first, as in a browser
                WebView web = findWebView(topWindow());
                if (web == null) {
                    System.out.println("[runner] no page open");
                } else if (shadowOf(web).getWebViewClient() == null || !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg)) {
                    web.loadUrl(arg);
                }
                break;
            }
            case "wait":
                settle(arg.isEmpty() ? 1000 : Long.parseLong(arg));
                break;
            default:
                System.out.println("[runner] " + HELP);
        }
    }

    /** Runs the main thread's due work while background work (requests) goes on, for about ms. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            followActivities();
            finishPageLoad();
            Thread.sleep(25);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tells the top window's page that it has loaded, as a browser does (Robolectric's WebView loads nothing). */
    private void finishPageLoad() throws Exception {
        WebView web = findWebView(topWindow());
        String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
        if (url != null && !url.equals(loadedPages.put(web, url)) && shadowOf(web).getWebViewClient() != null) {
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
        }
    }

    /** Opens activities that were started, and closes finished ones, handing their result back. */
    private void followActivities() {
        ActivityController<? extends Activity> top = activities.peek();
        ShadowActivity.IntentForResult started = shadowOf(top.get()).getNextStartedActivityForResult();
        if (started != null) {
            Intent intent = started.intent;
            Class<?> target = null;
            try {
                target = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException ignored) {
            }
            if (target != null && Activity.class.isAssignableFrom(target)) {
                top.pause().stop();
                @SuppressWarnings("unchecked")
                Class<? extends Activity> activityClass = (Class<? extends Activity>) target;
                activities.push(Robolectric.buildActivity(activityClass, intent).setup());
                startIntents.push(intent);
                System.out.println("[runner] opened " + target.getSimpleName());
            } else {
                System.out.println("[runner] intent " + intent.getAction() + " " + intent.getData() + " " + intent.getExtras());
            }
        }
        if (activities.size() > 1 && top.get().isFinishing()) {
            activities.pop();
            Intent request = startIntents.pop();
            ShadowActivity finished = shadowOf(top.get());
            top.pause().stop().destroy();
            ActivityController<? extends Activity> previous = activities.peek();
            shadowOf(previous.get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
            previous.restart().start().resume();
            System.out.println("[runner] closed " + top.get().getClass().getSimpleName());
        }
    }

    /** The top window: the last visible root view (a dialog over the activity, say). */
    @SuppressWarnings("unchecked")
    private View topWindow() throws Exception {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (roots.get(i).getVisibility() == View.VISIBLE && roots.get(i).isAttachedToWindow()) {
                return roots.get(i);
            }
        }
        return activities.peek().get().getWindow().getDecorView();
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private static View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (key.equals(idName(view)) || (view instanceof TextView && key.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (!idName(view).isEmpty()) {
            line.append(" #").append(idName(view));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof CheckBox) {
            line.append(((CheckBox) view).isChecked() ? " [x]" : " [ ]");
        }
        if (view instanceof WebView) {
            line.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
            if (shadowOf((WebView) view).getLastEvaluatedJavascript() != null) {
                line.append(" js=").append(shadowOf((WebView) view).getLastEvaluatedJavascript());
            }
        }
        if (view instanceof ViewGroup) {
            if (line.toString().trim().contains("#") || !(view.getClass().getSimpleName().endsWith("Layout"))) {
                System.out.println(line);
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        } else {
            System.out.println(line);
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Calls the open page's JavaScript bridge method as the page's script would. */
    @SuppressWarnings("unchecked")
    private void js(String arg) throws Exception {
        String[] parts = arg.split(" ", 2);
        WebView webView = findWebView(topWindow());
        if (webView == null) {
            System.out.println("[runner] no page open");
            return;
        }
        Field field = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
        field.setAccessible(true);
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) field.get(shadowOf(webView))).entrySet()) {
            Object bridge = entry.getValue();
            // a bridge function's own object is named after it: its task takes the arguments (and a task id when async)
            boolean own = entry.getKey().endsWith("_" + parts[0]);
            for (Method method : bridge.getClass().getMethods()) {
                if ((own ? method.getName().equals("task") : method.getName().equals(parts[0])) && method.isAnnotationPresent(JavascriptInterface.class)) {
                    String json = parts.length > 1 ? parts[1] : "";
                    Object result = method.getParameterCount() == 0 ? method.invoke(bridge)
                            : method.getParameterCount() == 2 ? method.invoke(bridge, "1", json) : method.invoke(bridge, json);
                    System.out.println("[runner] js " + parts[0] + " -> " + result);
                    return;
                }
            }
        }
        System.out.println("[runner] no bridge method " + parts[0]);
    }
}
