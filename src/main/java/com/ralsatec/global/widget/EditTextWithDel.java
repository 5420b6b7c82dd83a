/*
 * An EditText that shows a clear icon at its right edge while it has focus and holds text, and
 * that strips spaces from anything typed or pasted. The text watcher set up in initView removes
 * spaces in afterTextChanged and then calls updateClearIcon. Focus changes show or hide the icon,
 * and releasing a touch over the icon empties the field. When disabled is true, the icon stays
 * hidden and touches pass through unchanged.
 */
package com.ralsatec.global.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.device.DeviceUtils;

public class EditTextWithDel extends EditText {

	private Drawable clearIcon;

	private Boolean disabled = false;

	private Boolean firstChange = true;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public EditTextWithDel(Context context) {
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
				setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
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
		if (this.clearIcon != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// Index 2 of the compound drawables is the right-hand one, so null here means the
				// icon is hidden and the release is handled normally.
				Drawable drawable = getCompoundDrawables()[2];
				if (drawable == null) {
					break;
				}
				int x = (int) event.getX();
				int y = (int) event.getY();
				int draRect = drawable.getBounds().height();
				int intputHeight = getHeight();
				// The icon is treated as vertically centred: in a 100 px field with a 40 px icon,
				// originY is 30, so y must lie strictly between 30 and 70.
				int originY = (intputHeight - draRect) / 2;
				// x1 to x2 spans the drawable and its compound padding, which sit between the
				// total right padding and the view's own right padding.
				int x1 = getWidth() - getTotalPaddingRight();
				int x2 = getWidth() - getPaddingRight();
				// Touch released inside the clear icon's area
				boolean isInnerWidth = x > x1 && x < x2;
				boolean isInnerHeight = y > originY && y < originY + draRect;
				if (isInnerWidth && isInnerHeight) {
					this.setText("");
				}
			}
		}
		return super.onTouchEvent(event);
	}

	private void initView(Context context) {
		clearIcon = context.getResources().getDrawable(ResourceHelper.getDrawableId(context, "hg_dl_del_default"), null);

		setCompoundDrawablePadding(DeviceUtils.dpToPx(context, 2.0F));

		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				if (firstChange && charSequence != null && charSequence.length() > 0) {
					firstChange = false;
				}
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
						// Replacing the whole Editable re-enters this watcher once, and the second
						// pass finds no spaces and stops, so the cycle ends.
						editable.replace(0, editable.length(), content.replace(" ", ""));
					}
				} catch (Throwable t) {

				}
				updateClearIcon();
			}
		});

		updateClearIcon();
	}

	public EditTextWithDel(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public EditTextWithDel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void updateClearIcon() {
		if (this.disabled) {
			setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			return;
		}
		try {
			if (length() >= 1 && hasFocus()) {
				setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
			} else {
				setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		} catch (Exception e) {
		}
	}

}
