/*
 * Shows a short relation tip that closes itself three seconds after its content is built, or
 * earlier when the close image is tapped. Both paths refresh the cached login user. They then
 * close only this dialog when type is "pay_layout", and otherwise clear the whole dialog stack and
 * finish the activity. After showing, the next-dialog parameter decides whether an EmailBindDialog
 * is opened on top instead. Opening it cancels the pending auto-close.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralsatec.global.R;
import com.ralsatec.global.api.ParamKeys;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;

import java.util.Map;

/**
 * 关联提示弹窗
 */
public class RelationTipDialog extends BaseDialog {

    private ImageView closeImage;
    /**
     * Holds the pending three-second auto-close. It is cleared on a close tap and before opening
     * the email bind dialog, so the timer cannot close anything afterwards.
     */
    private Handler handler2 = new Handler();
    private String type;
    private String relationAction;

    public RelationTipDialog(Activity context) {
        super(context);
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        // The "" fallback is passed so that the type.equals calls below have a value to work on.
        type = getDataParam("type", "");
        relationAction = getDataParam(ParamKeys.NEXT_DIALOG_NAME, "");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == closeImage) {
            // Cancel the pending auto-close first, so it cannot run a second dismissal after this
            // one.
            handler2.removeCallbacksAndMessages(null);
            refreshLoginUserCache();
            // "pay_layout" removes only the top dialog and leaves the ones beneath it. Any other
            // type, including "", closes everything and finishes the activity.
            if (type.equals("pay_layout")) {
                DialogStack.dismissTop(activity);
            } else {
                onToolBarClose();
                DialogStack.removeAllAndFinish(activity);
            }
        }
    }

    @Override
    public void showAfter() {
        super.showAfter();
        boolean bindEmail = false;
        // Only two values lead to email binding. BIND_EMAIL_DIALOG forces the bind and
        // BIND_EMAIL_INTERFACE does not. Any other value returns here and leaves the auto-close
        // timer running.
        if (ParamKeys.BIND_EMAIL_DIALOG.equals(relationAction)) {
            bindEmail = true;
        } else if (ParamKeys.BIND_EMAIL_INTERFACE.equals(relationAction)) {
            bindEmail = false;
        } else {
            return;
        }
        refreshLoginUserCache();
        // Stops the timer, so it cannot dismiss or clear the stack while the email bind dialog is
        // on screen.
        handler2.removeCallbacksAndMessages(null);

        DialogStack.ParamBuilder<String, Object> dialogParams = DialogStack.createParams()
                .add("key_overlay", Boolean.TRUE)
                .add(ParamKeys.FORCE_BIND, Boolean.valueOf(bindEmail));
        DialogStack.showDialogWithData(getActivity(), EmailBindDialog.class, dialogParams);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_relate_tip;
    }

    @Override
    protected void initContent(Map<String, Object> savedInstanceState) {
        closeImage = (ImageView) findView(R.id.img_close);
        closeImage.setOnClickListener(this);
        // Auto-close after 3000 ms, using the same branching as the close tap but without calling
        // onToolBarClose.
        handler2.postDelayed(new Runnable() {

            @Override
            public void run() {
                refreshLoginUserCache();
                if (type.equals("pay_layout")) {
                    DialogStack.dismissTop(activity);
                } else {
                    DialogStack.removeAllAndFinish(activity);
                }

            }
        }, 3000);
    }

    @Override
    protected void onInitFinished(Map<String, Object> savedInstanceState) {
        super.onInitFinished(savedInstanceState);
        //set rootview layout params
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
        rootParams.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(rootParams);
    }

    private void refreshLoginUserCache() {
        Global.getInstance().updateLoginUserCache();
    }


}
