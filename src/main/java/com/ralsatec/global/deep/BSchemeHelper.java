/*
 * A singleton that keeps one pending deep link and later opens its target URL with a role's ids
 * appended. putDeepLinkData accepts a URI only when its host equals the one literal name checked,
 * stores the base64-decoded baseUrl query parameter and marks the link pending. One of two entry
 * points then consumes the link: startSchemeFunction uses the current role from Global, and
 * startCacheSchemeFunction offers the cached roles to choose from, or shows a notice when there
 * are none. Both post to the main thread, check the state on a pool thread, and end in
 * callFunction. callFunction opens the URL only if its scheme and host match the SDK base URL.
 */
package com.ralsatec.global.deep;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.cache.ThreadPoolHelper;
import com.ralsatec.global.domain.RoleInfo;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.ui.dialog.manger.DialogStack;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class BSchemeHelper {

    /**
     * mFunction is overwritten by every link handled, but functionUrl only by accepted ones.
     * schemePending says that the last accepted link has not been consumed yet.
     */
    private String functionUrl;
    private String mFunction;
    private volatile static BSchemeHelper instance;
    boolean schemePending = false;

    /**
     * Double-checked locking. The volatile field makes the instance fully built before another
     * thread can see it as non-null.
     */
    public static BSchemeHelper getInstance() {
        if (instance == null) {
            synchronized (BSchemeHelper.class) {
                if (instance == null) {
                    instance = new BSchemeHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Null data is ignored and any exception is swallowed. A rejected link leaves schemePending as
     * it was instead of clearing it.
     */
    public void putDeepLinkData(Uri data) {
        try {
            Log.d("framelib.BSchemeHelper", "putDeepLinkData: " + data);
            if (data != null) {
                Uri uri = data;
                uri = handleSchemeUri(uri) ? uri : null;
                if (uri != null) {
                    schemePending = true;
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Posts to the main looper, so this can be called from any thread. The actual check runs later
     * on the thread pool.
     */
    public void startCacheSchemeFunction(final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                runCacheScheme(activity);
            }
        });
    }


    public void startSchemeFunction(final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                runScheme(activity);
            }
        });
    }

    private boolean handleSchemeUri(Uri uri) {
        try {
            Log.d("framelib.BSchemeHelper", "uri = " + uri.toString());
            mFunction = uri.getHost();
            // Only the exact host string compared here is accepted. functionUrl can still come
            // back empty when baseUrl is missing or not valid base64, and both run methods then
            // skip the link.
            if (!TextUtils.isEmpty(mFunction) && mFunction.equals("cnmall")) {
                functionUrl = extractBaseUrl(uri);
                Log.d("framelib.BSchemeHelper", "functionUrl = " + functionUrl);
                return true;
            }
            Log.w("framelib.BSchemeHelper", "not pup scheme link");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Consumes the link only when Global's current role has both ids. With no role, or an id
     * missing, schemePending stays true so a later call can still use the link.
     */
    private void runScheme(final Activity activity) {
        ThreadPoolHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("framelib.BSchemeHelper", "startScheme: bScheme = " + schemePending + ", functionUrl = " + functionUrl + ", mFunction = " + mFunction);
                    if (schemePending && !TextUtils.isEmpty(functionUrl) && !TextUtils.isEmpty(mFunction)) {
                        RoleInfo roleInfo = Global.getInstance().getRoleInfoResult();
                        if (roleInfo != null) {
                            final String roleId = roleInfo.getRoleId();
                            final String serverId = roleInfo.getServerId();
                            if (TextUtils.isEmpty(roleId) || TextUtils.isEmpty(serverId)) {
                                Log.d("framelib.BSchemeHelper", "startSchemeFunction0: roleId or serverId is empty, roleId = " + roleId + ", serverId = " + serverId);
                                return;
                            }
                            // The flag is cleared before callFunction so that a second run cannot
                            // open the same link again.
                            schemePending = false;
                            callFunction(activity, roleId, serverId);
                            return;
                        }
                    }
                    Log.d("framelib.BSchemeHelper", "startSchemeFunction: return");
                } catch (Throwable e2) {
                }
            }
        });
    }


    /**
     * Decodes with NO_WRAP and reads the bytes as UTF-8.
     */
    private String extractBaseUrl(Uri uri) {
        try {
            String baseUrl = uri.getQueryParameter("baseUrl");
            Log.d("framelib.BSchemeHelper", "getBaseUrl before base: " + baseUrl);
            // Any failure here, such as a missing parameter or bad base64 input, falls through to
            // the empty-string return.
            baseUrl = new String(Base64.decode(baseUrl, Base64.NO_WRAP), StandardCharsets.UTF_8);
            Log.d("framelib.BSchemeHelper", "getBaseUrl after base: " + baseUrl);
            return baseUrl;
        } catch (Throwable e32) {
        }
        return "";
    }

    /**
     * 显示验证登录角色提示
     */
    private void showAuthTipDialog(final Activity activity) {
        // The caller is a pool thread, so the dialog is posted to the UI thread. FALSE is passed
        // for both the back and close keys.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogStack.showDialogWithData(activity, AuthLoginTipDialog.class, DialogStack.createParams().add("key_show_back", Boolean.FALSE).add("key_show_close", Boolean.FALSE));
            }
        });
    }

    /**
     * With a link pending and no cached roles, the flag is cleared and the notice is shown.
     * Otherwise the chooser is shown, and showChooseDialog clears the flag on the UI thread.
     */
    private void runCacheScheme(final Activity activity) {
        ThreadPoolHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("framelib.BSchemeHelper", "startCacheScheme: bScheme = " + schemePending + ", functionUrl = " + functionUrl + ", mFunction = " + mFunction);
                    if (schemePending && !TextUtils.isEmpty(functionUrl) && !TextUtils.isEmpty(mFunction)) {
                        // 获取当前缓存的角色信息列表。
                        List<RoleInfo> roleInfos = Global.getInstance().getRoleInfoList(activity);

                        if (roleInfos == null || roleInfos.isEmpty()) {
                            Log.d("framelib.BSchemeHelper", "showAuthTipDialog: showAuthTip");
                            schemePending = false;
                            // 明确显示 没有已验证角色
                            showAuthTipDialog(activity);
                            return;
                        }

                        showChooseDialog(activity, roleInfos);
                        return;
                    }
                    Log.d("framelib.BSchemeHelper", "startCacheScheme: return");
                } catch (Throwable e2) {
                }
            }
        });
    }

    private void showChooseDialog(final Activity activity, final List<RoleInfo> cacheList) {
        Log.d("framelib.BSchemeHelper", "showChooseDialog: cacheList = " + cacheList);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared as soon as the chooser is about to appear, whether or not a role is then
                // picked, so each link is offered once.
                schemePending = false;
                try {
                    // The passed list is reversed in place before it is handed to the chooser,
                    // which shows it in that reversed order.
                    Collections.reverse(cacheList);
                    DialogStack.showDialogWithData(activity,
                            AuthLoginChooseDialog.class,
                            DialogStack.createParams()
                                    .add("key_show_back", Boolean.FALSE)
                                    .add("key_show_close", Boolean.FALSE)
                                    // 角色列表
                                    .add("cacheList", cacheList)
                                    .add(AuthLoginChooseDialog.KEY_TYPE, AuthLoginChooseDialog.TYPE_AUTH)
                                    .add("listener", new IAuthConfirmListener() {
                                        // The chooser calls this only after checking that both ids
                                        // are non-empty. The null check covers a call with no
                                        // selection.
                                        @Override
                                        public void confirm(RoleInfo selectRoleInfo) {

                                            if (selectRoleInfo == null) {
                                                return;
                                            }

                                            String roleId = selectRoleInfo.getRoleId();
                                            String serverId = selectRoleInfo.getServerId();

                                            callFunction(activity, roleId, serverId);
                                        }
                                    }));
                } catch (Throwable th) {
                }

            }
        });
    }

    /**
     * Builds a VIEW intent with NEW_TASK. A failure to start it, for example when no app can
     * handle the URL, is logged and dropped.
     */
    private void openUri(Activity ctx, String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.d("framelib.BSchemeHelper", "jump to uri error");
            e.printStackTrace();
        }
    }


    /**
     * Reads mFunction and functionUrl when it runs on the UI thread, not when the role was chosen.
     * If functionUrl and the SDK base URL share both scheme and host, the role and server ids are
     * added as query parameters and the URL is opened. A different scheme or host opens nothing.
     */
    final void callFunction(final Activity activity, final String roleId, final String serverId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The link comes from outside the game, so the role's ids go only to the SDK's own server.
                Uri server = Uri.parse(UrlConfig.getBaseUrl());
                if (!TextUtils.isEmpty(mFunction) && !TextUtils.isEmpty(functionUrl)
                        && TextUtils.equals(server.getScheme(), Uri.parse(functionUrl).getScheme())
                        && TextUtils.equals(server.getHost(), Uri.parse(functionUrl).getHost())) {
                    Uri.Builder uriBuilder = Uri.parse(functionUrl).buildUpon();
                    // appendQueryParameter encodes each value and keeps any query that functionUrl
                    // already carries.
                    uriBuilder.appendQueryParameter("roleId", roleId);
                    uriBuilder.appendQueryParameter("serverId", serverId);
                    // 构建最终的 URI
                    Uri finalUri = uriBuilder.build();
                    String url = finalUri.toString();
                    Log.d("framelib.BSchemeHelper", "callFunction: " + url);
                    jumpToUrl(activity, url);
                }
            }
        });
    }

    /**
     * An empty or null URL is logged and skipped; otherwise the URL goes to openUri.
     */
    private void jumpToUrl(Activity activity, String url) {
        try {
            if (url == null || url.isEmpty()) {
                Log.d("framelib.BSchemeHelper", "url is null or empty.");
                return;
            }
            Log.d("framelib.BSchemeHelper", "url:" + url);
            openUri(activity, url);
        } catch (Exception e) {
            Log.d("framelib.BSchemeHelper", "jump url is error");
        }
    }
}
