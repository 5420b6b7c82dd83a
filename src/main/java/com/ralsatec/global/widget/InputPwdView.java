/*
 * Password entry widget that inflates a layout holding an edit field, an eye icon for showing or
 * hiding the text, and a clear icon. A text watcher removes spaces after each edit and passes the
 * trimmed text to an optional TextChangeListener. The eye icon's tag holds the drawable id of its
 * current state, and toggleVisibility flips both the tag and the field's input type between masked
 * and visible. The clear icon empties the field, and that change reaches the listener through the
 * watcher.
 */
package com.ralsatec.global.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralsatec.global.R;
import com.ralsatec.global.utils.ResUtils;

public class InputPwdView extends RelativeLayout {
    public interface TextChangeListener {
        void onPasswordChanged(String password);
    }

    private ImageView eyeIcon, clearIcon;
    private EditText pwdEdit;
    private TextChangeListener listener;

    private Context context;
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Calling s.replace re-enters this watcher, so the nested call sees text without spaces
        // and notifies the listener, and then the outer call notifies it again with the same
        // value; for example, typing "ab c" leaves "abc" in the field.
        @Override
        public void afterTextChanged(Editable s) {
            // Spaces are stripped from the password as it is typed
            try {
                String code = s.toString();
                if (code.contains(" ")) {
                    String newCode = code.replace(" ", "");
                    s.replace(0, s.length(), newCode);
                }
            } catch (Throwable e) {

            }
            if (listener != null) {
                // Spaces were already removed above, so trim only strips other leading or trailing
                // whitespace.
                String pwd = s.toString().trim();
                listener.onPasswordChanged(pwd);
            }
        }
    };

    public InputPwdView(Context context) {
        this(context, null);
    }

    public InputPwdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public InputPwdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context field is assigned inside the inflate call, and it must be set before
        // setupListeners, which reads it to resolve drawable ids.
        inflate(this.context = context, ResUtils.id(context, R.layout.hg_sdk_view_pwd_input), this);
        initViews(context);
        setupListeners();
    }

    public void setHint(CharSequence hint) {
        if (pwdEdit != null)
            pwdEdit.setHint(hint);
    }

    private void initViews(Context context) {
        eyeIcon = findViewById(ResUtils.id(context, R.id.iv_security_1));
        clearIcon = findViewById(ResUtils.id(context, R.id.iv_clear_1));
        pwdEdit = findViewById(ResUtils.id(context, R.id.edit_pwd_email1));
        pwdEdit.addTextChangedListener(textWatcher);
    }

    private void setupListeners() {
        pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The starting tag is the closed-eye id, which matches the masked input type set just
        // above; toggleVisibility only changes anything when the tag holds one of the two eye ids.
        eyeIcon.setTag(ResUtils.id(context, R.drawable.hg_sdk_icon_eye_close));
        eyeIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleVisibility();
            }
        });
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdEdit.setText("");
            }
        });
    }

    private void toggleVisibility() {

        int eyeOpenResId = ResUtils.id(context, R.drawable.hg_sdk_icon_eye_open);
        int eyeCloseResId = ResUtils.id(context, R.drawable.hg_sdk_icon_eye_close);

        if (eyeOpenResId == (Integer) eyeIcon.getTag()) {
            eyeIcon.setTag(eyeCloseResId);
            eyeIcon.setImageResource(eyeCloseResId);
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (eyeCloseResId == (Integer) eyeIcon.getTag()) {
            eyeIcon.setTag(eyeOpenResId);
            eyeIcon.setImageResource(eyeOpenResId);
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

        // Changing the input type can move the cursor, so when there is text the cursor is put
        // back after the last character.
        String pwd = pwdEdit.getText().toString();
        if (!TextUtils.isEmpty(pwd)) {
            pwdEdit.setSelection(pwd.length());
        }

    }

}
