/*
 * Backs a list of RoleInfo2 entries in which a single row is marked as selected. setItems replaces
 * the entries, getView inflates or reuses a row, fills it from its entry and wires a click that
 * moves the selection, and getSelectedItem reads the current choice back. The selection is one
 * index shared by every row, so checking one row unchecks the others on the next redraw.
 */
package com.ralsatec.global.adapter2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.user.RoleInfo2;
import com.ralsatec.global.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class FindItemAdapter extends BaseAdapter {
    private Context context;
    private final List<RoleInfo2> items;
    /**
     * Index into items of the chosen row; because it starts at 0, the first row is selected until
     * the user taps another.
     */
    private int selectedIndex = 0;

    public static class ViewHolder {
        public CheckBox checkBox;
        public ImageView icon;
        public TextView loginTimeView;
        public TextView nameView;
        public TextView roleView;
    }

    public FindItemAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList();
    }

    /**
     * The list must not be null, since addAll would throw on it.
     */
    public void setItems(List<RoleInfo2> list) {
        this.items.clear();
        // Copies the entries into this adapter's own list; selectedIndex is kept as it was
        // unless it no longer falls inside the new list, in which case it returns to 0.
        this.items.addAll(list);
        if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = 0;
        }
        notifyDataSetInvalidated();
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.items.size();
    }

    @Override // android.widget.Adapter
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override // android.widget.Adapter
    public long getItemId(int i) {
        return i;
    }

    @Override // android.widget.Adapter
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            Context context = this.context;
            view = View.inflate(context, ResourceHelper.getLayoutId(context, "hg_sdk_dialog_account_center_find_item"), null);
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(ResourceHelper.getIdId(this.context, "find_item_name"));
            viewHolder.checkBox = (CheckBox) view.findViewById(ResourceHelper.getIdId(this.context, "find_item_cb"));
            viewHolder.roleView = (TextView) view.findViewById(ResourceHelper.getIdId(this.context, "find_item_role"));
            viewHolder.loginTimeView = (TextView) view.findViewById(ResourceHelper.getIdId(this.context, "find_item_login_time"));
            viewHolder.icon = (ImageView) view.findViewById(ResourceHelper.getIdId(this.context, "item_icon"));
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The listener is set on every bind, not only on inflation, so a recycled row reports the
        // position it shows now rather than the one it was created for.
        view.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                FindItemAdapter.this.setSelectedPosition(i);
            }
        });
        RoleInfo2 roleInfo2 = this.items.get(i);
        CommonUtils.setUserTypeDrawable(viewHolder.icon, roleInfo2.getUserType());
        // Tourist accounts show a localized tourist label, a space and the nickname; other
        // accounts show the nickname, or the suid when the nickname is empty.
        if (roleInfo2.getUserType() == ThirdChannel.TOURIST.getValueInt()) {
            viewHolder.nameView.setText(ResourceHelper.getStringValue(this.context, "hg_str_tourist") + " " + roleInfo2.getNickName());
        } else {
            viewHolder.nameView.setText(TextUtils.isEmpty(roleInfo2.getNickName()) ? roleInfo2.getSuid() : roleInfo2.getNickName());
        }
        viewHolder.roleView.setText(ResourceHelper.getStringValue(this.context, "hg_sdk_account_center_recover_item_role") + roleInfo2.getRoleName());
        viewHolder.loginTimeView.setText(ResourceHelper.getStringValue(this.context, "hg_sdk_account_center_recover_item_login_time") + roleInfo2.getLastLoginTime());
        // Only the row whose position equals selectedIndex is checked; a tap calls
        // setSelectedPosition, whose notifyDataSetChanged redraws all rows so the previous check
        // is cleared.
        viewHolder.checkBox.setChecked(i == this.selectedIndex);
        return view;
    }

    public void setSelectedPosition(int i) {
        this.selectedIndex = i;
        notifyDataSetChanged();
    }

    /**
     * Returns null for an empty list; otherwise returns the entry at selectedIndex, which setItems
     * keeps within range.
     */
    public RoleInfo2 getSelectedItem() {
        if (!this.items.isEmpty()) {
            return this.items.get(this.selectedIndex);
        }
        return null;
    }
}
