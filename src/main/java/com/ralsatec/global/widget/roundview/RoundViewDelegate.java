/*
 * Replaces a view's background with a GradientDrawable of one colour and a corner radius, and
 * rebuilds it whenever either value changes.
 */
package com.ralsatec.global.widget.roundview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.ralsatec.global.R;
import com.ralsatec.global.utils.ResUtils;

/**
 * Paints a round view's background: one solid colour with rounded corners. The colour given in
 * the layout (android:background) is kept.
 */
public class RoundViewDelegate {
    private final View view;
    private int backgroundColor;
    private int cornerRadius;

    public RoundViewDelegate(View view, Context context) {
        this.view = view;
        // Must run before apply, which overwrites the background. Only a plain colour is taken
        // over; any other drawable leaves backgroundColor at 0, which is transparent.
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) background).getColor();
        }
        // The starting radius in pixels comes from the hg_sdk_round_corner_radius dimension
        // resource.
        cornerRadius = context.getResources().getDimensionPixelSize(
                ResUtils.id(context, R.dimen.hg_sdk_round_corner_radius));
        apply();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        apply();
    }

    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        apply();
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    private void apply() {
        // A new drawable is built each time, so a change of colour or radius takes effect on the
        // view.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(backgroundColor);
        drawable.setCornerRadius(cornerRadius);
        view.setBackground(drawable);
    }
}
