/*
 * Builds its whole layout in code: a horizontal row with a spinner and then a text view, padded by
 * 16 dp. The text view stays hidden until setTitle gives it non-empty text.
 */
package com.ralsatec.global.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The small progress box that dialogs and pay pages show while a request runs: a spinner and an
 * optional title.
 */
public class LoadingDialog extends Dialog {
    private final TextView titleView;

    public LoadingDialog(Activity activity) {
        super(activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        // 16 dp converted to pixels. For example, at density 2.0 this is 32 px.
        int padding = (int) (activity.getResources().getDisplayMetrics().density * 16);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(activity));
        titleView = new TextView(activity);
        titleView.setTextColor(Color.parseColor("#FF212121"));
        titleView.setPadding(padding, 0, 0, 0);
        // Starts hidden, so a dialog with no title shows only the spinner.
        titleView.setVisibility(View.GONE);
        layout.addView(titleView);
        setContentView(layout);
    }

    /**
     * This overrides Dialog's own title, so the text goes into the row beside the spinner. A null
     * or empty title hides that text again.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }
}
