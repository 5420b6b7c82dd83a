/*
 * Adapts a list of RoleInfo into rows and keeps the one selected index. Each row shows the server
 * label and name, the role label with its name and id, and a checkbox ticked only on the selected
 * row. Tapping a row moves the selection and redraws the list. updateRoleInfos resets the
 * selection to row 0, and getSelectedCacheInfo reads the row at the selected index. Label texts
 * and layout ids are found by name through ResourceHelper.
 */
package com.ralsatec.global.deep.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.domain.RoleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the deep-link role chooser: server, role and a check on the one selected (the first
 * row until another is tapped).
 */
public class AuthLoginTipAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<RoleInfo> roleInfos = new ArrayList<>();
    /**
     * The index into roleInfos of the ticked row. It is only meaningful while the list is not
     * empty.
     */
    private int selectedIndex = 0;

    public AuthLoginTipAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The list is copied into roleInfos, so later changes to the caller's list do not reach the
     * adapter. A null list would throw in addAll.
     */
    public void updateRoleInfos(List<RoleInfo> list) {
        roleInfos.clear();
        roleInfos.addAll(list);
        // Resetting to 0 keeps the index inside the new list, whatever its size.
        selectedIndex = 0;
        notifyDataSetChanged();
    }

    /** Null only when the list is empty. */
    public RoleInfo getSelectedCacheInfo() {
        return roleInfos.isEmpty() ? null : roleInfos.get(selectedIndex);
    }

    @Override
    public int getCount() {
        return roleInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return roleInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so every view is rewritten below to avoid leftover data from
        // another position.
        if (convertView == null) {
            convertView = View.inflate(activity, ResourceHelper.getLayoutId(activity, "hu_dialog_auth_choose_role_item"), null);
        }
        TextView serverText = convertView.findViewById(ResourceHelper.getIdId(activity, "hu_auth_item_server"));
        TextView roleText = convertView.findViewById(ResourceHelper.getIdId(activity, "hu_auth_item_role"));
        CheckBox checkBox = convertView.findViewById(ResourceHelper.getIdId(activity, "hu_auth_item_cb"));
        RoleInfo info = roleInfos.get(position);
        serverText.setText(ResourceHelper.getStringValue(activity, "hu_text_auth_login_server") + info.getServerName());
        // For example, a role "Knight" with id 1024 shows the role label followed by
        // "Knight(1024)".
        roleText.setText(ResourceHelper.getStringValue(activity, "hu_text_auth_login_role") + info.getRoleName()
                + "(" + info.getRoleId() + ")");
        checkBox.setChecked(position == selectedIndex);
        // The click listener is set again on every bind, because a recycled row may now show a
        // different position.
        convertView.setOnClickListener(v -> {
            selectedIndex = position;
            notifyDataSetChanged();
        });
        return convertView;
    }
}
