/*
 * Shows a full-screen dialog that lists cached roles in a grid. In auth mode it passes the role
 * the user picks to a confirm listener. initData runs first and reads the role list, the listener
 * and the mode from the parameter map. initContent then sets the title by mode, sizes the grid by
 * orientation and list length, and fills the adapter, or calls onToolBarBack at once if the list
 * is null or empty. The confirm button reads the adapter's current selection and sends it through
 * confirmRole, which checks both ids and calls onToolBarBack before it calls the listener.
 */
package com.ralsatec.global.deep;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.deep.adapter.AuthLoginTipAdapter;
import com.ralsatec.global.domain.RoleInfo;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;

import java.util.List;
import java.util.Map;

public class AuthLoginChooseDialog extends BaseDialog {

    private GridView gridView;
    private TextView titleView2;

    public static final String TYPE_AUTH = "auth";
    public static final String TYPE_BIND = "bind";
    public static final String KEY_TYPE = "key_type";
    /**
     * Defaults to TYPE_AUTH. Any value other than TYPE_AUTH counts as bind mode, both for the
     * title and for reading the event fields.
     */
    private String keyType = TYPE_AUTH;
    private List<RoleInfo> cacheList;
    private String eventName;
    private String eventData;
    private IAuthConfirmListener listener;

    public AuthLoginChooseDialog(Activity activity) {
        super(activity);
    }

    private boolean isAuthType() {
        return TextUtils.equals(keyType, TYPE_AUTH);
    }

    @Override
    public void initData(Map<String, Object> dataParam) {
        super.initData(dataParam);
        // Unchecked cast: the caller must put a List of RoleInfo under "cacheList". Null is
        // accepted here, and it makes initContent leave through onToolBarBack.
        cacheList = (List<RoleInfo>) getDataParam("cacheList",null);
        listener = getDataParam("listener", null);
        keyType = (String) getDataParam(KEY_TYPE, TYPE_AUTH);
        if (!isAuthType()) { // bind 不用调 listener.confirm(roleInfo)
            // Both event fields are read only outside auth mode, and each defaults to an empty
            // string.
            eventName = (String) getDataParam("event_name", "");
            eventData = (String) getDataParam("event_data", "");
        }
    }

    @Override
    public void setContentView(View view) {
        // The content view and the window both use MATCH_PARENT with centre gravity, so the
        // translucent rootLayout background covers the whole screen.
        ViewGroup.LayoutParams para = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        super.setContentView(view, para);
        ViewGroup.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        ((WindowManager.LayoutParams) layoutParams).gravity = Gravity.CENTER;
        getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);
    }

    @Override
    protected int getContentLayoutId() {
        return ResourceHelper.getLayoutId(activity, "hg_sdk_dialog_auth_choose_role");
    }

    @Override
    protected void initContent(Map<String, Object> dataParam) {

        if (getWindow() != null) {
            // The window's own dimming is turned off because the semi-transparent root background
            // set below already darkens what lies behind.
            getWindow().setDimAmount(0F);
        }

        rootLayout.setBackgroundColor(Color.parseColor("#99000000"));

        titleView2 = (TextView) findView(ResourceHelper.getIdId(activity, "hg_sdk_auth_title"));
        String title;
        if (isAuthType()) {
            title = activity.getString(ResourceHelper.getStringId(activity, "hg_sdk_auth_login_title"));
        } else {
            title = activity.getString(ResourceHelper.getStringId(activity, "hu_bind_role_title_txt"));
        }
        titleView2.setText(title);

        findView(ResourceHelper.getIdId(activity, "layoutBtnClose")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolBarBack();
            }
        });

        findView(ResourceHelper.getIdId(activity, "hg_sdk_btn_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter is the AuthLoginTipAdapter that initContent sets further down. A
                // click can only come after initContent returns, so gridView and its adapter are
                // already assigned by then.
                final AuthLoginTipAdapter adapter = (AuthLoginTipAdapter) gridView.getAdapter();
                RoleInfo info = adapter.getSelectedCacheInfo();
                if (info != null) {
                    // In bind mode a valid selection does nothing on this button.
                    if (isAuthType()) {
                        confirmRole(info);
                    }
                }
            }
        });

        gridView = (GridView) findView(ResourceHelper.getIdId(activity, "gv_auth_role_list"));

        // Two columns in a 537dp grid are used only in landscape with at least two roles. For
        // example, one role in landscape, or any number of roles in portrait, gives a single 270dp
        // column.
        if (isLandscape() && cacheList != null && cacheList.size() > 1) {
            gridView.setNumColumns(2);
            final ViewGroup.LayoutParams params = gridView.getLayoutParams();
            params.width = dp2px(537);
            gridView.setLayoutParams(params);
        } else {
            gridView.setNumColumns(1);
            final ViewGroup.LayoutParams params = gridView.getLayoutParams();
            params.width = dp2px(270);
            gridView.setLayoutParams(params);
        }
        final AuthLoginTipAdapter adapter = new AuthLoginTipAdapter(activity);
        gridView.setAdapter(adapter);

        // The adapter is already attached at this point, so an empty or null list still leaves a
        // valid adapter behind when the dialog goes back.
        if (cacheList != null && !cacheList.isEmpty()) {
            adapter.updateRoleInfos(cacheList);
        } else {
            onToolBarBack();
        }

    }

    /**
     * A role missing roleId or serverId gets a toast and the dialog stays open. Otherwise
     * onToolBarBack runs first, and then the listener is called if one was passed.
     */
    private void confirmRole(RoleInfo info) {
        final String roleId = info.getRoleId();
        final String serverId = info.getServerId();
        if (TextUtils.isEmpty(roleId) || TextUtils.isEmpty(serverId)) {
            showToast("this item roleId or serverId is empty, please enter the game");
            return;
        }
        onToolBarBack();
        if (listener != null) {
            listener.confirm(info);
        }
    }

    /**
     * Both sizes are MATCH_PARENT, matching the window attributes set in setContentView.
     */
    @Override
    public int getLayoutWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getLayoutHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
