/*
 * Creates PurchaseInteractor instances that depend on a LauncherInteractor. get() resolves the
 * single provider and passes the value to newInstance, which calls the constructor. create simply
 * wraps the constructor.
 */
package com.obvator.paylib.paylibnative.ui.core.purchase.domain;

import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherInteractor;

import javax.inject.Provider;

public final class PurchaseDomainFactory implements com.flatten.hierarchy.sb.e<PurchaseInteractor> {
  private final Provider<LauncherInteractor> arg0Provider;

  public PurchaseDomainFactory(Provider<LauncherInteractor> arg0Provider) {
    this.arg0Provider = arg0Provider;
  }

  public static PurchaseInteractor newInstance(LauncherInteractor arg0) {
    return new PurchaseInteractor(arg0);
  }

  public static PurchaseDomainFactory create(Provider<LauncherInteractor> arg0Provider) {
    return new PurchaseDomainFactory(arg0Provider);
  }

  @Override
  public PurchaseInteractor get() {
    // The provider is queried on every call, and a new interactor is returned each time.
    return newInstance(arg0Provider.get());
  }
}
