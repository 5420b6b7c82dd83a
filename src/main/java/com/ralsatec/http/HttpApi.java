/*
 * Sends the framework's backend requests and turns their answers into listener calls. Each public
 * method builds a JSONObject of parameters and hands it to post. post runs on TaskExecutor, adds
 * the game id, channel id and ccn, Base64-encodes the JSON, signs it, and lets DomainHandle drive
 * the attempts against its servers. The listener gets onSuccess with the whole answer body only
 * when a server returned HTTP 200 with code 0; every other outcome reaches onFailed with a code
 * and a message.
 */
package com.ralsatec.http;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.RalsaTec;
import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;
import com.ralsatec.bean.UserInfo;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.listener.ICommonListener;
import com.ralsatec.listener.IPayListener;
import com.ralsatec.utils.SdkManager;
import com.ralsatec.utils.StreamUtils;
import com.ralsatec.utils.TaskExecutor;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The framework's requests to its backend. Each one posts "data" (the parameters as Base64 JSON) and
 * "sign" (HttpParamUtils.markSign with the product key) to a server that DomainHandle picks, and reads
 * a JSON answer {"code": 0 on success, "msg", "data"}.
 */
public class HttpApi {
    private static final String TAG = "frameLib.http";
    /**
     * One shared instance, so every request uses the same DomainHandle and its server list.
     */
    private static final HttpApi instance = new HttpApi();

    private final DomainHandle domainHandle = new DomainHandle();

    public static HttpApi getInstance() {
        return instance;
    }

    /** The servers that the framework's requests go to. */
    public List<String> getServerList() {
        return domainHandle.getHuServerList();
    }

    /** The backend's price table of the game's products: {"data":[{"g": goods id, "a": price}]}. */
    public void getOrderList(Context context, ICommonListener listener, boolean keepTrying) {
        // Sends no parameters of its own; post adds the game and channel fields.
        post("hu/v1/goods/list", new JSONObject(), listener, keepTrying);
    }

    /** Creates the backend's order; success hands on (sdk order id, token, ext). */
    public void pay(Activity activity, final OrderInfo order, RoleInfo role, String channelPayParams, boolean keepTrying,
                    final IPayListener listener) {
        try {
            // The uid is empty when no user is logged in, and the role fields are empty when no
            // role is given.
            JSONObject params = new JSONObject()
                    .put("cp_order_id", order.getCpOrderId())
                    .put("goods_id", order.getGoodsId())
                    .put("goods_name", order.getGoodsName())
                    .put("amount", order.getAmount())
                    .put("extra", order.getExtraParams())
                    .put("callback_url", order.getCallbackUrl())
                    .put("uid", RalsaTec.getInstance().getUserInfo() == null ? "" : RalsaTec.getInstance().getUserInfo().getUid())
                    .put("role_id", role == null ? "" : role.getRoleId())
                    .put("server_id", role == null ? "" : role.getServerId())
                    .put("channel_params", channelPayParams);
            post("hu/v1/order/create", params, new ICommonListener() {
                @Override
                public void onSuccess(int code, String body) {
                    // data never returns null, so missing fields below read as empty strings
                    // instead of failing.
                    JSONObject data = data(body);
                    String tip = data.optString("switch_tip");
                    // An empty switch_tip clears any switch info left by an earlier order.
                    SdkManager.getInstance().setSwitchPayInfo(TextUtils.isEmpty(tip) ? null : new SdkManager.SwitchPayInfo(tip));
                    listener.onSuccess(data.optString("order_id"), data.optString("token"), data.optString("ext"));
                }

                @Override
                public void onFailed(int code, String body) {
                    // body here is the message that post passes on: the server's msg, the raw
                    // answer, or network error.
                    listener.onFailed(order.getCpOrderId(), body);
                }
            }, keepTrying);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            // A failure while building the parameters reaches the listener directly, and no
            // request is sent.
            listener.onFailed(order.getCpOrderId(), e.getMessage());
        }
    }

    /** The backend's check of a channel login; success answers with the framework's user. */
    public void verifyLogin(UserInfo user, String channelLoginParams, ICommonListener listener) {
        try {
            JSONObject params = new JSONObject()
                    .put("uid", user.getUid())
                    .put("token", user.getToken())
                    .put("login_type", user.getLoginType())
                    .put("channel_params", channelLoginParams);
            post("hu/v1/user/verify", params, listener, false);
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text null.
            listener.onFailed(-1, String.valueOf(e.getMessage()));
        }
    }

