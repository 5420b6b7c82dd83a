/*
 * A page with no content or toolbar layout whose lifecycle hooks all do nothing.
 */
package com.ralsatec.global.ui.layout;

import android.app.Activity;

import com.ralsatec.global.ui.layout.manager.BaseLayout;

import java.util.Map;

public class PayEmptyLayout extends BaseLayout {

	public PayEmptyLayout(Activity context) {
		super(context);
	}


	@Override
	public void setParams(Map<String, Object> params) {
		super.setParams(params);
	}


	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected int getToolbarLayoutId() {
		return 0;
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void onLayoutReady() {
	}

	/**
	 * Neither onLayoutReady nor onDetach calls the base version, so any base behaviour for those
	 * events is skipped.
	 */
	@Override
	public void onDetach() {
	}

}
