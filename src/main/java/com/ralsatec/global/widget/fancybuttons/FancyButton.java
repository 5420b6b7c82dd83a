/*
 * Draws a rounded button whose background is rebuilt as a state list each time a colour or the
 * enabled state changes. The constructor sets up the label, fixes the radius and border width from
 * dp values, then calls initStyle. Every colour setter stores its colour and calls initStyle
 * again, because the drawables keep the colours they were built with.
 */
package com.ralsatec.global.widget.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The SDK's button: a rounded box with a centred label. Its colours (background, pressed,
 * disabled, border, text) are set from code; the label may come from android:text in a layout.
 */
public class FancyButton extends LinearLayout {
    private final TextView textView;
    private int backgroundColor = Color.parseColor("#FF1E88E5");
    private int focusBackgroundColor = Color.parseColor("#FF0D47A1");
    private int disabledBackgroundColor = Color.parseColor("#FFBDBDBD");
    private int borderColor = Color.TRANSPARENT;
    private int disabledBorderColor = Color.TRANSPARENT;
    /**
     * radius and borderWidth are pixels computed once in the constructor from 6 dp and 1 dp. They
     * must be set before initStyle, which reads them through shape.
     */
    private final int radius;
    private final int borderWidth;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        radius = dp(6);
        borderWidth = dp(1);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Lets the label take on the button's pressed and focused states, so a colour state list
        // set on the label would follow presses.
        textView.setDuplicateParentStateEnabled(true);
        if (attrs != null) {
            // Only android:text is read from the layout; getText gives null when it is absent,
            // which leaves the label empty.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            textView.setText(a.getText(0));
            a.recycle();
        }
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        initStyle();
    }

    private int dp(float value) {
        // Truncates toward zero. At density 1.5, dp(6) is 9 px and dp(1) is 1 px; at density 2.75,
        // dp(1) is 2 px.
        return (int) (getResources().getDisplayMetrics().density * value);
    }

    private GradientDrawable shape(int fill, int border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(fill);
        drawable.setStroke(borderWidth, border);
        return drawable;
    }

    /** Repaints the background from the current colours and the enabled state. */
    public void initStyle() {
        // A disabled button gets one plain shape, with no pressed or focused look.
        if (!isEnabled()) {
            setBackground(shape(disabledBackgroundColor, disabledBorderColor));
            return;
        }
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, shape(focusBackgroundColor, borderColor));
        states.addState(new int[]{android.R.attr.state_focused}, shape(focusBackgroundColor, borderColor));
        // A state list uses the first entry that matches, and the empty set matches every state,
        // so it has to come last. The pressed and focused states share focusBackgroundColor.
        states.addState(new int[]{}, shape(backgroundColor, borderColor));
        setBackground(states);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextAllCaps(boolean allCaps) {
        textView.setAllCaps(allCaps);
    }

    public void setBorderColor(int color) {
        borderColor = color;
        initStyle();
    }

    public void setDisabledBackgroundColor(int color) {
        disabledBackgroundColor = color;
        initStyle();
    }

    public void setDisabledBorderColor(int color) {
        disabledBorderColor = color;
        initStyle();
    }

    public void setFocusBackgroundColor(int color) {
        focusBackgroundColor = color;
        initStyle();
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        initStyle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super is called first so that initStyle sees the new value through isEnabled.
        super.setEnabled(enabled);
        initStyle();
    }
}
