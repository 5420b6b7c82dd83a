package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.UrlConfig.ApiEndpoint;
import com.ralsatec.global.adapter2.LoginDeviceAdapter;
import com.ralsatec.global.bean.AccountCenterLoginDevices;
import com.ralsatec.global.bean.AccountCenterLoginDevices.LoginDeviceItem;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.LoginHelper;
import com.ralsatec.global.cache.ObjectCache;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.dialog.ProtocolTipDialog;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.Result;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.ui.dialog.BaseFullscreenDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录设备管理弹窗
 */
public class AccountCenterDeviceManagerDialog extends BaseFullscreenDialog {

	/**
	 * Read and changed by DeleteDeviceSuccessTask in the same package, which drops the checked
	 * rows after a successful delete.
	 */
	LoginDeviceAdapter deviceAdapter;
	private TextView manageTextView;
	private ListView deviceListView;
	
	private AccountCenterLoginDevices deviceData;
	/**
	 * 当前是否是处于编辑模式
	 */
	private boolean editMode = false;
	/**
	 * Page code read from "from_page". After the current device is deleted, 5 and 6 lead to
	 * different logout handling.
	 */
	int fromPage = 5;
	
	/**
	 * 1.处于编辑模式，勾选了设备，显示删除提示
	 * 2.如果未勾选设备点击管理，切换为管理列表（按钮显示文字为删除）
	 */
	private void handleManageClick() {
		// A click in edit mode with nothing checked leaves edit mode instead of asking to delete.
		if(editMode) {
			//编辑模式
			List<LoginDeviceItem> checkedList = deviceAdapter.getCheckedDevices();
			if(!checkedList.isEmpty()) {
				showDeleteConfirm(checkedList);
				return;
			}
		}
		toggleEditMode();
	}
	/**
	 * 切换编辑状态
	 */
	final void toggleEditMode() {
		// Button text and adapter checkboxes follow editMode, so all three must change together.
		editMode = !editMode;
		updateManageText(editMode);
		deviceAdapter.setEditMode(editMode);
	}
	
	public AccountCenterDeviceManagerDialog(Activity context) {
		super(context);
	}

	@Override
	public void initData(Map<String, Object> params) {
		super.initData(params);
		// A missing "device_data" becomes an empty list in initContent.
		deviceData = (AccountCenterLoginDevices) params.get("device_data");
		this.fromPage = (Integer) getDataParam("from_page");
	}

	@Override
	public String toString() {
		return "";
	}

	/**
	 * True if any item is the device this session is logged in on. Deleting that device ends the
	 * session.
	 */
	boolean containsCurrentDevice(List<LoginDeviceItem> devices) {
		for (LoginDeviceItem item : devices) {
			if(item.isCurLoginDevice) {
				return true;
			}
		}
		return false;
	}
	
	private void showDeleteConfirm(final List<LoginDeviceItem> devices) {
		new ProtocolTipDialog(activity)
				.setTitle(activity.getString(ResourceHelper.getStringId(activity, "hg_str_reminder"))).showDivider()
				.centerContent()
				.setContent(activity.getString(ResourceHelper.getStringId(activity, "hg_sdk_dm_del_tip_txt")))
				.setCancelButton(activity.getString(ResourceHelper.getStringId(activity, "hg_str_cancel")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setConfirmButton(activity.getString(ResourceHelper.getStringId(activity, "hg_sdk_dm_del_sure_txt")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Deletes the list captured when the tip opened, not the adapter's
								// current checks.
								deleteDevices(devices);
							}
						})
				.show();
	}

	@Override
	protected void initContent(Map<String, Object> params) {
		super.initContent(params);
		
		manageTextView = (TextView) findViewById(ResourceHelper.getIdId(activity, "tv_dv_mg"));
		deviceListView = (ListView) findViewById(ResourceHelper.getIdId(activity, "lv_dvmg_list"));
		deviceListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		deviceAdapter = new LoginDeviceAdapter(activity);
		deviceListView.setAdapter(deviceAdapter);
		deviceAdapter.setDevices(deviceData == null ? new ArrayList<LoginDeviceItem>() : deviceData.dataList);
		
		updateManageText(editMode);
		manageTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleManageClick();
			}
		});

		View backView = findViewById(ResourceHelper.getIdId(activity,"ll_back_view"));
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogStack.dismissTopAndShowNext(activity);
			}
		});

		DataAnalyzeUtils.track(activity,"global_device_enter_manage");
	}
	private void updateManageText(boolean isEditMode) {
		if(isEditMode) {
			manageTextView.setText(activity.getString(ResourceHelper.getStringId(activity, "hg_sdk_dm_del_txt")));
		}else {
			manageTextView.setText(activity.getString(ResourceHelper.getStringId(activity, "hg_sdk_login_history_manage_account")));
		}
	}
	
	/**
	 * Step 1. 删除设备逻辑
	 */
	private void deleteDevices(List<LoginDeviceItem> devices) {
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuilder ids = new StringBuilder();
		for (LoginDeviceItem item : devices) {
			ids.append(item.id);
			ids.append(",");
		}
		// The devices list is never empty here, because showDeleteConfirm is only reached with a
		// non-empty checked list. A trailing comma therefore always exists: ids 3 and 7 give
		// "3,7".
		ids.deleteCharAt(ids.length()-1);
		params.put("ids", ids);
		SdkUser user = new SdkUser();
		LoginResult loginResult = Global.getInstance().getLoginResult();
		String token = null;
		// Prefer the live login result. Otherwise take the token and the user to drop from history
		// from the latest cached user.
		if(loginResult!=null) {
			token = loginResult.getAccessToken();
			user.sdkUserId = loginResult.suid;
			user.loginType = loginResult.loginType;
		}else {
			user = LoginHelper.getLatestUser(activity);
			token = user.getLoginResult().getAccessToken();
		}
		params.put("accessToken", token);
		// DeleteDeviceCallback closes this progress on both success and failure.
		showProgress();
		// The callback keeps the devices and the user so the success task can tell whether the
		// current device was removed.
		TrackDataBuilder.track(activity, ApiEndpoint.DEL_DEVICE_ITEMS.getFullUrl(), params
				, new DeleteDeviceCallback(this,Result.class,devices,user));
	}
	
	@Override
	public int getContentLayoutId() {
		return R.layout.hg_sdk_dialog_account_center_devices;
	}

	/**
	 * Step 2. 从历史账号缓存中移除该用户
	 */
	void removeSdkUserCache(SdkUser user) {
		Logger.d("hgsdk", "removeSdkUserCache suid:"+user.sdkUserId);
		// Removes only the first history entry matching both sdkUserId and loginType, then
		// rewrites "loginSwitchAccount". With no list or no match, the cache is left as is.
		ArrayList<SdkUser> userArrayList = CommonUtils.getHistoryUserList(getActivity());
		if(userArrayList == null) {
			Logger.d("hgsdk", "removeSdkUserCache remove");
			return;
		}
		Logger.d("hgsdk", "removeSdkUserCache userArrayList size:"+userArrayList.size());
		for (int i = 0; i < userArrayList.size(); i++) {
			SdkUser sdkUser = userArrayList.get(i);
			if(sdkUser.sdkUserId.equals(user.sdkUserId) && sdkUser.loginType == user.loginType) {
				Logger.d("hgsdk", "removeSdkUserCache return");
				userArrayList.remove(i);
				ObjectCache.getInstance(activity).writeObject("loginSwitchAccount", userArrayList);
				break;
			}
		}
	}
	
}
