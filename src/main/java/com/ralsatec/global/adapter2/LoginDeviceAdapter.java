/*
 * Shows the account's login devices sorted newest first, and lets the user tick devices for
 * removal while edit mode is on. setDevices sorts and stores a list, and getView renders each
 * device with a masked IP and marks the one whose id matches this device. The checked flag on each
 * LoginDeviceItem is the state shared between the row checkboxes, getCheckedDevices and
 * removeCheckedDevices. Calling setEditMode(true) shows the checkboxes; removeCheckedDevices then
 * keeps the unticked items and passes them back through setDevices.
 */
package com.ralsatec.global.adapter2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralsatec.global.bean.AccountCenterLoginDevices.LoginDeviceItem;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.device.DeviceUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LoginDeviceAdapter extends BaseAdapter {
    private Context context;
    private List<LoginDeviceItem> devices;
    private boolean editMode;
    /**
     * Reassigned on every getView call to the holder of the row being bound; it carries no state
     * between calls.
     */
    DeviceViewHolder viewHolder = null;

    private static class DeviceViewHolder {
        CheckBox checkBox;
        TextView modelView;
        TextView nameView;
        TextView osView;
        TextView timeView;
        TextView ipView;

        private DeviceViewHolder() {
        }
    }

    public LoginDeviceAdapter(Context context) {
        this.context = context;
        this.devices = new ArrayList();
    }

    public List<LoginDeviceItem> getCheckedDevices() {
        ArrayList arrayList = new ArrayList();
        for (LoginDeviceItem loginDeviceItem : this.devices) {
            if (loginDeviceItem.checked) {
                arrayList.add(loginDeviceItem);
            }
        }
        return arrayList;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.devices.size();
    }

    @Override // android.widget.Adapter
    public Object getItem(int i) {
        return this.devices.get(i);
    }

    @Override // android.widget.Adapter
    public long getItemId(int i) {
        return i;
    }

    @Override // android.widget.Adapter
    public View getView(final int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            this.viewHolder = new DeviceViewHolder();
            view = LayoutInflater.from(this.context).inflate(ResourceHelper.getLayoutId(this.context, "hg_sdk_adapter_account_center_devices_item"), viewGroup, false);
            this.viewHolder.checkBox = (CheckBox) view.findViewById(ResourceHelper.getIdId(this.context, "cb_ac_di"));
            this.viewHolder.nameView = (TextView) view.findViewById(ResourceHelper.getIdId(this.context, "tv_ac_di"));
            this.viewHolder.modelView = (TextView) view.findViewById(ResourceHelper.getIdId(this.context, "tv_ac_di_model"));
            this.viewHolder.osView = (TextView) view.findViewById(ResourceHelper.getIdId(this.context, "tv_ac_di_os"));
            this.viewHolder.timeView = (TextView) view.findViewById(ResourceHelper.getIdId(this.context, "tv_ac_di_time"));
            this.viewHolder.ipView = (TextView) view.findViewById(ResourceHelper.getIdId(this.context, "tv_ac_di_ip"));
            view.setTag(this.viewHolder);
        } else {
            this.viewHolder = (DeviceViewHolder) view.getTag();
        }
        LoginDeviceItem loginDeviceItem = this.devices.get(i);
        // An empty model, or a platform type of UNKNOWN, is shown as the localized unknown text.
        this.viewHolder.modelView.setText(TextUtils.isEmpty(loginDeviceItem.model) ? this.context.getString(ResourceHelper.getStringId(this.context, "hg_sdk_dm_unknown_txt")) : loginDeviceItem.model);
        this.viewHolder.osView.setText(loginDeviceItem.platType == LoginDeviceItem.PlatType.UNKNOWN ? this.context.getString(ResourceHelper.getStringId(this.context, "hg_sdk_dm_unknown_txt")) : loginDeviceItem.platType.getPlat());
        this.viewHolder.timeView.setText(UiTextUtils.formatTime(loginDeviceItem.timestamp));
        this.viewHolder.ipView.setText(formatLocation(loginDeviceItem));
        // Compares the item's deviceId with this device's id and stores the result on the item, so
        // isCurLoginDevice is only up to date for items that have been rendered.
        boolean equals = TextUtils.equals(loginDeviceItem.deviceId, DeviceUtils.getDeviceIdNow(this.context));
        loginDeviceItem.isCurLoginDevice = equals;
        this.viewHolder.nameView.setVisibility(equals ? View.VISIBLE : View.GONE);
        this.viewHolder.checkBox.setVisibility(this.editMode ? View.VISIBLE : View.GONE);
        // Outside edit mode the checkbox is only hidden; its listener and checked state from
        // earlier binds stay in place.
        if (this.editMode) {
            // The position is kept in the tag so the listener looks up the item the row shows now.
            this.viewHolder.checkBox.setTag(Integer.valueOf(i));
            // The old listener is detached before setChecked; otherwise restoring a recycled row's
            // state would fire it and write this item's checked value into the item the row showed
            // before.
            this.viewHolder.checkBox.setOnCheckedChangeListener(null);
            this.viewHolder.checkBox.setChecked(loginDeviceItem.checked);
            this.viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override // android.widget.CompoundButton.OnCheckedChangeListener
                public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                    LoginDeviceAdapter.this.devices.get((Integer) compoundButton.getTag()).checked = z;
                    LoginDeviceAdapter.this.notifyDataSetChanged();
                }
            });
        }
        return view;
    }

    /**
     * A null list is ignored and the current devices are kept. The given list is sorted in place,
     * so the caller's list is reordered too.
     */
    public void setDevices(List<LoginDeviceItem> list) {
        if (list == null) {
            return;
        }
        // Newest login first.
        list.sort(new Comparator<LoginDeviceItem>() {
            @Override // java.util.Comparator
            public int compare(LoginDeviceItem loginDeviceItem, LoginDeviceItem loginDeviceItem2) {
                // Example: timestamps 100 and 200 give j = 100 > 0, so the item at 100 sorts after
                // the one at 200.
                long j = loginDeviceItem2.timestamp - loginDeviceItem.timestamp;
                if (j > 0) {
                    return 1;
                }
                return j == 0 ? 0 : -1;
            }
        });
        this.devices.clear();
        this.devices.addAll(list);
        notifyDataSetChanged();
    }

    public void setEditMode(boolean z) {
        this.editMode = z;
        notifyDataSetChanged();
    }

    /**
     * Keeps every unchecked item and hands them to setDevices, which re-sorts them and notifies
     * the list.
     */
    public void removeCheckedDevices() {
        ArrayList arrayList = new ArrayList();
        for (LoginDeviceItem loginDeviceItem : this.devices) {
            if (!loginDeviceItem.checked) {
                arrayList.add(loginDeviceItem);
            }
        }
        setDevices(arrayList);
    }

    // Region code followed by the IP address with its last segment masked; an address with no dot
    // is masked whole.
    private String formatLocation(LoginDeviceItem loginDeviceItem) {
        String str = loginDeviceItem.ip;
        int dot = str == null ? -1 : str.lastIndexOf(".");
        if (dot < 0) {
            return loginDeviceItem.regionCode + "(***)";
        }
        return loginDeviceItem.regionCode + "(" + str.substring(0, dot) + ".***)";
    }
}
