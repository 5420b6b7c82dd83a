/*
 * Supplies PaymentRepository objects whose one dependency is a PaylibLoggerFactory reached through
 * a javax.inject Provider. The constructor and create only store the provider. get() resolves it
 * and passes the value to newInstance.
 */
package com.obvator.paylib.paylibdomain.impl.payment;

import com.flatten.hierarchy.inject.Factory;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;

import javax.inject.Provider;

public final class PaymentRepositoryFactory implements Factory<PaymentRepository> {
  private final Provider<PaylibLoggerFactory> loggerFactory;

  public PaymentRepositoryFactory(Provider<PaylibLoggerFactory> loggerFactory) {
    this.loggerFactory = loggerFactory;
  }

  public static PaymentRepository newInstance(PaylibLoggerFactory loggerFactory) {
    return new PaymentRepository(loggerFactory);
  }

  public static PaymentRepositoryFactory create(Provider<PaylibLoggerFactory> loggerFactory) {
    return new PaymentRepositoryFactory(loggerFactory);
  }

  @Override
  public PaymentRepository get() {
    // Each call builds a new repository and asks the provider again.
    return newInstance(loggerFactory.get());
  }
}
