// Stand-in for the SDK backend's pay endpoints: pre-check, pay type lists, order
// placement per channel, notify (store receipts), order status, Xsolla store URL, refund fix-order list,
// Google goods ids, and the small web pages that web orders open. Orders live in memory, numbered;
// prices come from the backend's price table (FrameRoutes.GOODS). The backend's pay settings are
// system properties: stub.pay.mode = native (the SDK's own list, default), web (the web pay list) or
// outer (the outer web pay page); stub.pay.channels = the pay ids listed (default all below);
// stub.pay.region = the region the backend sees the player in when the SDK sends no userRegion (the
// store's billing country), default US. A player in region "JP" gives a birthday first (code 20001),
// once per access token. A store receipt for a known order
// marks it paid (the store itself is not asked). Calls arrive checked and decoded by StubServer.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

final class PayRoutes {
    /** Pay ids as the SDK's PayChannelType reads them; 20 is a web pay item. */
    private static final String CHANNELS = "2,9,36,35,38,34,46,47,18,20";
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
        route(server, "/v2/paytype/pre", PayRoutes::preCheck);
        // the SDK asks for "//v2/paytype/pre", whose "v2" the server's URI parsing takes for an authority
        route(server, "paytype/pre", PayRoutes::preCheck);
        route(server, "v1/paytype/payTypeList.lg", c -> payTypeList(c, false));
        route(server, "v1/paytype/payTypeListNew.lg", c -> payTypeList(c, true));
        route(server, "v1/jp/real-name", PayRoutes::realName);
        for (String store : STORES) {
            route(server, "v1/pay/" + store + "/placeOrder.lg", c -> placeOrder(c, store));
            route(server, "v1/pay/" + store + "/notifyOrder.lg", PayRoutes::notifyOrder);
        }
        route(server, "v1/pay/mycard/placeOrder.lg", c -> placeOrder(c, "mycard"));
        route(server, "v1/pay/more/placeOrder", c -> placeOrder(c, "more"));
        route(server, "v1/pay/gp/integralPlaceOrder.lg", PayRoutes::pointsOrder);
        route(server, "v1/pay/more/orderStatusCheck", PayRoutes::orderStatus);
        route(server, "v1/paytype/gpGoodsIds.lg", PayRoutes::goodsIds);
        route(server, "v1/xsolla/user/getStoreUrl", PayRoutes::xsolla);
        route(server, "v1/refund/fix/getFixOrderList", PayRoutes::fixOrderList);
        server.route("/pay/web", PayRoutes::webPage);
        server.route("/pay/refund", ex -> {
            Map<String, String> q = query(ex);
            String body = refund(q.getOrDefault("suid", ""), q.getOrDefault("hgOrderNum", "")) ? "refunded" : "no such paid order";
            StubServer.send(ex, 200, "text/plain", body);
        });
    }

    /** Registers the endpoint; the pay state is shared by all calls, one at a time. */
    private static void route(StubServer server, String path, StubServer.Endpoint endpoint) {
        server.post(path, c -> {
            synchronized (PayRoutes.class) {
                return endpoint.handle(c);
            }
        });
    }

    // ---- endpoints

    private static JSONObject preCheck(StubServer.Call c) throws Exception {
        boolean outer = "outer".equals(System.getProperty("stub.pay.mode"));
        return StubServer.ok().put("model", outer ? "1" : "0")
                .put("choicePayUrl", outer ? c.baseUrl + "pay/web?page=outer" : "");
    }

    private static JSONObject payTypeList(StubServer.Call c, boolean newForm) throws Exception {
        if (c.str("accessToken").isEmpty()) {
            throw StubServer.fail(1, "not logged in");
        }
        String playerRegion = c.str("userRegion").isEmpty() ? System.getProperty("stub.pay.region", "US") : c.str("userRegion");
        if ("JP".equals(playerRegion) && !birthdays.containsKey(c.str("accessToken"))) {
            throw StubServer.fail(20001, "age confirmation required");
        }
        String propId = c.str("propId");
        if (!FrameRoutes.GOODS.containsKey(propId)) {
            throw StubServer.fail(1, "no such goods: " + propId);
        }
        JSONArray list = new JSONArray();
        for (String payId : System.getProperty("stub.pay.channels", CHANNELS).split(",")) {
            list.put(payItem(propId, Integer.parseInt(payId.trim())));
        }
        JSONObject answer = StubServer.ok().put("paytypeList", list)
                .put("payDetainmentConf", new JSONObject().put("type", "2").put("content", "support@pay.example"));
        if (newForm) {
            JSONObject region = new JSONObject().put("code", "US").put("name", "United States");
            answer.put("morePaytypeList", new JSONArray())
                    .put("url", "web".equals(System.getProperty("stub.pay.mode")) ? c.baseUrl + "pay/web?page=list" : "")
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

    private static JSONObject realName(StubServer.Call c) throws Exception {
        if (!c.str("birthDay").matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            throw StubServer.fail(1, "birthDay must be y-m-d");
        }
        birthdays.put(c.str("accessToken"), c.str("birthDay"));
        return StubServer.ok();
    }

    private static JSONObject placeOrder(StubServer.Call c, String channel) throws Exception {
        if (c.str("accessToken").isEmpty()) {
            throw StubServer.fail(1, "not logged in");
        }
        String goodsId = c.str("goodsId");
        if (!FrameRoutes.GOODS.containsKey(goodsId)) {
            throw StubServer.fail(1, "no such goods: " + goodsId);
        }
        JSONObject order = newOrder(goodsId, channel);
        order.put("customMsg", c.str("customMsg")).put("cpOrder", c.str("cpOrder"))
                .put("accessToken", c.str("accessToken")).put("refundFixOrderId", c.str("refundFixOrderId"));
        String num = order.getString("hgOrderNum");
        String page = c.baseUrl + "pay/web?hgOrderNum=" + num;
        JSONObject answer = StubServer.ok().put("hgOrderNum", num).put("goodsId", goodsId)
                .put("goodsName", goodsId).put("goodsDesc", goodsId).put("amount", order.getDouble("amount"))
                .put("currency", "USD").put("customMsg", c.str("customMsg")).put("subscribe", 0)
                .put("notifyUrl", c.baseUrl + "v1/pay/" + channel + "/notifyOrder.lg")
                .put("payFailHelpUrl", c.baseUrl + "pay/web?page=help");
        if (channel.equals("more") || channel.equals("mycard")) {
            answer.put("orderUrl", page);
        }
        if (channel.equals("mycard")) {
            answer.put("callbackUrl", c.baseUrl + "pay/web/done").put("failedCallbackUrl", c.baseUrl + "pay/web/failed");
            order.put("callbackUrl", c.baseUrl + "pay/web/done");
        }
        return answer;
    }

    /** A store receipt for one of our orders: the order is marked paid. */
    private static JSONObject notifyOrder(StubServer.Call c) throws Exception {
        String num = c.data.optString("hgOrderNum", c.str("orderId"));
        JSONObject order = orders.get(num);
        if (order == null) {
            throw StubServer.fail(1, "order not found: " + num);
        }
        paid.add(num);
        order.put("receipt", c.str("data"));
        return StubServer.ok().put("consumeByServer", false);
    }

    /** A store purchase that carries no order of ours (restored, bought outside the game): made an order, paid. */
    private static JSONObject pointsOrder(StubServer.Call c) throws Exception {
        if (c.str("accessToken").isEmpty()) {
            throw StubServer.fail(1, "not logged in");
        }
        JSONObject receipt = new JSONObject(c.data.optString("data", "{}"));
        JSONObject order = newOrder(receipt.optString("productId"), "gp");
        paid.add(order.getString("hgOrderNum"));
        order.put("receipt", receipt.toString()).put("accessToken", c.str("accessToken"));
        return StubServer.ok().put("hgOrderNum", order.getString("hgOrderNum")).put("consumeByServer", false);
    }

    private static JSONObject orderStatus(StubServer.Call c) throws Exception {
        JSONObject order = orders.get(c.str("hgOrderNum"));
        if (order == null) {
            throw StubServer.fail(1, "order not found");
        }
        if (!paid.contains(order.getString("hgOrderNum"))) {
            throw StubServer.fail(2, "not paid");
        }
        return StubServer.ok();
    }

    private static JSONObject goodsIds(StubServer.Call c) throws Exception {
        // propIds arrives as a list's text, "[a, b]"
        JSONArray list = new JSONArray();
        for (String id : c.str("propIds").replaceAll("[\\[\\]\\s]", "").split(",")) {
            if (!id.isEmpty()) {
                list.put(new JSONObject().put("gameGoodsId", id).put("googleGoodsId", id));
            }
        }
        return StubServer.ok().put("gameGoogleGoodsList", list);
    }

    private static JSONObject xsolla(StubServer.Call c) throws Exception {
        if (c.str("accessToken").isEmpty()) {
            throw StubServer.fail(1, "not logged in");
        }
        JSONObject order = newOrder("xsolla_" + c.str("role"), "xsolla");
        order.put("customMsg", c.str("customMsg")).put("accessToken", c.str("accessToken"));
        return StubServer.ok().put("hgOrderNum", order.getString("hgOrderNum"))
                .put("xsollaUrl", c.baseUrl + "pay/web?hgOrderNum=" + order.getString("hgOrderNum"));
    }

    private static JSONObject fixOrderList(StubServer.Call c) throws Exception {
        return StubServer.ok().put("list", new JSONArray(openRefunds(c.str("suid"))));
    }

    /** The account's refunded orders whose fix order (an order placed with refundFixOrderId = its id) is unpaid. */
    private static List<JSONObject> openRefunds(String suid) {
        List<JSONObject> open = new ArrayList<>(refunds.getOrDefault(suid, new ArrayList<>()));
        for (JSONObject order : orders.values()) {
            if (paid.contains(order.optString("hgOrderNum"))) {
                open.removeIf(item -> item.optString("id").equals(order.optString("refundFixOrderId")));
            }
        }
        return open;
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
        return !openRefunds(suid).isEmpty();
    }

    /** The web order page: "Pay" marks the order paid, and a MyCard-style order goes on to its callback URL. */
    private static void webPage(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String path = ex.getRequestURI().getPath();
        String num = q.getOrDefault("hgOrderNum", "");
        JSONObject order;
        synchronized (PayRoutes.class) {
            order = orders.get(num);
        }
        if (path.endsWith("/pay")) {
            if (order != null) {
                synchronized (PayRoutes.class) {
                    paid.add(num);
                }
                if (order.has("callbackUrl")) {
                    ex.getResponseHeaders().set("Location", order.optString("callbackUrl") + "?hgOrderNum=" + num);
                    ex.sendResponseHeaders(302, -1);
                    ex.close();
                    return;
                }
            }
            StubServer.send(ex, 200, "text/html", "<html><body>" + (order == null ? "No such order" : "Paid") + "</body></html>");
            return;
        }
        if (path.endsWith("/done") || path.endsWith("/failed")) {
            StubServer.send(ex, 200, "text/html", "<html><body>" + path.substring(path.lastIndexOf('/') + 1) + "</body></html>");
            return;
        }
        String links = order == null ? ""
                : "<a href=\"/pay/web/pay?hgOrderNum=" + num + "\">Pay " + order.optDouble("amount") + " USD</a>";
        StubServer.send(ex, 200, "text/html", "<html><head><script src=\"heroJsBridge.js\"></script></head><body>"
                + "<p>" + q.getOrDefault("page", "order " + num) + "</p>" + links + "</body></html>");
    }

    // ---- helpers

    private static synchronized JSONObject newOrder(String goodsId, String channel) throws JSONException {
        String num = "HG" + orderSeq.incrementAndGet();
        JSONObject order = new JSONObject().put("hgOrderNum", num).put("goodsId", goodsId)
                .put("channel", channel).put("amount", price(goodsId));
        orders.put(num, order);
        return order;
    }

    private static double price(String goodsId) {
        return FrameRoutes.GOODS.getOrDefault(goodsId, 0.0);
    }

    /** The page's query fields, URL-decoded (browser links encode them). */
    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = StubServer.query(ex.getRequestURI().getRawQuery());
        q.replaceAll((k, v) -> URLDecoder.decode(v, StandardCharsets.UTF_8));
        return q;
    }
}
