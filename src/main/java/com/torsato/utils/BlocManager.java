/*
 * Holds the game's community module config and opens its pages. initBlocSdk fetches the config on
 * a worker thread into a shared JSONObject. Module and entrance lookups read that object, the show
 * methods open the url they find in the in-app browser, and the availability checks test whether a
 * url or flag is present. Float buttons are added to an Activity's decor view, start hidden, and
 * are shown or hidden by later calls. share uses either the system chooser or the framework's
 * extend API.
 */
package com.torsato.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ralsatec.RalsaTec;
import com.ralsatec.bean.ShareInfo;
import com.ralsatec.browser.Browser;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.listener.IBrowserCallback;
import com.ralsatec.listener.IExtendListener;
import com.ralsatec.listener.IShareListener;
import com.ralsatec.utils.SdkConfig;
import com.ralsatec.utils.StreamUtils;
import com.ralsatec.utils.TaskExecutor;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The community (Bloc) modules: initBlocSdk fetches their config from the Bloc server
 * ({"data": {"modules": {name: page url}, "entrances": {type: {"show", "red", "url"}}}}); a module or
 * entrance opens its page in the in-app browser; the float buttons sit on the Activity's window.
 */
public class BlocManager {
    private static final String TAG = "frameLib.Bloc";
    private static final BlocManager instance = new BlocManager();

    /**
     * Null until setServerUrl is called; until then getServerUrl falls back to the framework's
     * fixed server.
     */
    private String[] serverUrl;
    private boolean debugMode;
    private boolean forbidFloat;
    /**
     * Volatile, so a config written by the fetch thread is seen by later UI calls. It starts
     * empty, so before a fetch every module reads empty and every flag reads false.
     */
    private volatile JSONObject config = new JSONObject();
    private Button floatView;
    private Button bindPhoneFloat;

    public static BlocManager getInstance() {
        return instance;
    }

    /** The Bloc servers; the framework's fixed server until the game sets others. */
    public String[] getServerUrl() {
        // Returns a new one-element array on each call when no servers were set.
        return serverUrl != null ? serverUrl : new String[]{SdkConfig.getInstance().getFixedServer()};
    }

    public void setServerUrl(String[] url) {
        serverUrl = url;
    }

