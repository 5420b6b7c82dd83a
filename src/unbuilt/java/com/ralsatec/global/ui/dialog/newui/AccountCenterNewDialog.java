package com.ralsatec.global.ui.dialog.newui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsatec.global.CustomWebActivity;
import com.ralsatec.global.R;
import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.bean.AccountCenterLoginDevices;
import com.ralsatec.global.bean.PlatBindInfo;
import com.ralsatec.global.bean.SdkUser;
import com.ralsatec.global.cache.RateLimiter;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.dialog.CodeChecks;
import com.ralsatec.global.domain.BindStatus;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IResultListener;
import com.ralsatec.global.listener.IStatusListener;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.third.ThirdChannel;
import com.ralsatec.global.third.domain.LoginResult;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.ui.dialog.ProtocolSettingDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Account-center page showing the current user's name, UID and login type, with entries that open
 * the password, deletion, protocol, customer-service, linking, recovery and device sub-pages.
 * Every entry's visibility is recomputed in onAccountChanged.
 */
public class AccountCenterNewDialog extends AccountCenterBaseDialog implements View.OnClickListener {

    private int dataType;
    private IResultListener updateListener;
    private TextView nameText;
    private TextView uidText;
    private ImageView loginMethodIcon;

    private TextView switchAccountView;

    private RelativeLayout pwdLayout;
    private TextView pwdText;
    private RelativeLayout emailLayout;
    private TextView emailText;
    private TextView relationText;

    private RelativeLayout deviceManagerLayout;//设备

    private RelativeLayout findAccountLayout;//找回
    private RelativeLayout deleteAccountLayout;//账号注销
    private RelativeLayout authLayout;
    private RelativeLayout kfLayout;
    private RelativeLayout associationLayout;//关联账号入口
    private int fromPage;
    private AccountCenterLoginDevices loginDevices;//设备列表

