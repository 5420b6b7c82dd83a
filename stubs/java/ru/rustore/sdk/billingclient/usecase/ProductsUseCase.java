// Stand-in for the RuStore SDK public API (ru.rustore.sdk): only the members this SDK calls. No RuStore app here, so payments are unavailable and nothing is owned.
package ru.rustore.sdk.billingclient.usecase;

import java.util.List;

import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.core.exception.RuStoreException;
import ru.rustore.sdk.core.tasks.Task;

public class ProductsUseCase {
    public Task<List<Product>> getProducts(List<String> productIds) {
        return Task.failed(new RuStoreException("products unavailable: no RuStore app (stand-in)"));
    }
}
