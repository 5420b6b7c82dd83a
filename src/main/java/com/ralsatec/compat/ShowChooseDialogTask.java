/*
 * Runs on the UI thread to show the role-choice dialog for a pending deep link, passing the cached
 * roles and an AuthConfirmCallback that reaches back into this task's helper and activity when a
 * role is picked.
 */
package com.ralsatec.compat;

import android.app.Activity;

import com.ralsatec.dialog.ChooseRoleDialog;
import com.ralsatec.dialog.DialogHelper;

import java.util.Collections;
import java.util.List;

public class ShowChooseDialogTask implements Runnable {
    public final BSchemeHelper2 helper;
    public final List cacheList;
    public final Activity activity;

    public ShowChooseDialogTask(BSchemeHelper2 helper, List cacheList, Activity activity) {
        this.helper = helper;
        this.cacheList = cacheList;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Cleared before the dialog opens, so a later startCacheScheme or startScheme returns
        // early even if the player never picks a role.
        BSchemeHelper2.setBScheme(helper, false);

        try {
            // Reversed in place, so the last cached role is listed first and the caller's list
            // changes too.
            Collections.reverse(cacheList);
            DialogHelper.showDialog(activity, ChooseRoleDialog.class, DialogHelper.newParams()
                    .put("key_show_back", false)
                    .put("key_show_close", false)
                    .put("cacheList", cacheList)
                    .put("key_type", "auth")
                    .put("listener", new AuthConfirmCallback(this))
            );
        } catch (Throwable ignored) {
        }
    }
}
