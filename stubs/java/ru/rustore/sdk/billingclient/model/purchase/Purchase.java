// Stand-in for the RuStore SDK public API (ru.rustore.sdk): only the members this SDK calls. No RuStore app here, so payments are unavailable and nothing is owned.
package ru.rustore.sdk.billingclient.model.purchase;

/**
 * Carries only seven of the purchase's fields; RuStore's Purchase also gives its time, quantity,
 * amount and currency, which have no getters here.
 */
public final class Purchase {
    private final String purchaseId;
    private final String productId;
    private final String orderId;
    private final String invoiceId;
    private final String subscriptionToken;
    private final String developerPayload;
    private final PurchaseState purchaseState;

    public Purchase(String purchaseId, String productId, String orderId, String invoiceId, String subscriptionToken,
                    String developerPayload, PurchaseState purchaseState) {
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.orderId = orderId;
        this.invoiceId = invoiceId;
        this.subscriptionToken = subscriptionToken;
        this.developerPayload = developerPayload;
        this.purchaseState = purchaseState;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getSubscriptionToken() {
        return subscriptionToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public PurchaseState getPurchaseState() {
        return purchaseState;
    }
}
