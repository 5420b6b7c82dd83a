package stubserver;

/**
 * Test-only: puts a paid order into the stand-in TapTap pay API, as a payment provider would after
 * a real payment (the stand-in itself never marks an order paid).
 */
public final class TapTapPaidOrders {
    private TapTapPaidOrders() {
    }

    public static String add(String orderId, String goodsId, String clientId, String openId) {
        TapTapRoutes.Order order = new TapTapRoutes.Order(orderId, goodsId, clientId, openId,
                "{\"amount\":990000,\"currency\":\"USD\",\"formatted_price\":\"$0.99\"}", "hg-" + orderId);
        order.state = TapTapRoutes.PAID;
        TapTapRoutes.orders.put(orderId, order);
        return order.token;
    }
}
