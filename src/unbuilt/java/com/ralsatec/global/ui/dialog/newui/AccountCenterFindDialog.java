package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ralsatec.global.R;
import com.ralsatec.global.adapter2.FindItemAdapter;
import com.ralsatec.global.dialog.ProtocolTipDialog;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.user.RoleInfo2;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.widget.fancybuttons.FancyButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账号中心-账号找回
 */
public class AccountCenterFindDialog extends BaseLoginDialog {

    GridView accountGrid;
    private FancyButton confirmButton;
    /**
     * Taken from "findAccounts". A null value is replaced by an empty list in initContent.
     */
    List<RoleInfo2> accounts;

    
	public AccountCenterFindDialog(Activity context) {
		super(context);
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.hg_sdk_dialog_account_center_find;
	}

	@Override
	public void initData(Map<String, Object> params) {
		super.initData(params);
		accounts = getDataParam("findAccounts", null);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Tourist accounts need a recovery confirmation. Email accounts go to loginWithEmail with
		// the nickname, and other types open the login page. A click with no selection does
		// nothing.
		if(v == confirmButton) {
			RoleInfo2 selectedItem = ((FindItemAdapter)(accountGrid.getAdapter())).getSelectedItem();
			if(selectedItem != null) {
				if(selectedItem.getUserType() == ThirdChannel.TOURIST.getValueInt()) {
					showRecoverDialog(selectedItem);
				}else if(selectedItem.getUserType() == ThirdChannel.EMAIL_LOGIN.getValueInt()) {
					loginWithEmail(selectedItem.getNickName());
				}else {
					CommonUtils.startLoginPage(activity, true, false);
				}
			}
		}
	}
	
	private void showRecoverDialog(final RoleInfo2 selectedItem) {
		new ProtocolTipDialog(activity)
				.setTitle(getString(R.string.hg_sdk_account_center_recover_tip_title))
				.showDivider()
				.centerContent()
				.setContent(getString(R.string.hg_sdk_account_center_recover_tip_content))
				.setCancelButton(getString(R.string.hg_str_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setConfirmButton(getString(R.string.hg_sdk_login_history_manage_account_tip_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("suid", selectedItem.getSuid());
								showProgress();
								// This dialog receives the result. Progress is shown before the
								// request starts.
								AccountApi.getInstance().touristLogin(activity, params, AccountCenterFindDialog.this);
							}
						})
				.show();
	}
	@Override
	protected void initContent(Map<String, Object> params) {
		super.initContent(params);
		confirmButton = (FancyButton) findView(R.id.btn_confirm);
		accountGrid = (GridView) findView(R.id.gv_account_list);
		confirmButton.setOnClickListener(this);
		FindItemAdapter findItemAdapte = new FindItemAdapter(activity);
		// From here on accounts is never null.
		if(accounts == null) {
			accounts = new ArrayList<RoleInfo2>();
		}
		//横屏且账号数>1用二列GridView显示，否则用一列GridView显示
		if(isLandscape() && accounts!=null && accounts.size()>1) {
			accountGrid.setNumColumns(2);
		}else {
			accountGrid.setNumColumns(1);
	    	ViewGroup.LayoutParams params1 = accountGrid.getLayoutParams();
	    	params1.width = dp2px(278.0F);
	    	accountGrid.setLayoutParams(params1);
		}
		// The adapter is set before the empty check, so the grid has one even with no accounts.
		accountGrid.setAdapter(findItemAdapte);
		if(accounts == null || accounts.isEmpty())	{
			// No items are set when the list is empty; handleNoAccounts covers that case.
			handleNoAccounts();
			return;
		}
		findItemAdapte.setItems(accounts);
	}

}
