/*
 * Asks the user whether to upload the stored logs. Cancel and close dismiss this dialog and show
 * the next one in the stack. Confirm loads the logs from LogStore and builds one JSON event with
 * action "log", name "global_log" and a data array of entries. The event is sent through
 * FullBuryUtil, then a success toast is shown and the dialog is dismissed. Errors in either step
 * are swallowed, which leaves the dialog open.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsatec.global.R;
import com.ralsatec.global.bean.LogBean;
import com.ralsatec.global.storage.LogStore;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.FullBuryUtil;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 错误上报弹窗
 */
public class UploadLogcatDialog extends BaseDialog {

    private LinearLayout closeLayout;
    private FancyButton cancelButton;
    private FancyButton confirmButton;

    public UploadLogcatDialog(Activity context) {
        super(context);
    }

    @Override
    public void onBackPressed() {
        // Runs the toolbar back action before the default back handling.
        onToolBarBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        try {
            if (v == cancelButton || v == closeLayout) {
                DialogStack.dismissTopAndShowNext(activity);

            } else if (v == confirmButton) {
                // The logs arrive through the listener, and the payload is built and sent only
                // there.
                LogStore.getInstance(activity).loadLogs(activity, new LogStore.LogListener() {
                    @Override
                    public void onLogsLoaded(List<LogBean> logList) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("action", "log");
                            json.put("name", "global_log");
                            JSONArray list = new JSONArray();
                            // Each entry carries timestamp, tag, message and level. An empty list
                            // still sends an empty data array and dismisses the dialog.
                            for (LogBean bean : logList) {
                                JSONObject jo = new JSONObject();
                                jo.put("timestamp", bean.getTimeStamp());
                                jo.put("tag", bean.getTag());
                                jo.put("message", bean.getMessage());
                                jo.put("level", bean.getLevel());
                                list.put(jo);
                            }
                            json.put("data", list);
                            // The toast and dismissal below run only if building and sending did
                            // not throw. A thrown error is dropped and the dialog stays open.
                            FullBuryUtil.buryPoints(activity, json);
                            CommonUtils.showToast(activity, getString(R.string.hg_sdk_upload_issues_upload_success), Toast.LENGTH_SHORT);
                            DialogStack.dismissTopAndShowNext(activity);
                        } catch (Throwable tr) {
                            // nothing
                        }
                    }
                });
            }
        } catch (Exception ex) {
            // nothing
        }
    }

    @Override
    public void setContentView(View view) {
        // The window fills the screen, and the card is sized in onInitFinished.
        setContentView(view,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        WindowManager.LayoutParams wl = getWindow().getAttributes();

        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.gravity = Gravity.CENTER;
        getWindow().setAttributes(wl);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_public_tips;
    }

    @Override
    protected void initContent(Map<String, Object> savedInstanceState) {
        TextView titleText = (TextView) findView(R.id.txt_title);
        titleText.setText(getString(R.string.hg_sdk_upload_issues_title));

        closeLayout = (LinearLayout) findView(R.id.img_close);
        closeLayout.setOnClickListener(this);

        TextView leftContentText = (TextView) findView(R.id.txt_content_gravity_left_default);
        // The explanatory text is drawn in grey.
        leftContentText.setTextColor(Color.parseColor("#666666"));
        leftContentText.setText(getString(R.string.hg_sdk_upload_issues_tips));

        TextView centerContentText = (TextView) findView(R.id.txt_content_gravity_center);
        centerContentText.setVisibility(View.VISIBLE);
        // A 20 dp top gap separates the upload question from the explanatory text above it.
        centerContentText.setPadding(0, dp2px(20), 0, 0);
        centerContentText.setText(getString(R.string.hg_sdk_upload_issues_whether_upload_tips));

        cancelButton = (FancyButton) findView(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        cancelButton.setText(getString(R.string.hg_str_protocol_refuse));

        confirmButton = (FancyButton) findView(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        confirmButton.setText((getString(R.string.hg_sdk_upload_issues_upload_btn)));

    }

    @Override
    protected void onInitFinished(Map<String, Object> savedInstanceState) {
        super.onInitFinished(savedInstanceState);
        //set rootview layout params
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(getLayoutWidth(), (int) (getLayoutHeight() * 1.077));
        rootParams.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(rootParams);
    }
}
