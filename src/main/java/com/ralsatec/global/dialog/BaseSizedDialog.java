/*
 * A Dialog that sizes its window in onStart from getLayoutWidth and getLayoutHeight. Subclasses
 * can override those two to choose another size. The defaults scale with the shorter screen side,
 * so the dialog keeps the same size in portrait and landscape.
 */
package com.ralsatec.global.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;

import com.ralsatec.global.R;
import com.ralsatec.global.utils.ResUtils;

/**
 * A dialog whose window takes getLayoutWidth() x getLayoutHeight(): by default 90% and 80% of the
 * screen's short side.
 */
public class BaseSizedDialog extends Dialog {
    protected Activity activity;

    public BaseSizedDialog(Activity activity) {
        super(activity, ResUtils.id(activity, R.style.HgThemeAppDialog));
        this.activity = activity;
    }

    private int shortSide() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public int getLayoutWidth() {
        // Example: on a 1080x2340 screen the short side is 1080, so the width is 972 px and the
        // height 864 px.
        return (int) (shortSide() * 0.9f);
    }

    public int getLayoutHeight() {
        return (int) (shortSide() * 0.8f);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The window may be null, in which case the size is left as it is.
        if (getWindow() != null) {
            getWindow().setLayout(getLayoutWidth(), getLayoutHeight());
        }
    }
}
