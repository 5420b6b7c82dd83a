// Stand-in for the SDK backend's pay endpoints (inventory/core.md §4): pre-check, pay type lists, order
// placement per channel, notify (store receipts), order status, Xsolla store URL, refund fix-order list,
// Google goods ids, and the small web pages that web orders open. Orders live in memory, numbered.
// Rules that stand in for the real backend's settings: a propId starting "outer_" gets the outer web
// pay page, one starting "web_" the web pay list; "<propId>@<payId>" lists that one channel only; the
// price is the propId's trailing number in cents (else 0.99 USD); region "JP" needs a birthday first
// (code 20001). A store receipt for a known order marks it paid (the store itself is not asked).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PayRoutes {
    /** Pay ids as the SDK's PayChannelType reads them; 20 is a web pay item. */
    private static final int[] CHANNELS = {2, 9, 36, 35, 38, 34, 46, 47, 18, 20};
    private static final String[] STORES = {"gp", "hw", "vivo", "oppo", "onestore", "cafebazaar", "mts",
            "taptap", "rustore", "samsung", "catappultapp"};

    private static final AtomicLong orderSeq = new AtomicLong(100000);
    private static final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, String> birthdays = new HashMap<>();
    private static final Map<String, List<JSONObject>> refunds = new HashMap<>();

    private PayRoutes() {
    }

    static void register(StubServer server) {
        route(server, "/v2/paytype/pre", (ex, p) -> preCheck(server, p));
        route(server, "/v1/paytype/payTypeList.lg", (ex, p) -> payTypeList(server, p, false));
        route(server, "/v1/paytype/payTypeListNew.lg", (ex, p) -> payTypeList(server, p, true));
        route(server, "/v1/jp/real-name", (ex, p) -> realName(p));
        for (String store : STORES) {
            route(server, "/v1/pay/" + store + "/placeOrder.lg", (ex, p) -> placeOrder(server, p, store));
            route(server, "/v1/pay/" + store + "/notifyOrder.lg", (ex, p) -> notifyOrder(p));
        }
        route(server, "/v1/pay/mycard/placeOrder.lg", (ex, p) -> placeOrder(server, p, "mycard"));
        route(server, "/v1/pay/more/placeOrder", (ex, p) -> placeOrder(server, p, "more"));
        route(server, "/v1/pay/gp/integralPlaceOrder.lg", (ex, p) -> pointsOrder(p));
        route(server, "/v1/pay/more/orderStatusCheck", (ex, p) -> orderStatus(p));
        route(server, "/v1/paytype/gpGoodsIds.lg", (ex, p) -> goodsIds(p));
        route(server, "/v1/xsolla/user/getStoreUrl", (ex, p) -> xsolla(server, p));
        route(server, "/v1/refund/fix/getFixOrderList", (ex, p) -> fixOrderList(p));
        server.route("/pay/web", PayRoutes::webPage);
        server.route("/pay/refund", ex -> {
            JSONObject q = query(ex);
            String body = refund(q.optString("suid"), q.optString("hgOrderNum")) ? "refunded" : "no such paid order";
            send(ex, 200, "text/plain", body);
        });
    }

    interface Handler {
        JSONObject handle(HttpExchange ex, JSONObject params) throws JSONException;
    }

    /** Answers the path with the handler's JSON, given the request's decoded "data" fields. */
    private static void route(StubServer server, String path, Handler handler) {
        com.sun.net.httpserver.HttpHandler h = ex -> {
            JSONObject answer;
            try {
                synchronized (PayRoutes.class) {
                    answer = handler.handle(ex, decodeData(ex));
                }
            } catch (Exception e) {
                answer = result(1, "bad request: " + e.getMessage());
            }
            send(ex, 200, "application/json", answer.toString());
        };
        server.route(path, h);
    }

    // ---- endpoints

    private static JSONObject preCheck(StubServer server, JSONObject p) throws JSONException {
        boolean outer = p.optString("propId").startsWith("outer_");
        return result(0, "success").put("model", outer ? "1" : "0")
                .put("choicePayUrl", outer ? server.url() + "pay/web?page=outer" : "");
    }

    private static JSONObject payTypeList(StubServer server, JSONObject p, boolean newForm) throws JSONException {
        if (p.optString("accessToken").isEmpty()) {
            return result(1, "not logged in");
        }
        if ("JP".equals(p.optString("userRegion")) && !birthdays.containsKey(p.optString("accessToken"))) {
            return result(20001, "age confirmation required");
        }
        String propId = p.optString("propId");
        int only = propId.contains("@") ? Integer.parseInt(propId.substring(propId.indexOf('@') + 1)) : 0;
        JSONArray list = new JSONArray();
        for (int payId : CHANNELS) {
            if (only == 0 || only == payId) {
                list.put(payItem(propId, payId));
            }
        }
        JSONObject answer = result(0, "success").put("paytypeList", list)
                .put("payDetainmentConf", new JSONObject().put("type", "1").put("content", "support@pay.example"));
        if (newForm) {
            JSONObject region = new JSONObject().put("code", "US").put("name", "United States");
            answer.put("morePaytypeList", new JSONArray())
                    .put("url", propId.startsWith("web_") ? server.url() + "pay/web?page=list" : "")
                    .put("regionList", new JSONObject().put("ipRegion", region)
                            .put("regions", new JSONArray().put(region)));
        }
        return answer;
    }

    private static JSONObject payItem(String propId, int payId) throws JSONException {
        return new JSONObject().put("payId", payId).put("propId", 1).put("propName", propId)
                .put("goodsId", propId).put("price", price(propId)).put("currency", "USD")
                .put("showOnWifi", 1).put("webPayType", payId == 20).put("paySubType", payId == 20 ? "card" : "")
                .put("payAlias", payId == 20 ? "Web pay" : "").put("regionCode", "US").put("sort", payId)
                .put("payConfId", payId);
    }

    private static JSONObject realName(JSONObject p) throws JSONException {
        if (!p.optString("birthDay").matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            return result(1, "birthDay must be y-m-d");
        }
        birthdays.put(p.optString("accessToken"), p.optString("birthDay"));
        return result(0, "success");
    }

    private static JSONObject placeOrder(StubServer server, JSONObject p, String channel) throws JSONException {
        if (p.optString("accessToken").isEmpty()) {
            return result(1, "not logged in");
        }
        String goodsId = p.optString("goodsId");
        if (goodsId.isEmpty()) {
            return result(1, "goodsId missing");
        }
        JSONObject order = newOrder(goodsId, channel);
        order.put("customMsg", p.optString("customMsg")).put("cpOrder", p.optString("cpOrder"))
                .put("accessToken", p.optString("accessToken"));
        String num = order.getString("hgOrderNum");
        String page = server.url() + "pay/web?hgOrderNum=" + num;
        JSONObject answer = result(0, "success").put("hgOrderNum", num).put("goodsId", goodsId)
                .put("goodsName", goodsId).put("goodsDesc", goodsId).put("amount", order.getDouble("amount"))
                .put("currency", "USD").put("customMsg", p.optString("customMsg")).put("subscribe", 0)
                .put("notifyUrl", server.url() + "v1/pay/" + channel + "/notifyOrder.lg")
                .put("payFailHelpUrl", server.url() + "pay/web?page=help");
        if (channel.equals("more") || channel.equals("mycard")) {
            answer.put("orderUrl", page);
        }
        if (channel.equals("mycard")) {
            answer.put("callbackUrl", server.url() + "pay/web/done").put("failedCallbackUrl", server.url() + "pay/web/failed");
        }
        return answer;
    }

    /** A store receipt for one of our orders: the order is marked paid. */
    private static JSONObject notifyOrder(JSONObject p) throws JSONException {
        String num = p.optString("hgOrderNum", p.optString("orderId"));
        JSONObject order = orders.get(num);
        if (order == null) {
            return result(1, "order not found: " + num);
        }
        paid.add(num);
        order.put("receipt", p.optString("data"));
        return result(0, "success").put("consumeByServer", false);
    }

    /** A store purchase that carries no order of ours (restored, bought outside the game): made an order, paid. */
    private static JSONObject pointsOrder(JSONObject p) throws JSONException {
        if (p.optString("accessToken").isEmpty()) {
            return result(1, "not logged in");
        }
        JSONObject receipt = new JSONObject(p.optString("data", "{}"));
        JSONObject order = newOrder(receipt.optString("productId"), "gp");
        paid.add(order.getString("hgOrderNum"));
        order.put("receipt", receipt.toString()).put("accessToken", p.optString("accessToken"));
        return result(0, "success").put("hgOrderNum", order.getString("hgOrderNum")).put("consumeByServer", false);
    }

    private static JSONObject orderStatus(JSONObject p) throws JSONException {
        JSONObject order = orders.get(p.optString("hgOrderNum"));
        if (order == null) {
            return result(1, "order not found");
        }
        return paid.contains(order.getString("hgOrderNum")) ? result(0, "paid") : result(2, "not paid");
    }

    private static JSONObject goodsIds(JSONObject p) throws JSONException {
        // propIds arrives as a list's text, "[a, b]"
        JSONArray list = new JSONArray();
        for (String id : p.optString("propIds").replaceAll("[\\[\\]\\s]", "").split(",")) {
            if (!id.isEmpty()) {
                list.put(new JSONObject().put("gameGoodsId", id).put("googleGoodsId", id));
            }
        }
        return result(0, "success").put("gameGoogleGoodsList", list);
    }

    private static JSONObject xsolla(StubServer server, JSONObject p) throws JSONException {
        if (p.optString("accessToken").isEmpty()) {
            return result(1, "not logged in");
        }
        JSONObject order = newOrder("xsolla_" + p.optString("role"), "xsolla");
        order.put("customMsg", p.optString("customMsg")).put("accessToken", p.optString("accessToken"));
        return result(0, "success").put("xsollaUrl", server.url() + "pay/web?hgOrderNum=" + order.getString("hgOrderNum"));
    }

    private static JSONObject fixOrderList(JSONObject p) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject item : refunds.getOrDefault(p.optString("suid"), new ArrayList<>())) {
            list.put(item);
        }
        return result(0, "success").put("list", list);
    }

    /** The account suid has had the paid order refunded, so the fix-order page lists it to be paid again. */
    static synchronized boolean refund(String suid, String hgOrderNum) {
        JSONObject order = orders.get(hgOrderNum);
        if (order == null || !paid.contains(hgOrderNum) || suid.isEmpty()) {
            return false;
        }
        try {
            refunds.computeIfAbsent(suid, k -> new ArrayList<>()).add(new JSONObject()
                    .put("id", "fix" + hgOrderNum).put("propId", order.getString("goodsId"))
                    .put("refundOrderId", hgOrderNum).put("amount", order.getDouble("amount")).put("currency", "USD"));
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /** True once the account has a refunded order to pay again (the login answer's fixOrderAccount). */
    static synchronized boolean hasRefunds(String suid) {
        return refunds.containsKey(suid);
    }

    /** The web order page: "Pay" marks the order paid; both links end on the MyCard-style callback URLs. */
    private static void webPage(HttpExchange ex) throws IOException {
        JSONObject q = query(ex);
        String path = ex.getRequestURI().getPath();
        String num = q.optString("hgOrderNum");
        JSONObject order;
        synchronized (PayRoutes.class) {
            order = orders.get(num);
        }
        if (path.endsWith("/pay")) {
            if (order != null) {
                synchronized (PayRoutes.class) {
                    paid.add(num);
                }
            }
            send(ex, 200, "text/html", "<html><body>" + (order == null ? "No such order" : "Paid") + "</body></html>");
            return;
        }
        if (path.endsWith("/done") || path.endsWith("/failed")) {
            send(ex, 200, "text/html", "<html><body>" + path.substring(path.lastIndexOf('/') + 1) + "</body></html>");
            return;
        }
        String links = order == null ? ""
                : "<a href=\"/pay/web/pay?hgOrderNum=" + num + "\">Pay " + order.optDouble("amount") + " USD</a>";
        send(ex, 200, "text/html", "<html><head><script src=\"heroJsBridge.js\"></script></head><body>"
                + "<p>" + q.optString("page", "order " + num) + "</p>" + links + "</body></html>");
    }

    // ---- helpers

    private static synchronized JSONObject newOrder(String goodsId, String channel) throws JSONException {
        String num = "HG" + orderSeq.incrementAndGet();
        JSONObject order = new JSONObject().put("hgOrderNum", num).put("goodsId", goodsId)
                .put("channel", channel).put("amount", price(goodsId));
        orders.put(num, order);
        return order;
    }

    private static double price(String propId) {
        Matcher m = Pattern.compile("(\\d+)(@\\d+)?$").matcher(propId);
        return m.find() ? Integer.parseInt(m.group(1)) / 100.0 : 0.99;
    }

    private static JSONObject result(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).put("bizCode", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject query(HttpExchange ex) {
        JSONObject q = new JSONObject();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    try {
                        q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        return q;
    }

    /** The request's "data" field (core.md §2): base64url JSON with four character pairs swapped when long. */
    static JSONObject decodeData(HttpExchange ex) throws JSONException {
        String data = query(ex).optString("data");
        if (data.isEmpty()) {
            return new JSONObject();
        }
        char[] c = data.toCharArray();
        if (c.length > 51) {
            int[][] pairs = {{1, 33}, {10, 42}, {18, 50}, {19, 51}};
            for (int[] pair : pairs) {
                char t = c[pair[0]];
                c[pair[0]] = c[pair[1]];
                c[pair[1]] = t;
            }
        }
        return new JSONObject(new String(Base64.getUrlDecoder().decode(new String(c)), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
