/*
 * Shows an order reminder whose message depends on the "order_status" parameter, followed by a
 * built-in customer-service contact card. initData reads the status. initContent fills the shared
 * tips layout, hides its cancel button and appends the card to the content area, and
 * onInitFinished resizes the root. Closing or confirming removes the top dialog from DialogStack.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

public class QueryTicketDialog extends BaseDialog {

    private LinearLayout closeImg;
    private FancyButton cancelButton, confirmButton;
    /**
     * Read from "order_status" in initData. 0 shows the PAY_TICKET_NULL error text and 1 shows the
     * success question. Any other value leaves the centred text as the layout defines it.
     */
    private int orderStatus;

    public QueryTicketDialog(Activity context) {
        super(context);
    }

    /**
     * Builds a rounded card with a grey tip line, a 1 dp divider and a row. The row holds the help
     * phone number, or the help email when no phone is set, beside a copy icon. When both are
     * blank the card is set to GONE, but it is still returned and added to the content.
     */
    private LinearLayout createContactLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(CommonUtils.createRoundDrawable(activity, "#EDEDED", "#F9F9F9", 10));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins and the paddings below are raw pixels, while the divider height goes
        // through dp2px.
        layoutParams.setMargins(10, 60, 10, 10);
        layout.setLayoutParams(layoutParams);
        TextView txtTip = new TextView(activity);
        txtTip.setText(getString(R.string.hg_sdk_order_fail_contact_cs));
        txtTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        txtTip.setTextColor(Color.parseColor("#999999"));
        txtTip.setPadding(20, 20, 20, 20);
        layout.addView(txtTip);
        View line = new View(activity);
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(1)));
        line.setBackgroundColor(Color.parseColor("#EDEDED"));
        layout.addView(line);
        LinearLayout infoLayout = new LinearLayout(activity);
        infoLayout.setOrientation(LinearLayout.HORIZONTAL);
        infoLayout.setPadding(20, 20, 20, 20);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        infoLayout.setLayoutParams(lp);
        layout.addView(infoLayout);
        TextView txtId = new TextView(activity);
        if (!UiTextUtils.isBlank(Global.getInstance().getHelpTell())) {
            txtId.setText(Global.getInstance().getHelpTell());
        } else if (!UiTextUtils.isBlank(Global.getInstance().getHelpEmail())) {
            txtId.setText(Global.getInstance().getHelpEmail());
        } else {
            layout.setVisibility(View.GONE);
        }
        txtId.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        txtId.setTextColor(Color.parseColor("#666666"));


        // Zero width with weight 1 gives the contact text all the spare width in the row, which
        // pushes the copy icon to the end.
        LinearLayout.LayoutParams lpId = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        txtId.setLayoutParams(lpId);
        infoLayout.addView(txtId);
        View copyImg = new ImageView(activity);
        copyImg.setBackgroundResource(ResUtils.id(activity, R.drawable.hg_sdk_icon_copy));
        // The lambda reads the text at click time and copies it trimmed, so the copied value is
        // whichever phone number or email is shown.
        copyImg.setOnClickListener(v -> copyToClipboard(txtId.getText().toString().trim()));
        infoLayout.addView(copyImg);
        return layout;
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        closeImg = (LinearLayout) findView(R.id.img_close);
        closeImg.setOnClickListener(this);

        TextView titleText = (TextView) findView(R.id.txt_title);
        titleText.setText(getString(R.string.hg_str_reminder));
        LinearLayout contentGroup = (LinearLayout) findView(R.id.layout_content);
        findView(R.id.txt_content_gravity_left_default).setVisibility(View.GONE);
        TextView contentText = (TextView) findView(R.id.txt_content_gravity_center);
        contentText.setVisibility(View.VISIBLE);
        if (orderStatus == 0) {
            contentText.setText(ErrorCode2.PAY_TICKET_NULL.getLocalizedMessage(activity));
        } else if (orderStatus == 1) {
            contentText.setText(getString(R.string.hg_sdk_order_success_whether_get_it));
        }
        contentGroup.addView(createContactLayout());
        cancelButton = (FancyButton) findView(R.id.btn_cancel);
        cancelButton.setVisibility(View.GONE);
        confirmButton = (FancyButton) findView(R.id.btn_confirm);
        confirmButton.setText(getString(R.string.hg_sdk_got_it));
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        // The root keeps the base width but gets 1.077 times the base height. For example, 400 px
        // becomes (int) 430.8 = 430.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getLayoutWidth(), (int)(1.077 * getLayoutHeight()));
        params.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(params);
    }

    /**
     * 初始化
     *
     * @param parameters 上个页面传递过来的参数
     */
    @Override
    public void initData(Map<String, Object> parameters) {
        super.initData(parameters);
        // The parameter must be present as an Integer, which the cast unboxes.
        orderStatus = (int) getDataParam("order_status");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The close area and the single confirm button both dismiss only the top dialog of the
        // stack.
        if (v == closeImg || v == confirmButton) {
            DialogStack.dismissTop(activity);
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_public_tips;
    }
}
