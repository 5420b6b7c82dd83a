/*
 * Creates PurchaseStatusDomain objects from a single LauncherInteractor provider. get() resolves
 * that provider and constructs the domain object through newInstance. create only wraps the
 * constructor.
 */
package com.obvator.paylib.paylibnative.ui.core.purchase.domain;

import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherInteractor;

import javax.inject.Provider;

public final class PurchaseStatusDomainFactory implements com.flatten.hierarchy.sb.e<PurchaseStatusDomain> {
  private final Provider<LauncherInteractor> arg0Provider;

  public PurchaseStatusDomainFactory(Provider<LauncherInteractor> arg0Provider) {
    this.arg0Provider = arg0Provider;
  }

  public static PurchaseStatusDomain newInstance(LauncherInteractor arg0) {
    return new PurchaseStatusDomain(arg0);
  }

  public static PurchaseStatusDomainFactory create(Provider<LauncherInteractor> arg0Provider) {
    return new PurchaseStatusDomainFactory(arg0Provider);
  }

  @Override
  public PurchaseStatusDomain get() {
    // Each call queries the provider again and builds a new PurchaseStatusDomain, because nothing
    // is stored between calls.
    return newInstance(arg0Provider.get());
  }
}
