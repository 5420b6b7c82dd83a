package stubserver;

import java.util.ArrayList;
import java.util.List;

/** Test-only access to the state of the stand-in TapTap endpoints. */
public final class TapTapStandIn {
    private TapTapStandIn() {
    }

    /**
     * Puts a paid order into the pay API, as a payment provider would after a real payment (the
     * stand-in itself never marks an order paid). Answers the order's token.
     */
    public static String addPaidOrder(String orderId, String goodsId, String clientId, String openId) {
        return addPaidOrder(orderId, goodsId, clientId, openId, "hg-" + orderId);
    }

    /** The same, for the game's order (its number in the purchase's extra field). */
    public static String addPaidOrder(String orderId, String goodsId, String clientId, String openId, String extra) {
        TapTapRoutes.Order order = new TapTapRoutes.Order(orderId, goodsId, clientId, openId,
                "{\"amount\":990000,\"currency\":\"USD\",\"formatted_price\":\"$0.99\"}", extra);
        order.state = TapTapRoutes.PAID;
        TapTapRoutes.orders.put(orderId, order);
        return order.token;
    }

    /** Names of the SDK events the server received. */
    public static List<String> events() {
        synchronized (TapTapRoutes.events) {
            return new ArrayList<>(TapTapRoutes.events);
        }
    }

    /** The region the pay API holds for a user (US when none was chosen). */
    public static String regionOf(String openId) {
        return TapTapRoutes.regionOf(openId);
    }

    public static int logBatches() {
        return TapTapRoutes.logBatches.get();
    }
}
