// Stand-in for the RuStore SDK public API (ru.rustore.sdk): only the members this SDK calls. No RuStore app here, so payments are unavailable and nothing is owned.
package ru.rustore.sdk.billingclient.usecase;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.model.purchase.Purchase;
import ru.rustore.sdk.core.exception.RuStoreException;
import ru.rustore.sdk.core.tasks.Task;

public class PurchasesUseCase {
    public Task<PaymentResult> purchaseProduct(String productId, String orderId, Integer quantity, String developerPayload) {
        return Task.completed(new PaymentResult.Failure("payments unavailable: no RuStore app (stand-in)"));
    }

    public Task<Unit> confirmPurchase(String purchaseId) {
        return Task.failed(new RuStoreException("purchase not found: " + purchaseId));
    }

    public Task<Unit> deletePurchase(String purchaseId) {
        return Task.failed(new RuStoreException("purchase not found: " + purchaseId));
    }

    public Task<List<Purchase>> getPurchases() {
        return Task.completed(new ArrayList<>());
    }
}
