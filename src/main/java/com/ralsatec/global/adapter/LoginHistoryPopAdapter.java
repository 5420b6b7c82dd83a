/*
 * Backs a popup list of past logins: a copy of the given users is shown one per row with a
 * login-type icon, name, a tag for commonly used accounts, a last-login time and a delete area.
 * Each getView either inflates a row and lets PopViewHolder cache its children in the view's tag,
 * or reuses the holder of a recycled row. Clicking a row's delete area passes that row's user to
 * the OnUserSelectListener set through setListener, the same callback type LoginHistoryAdapter
 * uses for its delete icon.
 */
package com.ralsatec.global.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.storage.DateFormatter;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * PopupWindow Adapter
 */
public class LoginHistoryPopAdapter extends BaseAdapter {

    /**
     * Callback fired with the user whose delete control was clicked; both history adapters use it.
     */
    public interface OnUserSelectListener {
        void onUserSelected(SdkUser user);
    }

    private List<SdkUser> items;
    private Context context;
    private OnUserSelectListener listener;


    public LoginHistoryPopAdapter(Context context, ArrayList<SdkUser> users) {
        this.context = context;
        // The adapter keeps its own list, so later changes to the caller's list do not reach it,
        // and nothing in this class changes items afterwards.
        this.items = new ArrayList<>();
        this.items.addAll(users);
    }

    public void setListener(OnUserSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SdkUser getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PopViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = View.inflate(context, ResUtils.id(context, R.layout.hg_sdk_item_login_history_popwindow), null);
            viewHolder = new PopViewHolder(convertView);
        } else {
            viewHolder = (PopViewHolder) convertView.getTag();
        }

        final SdkUser sdkUser = getItem(position);
        // A null entry keeps its row but hides the content with INVISIBLE, so the row still takes
        // up its space.
        if (sdkUser == null) {
            viewHolder.contentLayout.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.contentLayout.setVisibility(View.VISIBLE);

            CommonUtils.setUserTypeName(context, viewHolder.nameView, sdkUser);
            CommonUtils.setUserTypeDrawable(viewHolder.icon, sdkUser.loginType);

            // The tag's visibility is set in both branches so a recycled row never keeps the tag
            // of a commonly used account it showed before.
            if (sdkUser.isCommonUse) {
                viewHolder.commonTagView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.commonTagView.setVisibility(View.GONE);
            }

            String lastLoginTime = DateFormatter.format(context, sdkUser.lastLoginTime);
            // The last-login line is filled only when the formatter returns text, and cleared otherwise.
            if (!TextUtils.isEmpty(lastLoginTime)) {
                // The text is the localized last-login label, a full-width colon, then the
                // formatted time.
                viewHolder.timeView.setText(context.getString(ResUtils.id(context, R.string.hg_str_last_login)) + "：" + lastLoginTime);
            } else {
                viewHolder.timeView.setText("");
            }

            // Shown for every non-null user; the lambda looks the user up in items by the captured
            // position when the click happens.
            viewHolder.deleteLayout.setVisibility(View.VISIBLE);
            viewHolder.deleteLayout.setOnClickListener(v->{
                if(listener != null) {
                    listener.onUserSelected(items.get(position));
                }
            });
        }
        return convertView;
    }

    /**
     * Only delegates to BaseAdapter, so a call just makes the list redraw its rows.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Looks up the row's child views once and stores itself as the view's tag, which getView reads
     * back for recycled rows.
     */
    public class PopViewHolder {
        public final View root;
        public final ImageView icon;
        public final TextView nameView;
        public final TextView timeView;
        public final TextView commonTagView;
        public final LinearLayout deleteLayout;
        public final LinearLayout contentLayout;

        public PopViewHolder(View view) {
            Context context = view.getContext();
            icon = (ImageView) view.findViewById(ResUtils.id(context, R.id.imgAcIcon));
            nameView = (TextView) view.findViewById(ResUtils.id(context, R.id.txtName));
            timeView = (TextView) view.findViewById(ResUtils.id(context, R.id.txtTime));
            commonTagView = (TextView) view.findViewById(ResUtils.id(context, R.id.txtCommon));
            deleteLayout = (LinearLayout) view.findViewById(ResUtils.id(context, R.id.layout_del_account));
            contentLayout = (LinearLayout) view.findViewById(ResUtils.id(context,R.id.item_content));

            root = view;
            view.setTag(this);
        }
    }
}
