/*
 * A horizontal scroll view that hides its scroll bar when it is built and, once a listener is set,
 * reports each horizontal scroll change. onScrollChanged passes the new left offset together with
 * how much wider the first child is than the view, so a receiver can work out scroll progress.
 */
package com.ralsatec.global.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {

	private OnScrollListener scrollListener;

	private void disableScrollBar() {
		setHorizontalScrollBarEnabled(false);
	}

	public CustomHorizontalScrollView(Context context) {
		this(context, null);
	}

	public void setScrollListener(OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.disableScrollBar();
	}

	@Override
	protected int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}

	public interface OnScrollListener {
		void onScrolled(int currentPosition, int maximum);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener == null) {
			return;
		}
		View childView = getChildAt(0);
		if (childView == null)
			return;

		// Remaining horizontal distance the content can scroll
		int canScrollSpace = childView.getWidth() - getWidth();
		// For example, a 1200 px child in a 400 px view gives a maximum of 800, while a child
		// narrower than the view gives a negative maximum.
		scrollListener.onScrolled(l, canScrollSpace);
	}
}
