/*
 * A LinearLayout whose background is painted by a RoundViewDelegate as one rounded colour; callers
 * adjust it through getDelegate.
 */
package com.ralsatec.global.widget.roundview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout with a rounded background painted by RoundViewDelegate.
 */
public class RoundLinearLayout extends LinearLayout {
    private final RoundViewDelegate delegate;

    public RoundLinearLayout(Context context) {
        this(context, null);
    }

    public RoundLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built after super so the delegate can read the background that the layout attributes
        // already applied.
        delegate = new RoundViewDelegate(this, context);
    }

    public RoundViewDelegate getDelegate() {
        return delegate;
    }
}
