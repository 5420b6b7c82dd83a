package com.ralsatec.global.ui.dialog.manger;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ralsatec.global.R;

import java.util.Map;

/**
 * A plain centred dialog: its content root layout_root takes getLayoutWidth() x
 * getLayoutHeight(), which subclasses override.
 */
public abstract class NormalBaseDialog extends BaseDialog {

    public NormalBaseDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onInitFinished(Map<String, Object> params) {
        super.onInitFinished(params);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
        layoutParams.gravity = Gravity.CENTER;
        findView(R.id.layout_root).setLayoutParams(layoutParams);
    }
}
