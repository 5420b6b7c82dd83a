package com.torsato;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.torsato.utils.BlocManager;
import com.ralsatec.bean.ShareInfo;
import com.ralsatec.listener.IShareListener;

/**
 * 提供 Bloc sdk 对外使用的接口
 */
public class BlocSdk {

    /**
     * This value is the log tag for the availability checks and show calls that log before they
     * return or forward.
     */
    private static final String TAG = "frameLib.BlocSdk";

    /**
     * volatile is needed for the double-checked locking below, so that another thread never sees a
     * partly constructed instance.
     */
    private static volatile BlocSdk instance;

    private BlocSdk() {
    }

    /**
     * 返回 BlocSdk 实例
     *
     * @return BlocSdk 实例
     */
    public static BlocSdk getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (BlocSdk.class) {
                //如果前面释放了instance，这里就要重新New
                if (instance == null) {
                    instance = new BlocSdk();
                }
            }
        }
        return instance;
    }

    public String getVersionName() {
        return "5.0.0.03";
    }

    public int getVersionCode() {
        return 50003;
    }

    public String getVersionDesc() {
        // bid already starts with an underscore, so the result reads name_code followed by bid,
        // with single underscores between the parts.
        String bid = "_20250102_1907";
        return getVersionName() + "_" + getVersionCode() + bid;
    }

    /**
     * Every method below only forwards to the BlocManager singleton. The real behaviour and the
     * null handling live there.
     */
    public String[] getServerUrl() {
        String[] url = BlocManager.getInstance().getServerUrl();
        return url;
    }

    public boolean isShowRedPot(Context mContext, String type) {
        boolean isShow = BlocManager.getInstance().isShowRedPot(mContext, type);
        return isShow;
    }

    /**
     * 设置服务器请求地址
     *
     * @param url
     */
    public void setServerUrl(String[] url) {
        BlocManager.getInstance().setServerUrl(url);
    }

    /**
     * 设置 sdk debug 模式
     *
     * @param debug 是否 debug 模式
     */
    public void setBlocDebugMode(boolean debug) {
        BlocManager.getInstance().setBlocDebugMode(debug);
    }

    public boolean getBlocDebugMode() {
        return BlocManager.getInstance().isDebugMode();
    }

    public boolean isShowEntrance(Context mContext, String type) {
        return BlocManager.getInstance().isShowEntrance(mContext, type);
    }

    public void showEntrance(Activity mContext, String type) {
        BlocManager.getInstance().showEntrance(mContext, type);
    }

    /**
     * This overload also passes mExParam through to BlocManager. The two-argument form passes
     * nothing extra.
     */
    public void showEntrance(Activity mContext, String type, String mExParam) {
        BlocManager.getInstance().showEntrance(mContext, type, mExParam);
    }

    /**
     * 初始化 sdk
     *
     * @param activity 使用该 sdk Activity
     */
    public void initBlocSdk(Activity activity) {
        BlocManager.getInstance().initBlocSdk(activity);
    }

    /**
     * 判断社区模块是否可用
     *
     * @param activity 使用该 sdk Activity
     * @return boolean 始终返回 true
     */
    public boolean isClubAvailable(Activity activity) {
        // This never asks BlocManager, so true says nothing about whether showClub will work.
        // Failures only come back through that module's callbacks.
        Log.d(TAG, "isClubAvailable");
        return true;
    }

    /**
     * 显示社区模块, 如果不可用, 相关接口会回调回调
     *
     * @param activity 使用该 sdk Activity
     */
    public void showClub(Activity activity) {
        Log.d(TAG, "showClub");
        BlocManager.getInstance().showClub(activity);
    }

    /**
     * 判断活动模块是否可用
     *
     * @param activity 使用该 sdk Activity
     * @return boolean true 可用 false 不可用
     */
    public boolean isActivityAvailable(Activity activity) {

        return BlocManager.getInstance().isActivityAvailable(activity);
    }

    /**
     * 显示活动模块, 如果不可用, 相关接口会回调回调
     *
     * @param activity 使用该 sdk Activity
     */
    public void showActivity(Activity activity) {
        BlocManager.getInstance().showActivity(activity);
    }

    /**
     * 判断商店模块是否可用
     *
     * @param activity 使用该 sdk Activity
     * @return boolean 始终返回 true
     */
    public boolean isShopAvailable(Activity activity) {
        // This always returns true, like isClubAvailable. Only isActivityAvailable,
        // isStrategyAvailable and the other non-logging checks ask BlocManager.
        Log.d(TAG, "isShopAvailable");
        return true;
    }

    /**
     * 显示商店模块, 如果不可用, 相关接口会回调回调
     *
     * @param activity 使用该 sdk Activity
     */
    public void showShop(Activity activity) {
        Log.d(TAG, "showShop");
        BlocManager.getInstance().showShop(activity);
    }

    /**
     * 判断策略模块是否可用
     *
     * @param activity 使用该 sdk Activity
     * @return boolean true 可用 false 不可用
     */
    public boolean isStrategyAvailable(Activity activity) {
        return BlocManager.getInstance().isStrategyAvailable(activity);
    }

    /**
     * 显示策略模块, 如果不可用, 相关接口会回调回调
     *
     * @param activity 使用该 sdk Activity
     */
    public void showStrategy(Activity activity) {
        BlocManager.getInstance().showStrategy(activity);
    }

    /**
     * 判断 Pray 模块是否可用
     *
     * @param activity 使用该 sdk Activity
     * @return boolean 始终返回 true
     */
    public boolean isPrayAvailable(Activity activity) {
        // This always returns true without asking BlocManager.
        Log.d(TAG, "isPrayAvailable");
        return true;
    }

    /**
     * 显示 Pray 模块, 如果不可用, 相关接口会回调回调
     *
     * @param activity 使用该 sdk Activity
     */
    public void showPray(Activity activity) {
        Log.d(TAG, "showPray");
        BlocManager.getInstance().showPray(activity);
    }

    /**
     * 判断 ProduceZone 模块是否可用
     *
     * @param activity 使用该 sdk Activity
     * @return boolean true 可用 false 不可用
     */
    public boolean isProduceZoneAvailable(Activity activity) {
        return BlocManager.getInstance().isProduceZoneAvailable(activity);
    }

    /**
     * 显示 ProduceZone 模块, 如果不可用, 相关接口会回调
     *
     * @param activity 使用该 sdk Activity
     */
    public void showProduceZone(Activity activity) {
        BlocManager.getInstance().showProduceZone(activity);
    }

    /**
     * 判断论坛模块是否可用
     *
     * @param activity 使用该 sdk Activity
     * @return boolean true 可用 false 不可用
     */
    public boolean isProduceForumAvailable(Activity activity) {
        return BlocManager.getInstance().isProduceForumAvailable(activity);
    }

    /**
     * 显示论坛模块, 如果不可用, 相关接口会回调回调
     *
     * @param activity 使用该 sdk Activity
     */
    public void showProduceForum(Activity activity) {
        BlocManager.getInstance().showProduceForum(activity);
    }

    /**
     * 判断投放奖励模块是否可用
     *
     * @param activity 使用该 sdk Activity
     * @return boolean true 可用 false 不可用
     */
    public boolean isProduceAwardAvailable(Activity activity) {
        return BlocManager.getInstance().isProduceAwardAvailable(activity);
    }

    /**
     * 显示投放奖励模块, 如果不可用, 相关接口会回调
     *
     * @param activity 使用该 sdk Activity
     */
    public void showProduceAward(Activity activity) {
        BlocManager.getInstance().showProduceAward(activity);
    }

    /**
     * 判断联服模块是否可用
     *
     * @param activity 使用该 sdk Activity
     * @return boolean true 可用 false 不可用
     */
    public boolean isMatchAvailable(Activity activity) {
        return BlocManager.getInstance().isMatchAvailable(activity);
    }

    /**
     * 显示联服模块, 如果不可用, 相关接口会回调 回调
     *
     * @param activity 使用该 sdk Activity
     */
    public void showMatch(Activity activity) {
        BlocManager.getInstance().showMatch(activity);
    }

    public boolean isPullNewAvailable(Activity activity) {
        return BlocManager.getInstance().isPullNewAvailable(activity);
    }

    public void showPullNew(Activity activity) {
        BlocManager.getInstance().showPullNew(activity);
    }

    public boolean isMinGameAvailable(Activity activity) {
        return BlocManager.getInstance().isMinGameAvailable(activity);
    }

    public void showMinGame(Activity activity) {
        BlocManager.getInstance().showMinGame(activity);
    }

    public void setIsForbidFloat(boolean state) {
        BlocManager.getInstance().setIsForbidFloat(state);
    }

    /**
     * 添加浮标, 类型为 "phone"
     *
     * @param activity
     */
    public void initFloatView(Activity activity, int maxRight, int maxWidth, int barHeight) {
        // The float type is fixed to "phone". Use the five-argument overload for any other type.
        BlocManager.getInstance().initFloatView(activity, "phone", maxRight, maxWidth, barHeight);
    }


    public void initFloatView(Activity activity, String type, int maxRight, int maxWidth, int barHeight) {
        BlocManager.getInstance().initFloatView(activity, type, maxRight, maxWidth, barHeight);
    }

    public void showFloatView(Activity activity) {
        BlocManager.getInstance().showFloatView(activity);
    }

    public void hideFloatView(Activity activity) {
        BlocManager.getInstance().hideFloatView(activity);
    }

    public void showBindPhoneFloat(Activity activity) {
        BlocManager.getInstance().showBindPhoneFloat(activity);
    }

    public void hideBindPhoneFloat(Activity activity) {
        BlocManager.getInstance().hideBindPhoneFloat(activity);
    }


    /**
     * @param activity
     * @param shareInfo
     * @param isSystem  true是系统分享，false是自建分享
     */
    @Deprecated
    public void share(Activity activity, ShareInfo shareInfo, boolean isSystem, int bundleType, IShareListener listener) {
        // Both isSystem and bundleType are passed through unchanged.
        BlocManager.getInstance().share(activity, shareInfo, isSystem, bundleType, listener);
    }

}
