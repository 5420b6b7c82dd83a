/*
 * Reports a failed account bind in the shared tips layout. The title always shows the BIND_ERROR
 * text, and the body shows the passed "error_msg" or, when that is blank, the same text. Only the
 * confirm button is left, and it, the close area and back all call onToolBarBack. The window is
 * stretched to fill the screen.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

public class RelationFailedDialog extends BaseDialog {
    private LinearLayout closeLayout;
    private TextView errorContent, agreementText;
    private FancyButton cancelButton, confirmButton;
    private String errorMsg;
    private String type;

    public RelationFailedDialog(Activity context) {
        super(context);
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        TextView titleContent = (TextView) findView(R.id.txt_title);
        titleContent.setText(ErrorCode2.BIND_ERROR.getLocalizedMessage(activity));
        titleContent.setTextColor(getActivity().getResources().getColor(ResUtils.id(activity, R.color.hg_sdk_font_color_10)));
        closeLayout = (LinearLayout) findView(R.id.img_close);
        closeLayout.setOnClickListener(this);
        cancelButton = (FancyButton) findView(R.id.btn_cancel);
        cancelButton.setVisibility(View.GONE);
        confirmButton = (FancyButton) findView(R.id.btn_confirm);
        confirmButton.setText(getString(R.string.hg_str_confirm));
        confirmButton.setOnClickListener(this);
        // Reuses the left-aligned content view but centres its text both horizontally and
        // vertically.
        errorContent = (TextView) findView(R.id.txt_content_gravity_left_default);
        errorContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        agreementText = (TextView) findView(R.id.txt_user_agreement);
        agreementText.setVisibility(View.GONE);
    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
        params.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(params);
        // Fills the body from errorMsg, read in initData, and the view found in initContent. A
        // null or blank message falls back to the BIND_ERROR text.
        if (!UiTextUtils.isBlank(errorMsg)) {
            errorContent.setText(errorMsg);
        } else {
            errorContent.setText(ErrorCode2.BIND_ERROR.getLocalizedMessage(activity));
        }
    }

    @Override
    public void initData(Map<String, Object> parameters) {
        super.initData(parameters);
        // Read straight from the map, so a missing key gives null, which the blank check in
        // onInitFinished handles.
        errorMsg = (String) parameters.get("error_msg");
        type = getDataParam("type", "");
    }

    @Override
    public void onBackPressed() {
        // onToolBarBack runs before the base back handling.
        onToolBarBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == agreementText) {
            DialogStack.showDialogWithData(activity, ProtocolDialog.class,
                    createParams().add("key_overlay", true).add("protocol_type", 0));
        } else if (v == closeLayout || v == confirmButton) {
            onToolBarBack();
        }
    }

    @Override
    public void setContentView(View view) {
        // Adds the view at full size and sets the window attributes to MATCH_PARENT both ways,
        // centred, so the window covers the screen. onInitFinished then sizes and centres the root
        // inside it.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_public_tips;
    }
}
