// Stand-in for the RuStore SDK public API (ru.rustore.sdk): only the members this SDK calls. No RuStore app here, so payments are unavailable and nothing is owned.
package ru.rustore.sdk.billingclient.model.purchase;

/**
 * Failure here holds only a message, while RuStore's Failure carries the purchase's ids and an
 * error code; Cancelled here carries no purchase id.
 */
public abstract class PaymentResult {
    private PaymentResult() {
    }

    public static final class Success extends PaymentResult {
        private final String orderId;
        private final String purchaseId;
        private final String productId;
        private final String invoiceId;
        private final String subscriptionToken;

        public Success(String orderId, String purchaseId, String productId, String invoiceId, String subscriptionToken) {
            this.orderId = orderId;
            this.purchaseId = purchaseId;
            this.productId = productId;
            this.invoiceId = invoiceId;
            this.subscriptionToken = subscriptionToken;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getPurchaseId() {
            return purchaseId;
        }

        public String getProductId() {
            return productId;
        }

        public String getInvoiceId() {
            return invoiceId;
        }

        public String getSubscriptionToken() {
            return subscriptionToken;
        }
    }

    public static final class Failure extends PaymentResult {
        private final String message;

        public Failure(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static final class Cancelled extends PaymentResult {
    }

    public static final class InvalidPaymentState extends PaymentResult {
    }
}
