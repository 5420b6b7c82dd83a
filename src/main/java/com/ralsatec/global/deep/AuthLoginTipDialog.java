/*
 * Shows an overlay notice with a single confirm button, whose only action is onToolBarBack. The
 * window fills the screen, while the inner layout_root is centred and sized by getLayoutWidth and
 * getLayoutHeight: 421dp wide in landscape, the base class width in portrait, and 211dp tall in
 * both.
 */
package com.ralsatec.global.deep;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralsatec.global.R;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.Map;

public class AuthLoginTipDialog extends BaseDialog {
    public AuthLoginTipDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected int getContentLayoutId() {
        return ResourceHelper.getLayoutId(activity, "hg_sdk_dialog_auth_login_tip");
    }

    @Override
    protected void initContent(Map<String, Object> dataParam) {
        FancyButton btnConfirm = (FancyButton) findView(ResourceHelper.getIdId(activity, "hg_sdk_btn_confirm"));
        // In portrait the button is narrowed to 250dp; in landscape it keeps the width from the
        // layout file.
        if (!isLandscape()) {
            final ViewGroup.LayoutParams params = btnConfirm.getLayoutParams();
            params.width = dp2px(250);
            btnConfirm.setLayoutParams(params);
        }
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolBarBack();
            }
        });
    }

    @Override
    protected void onInitFinished(Map<String, Object> dataParam) {
        super.onInitFinished(dataParam);

        // This runs after the base class finishes its init, so the sizes computed here replace
        // layout_root's params. The FrameLayout params with CENTER gravity place the box in the
        // middle of its parent.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
        param.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(param);
    }

    @Override
    protected boolean isOverlay() {
        return true;
    }

    @Override
    public int getLayoutWidth() {
        if (isLandscape()) {
            return dp2px(421);
        } else {
            return super.getLayoutWidth();
        }
    }

    @Override
    public int getLayoutHeight() {
        return dp2px(211);
    }

    /**
     * Uses the same full-screen, centred window as the role chooser, so the fixed-size box floats
     * in the middle of the whole screen.
     */
    @Override
    public void setContentView(View view) {
        ViewGroup.LayoutParams para = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        super.setContentView(view, para);
        ViewGroup.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        ((WindowManager.LayoutParams) layoutParams).gravity = Gravity.CENTER;
        getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);
    }
}
