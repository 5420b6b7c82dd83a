/*
 * Produces PurchaseActionsHandler objects by wiring together a purchase interactor, a purchases
 * network client, an applications network client and a logger factory. get() resolves the four
 * stored providers and passes their values through newInstance to the handler constructor. create
 * is an alternative to calling the constructor. Nothing is cached between calls.
 */
package com.obvator.paylib.paylibnative.ui.core.purchase.actions;

import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibnative.ui.core.purchase.domain.PurchaseInteractor;
import com.obvator.paylib.paylibpayment.api.network.applications.ApplicationsNetworkClient;
import com.obvator.paylib.paylibpayment.api.network.purchases.PurchasesNetworkClient;

import javax.inject.Provider;

public final class PurchaseActionsFactory implements com.flatten.hierarchy.sb.e<PurchaseActionsHandler> {
  private final Provider<PurchaseInteractor> arg0Provider;

  private final Provider<PurchasesNetworkClient> arg1Provider;

  private final Provider<ApplicationsNetworkClient> arg2Provider;

  private final Provider<PaylibLoggerFactory> arg3Provider;

  public PurchaseActionsFactory(Provider<PurchaseInteractor> arg0Provider,
      Provider<PurchasesNetworkClient> arg1Provider,
      Provider<ApplicationsNetworkClient> arg2Provider,
      Provider<PaylibLoggerFactory> arg3Provider) {
    this.arg0Provider = arg0Provider;
    this.arg1Provider = arg1Provider;
    this.arg2Provider = arg2Provider;
    this.arg3Provider = arg3Provider;
  }

  public static PurchaseActionsHandler newInstance(PurchaseInteractor arg0,
      PurchasesNetworkClient arg1, ApplicationsNetworkClient arg2, PaylibLoggerFactory arg3) {
    // The values are forwarded unchanged and in order. No argument is checked here, so a null
    // reaches the handler constructor as given.
    return new PurchaseActionsHandler(arg0, arg1, arg2, arg3);
  }

  public static PurchaseActionsFactory create(Provider<PurchaseInteractor> arg0Provider,
      Provider<PurchasesNetworkClient> arg1Provider,
      Provider<ApplicationsNetworkClient> arg2Provider,
      Provider<PaylibLoggerFactory> arg3Provider) {
    return new PurchaseActionsFactory(arg0Provider,arg1Provider,arg2Provider,arg3Provider);
  }

  @Override
  public PurchaseActionsHandler get() {
    // A new handler is built on every call. The providers are resolved left to right, starting
    // with the interactor, and if one of them throws, no handler is built.
    return newInstance(arg0Provider.get(),arg1Provider.get(),arg2Provider.get(),arg3Provider.get());
  }
}
