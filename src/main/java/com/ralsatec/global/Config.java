/*
 * Holds the SDK's setup values: game and product identifiers, server URLs, addresses, a map of
 * extra third-party settings, and feature flags for login and UI themes. Setters for the
 * identifiers, URLs, player id, log and CDN address return this so they can be chained, while the
 * flag and channel setters return void. copyFrom overwrites this instance from another Config, and
 * toString prints most fields for logging.
 */
package com.ralsatec.global;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Config {

    private boolean log = false;
    private String gameId;
    private String productCode;
    private String productKey;
    private String projectId;
    /**
     * Array of server URLs; setUrlServer and copyFrom store the caller's array reference, so both
     * holders see later element changes.
     */
    private String urlServer[];
    private String cpUid; // cp的玩家id
    /**
     * Final map that is only changed in place; getThirdConfig and putThirdExtra hand out this same
     * live map.
     */
    private final Map<String, Object> thirdConfig = new HashMap<>();
    private String cdnAddress;
    private String directAddress;

    //是否自动登录
    private boolean silentLogin = false;

    private String channelImageId;
    private String channelId;

    // 是否是Demo版本
    private boolean demoApp = false;

    // 是否是Demo业务
    private boolean demoBusiness = false;

    //为true时使用金色主题UI
    private boolean goldTheme = false;

    //是否为纯 USDK 版本
    private boolean pureUSDKVersion = false;

    //是否启用矩形登录UI
    private boolean enableRectangleLoginUI = false;

    //是否启用 ModelOne 登录框UI
    private boolean enableLoginModelOneUi = true;

    /**
     * Copies the identifiers, addresses, log, silent login, pure USDK, channel fields and the
     * third-party map. demoApp, demoBusiness, goldTheme and the two login UI flags keep their
     * current values. A null source, or copying from itself, does nothing.
     */
    protected void copyFrom(Config config) {
        if (config == null || this == config)
            return;
        this.gameId = config.gameId;
        this.productCode = config.productCode;
        this.productKey = config.productKey;
        this.projectId = config.projectId;
        this.log = config.isLog();
        this.urlServer = config.urlServer;
        this.cpUid = config.cpUid;
        // Clearing first means keys present here but not in the source are dropped; values are
        // copied by reference, not cloned.
        this.thirdConfig.clear();
        for (Map.Entry<String, Object> entry : config.thirdConfig.entrySet()) {
            this.thirdConfig.put(entry.getKey(), entry.getValue());
        }
        this.cdnAddress = config.getCdnAddress();
        this.silentLogin = config.isSilentLogin();
        this.directAddress = config.getDirectAddress();
        this.pureUSDKVersion = config.isPureUSDKVersion();
        this.channelId = config.getChannelId();
        this.channelImageId = config.getChannelImageId();
    }

    /**
     * Appends with a newline separator, so after adding a then b the value is a, a newline, then
     * b. An empty or null current value is replaced rather than prefixed with a newline.
     */
    public void addDirectAddress(String directAddress) {
        if (TextUtils.isEmpty(this.directAddress)) {
            this.directAddress = directAddress;
        } else {
            this.directAddress += "\n" + directAddress;
        }
    }

    public String getCdnAddress() {
        return cdnAddress;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelImageId() {
        return channelImageId;
    }

    public String getCpUid() {
        return cpUid;
    }

    public String getDirectAddress() {
        return directAddress;
    }

    public String getGameId() {
        return gameId;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getProjectId() {
        return projectId;
    }

    /**
     * Returns the internal map itself, so a caller's edits change this Config directly.
     */
    public Map<String, Object> getThirdConfig() {
        return thirdConfig;
    }

    public String[] getUrlServer() {
        return urlServer;
    }

    public boolean isDemoApp() {
        return demoApp;
    }

    public boolean isDemoBusiness() {
        return demoBusiness;
    }

    public boolean isEnableLoginModelOneUi() {
        return enableLoginModelOneUi;
    }

    public boolean isEnableRectangleLoginUI() {
        return enableRectangleLoginUI;
    }

    public boolean isGoldTheme() {
        return goldTheme;
    }

    public boolean isLog() {
        return log;
    }

    public boolean isPureUSDKVersion() {
        return pureUSDKVersion;
    }

    public boolean isSilentLogin() {
        return silentLogin;
    }

    /**
     * Returns the whole updated map, not this Config, so it cannot be chained with the Config
     * setters.
     */
    public Map<String, Object> putThirdExtra(String key, Object value) {
        thirdConfig.put(key, value);
        return thirdConfig;
    }

    public Config setCdnAddress(String cdnAddress) {
        this.cdnAddress = cdnAddress;
        return this;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setChannelImageId(String channelImageId) {
        this.channelImageId = channelImageId;
    }

    public Config setCpUid(String cpUid) {
        this.cpUid = cpUid;
        return this;
    }

    public void setDemoApp(boolean demo) {
        this.demoApp = demo;
    }

    public void setDemoBusiness(boolean demoBusiness) {
        this.demoBusiness = demoBusiness;
    }

    public void setDirectAddress(String directAddress) {
        this.directAddress = directAddress;
    }

    public void setEnableLoginModelOneUi(boolean enableLoginModelOneUi) {
        this.enableLoginModelOneUi = enableLoginModelOneUi;
    }

    public void setEnableRectangleLoginUI(boolean enableRectangleLoginUI) {
        this.enableRectangleLoginUI = enableRectangleLoginUI;
    }

    public Config setGameId(String gameId) {
        this.gameId = gameId;
        return this;
    }

    public void setGoldTheme(boolean goldTheme) {
        this.goldTheme = goldTheme;
    }

    public Config setLog(boolean log) {
        this.log = log;
        return this;
    }

    public Config setProductCode(String productCode) {
        this.productCode = productCode;
        return this;
    }

    public Config setProductKey(String productKey) {
        this.productKey = productKey;
        return this;
    }

    public Config setProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    public void setPureUSDKVersion(boolean pureUSDKVersion) {
        this.pureUSDKVersion = pureUSDKVersion;
    }

    public void setSilentLogin(boolean silentLogin) {
        this.silentLogin = silentLogin;
    }

    public Config setUrlServer(String[] urlServer) {
        this.urlServer = urlServer;
        return this;
    }

    /**
     * Leaves out channelId, channelImageId and the demo, theme, pure USDK and login UI flags.
     */
    @Override
    public String toString() {
        return "Config{" +
                "gameId='" + gameId + '\'' +
                ", productCode='" + productCode + '\'' +
                ", productKey='" + productKey + '\'' +
                ", projectId='" + projectId + '\'' +
                ", log=" + log +
                ", urlServer=" + Arrays.toString(urlServer) +
                ", cpUid='" + cpUid + '\'' +
                ", thirdConfig=" + thirdConfig +
                ", cdnAddress='" + cdnAddress + '\'' +
                ", directAddress='" + directAddress + '\'' +
                ", isSilentLogin=" + silentLogin +
                '}';
    }
}