    /** Binds a role to the web session that a clipboard command named. */
    public void bindRole(String eventName, String eventData, RoleInfo role, ICommonListener listener) {
        try {
            JSONObject params = new JSONObject()
                    .put("event_name", eventName)
                    .put("event_data", eventData)
                    .put("role_id", role.getRoleId())
                    .put("server_id", role.getServerId());
            post("hu/v1/role/bind", params, listener, false);
        } catch (Exception e) {
            listener.onFailed(-1, String.valueOf(e.getMessage()));
        }
    }

    /**
     * The data object of an answer, or an empty object when the body is not JSON or has no data
     * object.
     */
    public static JSONObject data(String body) {
        try {
            JSONObject data = new JSONObject(body).optJSONObject("data");
            return data == null ? new JSONObject() : data;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private void post(final String path, final JSONObject params, final ICommonListener listener, final boolean keepTrying) {
        TaskExecutor.getInstance().execute(() -> {
            // One-element arrays let the anonymous callback hand its response code and body back
            // to this task.
            final String[] answer = new String[1];
            final int[] status = {-1};
            try {
                RalsaTec facade = RalsaTec.getInstance();
                // These fields are added to the caller's own JSONObject. If adding them fails, the
                // error is logged and the request goes out without them.
                params.put("game_id", facade.getCustomParams("global_game_id"))
                        .put("channel_id", facade.getChannelId())
                        .put("ccn", facade.getCcn());
            } catch (Exception e) {
                ErrorUtils.printExceptionInfo(e);
            }
            final String data = HttpParamUtils.encryptBase64(params.toString());
            // The sign covers the Base64 text exactly as posted before URL encoding, so the server
            // checks it against the decoded data field.
            final String sign = HttpParamUtils.markSign(RalsaTec.getInstance().getCustomParams("global_product_key"), "data", data);
            // The callback returns true only when it has read a 200 answer; post treats a false
            // overall result as a network failure.
            boolean sent = domainHandle.loopServerList(new DomainHandle.IDomainCallback() {
                @Override
                public boolean request(String url, Map<String, List<String>> headers) {
                    HttpURLConnection connection = null;
                    try {
                        // Joins base and path with exactly one slash: a base that ends in / gets
                        // the path appended directly, and any other base gets / plus the path.
                        connection = (HttpURLConnection) new URL(url.endsWith("/") ? url + path : url + "/" + path).openConnection();
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(12000);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // The extra headers come from DomainHandle for the server being tried.
                        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                            for (String value : header.getValue()) {
                                connection.addRequestProperty(header.getKey(), value);
                            }
                        }
                        try (OutputStream out = connection.getOutputStream()) {
                            // Base64 text can contain +, / and =, which form encoding would
                            // misread, so data is URL-encoded; the hex sign needs no encoding.
                            out.write(("data=" + URLEncoder.encode(data, "UTF-8") + "&sign=" + sign).getBytes(StandardCharsets.UTF_8));
                        }
                        status[0] = connection.getResponseCode();
                        // A non-200 status fails this attempt but stays in status for the failure
                        // report.
                        if (status[0] != 200) {
                            return false;
                        }
                        answer[0] = StreamUtils.readString(connection.getInputStream());
                        return true;
                    } catch (Exception e) {
                        Log.d(TAG, path + " failed at " + url + ": " + e);
                        return false;
                    } finally {
                        if (connection != null) {
                            // The connection is released after every attempt, whether it succeeded
                            // or threw.
                            connection.disconnect();
                        }
                    }
                }
            }, keepTrying);
            if (!sent) {
                // The code is -1 when no attempt got a response code; otherwise it is the last
                // status seen.
                listener.onFailed(status[0], "network error");
                return;
            }
            try {
                JSONObject json = new JSONObject(answer[0]);
                // A missing code reads as -1 and so counts as a failure.
                int code = json.optInt("code", -1);
                if (code == 0) {
                    listener.onSuccess(code, answer[0]);
                } else {
                    listener.onFailed(code, json.optString("msg"));
                }
            } catch (Exception e) {
                // An answer that is not JSON is passed on whole as the message.
                listener.onFailed(-1, answer[0]);
            }
        });
    }
}
