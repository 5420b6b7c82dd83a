package example;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric (the Android host here), with the stand-in server on port
 * 18080 (the port and the product that the game's frame_config.properties names), and plays it by typed commands on
 * standard input: tap, type, back, screen, shot, js, open, go, wait, set, quit. Activities that the game or the SDK
 * starts are opened on top; other intents (web pages, share) are printed. -Dexample.log=true also
 * prints Android's log. Start: mvn -B -ntp -q test-compile exec:java (the pom's exec configuration).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {
    private static final String HELP = "commands: tap <[row label/]text or id> | type <[parent/]id> <text> | back | screen"
            + " | shot <file.png> | js <method> <json> | open <link> | go <link> | wait [ms] | set <setting>=<value> | quit";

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
        addBrowser(RuntimeEnvironment.getApplication());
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
            case "tap":
                System.out.println("[runner] tap " + arg);
                if (!tap(topWindow(), arg)) {
                    System.out.println("[runner] " + arg + ": not shown, or not enabled");
                }
                break;
            case "type": {
                String[] idText = arg.split(" ", 2);
                // "parent/id" names a field inside a view (two password views hold the same field id)
                String[] path = idText[0].split("/", 2);
                View view = path.length > 1 && find(topWindow(), path[0]) != null ? find(find(topWindow(), path[0]), path[1])
                        : find(topWindow(), idText[0]);
                if (view instanceof EditText) {
                    // as a player clears it first: Delete at its end, once a character (a code field keeps its
                    // characters in cells of its own, and drops input until Delete)
                    EditText field = (EditText) view;
                    String text = idText.length > 1 ? idText[1] : "";
                    field.setSelection(field.length());
                    for (int i = Math.max(field.length(), text.length()); i > 0; i--) {
                        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                    }
                    field.setText(text);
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
                if (ShadowToast.getLatestToast() != null) {
                    // the SDK's own toasts show a view of theirs: its texts
                    String toast = ShadowToast.getTextOfLatestToast();
                    System.out.println("toast: " + (toast != null ? toast : texts(ShadowToast.getLatestToast().getView())));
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
            case "go":
                go(arg);
                break;
            case "wait":
                settle(arg.isEmpty() ? 1000 : Long.parseLong(arg));
                break;
            case "set": {
                // a stand-in's setting for the rest of the run, e.g. the Google account the player picks next
                String[] setting = arg.split("=", 2);
                System.setProperty(setting[0], setting.length > 1 ? setting[1] : "");
                break;
            }
            default:
                System.out.println("[runner] " + HELP);
        }
    }

    /** Runs the main thread's due work while background work (requests) goes on, for about ms. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow(activities, startIntents);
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

    /**
     * Opens an activity that the top one started (other intents are printed), and closes the top one once it finishes,
     * handing its result back.
     */
    public static void follow(Deque<ActivityController<? extends Activity>> activities, Deque<Intent> startIntents) {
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
        // the top one now (an activity just opened is not the one that may have finished)
        top = activities.peek();
        if (activities.size() > 1 && top.get().isFinishing()) {
            activities.pop();
            Intent request = startIntents.pop();
            ShadowActivity finished = shadowOf(top.get());
            top.pause().stop().destroy();
            ActivityController<? extends Activity> previous = activities.peek();
            shadowOf(previous.get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
            // restart() starts it too
            previous.restart().resume();
            System.out.println("[runner] closed " + top.get().getClass().getSimpleName());
        }
    }

    private View topWindow() throws Exception {
        return topWindow(activities.peek().get());
    }

    /**
     * The top window: the last visible root view (a dialog over the activity, say); a dialog or bar that an activity
     * showed while it was created is attached before the activity's own window, yet lies above it.
     */
    @SuppressWarnings("unchecked")
    public static View topWindow(Activity activity) throws Exception {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
        View top = null;
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            if (root.getVisibility() != View.VISIBLE || !root.isAttachedToWindow()) {
                continue;
            }
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (top == null) {
                top = root;
            } else if (params.token == ((WindowManager.LayoutParams) top.getLayoutParams()).token) {
                return root;
            }
            if (((WindowManager.LayoutParams) top.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                return top;
            }
        }
        return top != null ? top : activity.getWindow().getDecorView();
    }

    /**
     * Taps the text or id as a finger would: through its clickable row (in a list, the list's row), and not a disabled
     * view; "row label/text or id" taps the one in the label's row, and a link's text follows the link. False when
     * nothing was tapped.
     */
    public static boolean tap(View window, String key) {
        View view = find(window, key);
        int slash = key.indexOf('/');
        for (View row = view == null && slash > 0 ? find(window, key.substring(0, slash)) : null; view == null && row != null;
                row = row.getParent() instanceof View ? (View) row.getParent() : null) {
            view = find(row, key.substring(slash + 1));
        }
        if (view == null) {
            return followLink(window, key);
        }
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            return list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        // performClick would run a disabled view's listener too; its answer is whether a listener ran, and a checkbox
        // toggles without one
        return view.isEnabled() && (view.performClick() || view instanceof Checkable);
    }

    /** Follows the link (a ClickableSpan of a text that takes link taps) whose text is the key. */
    private static boolean followLink(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned
                && ((TextView) view).getMovementMethod() instanceof LinkMovementMethod) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (key.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
                    span.onClick(view);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (followLink(((ViewGroup) view).getChildAt(i), key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A browser on the device, as on a phone: http(s) VIEW intents find it (the runner prints them). */
    public static void addBrowser(Context context) {
        ComponentName browser = new ComponentName("example.browser", "example.browser.Browser");
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addCategory(Intent.CATEGORY_BROWSABLE);
        pages.addDataScheme("http");
        pages.addDataScheme("https");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, pages);
    }

    /** The texts in the view, one after another. */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts.length() > 0 ? " " : "").append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString().trim();
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    public static View find(View view, String key) {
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

    /**
     * The open page goes to a link (one of its links or forms; an address, or one relative to the page's) as its browser
     * would: the page's WebViewClient sees it first; a web address that the page does not take is requested, and its
     * redirects followed the same way.
     */
    private void go(String arg) throws Exception {
        WebView web = findWebView(topWindow());
        if (web == null) {
            System.out.println("[runner] no page open");
            return;
        }
        String page = shadowOf(web).getLastLoadedUrl();
        String url = page == null || arg.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? arg : new URL(new URL(page), arg).toString();
        for (boolean redirect = false; ; redirect = true) {
            if (shadowOf(web).getWebViewClient() != null
                    && shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, redirect))) {
                System.out.println("[runner] the page took " + url);
                return;
            }
            if (!url.startsWith("http")) {
                web.loadUrl(url);
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (code / 100 != 3 || location == null) {
                web.loadUrl(url);
                System.out.println("[runner] loaded " + url + " (" + code + ")");
                return;
            }
            url = new URL(new URL(url), location).toString();
        }
    }

    /** The request for a link that the page's WebViewClient sees. */
    private static WebResourceRequest request(String url, boolean redirect) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return redirect;
            }

            @Override
            public boolean hasGesture() {
                return !redirect;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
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
