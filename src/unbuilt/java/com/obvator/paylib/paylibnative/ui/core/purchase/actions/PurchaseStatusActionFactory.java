/*
 * Produces PurchaseStatusAction objects from four providers: a purchase repository, a purchases
 * network client, an applications network client and a logger factory. get() resolves each
 * provider and passes the values through newInstance to the action constructor. The factory holds
 * only the providers, never a built action, so each call returns a new instance.
 */
package com.obvator.paylib.paylibnative.ui.core.purchase.actions;

import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibnative.ui.core.purchase.domain.PurchaseRepository;
import com.obvator.paylib.paylibpayment.api.network.applications.ApplicationsNetworkClient;
import com.obvator.paylib.paylibpayment.api.network.purchases.PurchasesNetworkClient;

import javax.inject.Provider;

public final class PurchaseStatusActionFactory implements com.flatten.hierarchy.sb.e<PurchaseStatusAction> {
  private final Provider<PurchaseRepository> arg0Provider;

  private final Provider<PurchasesNetworkClient> arg1Provider;

  private final Provider<ApplicationsNetworkClient> arg2Provider;

  private final Provider<PaylibLoggerFactory> arg3Provider;

  public PurchaseStatusActionFactory(Provider<PurchaseRepository> arg0Provider,
      Provider<PurchasesNetworkClient> arg1Provider,
      Provider<ApplicationsNetworkClient> arg2Provider,
      Provider<PaylibLoggerFactory> arg3Provider) {
    this.arg0Provider = arg0Provider;
    this.arg1Provider = arg1Provider;
    this.arg2Provider = arg2Provider;
    this.arg3Provider = arg3Provider;
  }

  public static PurchaseStatusAction newInstance(PurchaseRepository arg0,
      PurchasesNetworkClient arg1, ApplicationsNetworkClient arg2, PaylibLoggerFactory arg3) {
    // The first argument is a PurchaseRepository, not the PurchaseInteractor that the handler
    // factory in the actions package takes. The four values are passed on in order without any
    // checks.
    return new PurchaseStatusAction(arg0, arg1, arg2, arg3);
  }

  public static PurchaseStatusActionFactory create(Provider<PurchaseRepository> arg0Provider,
      Provider<PurchasesNetworkClient> arg1Provider,
      Provider<ApplicationsNetworkClient> arg2Provider,
      Provider<PaylibLoggerFactory> arg3Provider) {
    return new PurchaseStatusActionFactory(arg0Provider,arg1Provider,arg2Provider,arg3Provider);
  }

  @Override
  public PurchaseStatusAction get() {
    // The arguments are evaluated left to right, so the repository provider is queried first. If
    // any provider throws, no action is created.
    return newInstance(arg0Provider.get(),arg1Provider.get(),arg2Provider.get(),arg3Provider.get());
  }
}
