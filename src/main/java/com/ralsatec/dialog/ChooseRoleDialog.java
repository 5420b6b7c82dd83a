/*
 * Shows the roles from "cacheList" in a list via RoleAdapter and, on confirm, closes itself,
 * optionally asks HttpApi to bind the selected role, then passes that role to the listener; the
 * bind result only produces a toast and never reaches the listener.
 */
package com.ralsatec.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ListView;

import com.ralsatec.bean.RoleInfo;
import com.ralsatec.dialog.role.RoleAdapter;
import com.ralsatec.http.HttpApi;
import com.ralsatec.listener.IAuthConfirmListener;
import com.ralsatec.listener.ICommonListener;
import com.ralsatec.utils.ResourceUtils;
import com.ralsatec.utils.UiUtils;

import java.util.List;

/**
 * Lets the player pick one of the cached roles (key "cacheList") and hands it to the "listener". With
 * key_type "bind" the role is also bound, at the backend, to the web session named by event_name and
 * event_data.
 */
public class ChooseRoleDialog extends Dialog {
    @SuppressWarnings("unchecked")
    public ChooseRoleDialog(final Activity activity, final DialogHelper.Params params) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtils.getLayoutId(activity, "hu_dialog_auth_choose_role"));
        final RoleAdapter adapter = new RoleAdapter(activity);
        // Generics are erased, so this cast checks only that the value is a List; a list holding
        // other element types fails later, where the elements are read.
        adapter.setRoles((List<RoleInfo>) params.get("cacheList"));
        ((ListView) findViewById(ResourceUtils.getId(activity, "hu_auth_list"))).setAdapter(adapter);
        final IAuthConfirmListener listener = (IAuthConfirmListener) params.get("listener");
        findViewById(ResourceUtils.getId(activity, "hu_dialog_confirm")).setOnClickListener(v -> {
            dismiss();
            // If this is null no bind request is sent, but the listener is still called with null.
            RoleInfo role = adapter.getSelectedRole();
            if ("bind".equals(params.getString("key_type")) && role != null) {
                // getString turns a missing event_name or event_data into "", so the request is
                // still sent with empty values.
                HttpApi.getInstance().bindRole(params.getString("event_name"), params.getString("event_data"), role,
                        new ICommonListener() {
                            @Override
                            public void onSuccess(int code, String body) {
                                UiUtils.showToast(activity, ResourceUtils.getString(activity, "hu_text_role_bound"));
                            }

                            @Override
                            public void onFailed(int code, String body) {
                                UiUtils.showToast(activity, body);
                            }
                        });
            }
            if (listener != null) {
                // Runs right after the bind request is started, not after it answers, so the
                // listener cannot tell whether binding worked.
                listener.confirm(role);
            }
        });
    }
}
