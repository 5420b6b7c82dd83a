/*
 * Supplies PurchasesRepository objects from a purchases network client and a logger factory, each
 * reached through a javax.inject Provider. The constructor and create only store the providers, so
 * nothing is resolved until get(). get() pulls both values and passes them to newInstance, giving
 * a new repository on every call.
 */
package com.obvator.paylib.paylibdomain.impl.purchases;

import com.flatten.hierarchy.inject.Factory;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibpayment.api.network.purchases.PurchasesNetworkClient;

import javax.inject.Provider;

public final class PurchasesRepositoryFactory implements Factory<PurchasesRepository> {
  private final Provider<PurchasesNetworkClient> clientProvider;

  private final Provider<PaylibLoggerFactory> loggerFactoryProvider;

  public PurchasesRepositoryFactory(Provider<PurchasesNetworkClient> clientProvider,
      Provider<PaylibLoggerFactory> loggerFactoryProvider) {
    this.clientProvider = clientProvider;
    this.loggerFactoryProvider = loggerFactoryProvider;
  }

  public static PurchasesRepository newInstance(PurchasesNetworkClient client,
      PaylibLoggerFactory loggerFactory) {
    return new PurchasesRepository(client, loggerFactory);
  }

  public static PurchasesRepositoryFactory create(Provider<PurchasesNetworkClient> clientProvider,
      Provider<PaylibLoggerFactory> loggerFactoryProvider) {
    return new PurchasesRepositoryFactory(clientProvider, loggerFactoryProvider);
  }

  @Override
  public PurchasesRepository get() {
    // The client provider is queried first, then the logger factory provider. If either throws,
    // the exception leaves get() and nothing is built.
    return newInstance(clientProvider.get(), loggerFactoryProvider.get());
  }
}
