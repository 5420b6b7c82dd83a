/*
 * Reads clipboard text that starts with a fixed prefix and parses the rest as a URI, whose host
 * picks one of three registered actions and whose "data" query value becomes the payload. The
 * action and payload are kept as a pending clip in instance fields until handleClipData runs. For
 * "h5bind" that run shows a bind dialog and then, on confirm, a role chooser fed with the cached
 * roles and the payload. For "openInnerWebImm" it opens the payload in the in-app Browser.
 * checkLegalClipData must run before handleClipData, and one shared instance holds the pending
 * state between them.
 */
package com.ralsatec.compat;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.bean.RoleInfo;
import com.ralsatec.browser.Browser;
import com.ralsatec.dialog.RoleBindDialog;
import com.ralsatec.dialog.DialogHelper;
import com.ralsatec.dialog.ChooseRoleDialog;
import com.ralsatec.listener.IAuthConfirmListener;
import com.ralsatec.listener.IBrowserCallback;
import com.ralsatec.utils.SdkManager;
import com.ralsatec.utils.RoleManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClipboardHelper {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ClipboardHelper instance;
    private static final String LOG_TAG = "framelib.BClipperHelper";
    /**
     * Set together with clipAction and clipData by checkLegalClipData; the handlers read this flag
     * first and clear it so one clip is handled once.
     */
    private boolean hasPendingClip = false;
    private String clipAction;
    private String clipData;

    private static final String OPEN_INNER_WEB_IMM = "openInnerWebImm";
    private static final String OPEN_INNER_WEB_SR = "openInnerWebSR";
    private static final String H5_BIND_ACTION = "h5bind";
    /**
     * Clip text without this exact leading text is ignored; Uri.parse then reads everything before
     * the first colon as the URI scheme.
     */
    private static final String CLIP_PREFIX = "usdk-3d4f25a6c633a2122dc6aed0565ac0d0:";
    /**
     * Only the keys are used, as the set of accepted hosts; every value is an empty string.
     */
    private Map<String, String> actionMap = new HashMap<>();

    /**
     * The event name is passed to ChooseRoleDialog under "event_name" together with the clip
     * payload.
     */
    public enum ClipEventType{
        SW_KF_ROLE_BIND("sw_kf_role_bind");
        private String eventName="";
        ClipEventType(String eventName) {
            this.eventName = eventName;
        }
        public String getEventName(){
            return this.eventName;
        }
    }

    public static ClipboardHelper getInstance() {
        if (instance == null) {
            synchronized (ClipboardHelper.class) {
                if (instance == null) {
                    instance = new ClipboardHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the three hosts that checkLegalClipData accepts.
     */
    private ClipboardHelper() {
        actionMap.put(H5_BIND_ACTION, "");
        actionMap.put(OPEN_INNER_WEB_IMM, "");
        actionMap.put(OPEN_INNER_WEB_SR, "");
    }

    private void resetPending() {
        hasPendingClip = false;
        clipAction = null;
        clipData = null;
    }

    public boolean isPendingClip() {
        return hasPendingClip;
    }

    /**
     * Leaves any earlier pending clip untouched when the text is empty, lacks the prefix, has an
     * unknown host or has no "data" value, and clears it on any Throwable. Example: CLIP_PREFIX
     * followed by "//h5bind?data=abc" gives host "h5bind" and data "abc", so the clip becomes
     * pending with that action.
     */
    public void checkLegalClipData(final String clipText) {
        Log.d(LOG_TAG, "checkLegalClipData$parseClipData clipText: " + clipText);

        try {
            if (TextUtils.isEmpty(clipText)) {
                return;
            }

            if (!clipText.startsWith(CLIP_PREFIX)) {
                return;
            }

            Uri uri = Uri.parse(clipText);
            if (uri == null) {
                return;
            }

            String fun = uri.getHost();
            Log.d(LOG_TAG, "checkLegalClipData fun: " + fun);

            // A null host is rejected here too, because the map has no null key.
            if (actionMap.containsKey(fun)) {

                String data = uri.getQueryParameter("data");
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                hasPendingClip = true;
                clipAction = fun;
                clipData = data;
            }

        } catch (Throwable exception) {
            resetPending();
        }
    }

    /**
     * Clears the flag after any dispatch but keeps clipData, because the bind flow reads it later
     * when the user confirms the first dialog.
     */
    public void handleClipData(final Activity activity) {
        if (!hasPendingClip) {
            return;
        }

        if (TextUtils.isEmpty(clipData)) {
            return;
        }

        if (TextUtils.equals(clipAction, H5_BIND_ACTION)) {
            handleH5Bind(activity);
        } else if (TextUtils.equals(clipAction, OPEN_INNER_WEB_IMM)) {
            handleOpenInnerWeb(activity);
        } else if (TextUtils.equals(clipAction, OPEN_INNER_WEB_SR)) {
        }
        hasPendingClip = false;
    }

    public void handleH5Bind(final Activity activity) {

        // clipAction is non-null whenever the flag is set, since both are assigned together.
        if (!hasPendingClip || !clipAction.equals(H5_BIND_ACTION)) return;

        if (TextUtils.isEmpty(clipData)) {
            return;
        }

        List<RoleInfo> cacheList = RoleManager.getInstance().getCachedRoles();
        // Without cached roles there is nothing to bind, so the whole clip is dropped.
        if (cacheList == null || cacheList.isEmpty()) {
            resetPending();
            return;
        }

        showBindDialog(activity, cacheList);
    }

    private void showBindDialog(Activity activity,final List<RoleInfo> cacheList) {
        SdkManager.getInstance().attachActivity(activity);
        final Activity finalActivity = activity;
        DialogHelper.showDialog(activity, RoleBindDialog.class, DialogHelper.newParams()
                        .put("key_show_back", false)
                        .put("key_show_close", false)
                        .put("callback", new RoleBindDialog.Callback() {
                            @Override
                            public void onConfirm() {
                                // The static helper lets the anonymous callback reach the
                                // enclosing instance's private method.
                                runShowChooseDialog(ClipboardHelper.this, finalActivity, cacheList);
                            }

                            @Override
                            public void cancel() {
                            }
                        })
        );
    }

    public static void runShowChooseDialog(ClipboardHelper o, Activity activity, List<RoleInfo> cacheList) {
        o.showChooseDialog(activity,cacheList);
    }

    private void showChooseDialog(Activity activity, List<RoleInfo> cacheList) {
        Log.d(LOG_TAG, "showChooseDialog: cacheList = " + cacheList);

        // Cleared before the dialog is shown, so a repeated handleClipData call does not show the
        // flow again.
        hasPendingClip = false;
        try {
            // Reverses the given list in place, so the dialog shows the roles in the opposite
            // order to getCachedRoles.
            Collections.reverse(cacheList);
            DialogHelper.showDialog(activity, ChooseRoleDialog.class, DialogHelper.newParams()
                    .put("key_show_back", false)
                    .put("key_show_close", false)
                    .put("cacheList", cacheList)
                    .put("key_type", "bind")
                    .put("event_name", ClipEventType.SW_KF_ROLE_BIND.getEventName())
                    .put("event_data", clipData)
                    .put("listener", new IAuthConfirmListener() {
                        @Override
                        public void confirm(RoleInfo role) {

                        }
                    })
            );
        } catch (Throwable e) {

        }
    }

    /**
     * Does not clear the flag itself; handleClipData clears it after this returns.
     */
    public void handleOpenInnerWeb(final Activity activity) {
        if (!hasPendingClip){
            return;
        }

        if (!clipAction.equals(OPEN_INNER_WEB_IMM)) {
            return;
        }

        if (TextUtils.isEmpty(clipData)) {
            return;
        }

        Browser.open(activity, clipData, new IBrowserCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailed(String code, String message) {
            }
        });
    }
}
