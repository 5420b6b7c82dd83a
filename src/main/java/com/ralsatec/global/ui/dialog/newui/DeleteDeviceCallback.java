/*
 * Receives the server response to the device delete request sent by
 * AccountCenterDeviceManagerDialog. A failure only closes the progress and logs the code and
 * message; a success hands the rest to DeleteDeviceSuccessTask.
 */
package com.ralsatec.global.ui.dialog.newui;

import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.utils.Logger;

import java.util.List;

class DeleteDeviceCallback extends ResultCallbackBase<Result> {
	final AccountCenterDeviceManagerDialog dialog;
	final List deletedDevices;
	final SdkUser user;

	DeleteDeviceCallback(AccountCenterDeviceManagerDialog dialog, Class cls, List deletedDevices, SdkUser user) {
		super(cls);
		this.dialog = dialog;
		this.deletedDevices = deletedDevices;
		this.user = user;
	}

	@Override
	public void onFailure(int statusCode, String error) {
		dialog.closeProgress();
		Logger.d("del device err code:" + statusCode + ";err:" + error);
	}

	@Override
	public void onSuccess(Result response, boolean fromCache) {
		Logger.d("del device success .");
		// The follow-up changes views, so it is posted to the UI thread.
		dialog.activity.runOnUiThread(new DeleteDeviceSuccessTask(this));
	}
}
