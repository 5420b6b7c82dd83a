/*
 * A password EditText that shows an eye icon at its right edge while it is focused and not empty;
 * tapping the icon switches between masked and plain text. passwordVisible holds the current mode,
 * and updateEyeState applies it by swapping the transformation method and the icon and then
 * restoring the selection. The text watcher strips spaces, refreshes the icon through
 * refreshEyeIcon, and then passes the cleaned text to an optional OnTextChangeListener. When
 * disabled is true, no icon is shown and touches go straight to EditText.
 */
package com.ralsatec.global.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ralsatec.global.R;
import com.ralsatec.global.device.DeviceUtils;
import com.ralsatec.global.utils.ResUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class EditTextWithEye extends EditText {

	private Drawable closeEyeIcon;
	private Drawable openEyeIcon;

	private Boolean disabled = false;

	private Boolean firstEdit = true;

	private OnTextChangeListener listener;

	/**
	 * Starts false, so the text is masked the first time updateEyeState runs, and only a release
	 * on the icon flips it.
	 */
	private AtomicBoolean passwordVisible = new AtomicBoolean(false);

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public EditTextWithEye(Context context) {
		super(context);
		initView(context);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (disabled) {
			return;
		}
		if (focused) {
			if (length() > 0) {
				updateEyeState();
			}
		} else {
			setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.disabled) {
			return super.onTouchEvent(event);
		}
		// This check looks only at the closed icon; whether an icon is actually showing is decided
		// below from the right compound drawable.
		if (closeEyeIcon == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP: {
				Drawable drawable = getCompoundDrawables()[2];
				if (drawable == null) {
					break;
				}
				int x = (int) event.getX();
				int y = (int) event.getY();
				int draRect = drawable.getBounds().height();
				int intputHeight = getHeight();
				// The icon's band is vertically centred: a 120 px field with a 48 px icon gives
				// originY 36 and accepts y between 36 and 84, exclusive.
				int originY = (intputHeight - draRect) / 2;
				int x1 = getWidth() - getTotalPaddingRight();
				int x2 = getWidth() - getPaddingRight();
				// Touch released inside the eye icon's area toggles password visibility
				boolean isInnerWidth = x > x1 && x < x2;
				boolean isInnerHeight = y > originY && y < originY + draRect;
				if (isInnerWidth && isInnerHeight) {
					if (passwordVisible.get()) {
						passwordVisible.set(false);

						updateEyeState();
					} else {
						passwordVisible.set(true);

						updateEyeState();
					}
					// Returning true consumes the release, so the toggle tap is not passed on to
					// EditText's own handling.
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	private void refreshEyeIcon() {
		if (this.disabled) {
			setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			return;
		}
		try {
			// Called from the watcher and from initView; the icon appears only once the field has
			// focus and holds at least one character.
			if (length() >= 1 && hasFocus()) {
				updateEyeState();
			} else {
				setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		} catch (Exception e) {
		}
	}

	public interface OnTextChangeListener {
		public void onTextChanged2(String newText);
	}

	public void setListener(OnTextChangeListener listener) {
		this.listener = listener;
	}

	private void initView(Context context) {
		closeEyeIcon = context.getResources().getDrawable(ResUtils.id(context, R.drawable.hg_sdk_icon_eye_close), null);
		openEyeIcon = context.getResources().getDrawable(ResUtils.id(context, R.drawable.hg_sdk_icon_eye_open), null);

		setCompoundDrawablePadding(DeviceUtils.dpToPx(context, 4.0F));

		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Spaces are not allowed in the input
				try {
					String content = editable.toString();
					if (content.contains(" ")) {
						// Replacing the text re-enters this watcher before this call finishes, so
						// when spaces were removed the listener below runs twice, both times with
						// the cleaned text.
						editable.replace(0, editable.length(), content.replace(" ", ""));
					}
				} catch (Throwable t) {

				}
				refreshEyeIcon();
				if (listener != null) {
					listener.onTextChanged2(editable.toString());
				}
			}
		});

		refreshEyeIcon();
	}

	public EditTextWithEye(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public EditTextWithEye(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void updateEyeState() {
		// Saved before the switch so the same range can be reapplied afterwards; a value of -1
		// means there was no selection.
		int selStart = this.getSelectionStart();
		int selEnd = this.getSelectionEnd();
		if (passwordVisible.get()) {
			this.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			setCompoundDrawablesWithIntrinsicBounds(null, null, openEyeIcon, null);
		} else {
			this.setTransformationMethod(PasswordTransformationMethod.getInstance());
			setCompoundDrawablesWithIntrinsicBounds(null, null, closeEyeIcon, null);
		}
		// Restores the cursor after the transformation is switched, or puts it at the end when
		// there was none.
		if (selStart >= 0 && selEnd >= 0) {
			this.setSelection(selStart, selEnd);
		} else {
			this.setSelection(this.length());
		}
	}

}