    public AccountCenterNewDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_account_center_new;
    }

    @Override
    protected void onToolBarBack() {
        //按来源页面决定返回行为
        if(CodeChecks.isTypeThree(fromPage)){
            DialogStack.dismissTop(activity);
        } else if (CodeChecks.isTypeFour(fromPage)) {
            // Clears the whole dialog stack and finishes the activity, so back leaves the account
            // center entirely.
            DialogStack.removeAllAndFinish(activity);
        }else {
            super.onToolBarBack();
        }
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        // When the opener leaves a key out, type and from_page become -1 and the listener becomes
        // null. That is why every use of updateListener is null-checked.
        dataType = getDataParam("type", -1);
        updateListener = getDataParam("updateTypeListener", null);//type 切换 响应监听
        fromPage = getDataParam("from_page",-1);
    }

    /**
     * 账号注销页面返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("onActivityResult..requestCode:" + requestCode);
        // This must match the request code used when opening CustomWebActivity from the deletion
        // entry. Only RESULT_OK closes everything; any other result returns to this page.
        if (requestCode == 567890) {
            if (resultCode == Activity.RESULT_OK) {//直接退出账号中心
                DialogStack.removeAllAndFinish(activity);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        //设置防抖,防止短时间快速连续点
        if (RateLimiter.isLimited(RateLimiter.RateAction.ACCOUNT_CENTER)) {
            // The limit is checked before the view dispatch, so a throttled tap is dropped
            // whatever entry it hit.
            Logger.d("invalid account center onclick time");
            return;
        }
        if (v == switchAccountView) {//切换账号
            if(updateListener != null) updateListener.onRet("10");//10是账号中心内部切换账号跳转到历史登录页面  0是账号中心内部找回账号跳转回历史登录页面
            CommonUtils.startHistoryLoginPage(activity,true,true,false);
        } else if (v == pwdLayout) {
            // The password entry needs an email bind record whose nickname is non-empty, since
            // that nickname is where the code is sent. With no record, the tap does nothing.
            PlatBindInfo platInfo = BindStatus.findPlatWithId(ThirdChannel.EMAIL_LOGIN.getValueInt());
            if (platInfo != null) {
                if (TextUtils.isEmpty(platInfo.getNickName())) {
                    showDialogToast("bind email is null");
                }else{
                    final PlatBindInfo finalPlatInfo = platInfo;
                    //请求验证码
                    OnLoginListener listener = new OnLoginListener(){

                        @Override
                        public void onLoginSucceed(ThirdChannel thirdChannel, LoginResult data) {
                            // Once the code dialog reports success, the page refreshes bind status
                            // and user details.
                            onAccountChanged();
                        }

                        @Override
                        public void onLoginFailed(ThirdChannel thirdChannel, String msg) {

                        }

                        @Override
                        public void onLoginCancel(ThirdChannel thirdChannel) {

                        }
                    };
                    showProgress();
                    DataAnalyzeUtils.sendSmsCodeAction(activity, 23, platInfo.getNickName());
                    // The code type follows resultReceived, which onBindStatusRefreshed sets from
                    // the password status: 8 when a password exists, 6 otherwise. The same
                    // expression is used again for showEmailCodeDialog, so the request and the
                    // entry dialog agree.
                    sendVerifyCode(platInfo.getNickName(), this.resultReceived ? 8 : 6, new IStatusListener() {
                        @Override
                        public void onFailed(String msg) {
                            // Both outcomes are reported under the same action id, 23, as the
                            // request. Progress is closed before any toast or dialog appears.
                            DataAnalyzeUtils.sendSmsCodeResult(activity, 23, finalPlatInfo.getNickName(), false, msg);
                            closeProgress();
                            showDialogToast(msg);
                        }

                        @Override
                        public void onSuccess() {
                            DataAnalyzeUtils.sendSmsCodeResult(activity, 23, finalPlatInfo.getNickName(), true, "");
                            closeProgress();
                            showEmailCodeDialog(finalPlatInfo.getNickName(), AccountCenterNewDialog.this.resultReceived ? 8 : 6,listener);
                        }
                    });
                }
            }

        } else if (v == deleteAccountLayout) {//账号注销
            // Deletion opens only when a logout URL is configured; otherwise the tap is ignored.
            // The result comes back through onActivityResult under 567890.
            String deleteUrl = Global.getInstance().getLogoutUrl();
            if(!TextUtils.isEmpty(deleteUrl)){
                DataAnalyzeUtils.buriedPoint(activity, "g_click_close_account", "0", "", "");
                Intent intent = new Intent(activity, CustomWebActivity.class);
                activity.startActivityForResult(intent, 567890);
            }
        } else if (v == authLayout) {
            // Protocol settings need a login result; without one nothing opens.
            com.ralsatec.global.domain.LoginResult result = Global.getInstance().getLoginResult();
            if (result != null) {
                DialogStack.showDialogWithData(this.activity, ProtocolSettingDialog.class,
                        DialogStack.createParams().
                                add("key_overlay", false).
                                add("key_show_back", true).
                                add("protocol_items", result.getPushProtocolResult()).
                                add("k_callback", null));
            }
        }else if (v == kfLayout){
            // The entry's visibility follows isKfSwitch, but the page opens only when the kf URL
            // is non-empty. Otherwise the tap is only logged.
            if(TextUtils.isEmpty(Global.getInstance().getKfUrl())){
                Log.d("hgsdk","kf swith not open .");
            }else{
                Intent intent = new Intent(activity, KFActivity.class);
                activity.startActivity(intent);
            }
        }else if(v == associationLayout){
            //打开关联页面
            DialogStack.showDialogWithData(activity, AccountCenterBindItemDialog.class,
                    DialogStack.createParams().add("listener", new IResultListener() {
                        @Override
                        public void onRet(String result) {
                            onAccountChanged();
                        }
                    }));
        }else if(v == findAccountLayout){
            findAccount(activity);
        }else if (v == deviceManagerLayout){

            // Passes whatever loginDevices holds at tap time. That is null before loadLoginDevices
            // succeeds and after a failed load.
            DialogStack.showDialogWithData(activity, AccountCenterDeviceManagerDialog.class,
                    DialogStack.createParams()
                            .add("key_show_close", false)
                            .add("key_show_back", false)
                            .add("from_page", fromPage)
                            .add("device_data", loginDevices));
        }
    }

    @Override
    public void onResume() {
        // On every resume, dataType is re-announced to the listener and the device list is
        // reloaded, so returning from a sub-page refreshes both.
        super.onResume();
        if (updateListener != null) {
            updateListener.onRet(dataType + "");
        }
        Logger.d("AccountCenterNewDialog onResume ..");
        loadLoginDevices(activity);
    }

    @Override
    public void showAfter() {
        super.showAfter();
        // Deferred to the next main-thread message, so it runs after showAfter returns. Taps
        // before then reach no listener.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                //刷新页面状态后再绑定点击事件
                onAccountChanged();
                bindClickListeners();
            }
        });
    }

    @Override
    protected void onAccountChanged() {
        // With a login result, bind status is queried and the protocol entry follows the protocol
        // and access-control flags. Without one, the cached SDK user fills name and UID, and the
        // protocol entry keeps its previous visibility.
        com.ralsatec.global.domain.LoginResult result = Global.getInstance().getLoginResult();
        if (result != null) {
            //刷新账号绑定状态
            queryBindStatus(result.getAccessToken());
            //刷新当前用户信息
            CommonUtils.setUserTypeDrawable(loginMethodIcon, result.getLoginType());
            uidText.setText("UID : " + result.getSuid());
            CommonUtils.setUserTypeName(activity, nameText, result);
            //init protocol, do not update the data.
            boolean show = result.getPushProtocolResult().hasProtocol()
                    && Global.getInstance().isAccess_control();
            authLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }else {
            SdkUser sdkUser = getCurrentUser();
            //刷新当前用户信息
            CommonUtils.setUserTypeName(activity, nameText, sdkUser);
            uidText.setText("UID : " + sdkUser.sdkUserId);
            CommonUtils.setUserTypeDrawable(loginMethodIcon, sdkUser.loginType);
        }

        //导航栏数据初始化
        if (Global.getInstance().isDevice_m()) {
            deviceManagerLayout.setVisibility(View.VISIBLE);
        } else {
            deviceManagerLayout.setVisibility(View.GONE);
        }
        if(Global.getInstance().isRecovery_user()){
            findAccountLayout.setVisibility(View.VISIBLE);
        }else{
            findAccountLayout.setVisibility(View.GONE);
        }

        if(Global.getInstance().isDeletion_user()){
            deleteAccountLayout.setVisibility(View.VISIBLE);
        }else{
            deleteAccountLayout.setVisibility(View.GONE);
        }

        if(Global.getInstance().isKfSwitch()){
            kfLayout.setVisibility(View.VISIBLE);
        }else{
            kfLayout.setVisibility(View.GONE);
        }

        // The linking entry is hidden when no platform is available to bind.
        if(ThirdChannel.availableBindPlat(activity).isEmpty()){
            associationLayout.setVisibility(View.GONE);
        }else{
            associationLayout.setVisibility(View.VISIBLE);
        }

        // The email row appears only when email login is one of this app's login platforms.
        ThirdChannel emailPlat = ThirdChannel.findLoginPlat(activity,ThirdChannel.EMAIL_LOGIN.getValueInt());
        if(emailPlat != null){
            emailLayout.setVisibility(View.VISIBLE);
        }else{
            emailLayout.setVisibility(View.GONE);
        }
    }

    private void bindClickListeners() {
        // Setting the same listener again on a later show just replaces it.
        switchAccountView.setOnClickListener(this);
        pwdLayout.setOnClickListener(this);
        deleteAccountLayout.setOnClickListener(this);
        authLayout.setOnClickListener(this);
        kfLayout.setOnClickListener(this);
        associationLayout.setOnClickListener(this);
        findAccountLayout.setOnClickListener(this);
        deviceManagerLayout.setOnClickListener(this);
    }

    private void loadLoginDevices(final Activity activity){
        // Uses the current login result's token, falling back to the cached user's stored login
        // result.
        String token = "";
        com.ralsatec.global.domain.LoginResult result = Global.getInstance().getLoginResult();
        if (result != null) {
            token = result.getAccessToken();
        }else{
            SdkUser sdkUser = getCurrentUser();
            token = sdkUser.getLoginResult().getAccessToken();
        }

        final Map<String, Object> data = new HashMap<>();
        data.put("accessToken", token);

        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.DEVICE_LOGIN_LIST.getFullUrl(), data, new ResultCallbackBase<AccountCenterLoginDevices>(AccountCenterLoginDevices.class) {
            @Override
            public void onFailure(int statusCode, String err) {
                Logger.d("获取设备列表失败:" + statusCode + ";err:" + err);
                // Reset on failure so the device page never receives a stale list from an earlier
                // load.
                loginDevices = null;
            }

            @Override
            public void onSuccess(AccountCenterLoginDevices bean, boolean islocal) {
                Logger.d("获取设备列表成功:" + bean.toString());
                loginDevices = bean;
            }

        });
    }

    @Override
    protected void initContent(Map<String, Object> params) {
        super.initContent(params);

        loginMethodIcon = (ImageView) findView(R.id.hgsdk_img_account_center_login_method);
        nameText = (TextView) findView(R.id.hgsdk_tv_account_center_name);
        uidText = (TextView) findView(R.id.hgsdk_tv_account_center_uid);
        switchAccountView = (TextView) findView(R.id.hgsdk_tv_switch_account);

        deviceManagerLayout = (RelativeLayout) findView(R.id.hgsdk_rl_dm);

        findAccountLayout = (RelativeLayout) findView(R.id.hgsdk_rl_find);
        pwdLayout = (RelativeLayout) findView(R.id.hgsdk_rl_pwd);
        deleteAccountLayout = (RelativeLayout) findView(R.id.hgsdk_rl_del);
        authLayout = (RelativeLayout) findView(R.id.hgsdk_rl_auth);
        kfLayout = (RelativeLayout) findView(R.id.hgsdk_rl_kf);
        associationLayout = (RelativeLayout) findView(R.id.hgsdk_rl_association);

        emailLayout = (RelativeLayout) findView(R.id.hgsdk_rl_email);
        emailText = (TextView) findView(R.id.hgsdk_txt_email);
        relationText = (TextView) findView(R.id.tv_to_relation);
        pwdText = (TextView) findView(R.id.hgsdk_txt_pwd);

    }

    /**
     * Returns null for a null or empty input. Otherwise it returns a list, possibly empty, of
     * roles this device can log into, excluding the account in use. Callers must handle both null
     * and empty.
     */
    private List<com.ralsatec.global.user.RoleInfo2> filterSupportedPlatforms(List<com.ralsatec.global.user.RoleInfo2> infoList){
        List<com.ralsatec.global.user.RoleInfo2> infos = null;
        if(infoList != null && !infoList.isEmpty()){
            for(com.ralsatec.global.user.RoleInfo2 info:infoList){
                if(infos == null){
                    infos = new ArrayList<>();
                }
                if(isLoginTypeAvailable(info.getUserType(),info.getSuid())){
                    infos.add(info);
                }
            }
        }
        return infos;
    }

    /**
     * A role is unavailable when its login type is unsupported here. While logged in, it is also
     * unavailable when it is the current account, meaning same suid and same login type. suid must
     * not be null.
     */
    private boolean isLoginTypeAvailable(int loginType,String suid) {
        com.ralsatec.global.domain.LoginResult loginResult = Global.getInstance().getLoginResult();
        if(loginResult != null){
            if(!CommonUtils.isSupportLoginType(activity,loginType)){
                return false;
            } else if(suid.equals(loginResult.getSuid()) && loginType == loginResult.getLoginType()){
                return false;
            }else{
                return true;
            }
        }else{
            if(!CommonUtils.isSupportLoginType(activity,loginType)){
                return false;
            }else{
                return true;
            }
        }
    }

    private void findAccount(final Activity activity) {
        showProgress();
        // The request is sent with no parameters.
        final Map<String, Object> params = new HashMap<>();

        TrackDataBuilder.track(activity, UrlConfig.ApiEndpoint.FIND_ACCOUNT_LIST.getFullUrl(), params, new ResultCallbackBase<com.ralsatec.global.user.RoleList>(com.ralsatec.global.user.RoleList.class) {
            @Override
            public void onFailure(int statusCode, String err) {
                closeProgress();
                showDialogToast(err);
            }

            @Override
            public void onSuccess(com.ralsatec.global.user.RoleList roleList, boolean isLocal) {
                closeProgress();
                List<com.ralsatec.global.user.RoleInfo2> temp = filterSupportedPlatforms(roleList.getRoles());
                if (temp == null || temp.isEmpty()) {//没有可用的账号
                    showDialogToast(getString(R.string.hg_sdk_account_center_recover_empty));
                } else {
                    // The listener hears "0" only when there is at least one account to recover.
                    if(updateListener != null) updateListener.onRet("0");//0是账号中心内部找回账号跳转回历史登录页面
                    DialogStack.showDialogWithData(activity, AccountCenterFindDialog.class, DialogStack.createParams().add("findAccounts", temp));
                }
            }
        });
    }

    @Override
    protected void onThirdBindFailed(ThirdChannel thirdChannel) {
        if(thirdChannel.getValueInt() == ThirdChannel.EMAIL_LOGIN.getValueInt()){
            PlatBindInfo bindInfo = BindStatus.findPlatWithId(ThirdChannel.EMAIL_LOGIN.getValueInt());
            if(bindInfo != null){
                bindInfo.setBindAction(true);
                bindInfo.setHasBind(false);
                updateBindItemViews(bindInfo,emailText,relationText);
            }
        }
    }

    @Override
    protected void onBindStatusRefreshed(BindStatus bindStatus, SdkUser sdkUser) {
        PlatBindInfo bindInfo = BindStatus.findPlatWithId(ThirdChannel.EMAIL_LOGIN.getValueInt());
        if (bindInfo != null && bindInfo.isHasBind()) {
            pwdLayout.setVisibility(View.VISIBLE);
            this.resultReceived = bindStatus.getPwdStatus() == 1;
            if (this.resultReceived) {
                pwdText.setText(getString(R.string.hg_sdk_account_center_change_pwd));
            } else {
                pwdText.setText(getString(R.string.hg_sdk_account_center_set_pwd));
            }
        } else {
            pwdLayout.setVisibility(View.GONE);
            this.resultReceived = false;
        }
        if (bindInfo != null) {
            updateBindItemViews(bindInfo, emailText,relationText);
        }
    }

}
