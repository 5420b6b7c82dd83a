/*
 * Shows a reminder asking a guest user to save their account, with buttons to stop future
 * reminders, open the account center, or close. initData reads whether the prompt should appear
 * and which page opened it. That page code decides, through CodeChecks.isTypeThree, whether
 * closing removes only this dialog or clears the whole dialog stack and finishes the activity. If
 * the prompt is turned off, showAfter closes it right after it is shown.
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
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.dialog.CodeChecks;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.ui.dialog.newui.AccountCenterNewDialog;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

/**
 * Dialog for prompting bind
 */
public class BindDialog extends BaseDialog {

    private LinearLayout closeLayout;
    private FancyButton cancelButton;
    private FancyButton confirmButton;

    /**
     * Read from key_not_show with a default of 1; the value 0 makes showAfter close the dialog
     * immediately.
     */
    private int notShow;
    /**
     * Read from from_page with a default of -1; it is passed on to the account center and also
     * decides how far closing goes.
     */
    private int fromPage;

    public BindDialog(Activity activity) {
        super(activity);
    }

    /**
     * Both opt-out flags are stored before closing, so later reads of isPoint or the tourist
     * notice key see that the user declined further tips.
     */
    private void saveNotShowAndClose() {
        ConfigUtil.writeConfig2SharedPreferences(activity, "isPoint", 1);
        ConfigUtil.writeConfig2SharedPreferences(activity, ParamKeys.TOURIST_NO_LONGER_NOTICE, "1");
        // For a type three page only this dialog is removed; any other page code clears every
        // dialog and finishes the host activity.
        if (CodeChecks.isTypeThree(fromPage)) {
            DialogStack.dismissTop(activity);
        } else {
            DialogStack.removeAllAndFinish(activity);
        }
    }

    @Override
    protected void initContent(Map<String, Object> data) {
        TextView txtTitle = (TextView) findView(R.id.txt_title);
        txtTitle.setText(getString(R.string.hg_str_reminder));

        TextView txtTouristTips = (TextView) findView(R.id.txt_content_gravity_left_default);
        txtTouristTips.setText(getString(R.string.hg_sdk_tourist_tips));

        closeLayout = (LinearLayout) findView(R.id.img_close);
        closeLayout.setOnClickListener(this);

        cancelButton = (FancyButton) findView(R.id.btn_cancel);
        cancelButton.setText(getString(R.string.hg_str_no_more_tips));
        cancelButton.setOnClickListener(this);

        confirmButton = (FancyButton) findView(R.id.btn_confirm);
        confirmButton.setText(getString(R.string.hg_str_save_account));
        confirmButton.setOnClickListener(this);

        TextView txtUserAgreement = (TextView) findView(R.id.txt_user_agreement);
        txtUserAgreement.setVisibility(View.GONE);
    }

    @Override
    protected void onInitFinished(Map<String, Object> data) {
        super.onInitFinished(data);

        // A fixed 389 by 195 dp card, centred inside the full-screen window that setContentView
        // sets up.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dp2px(389), dp2px(195));
        layoutParams.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(layoutParams);
    }

    @Override
    public void initData(Map<String, Object> data) {
        super.initData(data);

        notShow = getDataParam("key_not_show", 1);
        Logger.d("BindDialog", "bind:" + notShow);
        fromPage = getDataParam("from_page", -1);
    }

    @Override
    public void onBackPressed() {
        // Back counts as no more tips: the opt-out flags are saved before the default back
        // handling runs.
        saveNotShowAndClose();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == cancelButton) {
            saveNotShowAndClose();
        } else if (v == confirmButton) {
            // Opens the account center as an overlay and forwards the original page code; this
            // dialog is not closed here.
            DialogStack.createAndShowDialog(activity, AccountCenterNewDialog.class,
                    createParams().add("key_overlay", true).add("from_page", fromPage),
                    true);
        } else if (v == closeLayout) {
            // Closing with the icon leaves the opt-out flags unchanged, so the reminder can appear
            // again later.
            if (CodeChecks.isTypeThree(fromPage)) {
                DialogStack.dismissTop(activity);
            } else {
                DialogStack.removeAllAndFinish(activity);
            }
        }
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams l = getWindow().getAttributes();
        l.width = -1;
        l.height = -1;
        l.gravity = Gravity.CENTER;
        getWindow().setAttributes(l);
    }

    @Override
    public void showAfter() {
        super.showAfter();
        // Example: data with key_not_show set to 0 and from_page set to a type three page shows
        // this dialog and then dismisses only it.
        if (notShow == 0) {
            if (CodeChecks.isTypeThree(fromPage)) {
                DialogStack.dismissTop(activity);
            } else {
                DialogStack.removeAllAndFinish(activity);
            }
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_public_tips;
    }
}
