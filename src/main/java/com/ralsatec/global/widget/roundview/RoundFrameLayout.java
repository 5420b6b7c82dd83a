/*
 * A FrameLayout whose background a RoundViewDelegate paints as one rounded colour, changed through
 * getDelegate.
 */
package com.ralsatec.global.widget.roundview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout with a rounded background painted by RoundViewDelegate.
 */
public class RoundFrameLayout extends FrameLayout {
    private final RoundViewDelegate delegate;

    public RoundFrameLayout(Context context) {
        this(context, null);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created after super, so the layout's android:background is already set when the delegate
        // reads it.
        delegate = new RoundViewDelegate(this, context);
    }

    public RoundViewDelegate getDelegate() {
        return delegate;
    }
}
