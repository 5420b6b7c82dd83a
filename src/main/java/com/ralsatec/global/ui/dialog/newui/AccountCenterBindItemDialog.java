/*
 * Lists each bindable channel as a row in a RecyclerView. showAfter builds the adapter from
 * ThirdChannel.availableBindPlat. Each row looks up its PlatBindInfo in BindStatus and hands text
 * and click handling to updateBindItemViews. Bind failures repaint the matching row, status
 * refreshes repaint all rows, account changes reload status, and on destroy the caller's listener
 * receives "refresh".
 */
package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralsatec.global.R;
import com.ralsatec.global.adapter3.BaseListAdapter;
import com.ralsatec.global.adapter3.ItemViewHolder;
import com.ralsatec.global.bean.PlatBindInfo;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.domain.BindStatus;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.utils.Logger;

import java.util.List;
import java.util.Map;

public class AccountCenterBindItemDialog extends AccountCenterBaseDialog {

    private RecyclerView recyclerView;
    private BaseListAdapter<ThirdChannel> channelAdapter;
    private IResultListener resultListener;

    public AccountCenterBindItemDialog(Activity activity) {
        super(activity);
    }

    /**
     * onThirdBindFailed fetches availableBindPlat again to find adapter positions, so both lists
     * must come in the same order.
     */
    private void setupChannelList() {
        List<ThirdChannel> availableChannels = ThirdChannel.availableBindPlat(activity);
        Logger.d("绑定界面平台数量：" + availableChannels.size() );

        // 创建并设置适配器
        channelAdapter = new BaseListAdapter<ThirdChannel>(activity, availableChannels) {
            @Override
            public int getLayoutId(int position) {
                return ResourceHelper.getLayoutId(context, "hg_sdk_dialog_already_relate_item");
            }

            @Override
            public void bindItem(ItemViewHolder holder, int position, ThirdChannel thirdChannel) {
                Logger.d("AccountCenterBindItemDialog#bindData ...bindPlat:" + thirdChannel.toString());

                ImageView iv = holder.getImageView(ResourceHelper.getIdId(context, "iv"));
                iv.setImageResource(ResourceHelper.getDrawableId(context, thirdChannel.getDrawableIdName()));

                TextView tv_name = holder.getTextView(ResourceHelper.getIdId(context, "tv_name"));
                TextView tv_to_relation = holder.getTextView(ResourceHelper.getIdId(context, "tv_to_relation"));

                // 为不同的平台设置不同的显示内容
                restoreDefaultText(tv_name, ResourceHelper.getIdId(context, "tv_name"));
                restoreDefaultText(tv_to_relation, ResourceHelper.getIdId(context, "tv_to_relation"));
                PlatBindInfo info = BindStatus.findPlatWithId(thirdChannel.getValueInt());
                if (info != null) {
                    updateBindItemViews(info, tv_name, tv_to_relation);
                }
            }
        };
        recyclerView.setAdapter(channelAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        // The prefetch count comes from the number of entries in BindStatus, not from the
        // adapter's list.
        linearLayoutManager.setInitialPrefetchItemCount(BindStatus.allPlatBindStats.size());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * The first call on a view stores its current text as a tag under the view-id key, and later
     * calls write that text back. Example: a fresh view showing "Bind" is tagged; once a row sets
     * it to "Unbind", the next reuse restores "Bind".
     */
    private static void restoreDefaultText(TextView tv, int key) {
        Object saved = tv.getTag(key);
        if (saved == null) {
            tv.setTag(key, tv.getText().toString());
        } else {
            tv.setText((CharSequence) saved);
        }
    }

    @Override
    protected void onThirdBindFailed(ThirdChannel channel) {
        Logger.d("AccountCenterBindItemDialog#tryBindThirdFailedAfter ...");
        PlatBindInfo info = BindStatus.findPlatWithId(channel.getValueInt());
        if (info == null) {
            return;  // 情况1：没找到
        }

        // 有找到
        info.setHasBind(false);
        info.setBindAction(true);  // 标记进行过操作
        List<ThirdChannel> channels = ThirdChannel.availableBindPlat(activity);
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i) == channel) {
                channelAdapter.notifyItemChanged(i);
            }
        }
    }


    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_account_center_bind_item;
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);
        // Taken from the "listener" parameter and may be null; onDestroy checks for that.
        resultListener = (IResultListener) getDataParam("listener");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (resultListener != null) {
            resultListener.onRet("refresh");
        }
    }

    @Override
    public void showAfter() {
        super.showAfter();
        setupChannelList();
    }

    @Override
    protected void onAccountChanged() {
        reloadBindStatus();
    }


    @Override
    protected void initContent(Map<String, Object> data){
        super.initContent(data);
        recyclerView = (RecyclerView) findView(R.id.rv_ptf_list);
    }

    @Override
    protected void onBindStatusRefreshed(BindStatus bindStatus, SdkUser sdkUser) {
        Logger.d("AccountCenterBindItemDialog#notifyRefreshData...");
        channelAdapter.notifyDataSetChanged();
    }
}
