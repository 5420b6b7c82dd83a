/*
 * Shows pay channels in a one- or two-column list, each row with the channel's icon, a name, a
 * check mark for the selected row and dividers that depend on the row's place in the grid.
 * setSelectedIndex rebinds the list so the check mark moves, and getSelectedItem returns the
 * chosen PayItem, or null when the stored index does not fit the list. layoutType 2 means two
 * columns; any other value is laid out as one column.
 */
package com.ralsatec.global.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.pay.PayHelper;
import com.ralsatec.global.pay.PayItem;
import com.ralsatec.global.utils.ResUtils;

import java.util.List;

public class PayListAdapter extends BaseAdapter {

	private Context context;
	private List<PayItem> items;
	private int selectedIndex = -1;
	private int layoutType;

	public PayListAdapter(Context context, List<PayItem> items,int layoutType) {
		this.context = context;
		this.items = items;
		this.layoutType = layoutType;
	}

	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
		notifyDataSetChanged();
	}

	/**
	 * Reads the index through validSelectedIndex, so a -1 index or a list that has shrunk gives
	 * null instead of an IndexOutOfBoundsException.
	 */
	public PayItem getSelectedItem() {
		int selectedIndex = validSelectedIndex();
		return selectedIndex != -1 ? this.items.get(selectedIndex) : null;
	}

	@Override
	public int getCount() {
		if (this.items == null) {
			return 0;
		}
		return this.items.size();
	}

	@Override
	public Object getItem(int index) {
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

		PayListViewHolder holder;
		if (view == null) {
			view = View.inflate(this.context, ResUtils.id(this.context,R.layout.hg_sdk_layout_paylist_item), null);
			holder = new PayListViewHolder();
			holder.logoView = (ImageView)view.findViewById(ResUtils.id(this.context,R.id.logo));
			holder.nameView = (TextView)view.findViewById(ResUtils.id(this.context,R.id.name));
			holder.checkView = (ImageView)view.findViewById(ResUtils.id(this.context,R.id.check));
			holder.horizontalDividerView = (TextView)view.findViewById(ResUtils.id(this.context,R.id.horizontalDivider));
			holder.verticalDividerView = (TextView)view.findViewById(ResUtils.id(this.context,R.id.verticalDivider));
			view.setTag(holder);
		} else {
			holder = (PayListViewHolder) view.getTag();
		}

		PayItem item = this.items.get(index);

		// The icon resource comes from the item's channel via PayHelper and is resolved through
		// ResUtils like the layouts.
		holder.logoView.setBackgroundResource(ResUtils.id(this.context, PayHelper.getIconResId(item.getChannel())));
		String itemName = item.displayName;
		// The channel's own name is the fallback when displayName is null or empty.
		if (!TextUtils.isEmpty(itemName)) {
			holder.nameView.setText(itemName);
		} else {
			holder.nameView.setText(item.getChannel().getName());
		}

		// layout type 2 shows the items in two columns
		if (layoutType == 2){
			// In two columns the last row holds the final two items when the count is even and
			// only the final item when it is odd, and only that row hides the horizontal divider.
			// For example, with 6 items indices 4 and 5 hide it; with 5 items only index 4 does
			// and index 3 keeps it.
			if (getCount()%2==0) {
				if (index >= getCount() - 2){
					holder.horizontalDividerView.setVisibility(View.GONE);
				}else {
					holder.horizontalDividerView.setVisibility(View.VISIBLE);
				}
			}else{
				if (index >= getCount() - 1){
					holder.horizontalDividerView.setVisibility(View.GONE);
				}else {
					holder.horizontalDividerView.setVisibility(View.VISIBLE);
				}
			}
		}else {
			// In one column only the last row hides the horizontal divider.
			if (index >= getCount() - 1){
				holder.horizontalDividerView.setVisibility(View.GONE);
			}else {
				holder.horizontalDividerView.setVisibility(View.VISIBLE);
			}
		}

		// In the two-column layout even indices get the vertical divider: with 5 items, 0, 2 and 4
		// show it and 1 and 3 do not.
		if (layoutType == 2 && index%2 == 0){
			holder.verticalDividerView.setVisibility(View.VISIBLE);
		}else {
			holder.verticalDividerView.setVisibility(View.GONE);
		}


		// Both drawables are set explicitly so a recycled row never keeps a stale check mark.
		if (index == this.selectedIndex) {
			holder.checkView.setBackgroundResource(ResUtils.id(this.context,R.drawable.hg_sdk_icon_pay_check));
		} else {
			holder.checkView.setBackgroundResource(ResUtils.id(this.context,R.drawable.hg_sdk_icon_pay_uncheck));
		}
		return view;
	}

	/**
	 * Returns selectedIndex only when it lies from 0 to size-1 of a non-null list; with 3 items,
	 * an index of 3 gives -1.
	 */
	private int validSelectedIndex() {
		if (this.selectedIndex >= 0 &&
				this.items != null &&
				this.selectedIndex < this.items.size()) {
			return this.selectedIndex;
		}
		return -1;
	}

	class PayListViewHolder {
		public ImageView logoView;
		public TextView nameView;
		public TextView horizontalDividerView;
		public TextView verticalDividerView;
		public ImageView checkView;
	}

}
