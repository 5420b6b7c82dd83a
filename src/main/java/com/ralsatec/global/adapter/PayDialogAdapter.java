/*
 * Renders pay items as named, rounded rows in a dialog list and marks one row as selected.
 * setSelectedIndex stores the index and calls notifyDataSetChanged, so the list rebinds and
 * getView paints the matching row with the selected colors and every other row with the plain
 * ones. Each row's views are cached in a PayDialogViewHolder kept as the row's tag.
 */
package com.ralsatec.global.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.pay.PayItem;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.roundview.RoundLinearLayout;
import com.ralsatec.global.widget.roundview.RoundViewDelegate;

import java.util.List;

public class PayDialogAdapter extends BaseAdapter {

    private Context context;
    private List<PayItem> items;
    /**
     * -1 matches no row, so nothing is highlighted until setSelectedIndex is called; an index past
     * the end also highlights nothing.
     */
    private int selectedIndex = -1;
    private int layoutType;

    public PayDialogAdapter(Context context, List<PayItem> items, int layoutType) {
        this.context = context;
        this.items = items;
        this.layoutType = layoutType;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks for no rows.
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override
    public Object getItem(int index) {
        // A null list or an index outside 0 to size-1 gives null instead of an exception.
        if (this.items == null || index < 0 || index >= this.items.size()) {
            return null;
        }
        return this.items.get(index);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        if (this.items == null) {
            return view;
        }

        PayDialogViewHolder holder;
        if (view == null) {
            view = View.inflate(this.context, ResUtils.id(this.context, R.layout.hg_sdk_layout_paylist_dialog_item), null);
            holder = new PayDialogViewHolder();
            holder.root = (RoundLinearLayout) view.findViewById(ResUtils.id(this.context, R.id.root));
            holder.nameView = (TextView) view.findViewById(ResUtils.id(this.context, R.id.name));
            view.setTag(holder);
        } else {
            holder = (PayDialogViewHolder) view.getTag();
        }

        // getItem returns null only for indices outside the list, and the list asks getView only
        // for positions below getCount, so an item is found here.
        PayItem item = (PayItem) this.getItem(index);

        String itemName = item.displayName;
        holder.nameView.setText(itemName);

        final RoundViewDelegate delegate = holder.root.getDelegate();
        // Both branches set text and background color because a recycled row may have been the
        // selected one; the background goes through the RoundLinearLayout's delegate.
        if (index == this.selectedIndex) {
            holder.nameView.setTextColor(Color.WHITE);
            delegate.setBackgroundColor(Color.parseColor("#fff33a48"));
        } else {
            holder.nameView.setTextColor(Color.parseColor("#ff393d40"));
            delegate.setBackgroundColor(Color.parseColor("#ffe3e3e3"));
        }
        return view;
    }

    class PayDialogViewHolder {
        public RoundLinearLayout root;
        public TextView nameView;
    }
}
