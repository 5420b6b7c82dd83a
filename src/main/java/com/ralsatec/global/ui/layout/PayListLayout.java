/*
 * Shows the available pay channels in a grid, keeps one chosen channel and places the order with
 * it when the commit button is tapped. setParams stores the channel list under "channels" and
 * initViews builds the adapter from that list, so the list must be set before the views are built.
 * Grid taps and the automatic first pick both go through selectChannel. It sets currentChannel
 * directly, or for a group through a picker dialog. The commit click checks that a channel exists
 * and then calls PayFlow.tryOrder, while isActive handles leaving the page.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.adapter.PayListAdapter;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.dialog.ChannelPickerDialog;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.pay.PayFlow;
import com.ralsatec.global.pay.PayGroup;
import com.ralsatec.global.pay.PayHelper;
import com.ralsatec.global.pay.PayItem;
import com.ralsatec.global.third.interfaces.OnPayExitListener;
import com.ralsatec.global.ui.dialog.PayCancelTipDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.layout.manager.BaseLayout;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 支付列表布局
 */
public class PayListLayout extends BaseLayout
        implements View.OnClickListener {

    private TextView goodsText;
    private TextView amountText;
    private TextView commitButton;
    private GridView gridView;
    private TextView welcomeText;
    private TextView emailText;
    /**
     * Channel list from the "channels" param, or an empty list when the key is absent.
     */
    private List<PayItem> payChannels;
    private PayListAdapter channelAdapter;
    /**
     * Channel that the commit button pays with. It is null while a group is selected but none of
     * its sub-items has been picked.
     */
    private PayItem currentChannel;

    public PayListLayout(Activity activity) {
        super(activity);
        // 上报<支付页面 开始>事件
        DataAnalyzeUtils.track(this.activity, "g_p_view_start");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.hg_sdk_layout_paylist;
    }

    @Override
    protected void initViews() {
        setTitle(DeviceUtils.getAppName(activity));

        commitButton = (TextView) findView(R.id.commit);
        welcomeText = (TextView) findView(R.id.welcome);
        amountText = (TextView) findView(R.id.amount);
        goodsText = (TextView) findView(R.id.goods);
        emailText = (TextView) findView(R.id.email);

        commitButton.setOnClickListener(this);
        // The login result is read without a null check, so this page expects a logged-in user.
        String suid = Global.getInstance().getLoginResult().getSuid();
        welcomeText.setText(String.format(getString(R.string.hg_str_welcome_pay_center), suid));

        String email = Global.getInstance().getHelpEmail();
        emailText.setText(String.format(getString(R.string.hg_str_pay_email), email != null
                ? email : ""));
        emailText.setText("");// 屏蔽此提示

        gridView = (GridView) findView(R.id.gridview);
        int oriention = DeviceUtils.getOrientation(activity);
        // selectChannel uses grid positions to index payChannels, so the adapter is built from
        // that same list.
        channelAdapter = new PayListAdapter(activity, payChannels, oriention);
        gridView.setAdapter(channelAdapter);

        // 选择第一个作为默认支付方式
        selectChannel(0);

        // Each tap reruns selectChannel, so tapping a group again clears the earlier sub-item
        // choice and reopens its picker.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectChannel(position);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // 上报<支付页面 结束>事件
        DataAnalyzeUtils.track(activity, "g_p_view_end");
    }

    @Override
    public void onClick(View view) {
        int id = getTagId(view);
        if (id == R.id.commit) {
            // 上报<发起支付 按钮点击>事件
            DataAnalyzeUtils.track(activity, "g_p_click_pay");
            // Without a usable channel the tap is reported as an error and no order starts. For a
            // group, the check may have opened the picker instead.
            if (!ensureCurrentChannel()) {
                DataAnalyzeUtils.payError(activity, "g_p_check_pay_err", "curChannel is null");
                Logger.d("checkOrder failed");
                return;
            }

            showDefaultLoading();
            // The callback always closes the loading dialog. Only code -2 shows its message, and
            // any other code just returns to the page.
            PayFlow.tryOrder(activity, currentChannel, orderInfo, new PayFlow.PayResultCallback() {
                @Override
                public void onResult(int code, String message, int msid) {
                    dismissDialog();
                    if (code == -2) {
                        showError(message);
                    }
                }
            });
        }
    }

    /**
     * Returns true when a channel is ready to pay. If none is set, it falls back to the adapter's
     * selected item, and a plain item is used as it is. A group with its own pay item uses that
     * item and reports the choice. A group without one opens its picker and returns false, so the
     * user must pick and tap again. A null selection also returns false.
     */
    private boolean ensureCurrentChannel() {
        if (currentChannel == null) {
            currentChannel = channelAdapter.getSelectedItem();
            if (currentChannel != null) {
                if (currentChannel instanceof PayGroup) {
                    PayGroup group = (PayGroup) currentChannel;
                    if (group.getPayItem() != null) {
                        currentChannel = group.getPayItem();
                        DataAnalyzeUtils.selectPayMethod(activity, null, orderInfo, currentChannel.getChannel().getTag());
                        return true;
                    }

                    currentChannel = null;
                    showChannelDialog(group.getItems());
                } else {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    private void selectChannel(int position) {
        // Positions at or past the end are ignored. For example, with an empty list the initial
        // selectChannel(0) selects nothing and leaves currentChannel null.
        if (payChannels == null || position >= payChannels.size()) {
            Logger.d("payChannels == null || pos > payChannels.size()");
            return;
        }

        // The grid highlight moves before the group check, so it follows the tap even when
        // currentChannel ends up null.
        channelAdapter.setSelectedIndex(position);
        PayItem payItem = payChannels.get(position);
        // A group clears currentChannel first. With sub-items it opens the picker, and
        // currentChannel is set only when the user picks. A group without sub-items falls back to
        // its own pay item. If it has none, currentChannel stays null.
        if (payItem instanceof PayGroup) {
            PayGroup payGroup = (PayGroup) payItem;
            currentChannel = null;
            List<PayItem> thirdList = payGroup.getItems();
            if (thirdList == null || thirdList.isEmpty()) {
                if (payGroup.getPayItem() != null) {
                    currentChannel = payGroup.getPayItem();
                    refreshChannelInfo(payGroup.getPayItem());
                }
            } else {
                showChannelDialog(thirdList);
            }
        } else {
            currentChannel = payItem;
            refreshChannelInfo(payItem);
        }
    }

    @Override
    public void setParams(Map<String, Object> data) {
        super.setParams(data);
        payChannels = getParam("channels", new ArrayList<PayItem>());
    }

    /**
     * Picker positions index thirdList, so the picked sub-item becomes currentChannel and fills
     * the price texts.
     */
    private void showChannelDialog(List<PayItem> thirdList) {
        ChannelPickerDialog dialog = new ChannelPickerDialog(activity, thirdList);
        dialog.setListener(new ChannelPickerDialog.ChannelPickerListener() {
            @Override
            public void onSelect(int pos) {
                currentChannel = thirdList.get(pos);
                refreshChannelInfo(thirdList.get(pos));
            }
        });

        dialog.show();
    }

    /**
     * Fills the goods, amount and commit texts from one item and reports the selection. With
     * symbol "$" and price 4.99, the amount reads "$ 4.99" and the button reads the display name,
     * two spaces, then "$ 4.99". A null item changes nothing and reports nothing.
     */
    private void refreshChannelInfo(final PayItem item) {
        if (item == null) {
            return;
        }

        String channelName = item.displayName;
        String currencySymbol = PayHelper.getCurrencySymbol(item.currency);
        String price = currencySymbol + " " + item.price;
        goodsText.setText(item.propName);
        amountText.setText(price);
        commitButton.setText(channelName + "  " + price);
        // 选择支付方式之后上报
        DataAnalyzeUtils.selectPayMethod(activity, null, orderInfo, item.getChannel().getTag());
    }

    /**
     * Always returns true. When PayCancelTipDialog.shouldShowTip returns true, the payment fails
     * at once with code -1. Otherwise a PayCancelTipDialog overlay is shown: its exit choice fails
     * with -1, and its continue choice leaves the page open.
     */
    @Override
    public boolean isActive() {
        if (PayCancelTipDialog.shouldShowTip(activity)) {
            Logger.d("不展示支付挽留弹窗...");
            onPayFailure(-1, null);
        } else {
            DialogStack.ParamBuilder<String, Object> params = DialogStack.createParams()
                    .add("key_overlay", true)
                    .add("onPayExitListener", new OnPayExitListener() {
                        @Override
                        public void onPayExit() {
                            onPayFailure(-1, null);
                        }

                        @Override
                        public void onPayContinue() {

                        }
                    });
            DialogStack.createAndShowDialog(activity, PayCancelTipDialog.class, params, true);
        }

        return true;
    }
}
