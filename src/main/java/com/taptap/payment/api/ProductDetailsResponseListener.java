/*
 * The details that were found and the ids that could not be offered arrive as separate lists, so a
 * caller can tell which products are missing.
 */
package com.taptap.payment.api;

import com.taptap.payment.api.bean.ProductDetails;
import com.taptap.payment.api.bean.TapPaymentResult;

import java.util.List;

/** Receives the result of TapPayment.queryProductDetailsAsync. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(TapPaymentResult result, List<ProductDetails> productDetails, List<String> unavailableProductIds);
}
