/*
 * Backs a single-choice role picker, showing each role's server, name and id in an inflated row
 * with a checkbox. setRoles replaces the adapter's own list, and getView binds rows through a
 * cached ViewHolder. Tapping any row calls setSelectedIndex, which refreshes the list so the
 * checkbox follows the one stored index. getSelectedRole reads that same index, so callers get
 * whichever row was last tapped, or the first row if none was.
 */
package com.ralsatec.dialog.role;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralsatec.bean.RoleInfo;
import com.ralsatec.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class RoleAdapter extends BaseAdapter {

    private final List<RoleInfo> roles;
    /**
     * Index into roles of the checked row; it starts at 0 and setRoles does not reset it.
     */
    private int selectedIndex = 0;
    private Context context;

    public RoleAdapter(Context context) {
        this.context = context;
        roles = new ArrayList<>();
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public RoleInfo getRole(int index) {
        return roles.get(index);
    }

    /**
     * Returns null only when the list is empty; otherwise it relies on selectedIndex being within
     * range.
     */
    public RoleInfo getSelectedRole() {
        if (!roles.isEmpty()) {
            return roles.get(selectedIndex);
        }

        return null;
    }

    /**
     * Copies the given elements into the adapter-owned list, so later changes to the caller's list
     * do not reach the adapter.
     */
    public void setRoles(List<RoleInfo> list) {
        roles.clear();
        roles.addAll(list);
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return roles.size();
    }

    @Override
    public Object getItem(int position) {
        return roles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, ResourceUtils.getLayoutId(context, "hu_dialog_auth_choose_role_item"), null);
            viewHolder = new ViewHolder();
            viewHolder.serverText = (TextView) convertView.findViewById(ResourceUtils.getId(context, "hu_auth_item_server"));
            viewHolder.checkBox = (CheckBox) convertView.findViewById(ResourceUtils.getId(context, "hu_auth_item_cb"));
            viewHolder.roleText = (TextView) convertView.findViewById(ResourceUtils.getId(context, "hu_auth_item_role"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The listener is set on every bind rather than only at inflate, because a recycled row
        // may now show a different position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedIndex(position);
            }
        });
        viewHolder.serverText.setText(ResourceUtils.getString(context, "hu_text_auth_login_server") + getRole(position).getServerName());
        // For a role named Ash with id 12, the text is the localized role label followed by
        // Ash(12).
        viewHolder.roleText.setText(ResourceUtils.getString(context, "hu_text_auth_login_role") + getRole(position).getRoleName() + "(" + getRole(position).getRoleId() + ")");
        // Only the row whose position equals selectedIndex is checked, so at most one checkbox is
        // ticked at a time.
        viewHolder.checkBox.setChecked(position == selectedIndex);
        return convertView;
    }

    public static class ViewHolder {
        public TextView serverText;
        public TextView roleText;
        public CheckBox checkBox;
    }
}
