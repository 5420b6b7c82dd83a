// Stand-in for the RuStore SDK public API (ru.rustore.sdk): only the members this SDK calls. No RuStore app here, so payments are unavailable and nothing is owned.
package ru.rustore.sdk.billingclient;

import android.content.Intent;

import ru.rustore.sdk.billingclient.usecase.ProductsUseCase;
import ru.rustore.sdk.billingclient.usecase.PurchasesUseCase;

public class RuStoreBillingClient {
    public static final Companion Companion = new Companion();

    private final ProductsUseCase products = new ProductsUseCase();
    private final PurchasesUseCase purchases = new PurchasesUseCase();

    RuStoreBillingClient() {
    }

    public ProductsUseCase getProducts() {
        return products;
    }

    public PurchasesUseCase getPurchases() {
        return purchases;
    }

    public void onNewIntent(Intent intent) {
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