    public void setBlocDebugMode(boolean debug) {
        debugMode = debug;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void initBlocSdk(Activity activity) {
        TaskExecutor.getInstance().execute(() -> {
            // With no logged-in user the uid is empty; the game id comes from the custom param
            // global_game_id.
            String uid = RalsaTec.getInstance().getUserInfo() == null ? "" : RalsaTec.getInstance().getUserInfo().getUid();
            // Servers are tried in order. The first 200 reply that carries a data object replaces
            // the config and ends the loop, while errors or other replies move on to the next
            // server. If every server fails, the old config stays.
            for (String server : getServerUrl()) {
                HttpURLConnection connection = null;
                try {
                    // A trailing slash is added only when missing, followed by the config path and
                    // both URL-encoded query values.
                    String url = (server.endsWith("/") ? server : server + "/") + "bloc/v1/config?game_id="
                            + URLEncoder.encode(RalsaTec.getInstance().getCustomParams("global_game_id"), "UTF-8")
                            + "&uid=" + URLEncoder.encode(String.valueOf(uid), "UTF-8");
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(12000);
                    if (connection.getResponseCode() == 200) {
                        JSONObject data = new JSONObject(StreamUtils.readString(connection.getInputStream())).optJSONObject("data");
                        if (data != null) {
                            config = data;
                            if (debugMode) {
                                Log.d(TAG, "config " + data);
                            }
                            // Returning inside the try still runs the finally block, so the
                            // connection is closed.
                            return;
                        }
                    }
                } catch (Exception e) {
                    ErrorUtils.printExceptionInfo(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * A missing modules object or name gives an empty string, which open and the availability
     * checks treat as unavailable.
     */
    private String module(String name) {
        JSONObject modules = config.optJSONObject("modules");
        return modules == null ? "" : modules.optString(name);
    }

    /**
     * A missing entry gives a fresh empty object, so its flags read false and its url reads empty;
     * that object is not stored in config.
     */
    private JSONObject entrance(String type) {
        JSONObject entrances = config.optJSONObject("entrances");
        JSONObject entrance = entrances == null ? null : entrances.optJSONObject(type);
        return entrance == null ? new JSONObject() : entrance;
    }

    /**
     * An empty url is reported to the extend listener as failure -1 instead of opening anything;
     * the browser's result is only logged.
     */
    private void open(Activity activity, final String name, String url) {
        if (TextUtils.isEmpty(url)) {
            Log.d(TAG, name + " unavailable");
            IExtendListener listener = RalsaTec.getInstance().getExtendListener();
            if (listener != null) {
                listener.onFail(-1, name + " unavailable");
            }
            return;
        }
        Browser.open(activity, url, new IBrowserCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, name + " opened");
            }

            @Override
            public void onFailed(String code, String msg) {
                Log.d(TAG, name + " failed " + code + " " + msg);
            }
        });
    }

    /**
     * Both flags read false when the entrance or its key is missing.
     */
    public boolean isShowRedPot(Context context, String type) {
        return entrance(type).optBoolean("red");
    }

    public boolean isShowEntrance(Context context, String type) {
        return entrance(type).optBoolean("show");
    }

    public void showEntrance(Activity activity, String type) {
        showEntrance(activity, type, null);
    }

    /** Opens the entrance's page (with exParam as "ex") and clears its red dot. */
    public void showEntrance(Activity activity, String type, String exParam) {
        JSONObject entrance = entrance(type);
        String url = entrance.optString("url");
        // For example, url p?a=1 with exParam x y becomes p?a=1&ex=x%20y; when the url has no
        // question mark, ? is used instead. An empty url gets no ex parameter.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(exParam)) {
            url += (url.contains("?") ? "&" : "?") + "ex=" + Uri.encode(exParam);
        }
        try {
            // Clears the red flag inside the stored config, so isShowRedPot answers false until a
            // new fetch replaces it. For a missing entrance it only changes the throwaway object.
            entrance.put("red", false);
        } catch (Exception ignored) {
        }
        open(activity, type, url);
    }

    public void showClub(Activity activity) {
        open(activity, "club", module("club"));
    }

    public boolean isActivityAvailable(Activity activity) {
        // A module counts as available when it has a non-empty url in the config.
        return !TextUtils.isEmpty(module("activity"));
    }

    public void showActivity(Activity activity) {
        open(activity, "activity", module("activity"));
    }

    public void showShop(Activity activity) {
        open(activity, "shop", module("shop"));
    }

    public boolean isStrategyAvailable(Activity activity) {
        return !TextUtils.isEmpty(module("strategy"));
    }

    public void showStrategy(Activity activity) {
        open(activity, "strategy", module("strategy"));
    }

    public void showPray(Activity activity) {
        open(activity, "pray", module("pray"));
    }

    public boolean isProduceZoneAvailable(Activity activity) {
        return !TextUtils.isEmpty(module("produceZone"));
    }

    public void showProduceZone(Activity activity) {
        open(activity, "produceZone", module("produceZone"));
    }

    public boolean isProduceForumAvailable(Activity activity) {
        return !TextUtils.isEmpty(module("produceForum"));
    }

    public void showProduceForum(Activity activity) {
        open(activity, "produceForum", module("produceForum"));
    }

    public boolean isProduceAwardAvailable(Activity activity) {
        return !TextUtils.isEmpty(module("produceAward"));
    }

    public void showProduceAward(Activity activity) {
        open(activity, "produceAward", module("produceAward"));
    }

    public boolean isMatchAvailable(Activity activity) {
        return !TextUtils.isEmpty(module("match"));
    }

    public void showMatch(Activity activity) {
        open(activity, "match", module("match"));
    }

    public boolean isPullNewAvailable(Activity activity) {
        return !TextUtils.isEmpty(module("pullNew"));
    }

    public void showPullNew(Activity activity) {
        open(activity, "pullNew", module("pullNew"));
    }

    public boolean isMinGameAvailable(Activity activity) {
        return !TextUtils.isEmpty(module("minGame"));
    }

    public void showMinGame(Activity activity) {
        open(activity, "minGame", module("minGame"));
    }

    /** A forbidden float view stays hidden. */
    public void setIsForbidFloat(boolean state) {
        // Only the Bloc float is hidden here. Lifting the ban does not show it again;
        // showFloatView must be called.
        forbidFloat = state;
        if (state && floatView != null) {
            floatView.setVisibility(View.GONE);
        }
    }

    /** Adds the activity's float button (hidden until showFloatView) that opens the entrance of the type. */
    public void initFloatView(final Activity activity, final String type, int maxRight, int maxWidth, int barHeight) {
        // A new button is made when there is none or when it belongs to another Activity; the old
        // button stays on that Activity's window.
        if (floatView == null || floatView.getContext() != activity) {
            floatView = addFloat(activity, "Bloc", Color.rgb(0x15, 0x65, 0xC0), Gravity.END | Gravity.CENTER_VERTICAL,
                    maxRight, maxWidth, barHeight);
        }
        // The click listener is set on every call, so the latest type is used.
        floatView.setOnClickListener(v -> showEntrance(activity, type));
    }

    public void showFloatView(Activity activity) {
        if (floatView != null && !forbidFloat) {
            floatView.setVisibility(View.VISIBLE);
        }
    }

    public void hideFloatView(Activity activity) {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
        }
    }

    /** A float button that opens the "bindPhone" entrance. */
    public void showBindPhoneFloat(final Activity activity) {
        if (bindPhoneFloat == null || bindPhoneFloat.getContext() != activity) {
            bindPhoneFloat = addFloat(activity, "Bind phone", Color.rgb(0x2E, 0x7D, 0x32), Gravity.END | Gravity.BOTTOM, 0, 0, 0);
            // Unlike the Bloc float, this listener is set only when the button is made.
            bindPhoneFloat.setOnClickListener(v -> showEntrance(activity, "bindPhone"));
        }
        bindPhoneFloat.setVisibility(View.VISIBLE);
    }

    public void hideBindPhoneFloat(Activity activity) {
        if (bindPhoneFloat != null) {
            bindPhoneFloat.setVisibility(View.GONE);
        }
    }

    private static Button addFloat(Activity activity, String text, int color, int gravity, int right, int width, int top) {
        // The button starts hidden and is added straight onto the Activity's decor view with
        // FrameLayout params, so it sits above the content.
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        button.setVisibility(View.GONE);
        // A positive width is used as given, otherwise the button wraps its text; the top margin
        // is the bar height passed in.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        params.rightMargin = right;
        params.topMargin = top;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(button, params);
        return button;
    }

    /** System share: the chooser of the device's apps; otherwise the SDK's share to the platform bundleType. */
    public void share(Activity activity, ShareInfo shareInfo, boolean isSystem, int bundleType, IShareListener listener) {
        // Non-system sharing is passed whole to the framework's extend API, together with the
        // bundle type and listener.
        if (!isSystem) {
            RalsaTec.getInstance().callExtendApiNew(1007, activity, bundleType, shareInfo, listener);
            return;
        }
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, shareInfo.getTitle());
            // When a url is present, it follows the text after a space.
            send.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(shareInfo.getUrl()) ? shareInfo.getText()
                    : shareInfo.getText() + " " + shareInfo.getUrl());
            activity.startActivity(Intent.createChooser(send, shareInfo.getTitle()));
            // Success is reported as soon as the chooser starts, not when the user finishes
            // sharing.
            if (listener != null) {
                listener.onShareSucceed(bundleType);
            }
        } catch (Exception e) {
            if (listener != null) {
                // A null exception message is sent as the text null.
                listener.onShareFailed(bundleType, String.valueOf(e.getMessage()));
            }
        }
    }
}
