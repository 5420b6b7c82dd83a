/*
 * Keeps one pending deep link and later turns it into a page opened for a game role.
 * putDeepLinkData accepts a link whose host is "cnmall" or openInnerWebImm, stores that host and
 * the Base64-decoded baseUrl parameter, and sets the bScheme flag. postStartScheme uses the
 * current role. postStartCacheScheme instead asks the player to pick a cached role through
 * ShowChooseDialogTask and AuthConfirmCallback, or shows a tip dialog when no role is cached. Both
 * routes end in callFunction, which appends the role and server ids; openInnerWeb instead hands
 * the stored URL to the in-app browser.
 */
package com.ralsatec.compat;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ralsatec.bean.RoleInfo;
import com.ralsatec.browser.Browser;
import com.ralsatec.dialog.AuthTipDialog;
import com.ralsatec.dialog.DialogHelper;
import com.ralsatec.http.HttpApi;
import com.ralsatec.listener.IBrowserCallback;
import com.ralsatec.utils.RoleManager;
import com.ralsatec.utils.SdkManager;
import com.ralsatec.utils.TaskExecutor;
import com.ralsatec.utils.UrlLauncher;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class BSchemeHelper2 {

    private static final String LOG_TAG = "framelib.BSchemeHelper";

    // deeplink หนึ่งตัว โฮสต์ คือ openInnerWebImm
    private static final String INNER_WEB_FUNCTION = "openInnerWebImm";

    /**
     * Created lazily by getInstance; volatile so the double-checked lock there hands other threads
     * a fully built object.
     */
    private static volatile BSchemeHelper2 instance;

    /**
     * Set when a link is accepted and cleared once it is used or dropped; startScheme,
     * startCacheScheme and canOpenInnerWeb stop while it is false.
     */
    private boolean bScheme = false;

    /**
     * Decoded baseUrl of the accepted link; empty when decoding failed.
     */
    private String functionUrl;

    /**
     * Host of the latest link passed to parseDeepLink, including a rejected one.
     */
    private String host;

    // Used by ShowChooseDialogTask to reset the pending scheme flag
    public static boolean setBScheme(BSchemeHelper2 helper, boolean value) {
        helper.bScheme = value;
        return value;
    }

    // Used by AuthConfirmCallback once a role has been chosen
    public static void invokeCallFunction(BSchemeHelper2 helper, Activity activity, String roleId, String serverId) {
        helper.callFunction(activity, roleId, serverId);
    }

    public static BSchemeHelper2 getInstance() {
        if (instance == null) {
            synchronized (BSchemeHelper2.class) {
                if (instance == null) {
                    instance = new BSchemeHelper2();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true only for the two accepted hosts; host is assigned before the check, so a
     * rejected link still replaces host while functionUrl and bScheme keep their earlier values.
     */
    private boolean parseDeepLink(Uri uri) {
        try {
            Log.d(LOG_TAG, "uri = " + uri.toString());

            host = uri.getHost();
            if (!TextUtils.isEmpty(host) && (host.equals("cnmall") || host.equals(INNER_WEB_FUNCTION))) {
                // The link counts as accepted even if this is empty; the later empty checks then
                // stop it before anything opens.
                functionUrl = getBaseUrl(uri);
                Log.d(LOG_TAG, "functionUrl = " + functionUrl);
                return true;
            } else {
                Log.w(LOG_TAG, "not pup scheme link");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    private String getBaseUrl(Uri uri) {
        try {
            String base = uri.getQueryParameter("baseUrl");
            Log.d(LOG_TAG, "getBaseUrl before base: " + base);
            // A missing or non-Base64 parameter makes this line throw, and the catch returns an
            // empty string; decoded bytes are read as UTF-8.
            base = new String(Base64.decode(base, Base64.NO_WRAP), StandardCharsets.UTF_8);
            Log.d(LOG_TAG, "getBaseUrl after base: " + base);
            return base;
        } catch (Throwable ignored) {
        }

        return "";
    }

    /**
     * Public entry for an incoming link; a null or rejected uri leaves the flag as it was.
     */
    public void putDeepLinkData(Uri uri) {
        try {
            Log.d(LOG_TAG, "putDeepLinkData: " + uri);

            if (uri != null && parseDeepLink(uri)) {
                bScheme = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Posts to the main looper so any thread may call it; the checks then run on TaskExecutor, and
     * any dialog is shown back on the activity's UI thread.
     */
    public void postStartCacheScheme(final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startCacheScheme(activity);
            }
        });
    }

    /**
     * Same hand-off as postStartCacheScheme, but for the current-role path.
     */
    public void postStartScheme(final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startScheme(activity);
            }
        });
    }

    private void startCacheScheme(final Activity activity) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(LOG_TAG, "startCacheScheme: bScheme = " + bScheme + ", functionUrl = " + functionUrl + ", mFunction = " + host);
                    if (!bScheme || TextUtils.isEmpty(functionUrl) || TextUtils.isEmpty(host)) {
                        Log.d(LOG_TAG, "startCacheScheme: return");
                        return;
                    }

                    List<RoleInfo> list = RoleManager.getInstance().getCachedRoles();
                    // With no cached role the flag is cleared, so the link is dropped and only the
                    // tip dialog appears; with roles the flag stays set until ShowChooseDialogTask
                    // runs.
                    if (list == null || list.isEmpty()) {
                        Log.d(LOG_TAG, "showAuthTipDialog: showAuthTip");

                        bScheme = false;
                        showAuthTipDialog(activity);
                    } else {
                        showChooseDialog(activity, list);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    private void startScheme(final Activity activity) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(LOG_TAG, "startScheme: bScheme = " + bScheme + ", functionUrl = " + functionUrl + ", mFunction = " + host);
                    if (!bScheme || TextUtils.isEmpty(functionUrl) || TextUtils.isEmpty(host)) {
                        Log.d(LOG_TAG, "startSchemeFunction: return");
                        return;
                    }

                    // Each early return here keeps bScheme set, so a later call can still use the
                    // link once a current role with both ids exists.
                    if (SdkManager.getInstance().getCurrentRole() == null) {
                        Log.d(LOG_TAG, "startSchemeFunction: return");
                        return;
                    }

                    String roleId = SdkManager.getInstance().getCurrentRole().getRoleId();
                    String serverId = SdkManager.getInstance().getCurrentRole().getServerId();

                    if (TextUtils.isEmpty(roleId) || TextUtils.isEmpty(serverId)) {
                        Log.d(LOG_TAG, "startSchemeFunction0: roleId or serverId is empty, roleId = " + roleId + ", serverId = " + serverId);
                        return;
                    }

                    // Cleared before the call so a repeat of startScheme returns early unless a
                    // new link is accepted.
                    bScheme = false;
                    callFunction(activity, roleId, serverId);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * host and functionUrl are read when the posted runnable runs, not when callFunction is
     * called.
     */
    private void callFunction(final Activity activity, final String roleId, final String serverId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(host) || TextUtils.isEmpty(functionUrl)) {
                    return;
                }
                // The link comes from outside the game, so the role's ids go only to the framework's own servers.
                Uri link = Uri.parse(functionUrl);
                boolean ownServer = false;
                // Only scheme and host are compared, so ports and paths in the server entries
                // don't matter; an empty server list leaves ownServer false and nothing opens.
                for (String server : HttpApi.getInstance().getServerList()) {
                    Uri serverUri = Uri.parse(server);
                    ownServer |= TextUtils.equals(serverUri.getScheme(), link.getScheme())
                            && TextUtils.equals(serverUri.getHost(), link.getHost());
                }
                if (!ownServer) {
                    return;
                }

                String callFunction;

                // Example: a functionUrl ending in /p?x=1 with roleId 7 and serverId 3 becomes
                // /p?x=1&roleId=7&serverId=3, while one ending in /p becomes
                // /p?roleId=7&serverId=3.
                if (functionUrl.contains("?")) {
                    callFunction = functionUrl + "&roleId=" + roleId + "&serverId=" + serverId;
                } else {
                    callFunction = functionUrl + "?roleId=" + roleId + "&serverId=" + serverId;
                }
                Log.d(LOG_TAG, "callFunction: " + callFunction);
                UrlLauncher.open(activity, callFunction);
            }
        });
    }

    private void showAuthTipDialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The tip dialog is shown with neither back nor close button.
                DialogHelper.showDialog(activity, AuthTipDialog.class, DialogHelper.newParams()
                        .put("key_show_back", false)
                        .put("key_show_close", false)
                );
            }
        });
    }

    private void showChooseDialog(Activity activity, List<RoleInfo> cacheList) {
        Log.d(LOG_TAG, "showChooseDialog: cacheList = " + cacheList);

        // The task reverses the passed list in place, so the caller's list is reordered as well.
        activity.runOnUiThread(new ShowChooseDialogTask(this, cacheList, activity));
    }

    /**
     * True only while an openInnerWebImm link is pending; "cnmall" links never qualify.
     */
    public boolean canOpenInnerWeb() {
        return bScheme
                && TextUtils.equals(host, INNER_WEB_FUNCTION)
                && !TextUtils.isEmpty(functionUrl);
    }

    public void openInnerWeb(final Activity activity, final IBrowserCallback browserCallback) {
        if (!canOpenInnerWeb()) {
            return;
        }

        // bScheme is not cleared here, so the same link can still reach callFunction through
        // startScheme afterwards.
        Browser.open(activity, functionUrl, browserCallback);
    }
}
