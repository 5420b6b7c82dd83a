/*
 * Binds a list of SdkUser login-history entries to rows showing a login-type icon, a display name
 * and a "UID：" line, reusing each inflated row through a ViewHolder kept as its tag. Rows whose
 * user has showDeleteImg set show a delete icon, and tapping it passes that row's user to the
 * listener given to setUserSelectListener, which uses LoginHistoryPopAdapter's callback type.
 */
package com.ralsatec.global.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ResUtils;

import java.util.List;

public class LoginHistoryAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Held by reference rather than copied, so changes the caller makes to this list show once the
	 * list view re-reads the adapter.
	 */
	private final List<SdkUser> users;
	private final boolean showDelete;
	/**
	 * May stay null; the delete icon's click then does nothing.
	 */
	private LoginHistoryPopAdapter.OnUserSelectListener userSelectListener;

	public static class ViewHolder {
		private ImageView loginTypeIcon;
		private ImageView deleteView;
		private TextView nameView;
		private TextView idView;
	}

	public LoginHistoryAdapter(Context context, List<SdkUser> users, boolean showDelete) {
		this.context = context;
		this.users = users;
		this.showDelete = showDelete;
	}

	@Override
	public int getCount() {
		return this.users.size();
	}

	@Override
	public SdkUser getItem(int position) {
		return this.users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// A null view means there is no recycled row, so one is inflated and its child views are
		// looked up once and cached in the tag; recycled rows skip these lookups.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = View.inflate(this.context,
					ResUtils.id(this.context, R.layout.hg_sdk_dialog_login_history_new_item), null);

			viewHolder.loginTypeIcon = (ImageView) view.findViewById(ResUtils.id(this.context, R.id.img_login));
			viewHolder.deleteView = (ImageView) view.findViewById(ResUtils.id(this.context, R.id.img_delete));
			viewHolder.nameView = (TextView) view.findViewById(ResUtils.id(this.context, R.id.txt_name));
			viewHolder.idView = (TextView) view.findViewById(ResUtils.id(this.context, R.id.txt_id));
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		final SdkUser user = this.users.get(position);
		CommonUtils.setUserTypeDrawable(viewHolder.loginTypeIcon, user.loginType);

		CommonUtils.setUserTypeName(context, viewHolder.nameView, user);
		viewHolder.idView.setText("UID："+user.sdkUserId);

		// Visibility is set in both branches because a recycled row may still carry the delete
		// state of the user it showed before.
		if(user.showDeleteImg){
			viewHolder.deleteView.setVisibility(View.VISIBLE);
			// The click handler captures this row's user and is replaced each time the row is
			// rebound while the icon is visible.
			viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(userSelectListener!=null){
						userSelectListener.onUserSelected(user);
					}
				}
			});
		}else{
			viewHolder.deleteView.setVisibility(View.GONE);
		}
		return view;
	}

	public void setUserSelectListener(LoginHistoryPopAdapter.OnUserSelectListener userSelectListener) {
		this.userSelectListener = userSelectListener;
	}

}
