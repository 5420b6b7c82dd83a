/*
 * Four-character code entry built from a hidden EditText and four cells, each a TextView with an
 * ImageView placeholder. Characters typed into the hidden field are moved into codeBuffer and
 * shown in the next cell, and the field is then cleared, so the buffer holds the code, not the
 * field. A delete key press removes the last buffered character and shows its placeholder again. A
 * CodeListener hears when the fourth character arrives and when one is deleted. clearCode resets
 * the cells and the buffer, and getCode returns the buffer.
 */
package com.ralsatec.global.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.utils.Logger;
import com.ralsatec.global.utils.ResUtils;

public class SecurityCodeViewNew extends RelativeLayout {

    private ImageView[] iconViews;
    private TextView[] tipViews;
    private EditText codeInput;
    /**
     * Holds at most four characters, and its length is also the index of the next empty cell.
     */
    private final StringBuffer codeBuffer = new StringBuffer();

    private Context context;

    public interface CodeListener {
        void onCodeComplete();

        void onCodeDeleted(boolean afterNumber);
    }

    private CodeListener codeListener;

    public SecurityCodeViewNew(Context context) {
        this(context, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    public SecurityCodeViewNew(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void setupInput() {
        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each typed character is moved from the hidden input into the next code cell
                try {
                    Logger.d("editable->" + s.toString());
                    // Clearing the field below re-enters this watcher with empty text, and this
                    // check ends that nested call.
                    if (TextUtils.isEmpty(s.toString())) return;
                    // Once the code is full, any further input is thrown away.
                    if (codeBuffer.length() >= 4) {
                        codeInput.setText("");
                        return;
                    }
                    String input = s.toString();
                    codeInput.setText("");
                    // Pasted text fills the cells in order until four characters are held; with
                    // two already buffered, pasting "123" puts 1 and 2 into cells three and four
                    // and drops 3.
                    for (int i = 0; i < input.length() && codeBuffer.length() < 4; i++) {
                        codeBuffer.append(input.charAt(i));
                        int codeLen = codeBuffer.length();
                        if (codeLen == 4) {
                            // The listener fires before the fourth cell shows its character,
                            // although getCode already returns all four.
                            if (codeListener != null) {
                                codeListener.onCodeComplete();
                            }
                        }
                        if (codeLen != 0) {
                            tipViews[codeLen - 1].setText(String.valueOf(input.charAt(i)));
                            iconViews[codeLen - 1].setVisibility(GONE);
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
        codeInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the delete key, because the hidden field is kept empty
                // and would have nothing to delete.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    deleteLast();
                    return true;
                }
                return false;
            }
        });
    }

    public void clearCode() {
        try {
            for (int i = 0; i < tipViews.length; i++) {
                tipViews[i].setText("");
                iconViews[i].setVisibility(VISIBLE);
            }
            codeBuffer.delete(0, codeBuffer.length());
        } catch (Exception e) {

        }
    }

    public String getCode() {
        return codeBuffer.toString();
    }

    public EditText getInputView() {
        return codeInput;
    }

    public boolean deleteLast() {
        try {
            Logger.d("code view onKeyDelete");
            int codeLen = codeBuffer.length();
            // With nothing buffered, the call changes nothing and returns false.
            if (codeLen == 0) return false;
            tipViews[codeLen - 1].setText("");
            iconViews[codeLen - 1].setVisibility(VISIBLE);
            // The listener is called while the buffer still holds the character being removed.
            if (codeListener != null) {
                codeListener.onCodeDeleted(true);
            }
            codeBuffer.deleteCharAt(codeLen - 1);
        } catch (Exception e) {

        }

        return false;
    }

    public SecurityCodeViewNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Both arrays have four slots, matching the four-character limit in the watcher.
        tipViews = new TextView[4];
        iconViews = new ImageView[4];

        inflate(context, ResUtils.id(context, R.layout.hg_sdk_view_security_code_new), this);

        codeInput = findViewById(ResUtils.id(context, R.id.et));

        tipViews[0] = findViewById(ResUtils.id(context, R.id.item_code_iv1));
        tipViews[1] = findViewById(ResUtils.id(context, R.id.item_code_iv2));
        tipViews[2] = findViewById(ResUtils.id(context, R.id.item_code_iv3));
        tipViews[3] = findViewById(ResUtils.id(context, R.id.item_code_iv4));

        iconViews[0] = findViewById(ResUtils.id(context, R.id.item_code_img1));
        iconViews[1] = findViewById(ResUtils.id(context, R.id.item_code_img2));
        iconViews[2] = findViewById(ResUtils.id(context, R.id.item_code_img3));
        iconViews[3] = findViewById(ResUtils.id(context, R.id.item_code_img4));

        // The cursor is hidden because the field never keeps any text.
        codeInput.setCursorVisible(false);
        setupInput();
        // clearCode empties the buffer and shows every placeholder, so the view starts with no
        // code.
        clearCode();
    }

    public void setCodeListener(CodeListener codeListener) {
        this.codeListener = codeListener;
    }
}
