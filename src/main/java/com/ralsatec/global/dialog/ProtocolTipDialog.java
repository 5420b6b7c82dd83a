/*
 * Builds a fixed-size, non-cancelable tip dialog with a title, a content text and up to two
 * buttons, configured through chained setters that each return the dialog. The constructor
 * inflates the layout, and bindViews looks up the views through the overriding findViewById, then
 * hides the title and both buttons until text is supplied. Each button either runs the listener it
 * was given or, without one, dismisses the dialog. show applies a width and height computed in
 * density-independent pixels.
 */
package com.ralsatec.global.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.base.BaseDialog2;
import com.ralsatec.global.utils.ResUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

public class ProtocolTipDialog extends BaseDialog2 {
    /**
     * These are static, so the pixel sizes computed by the first dialog, from its own display
     * density, are reused by every later instance.
     */
    private static int cachedHeight;
    private static int cachedWidth;
    private TextView contentView;
    private Context context;
    private String contentText;
    private FancyButton cancelButton;
    private FancyButton confirmButton;
    private LinearLayout bottomButtonLayout;
    private View dividerView;
    protected final DisplayMetrics displayMetrics;
    private TextView titleView;

    public ProtocolTipDialog(Context context) {
        super(context, ResUtils.id(context, R.style.HgThemeAppDialog));
        this.context = context;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        initialize();
    }

    private void initialize() {
        setContentView(ResUtils.id(this.context, R.layout.hg_sdk_dialog_user_custom_tip));
        bindViews();
    }

    public void bindViews() {
        this.contentView = (TextView) findViewById(R.id.protocol_tip_content);
        this.titleView = (TextView) findViewById(R.id.protocol_tip_title);
        this.confirmButton = (FancyButton) findViewById(R.id.btnSure);
        this.cancelButton = (FancyButton) findViewById(R.id.btnCancle);
        this.dividerView = findViewById(R.id.empty_divider);
        this.bottomButtonLayout = (LinearLayout) findViewById(R.id.bottom_btn_layout);
        setTitleText((CharSequence) null);
        // Passing null leaves the content text untouched, because setContent ignores empty input.
        setContent((String) null);
        setConfirmButton((CharSequence) null, (DialogInterface.OnClickListener) null);
        setCancelButton((CharSequence) null, (DialogInterface.OnClickListener) null);
        // With cancelable set to false, back presses and outside touches do not close the dialog,
        // so a button or code must dismiss it.
        setCancelable(false);
    }

    public ProtocolTipDialog centerContent() {
        if (this.contentView != null) {
            // 17 is Gravity.CENTER, which centres the text both horizontally and vertically.
            this.contentView.setGravity(17);
        }
        return this;
    }

    public ProtocolTipDialog showDivider() {
        if (this.dividerView != null) {
            this.dividerView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    protected int dp2px(float f) {
        // Truncates toward zero; for example, 221 dp gives 442 px at density 2.0, and 331 px at
        // density 1.5 (331.5 cut).
        return (int) (f * this.displayMetrics.density);
    }

    // Resolves the id through ResUtils and tags the view with the original id.
    @Override
    public View findViewById(int i) {
        int id = ResUtils.id(this.context, i);
        View findViewById = super.findViewById(id);
        findViewById.setTag(id, Integer.valueOf(i));
        return findViewById;
    }

    public int getLayoutHeight() {
        if (cachedHeight > 0) {
            return cachedHeight;
        }
        int height = dp2px(221.0f);
        cachedHeight = height;
        return height;
    }

    public int getLayoutWidth() {
        if (cachedWidth > 0) {
            return cachedWidth;
        }
        int width = dp2px(437.0f);
        cachedWidth = width;
        return width;
    }

    @Override
    public void show() {
        super.show();
        // The window size is set after super.show, which overrides the layout's own size for this
        // dialog.
        getWindow().setLayout(getLayoutWidth(), getLayoutHeight());
    }

    public ProtocolTipDialog setCancelButton(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        bindButton(this.cancelButton, charSequence, onClickListener);
        return this;
    }

    public ProtocolTipDialog setConfirmButton(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        bindButton(this.confirmButton, charSequence, onClickListener);
        return this;
    }

    public ProtocolTipDialog setTitleText(CharSequence charSequence) {
        if (charSequence == null || charSequence.length() == 0) {
            this.titleView.setVisibility(View.GONE);
        } else {
            this.titleView.setVisibility(View.VISIBLE);
            this.titleView.setText(charSequence);
            // Titles longer than 134 characters drop to 12 dp; the smaller size stays if a shorter
            // title is set later.
            if (charSequence.length() > 134) {
                this.titleView.setTextSize(1, 12.0f);
            }
        }
        return this;
    }

    public ProtocolTipDialog setContent(String str) {
        // Null or empty text is ignored, so the content view keeps whatever it showed before.
        if (!TextUtils.isEmpty(str)) {
            this.contentText = str;
            this.contentView.setText(str);
        }
        return this;
    }

    private void bindButton(FancyButton fancyButton, CharSequence charSequence, final DialogInterface.OnClickListener onClickListener) {
        // An empty or null label hides the button and leaves any listener from an earlier call
        // attached.
        if (charSequence == null || charSequence.length() == 0) {
            fancyButton.setVisibility(View.GONE);
            return;
        }
        fancyButton.setText(charSequence);
        fancyButton.setVisibility(View.VISIBLE);
        fancyButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                if (onClickListener != null) {
                    // The listener receives this dialog and 0 as the which argument, and in this
                    // case the dialog does not dismiss itself.
                    onClickListener.onClick(ProtocolTipDialog.this, 0);
                } else
                    ProtocolTipDialog.this.dismiss();
            }
        });
    }
}
