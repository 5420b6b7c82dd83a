/*
 * Displays a code as bold monospace text on a fixed light-blue box. The code is kept apart from
 * what is shown, so it can be hidden and shown again without being set anew.
 */
package com.ralsatec.global.ui.dialog.email;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the image code that the server sent; a tap asks for a new one (the dialog's listener).
 */
public class VerificationCodeView extends TextView {
    private String code = "";
    private boolean codeVisible = true;

    public VerificationCodeView(Context context) {
        this(context, null);
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTypeface(Typeface.MONOSPACE, Typeface.BOLD_ITALIC);
        setTextColor(Color.parseColor("#FF0D47A1"));
        setBackgroundColor(Color.parseColor("#FFE3F2FD"));
        setLetterSpacing(0.3f);
        setClickable(true);
    }

    public void setCode(String code) {
        // Null becomes an empty code.
        this.code = code == null ? "" : code;
        refresh();
    }

    public void setCodeVisible(boolean visible) {
        this.codeVisible = visible;
        refresh();
    }

    private void refresh() {
        // Hiding blanks the text but keeps code, so setCodeVisible(true) brings it back.
        setText(codeVisible ? code : "");
    }
}
