/*
 * Builds a plain tip dialog from the public tips layout, hiding the close icon and the
 * left-aligned text and showing the centred text, then sizes its window on show. The width is
 * worked out once from screen size, density and the measured height of the login layout. It is
 * then kept in static fields that every instance shares for the rest of the process.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

/**
 * Base class for SDK dialogs
 */
public class CustomDialog extends Dialog {
    
    private Context context;
    private final DisplayMetrics metrics;
    /**
     * Static caches where zero means not yet computed; once set, all later instances reuse them.
     */
    private static int cachedWidth;
    private static int cachedHeight;
    
    private TextView titleView;
    private TextView contentView;
    private FancyButton cancelButton;
    private FancyButton confirmButton;

    public CustomDialog(Activity activity) {
        super(activity, ResUtils.id(activity, R.style.HgThemeAppDialog));
        this.context = activity;
        metrics = context.getResources().getDisplayMetrics();

        initViews();
    }

    private int measureContentHeight() {
        if (cachedHeight <= 0) {
            View contentView = View.inflate(context, ResUtils.id(context, R.layout.hg_sdk_dialog_login), null);
            // Measuring with 0 and 0 passes unspecified specs, so the result is the natural height
            // of the login layout.
            contentView.measure(0, 0);
            cachedHeight = contentView.getMeasuredHeight();
        }
        return cachedHeight;
    }

    public int getDialogWidth() {
        if (cachedWidth > 0) return cachedWidth;

        // The scale shrinks the width on screens above 480 dpi and is capped at 1 below that.
        // Example: 640 dpi, a 1080 px shortest side and density 4 give a scale of 0.75, so 729 px
        // against the 1440 px cap; a measured height of 800 then raises it to 880, still under
        // 1080.
        float defScale = 480f / metrics.densityDpi;
        if (defScale > 1) defScale = 1f;

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int min = Math.min(screenWidth, screenHeight);

        cachedWidth = Math.min((int) (min * defScale * 0.9), dpToPx(360));
        
        int height = measureContentHeight();
        // Keeps the dialog wider than the login layout is tall, at 1.1 times that height.
        if (cachedWidth < height) {
            cachedWidth = (int) (height * 1.1f);
        }

        if (cachedWidth > min) {
            cachedWidth = min;
        }

        return cachedWidth;
    }

    protected void initViews() {
        // Set layout and remove close button, show center text, change margins
        setContentView(ResUtils.id(context, R.layout.hg_sdk_dialog_public_tips));
        // Not cancelable, so neither back nor an outside touch dismisses it.
        setCancelable(false);

        LinearLayout contentLayout = (LinearLayout) findViewById(ResUtils.id(context, R.id.layout_content));
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dpToPx(10), 0, dpToPx(20));
        contentLayout.setLayoutParams(params);

        View closeButton = findViewById(ResUtils.id(context, R.id.img_close));
        closeButton.setVisibility(View.GONE);

        titleView = (TextView) findViewById(ResUtils.id(context, R.id.txt_title));
        View leftContent = findViewById(ResUtils.id(context, R.id.txt_content_gravity_left_default));
        leftContent.setVisibility(View.GONE);

        contentView = (TextView) findViewById(ResUtils.id(context, R.id.txt_content_gravity_center));
        contentView.setVisibility(View.VISIBLE);

        cancelButton = (FancyButton) findViewById(ResUtils.id(context, R.id.btn_cancel));
        confirmButton = (FancyButton) findViewById(ResUtils.id(context, R.id.btn_confirm));
    }

    @Override
    public View findViewById(int resId) {
        // Resolves the id through ResUtils, then tags the found view with the requested id under
        // the resolved key.
        int id = ResUtils.id(context, resId);
        View v = super.findViewById(id);
        v.setTag(id, resId);
        return v;
    }

    @Override
    public void show() {
        super.show();
        // The window size is applied after super.show(), with the height left as wrap content.
        getWindow().setLayout(getDialogWidth(), getDialogHeight());
    }
    
    private int dpToPx(float dp) {
        return (int) (dp * metrics.density);
    }
    
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
