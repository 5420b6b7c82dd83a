/*
 * Supplies ProductsRepository objects built from a products network client and a logger factory,
 * both held as javax.inject Providers. Neither provider is called when the factory is made. get()
 * resolves both and hands them to newInstance, which constructs a new repository. Callers that
 * already hold the two values can call newInstance directly.
 */
package com.obvator.paylib.paylibdomain.impl.products;

import com.flatten.hierarchy.inject.Factory;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibpayment.api.network.products.ProductsNetworkClient;

import javax.inject.Provider;

public final class ProductsRepositoryFactory implements Factory<ProductsRepository> {
  private final Provider<ProductsNetworkClient> clientProvider;

  private final Provider<PaylibLoggerFactory> loggerFactoryProvider;

  public ProductsRepositoryFactory(Provider<ProductsNetworkClient> clientProvider,
      Provider<PaylibLoggerFactory> loggerFactoryProvider) {
    this.clientProvider = clientProvider;
    this.loggerFactoryProvider = loggerFactoryProvider;
  }

  public static ProductsRepository newInstance(ProductsNetworkClient client,
      PaylibLoggerFactory loggerFactory) {
    return new ProductsRepository(client, loggerFactory);
  }

  public static ProductsRepositoryFactory create(Provider<ProductsNetworkClient> clientProvider,
      Provider<PaylibLoggerFactory> loggerFactoryProvider) {
    return new ProductsRepositoryFactory(clientProvider, loggerFactoryProvider);
  }

  @Override
  public ProductsRepository get() {
    // Java evaluates arguments left to right, so the client is fetched before the logger factory.
    // An exception from either leaves get() before any repository is built.
    return newInstance(clientProvider.get(), loggerFactoryProvider.get());
  }
}
