/*
 * Row that shows one password rule as an icon and a tip text, in one of three states: neutral, ok
 * or error. Each state setter swaps the icon drawable and the tip colour, which it looks up by
 * resource name, and sets the valid flag. The flag is true only in the ok state. The view starts
 * neutral once the constructor has inflated its layout and bound the children.
 */
package com.ralsatec.global.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.utils.ResUtils;

public class PwdRegView extends LinearLayout {
    private boolean valid;
    private ImageView icon;
    private TextView tipView;
    private Context context;

    public PwdRegView(Context context) {
        this(context, null);
    }

    public boolean isValid() {
        return valid;
    }

    public void setNeutralState() {
        icon.setImageResource(ResUtils.id(context, R.drawable.hg_sdk_icon_empty_circle));
        tipView.setTextColor(context.getColor(ResourceHelper.getColorId(context, "hg_sdk_ac_pwd_reg_normal_color_v2")));
        valid = false;
    }

    public void setOkState() {
        icon.setImageResource(ResUtils.id(context, R.drawable.hg_sdk_icon_green_ok_circle));
        tipView.setTextColor(context.getColor(ResourceHelper.getColorId(context, "hg_sdk_ac_pwd_reg_ok_color_v2")));
        valid = true;
    }

    public void setErrorState() {
        icon.setImageResource(ResUtils.id(context, R.drawable.hg_sdk_icon_red_del_circle));
        tipView.setTextColor(context.getColor(ResourceHelper.getColorId(context, "hg_sdk_ac_pwd_reg_err_color_v2")));
        valid = false;
    }

    public PwdRegView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initViews(Context context) {
        // The context is stored before setNeutralState runs, because that method reads it for the
        // drawable and colour lookups.
        this.context = context;
        icon = findViewById(ResUtils.id(context, R.id.iv_preg_icon));
        tipView = findViewById(ResUtils.id(context, R.id.txt_preg_tip));
        setNeutralState();
    }

    public PwdRegView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating into this view first lets initViews find the icon and tip children.
        inflate(context, ResUtils.id(context, R.layout.hg_sdk_view_pwd_reg), this);
        initViews(context);
    }

    public void setTip(CharSequence text) {
        if (tipView != null) {
            tipView.setText(text);
        }
    }
}
