/*
 * Modal dialog that shows the message passed as "more_tourist" under a reminder title, with a
 * single close button and a user-agreement link. initData stores the message, initContent fills
 * the shared public dialog layout, and onInitFinished and setContentView size the window and the
 * root layout. Closing goes through DialogStack.removeAllAndFinish, while the agreement link
 * stacks a ProtocolDialog on top.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.ResUtils;

import java.util.Map;

/**
 *
 * 游客充值说明弹框
 *
 */
public class MoreTouristDialog extends BaseDialog {
    private String touristMessage;
    private TextView titleView3;
    private TextView contentView;
    private TextView confirmButton;
    private TextView agreementView;

    public MoreTouristDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void initContent(Map<String, Object> params) {
        // The shared layout also has a close icon and a left button; this dialog hides both and
        // keeps only the right button, labelled close.
        titleView3 = findView(R.id.txt_title);
        titleView3.setTextColor(activity.getResources().getColor(ResUtils.id(activity,
                R.color.hg_sdk_ac_tile_txt_color_v2)));
        contentView = findView(R.id.txt_content);

        findView(R.id.img_close).setVisibility(View.GONE);
        findView(R.id.txt_left).setVisibility(View.GONE);
        titleView3.setText(getString(R.string.hg_str_reminder));
        // Shows the message stored by initData from the params.
        contentView.setText(touristMessage);

        confirmButton = findView(R.id.txt_right);
        confirmButton.setText(getString(R.string.hg_str_close));
        confirmButton.setTextColor(activity.getResources().getColor(ResUtils.id(activity,
                R.color.hg_sdk_scrollbar_foreground_new_color_v2)));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing clears through DialogStack.removeAllAndFinish instead of dismissing only
                // this dialog.
                DialogStack.removeAllAndFinish(activity);
            }
        });

        agreementView = findView(R.id.txt_user_agreement);
        UiTextUtils.setLoginProtocolText(activity, agreementView);
        // Clicks come back through onClick below, which opens the protocol dialog.
        agreementView.setOnClickListener(this);
    }

    @Override
    protected void onInitFinished(Map<String, Object> params) {
        super.onInitFinished(params);
        // Sizes the root view from the base class dimensions and centres it in the full-window
        // layout set up in setContentView.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
        layoutParams.gravity = Gravity.CENTER;

        findView(R.id.layout_root).setLayoutParams(layoutParams);
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        // Read straight from params: a missing key gives null, and a non-String value throws
        // ClassCastException.
        touristMessage = (String) params.get("more_tourist");
    }

    @Override
    public void onClick(View v) {
        // super handles the shared clicks first; the agreement link additionally pushes a
        // ProtocolDialog as an overlay.
        super.onClick(v);
        if (v == agreementView) {
            DialogStack.showDialogWithData(activity, ProtocolDialog.class, createParams()
                    .add("key_overlay", true)
                    .add("protocol_type", 0)
            );
        }
    }

    @Override
    public void setContentView(View view) {
        // Calls the two-argument overload so the content fills the window, then makes the window
        // itself match the parent and centre its content.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_public;
    }
}
