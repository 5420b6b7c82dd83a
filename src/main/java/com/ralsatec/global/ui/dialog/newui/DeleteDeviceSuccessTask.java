/*
 * Runs on the UI thread after a successful device delete. It closes the progress, tracks the
 * event, removes the checked rows and leaves edit mode.
 */
package com.ralsatec.global.ui.dialog.newui;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.Logger;

class DeleteDeviceSuccessTask implements Runnable {
	final DeleteDeviceCallback callback;

	DeleteDeviceSuccessTask(DeleteDeviceCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.dialog.closeProgress();
		DataAnalyzeUtils.track(callback.dialog.activity,"global_device_delete_success");
		callback.dialog.deviceAdapter.removeCheckedDevices();
		callback.dialog.toggleEditMode();
		// If the signed-in device was deleted, a fromPage of 5 clears the login result and its
		// history entry, and 6 sends a logout notice. In both cases, and for any other value,
		// DialogStack.removeAllAndFinish is then called.
		if (callback.dialog.containsCurrentDevice(callback.deletedDevices)) {
			Logger.d("del device contain current device..");
			if (callback.dialog.fromPage == 5) {
				Global.getInstance().setLoginResult(null);
				callback.dialog.removeSdkUserCache(callback.user);
			}else if (callback.dialog.fromPage == 6) {
				Global.getInstance().noticeLogout(0, "");
			}
			DialogStack.removeAllAndFinish(callback.dialog.activity);
		}
	}
}
