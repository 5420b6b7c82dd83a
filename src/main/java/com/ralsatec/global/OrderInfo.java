package com.ralsatec.global;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Order info.
 */
public class OrderInfo implements Parcelable {

    private String goodsId;
    private String customMsg;
    private String cpOrder;
    private String roleId;
    private String serverId;
    private String roleName;
    private String serverName;
    private String callbackUrl;
    private String gameUserId = "";
    private int promotionApplicable = 0;

    /**
     * Instantiates a new Order info.
     */
    public OrderInfo() {
    }

    /**
     * Build json json object.
     *
     * @return the json object
     * @throws JSONException the json exception
     */
    public JSONObject buildJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("goodsId", goodsId);
        jsonObject.put("customMsg", customMsg);
        jsonObject.put("cpOrder", cpOrder);
        jsonObject.put("roleId", roleId);
        jsonObject.put("serverId", serverId);
        jsonObject.put("roleName", roleName);
        jsonObject.put("serverName", serverName);
        jsonObject.put("gameUserId", gameUserId);

        return jsonObject;
    }

    /**
     * Gets callback url.
     *
     * @return the callback url
     */
    public String getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * Gets cp order.
     *
     * @return the cp order
     */
    public String getCpOrder() {
        return cpOrder;
    }

    /**
     * Gets custom msg.
     *
     * @return the custom msg
     */
    public String getCustomMsg() {
        return customMsg;
    }

    /**
     * Gets game user id.
     *
     * @return the game user id
     */
    public String getGameUserId() {
        return gameUserId;
    }

    /**
     * Gets goods id.
     *
     * @return the goods id
     */
    public String getGoodsId() {
        return goodsId;
    }

    /**
     * Gets promotion applicable.
     *
     * @return the promotion applicable
     */
    public int getPromotionApplicable() {
        return promotionApplicable;
    }

    /**
     * Gets role id.
     *
     * @return the role id
     */
    public String getRoleId() {
        return roleId;
    }

    /**
     * Gets role name.
     *
     * @return the role name
     */
    public String getRoleName() {
        return roleName;
    }

    /**
     * Gets server id.
     *
     * @return the server id
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * Gets server name.
     *
     * @return the server name
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Sets callback url.
     *
     * @param callbackUrl the callback url
     * @return this order info
     */
    public OrderInfo setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
        return this;
    }

    /**
     * Sets cp order.
     *
     * @param cpOrder the cp order
     * @return this order info
     */
    public OrderInfo setCpOrder(String cpOrder) {
        this.cpOrder = cpOrder;
        return this;
    }

    /**
     * Sets custom msg.
     *
     * @param customMsg the custom msg
     * @return this order info
     */
    public OrderInfo setCustomMsg(String customMsg) {
        this.customMsg = customMsg;
        return this;
    }

    /**
     * Sets game user id.
     *
     * @param gameUserId the game user id
     * @return this order info
     */
    public OrderInfo setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
        return this;
    }

    /**
     * Sets goods id.
     *
     * @param goodsId the goods id
     * @return this order info
     */
    public OrderInfo setGoodsId(String goodsId) {
        this.goodsId = goodsId;
        return this;
    }

    /**
     * Sets promotion applicable.
     *
     * @param promotionApplicable the promotion applicable
     * @return this order info
     */
    public OrderInfo setPromotionApplicable(int promotionApplicable) {
        this.promotionApplicable = promotionApplicable;
        return this;
    }

    /**
     * Sets role id.
     *
     * @param roleId the role id
     * @return this order info
     */
    public OrderInfo setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    /**
     * Sets role name.
     *
     * @param roleName the role name
     * @return this order info
     */
    public OrderInfo setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    /**
     * Sets server id.
     *
     * @param serverId the server id
     * @return this order info
     */
    public OrderInfo setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    /**
     * Sets server name.
     *
     * @param serverName the server name
     * @return this order info
     */
    public OrderInfo setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.goodsId);
        dest.writeString(this.customMsg);
        dest.writeString(this.cpOrder);
        dest.writeString(this.roleId);
        dest.writeString(this.serverId);
        dest.writeString(this.roleName);
        dest.writeString(this.serverName);
        dest.writeString(this.callbackUrl);
        dest.writeString(this.gameUserId);
        dest.writeInt(this.promotionApplicable);
    }

    protected OrderInfo(Parcel in) {
        this.goodsId = in.readString();
        this.customMsg = in.readString();
        this.cpOrder = in.readString();
        this.roleId = in.readString();
        this.serverId = in.readString();
        this.roleName = in.readString();
        this.serverName = in.readString();
        this.callbackUrl = in.readString();
        this.gameUserId = in.readString();
        this.promotionApplicable = in.readInt();
    }

    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel source) {
            return new OrderInfo(source);
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
