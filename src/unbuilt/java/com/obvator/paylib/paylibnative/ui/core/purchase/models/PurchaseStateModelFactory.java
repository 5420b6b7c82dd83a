/*
 * Builds PurchaseStateModel objects from a PurchaseStatusActions provider and a CommonDependencies
 * provider. get() resolves both providers, status actions first, and hands the values to
 * newInstance, which calls the model constructor. The factory caches nothing, so each get()
 * returns a fresh model. create is a static alternative to the constructor.
 */
package com.obvator.paylib.paylibnative.ui.core.purchase.models;

import com.obvator.paylib.paylibnative.ui.core.common.CommonDependencies;
import com.obvator.paylib.paylibnative.ui.core.purchase.actions.PurchaseStatusActions;

import javax.inject.Provider;

public final class PurchaseStateModelFactory implements com.flatten.hierarchy.sb.e<PurchaseStateModel> {
  private final Provider<PurchaseStatusActions> arg0Provider;

  private final Provider<CommonDependencies> arg1Provider;

  public PurchaseStateModelFactory(Provider<PurchaseStatusActions> arg0Provider,
      Provider<CommonDependencies> arg1Provider) {
    this.arg0Provider = arg0Provider;
    this.arg1Provider = arg1Provider;
  }

  /**
   * The status actions come first and the common dependencies second, matching the
   * PurchaseStateModel constructor. Both values pass through unchecked.
   */
  public static PurchaseStateModel newInstance(PurchaseStatusActions arg0, CommonDependencies arg1) {
    return new PurchaseStateModel(arg0, arg1);
  }

  public static PurchaseStateModelFactory create(
      Provider<PurchaseStatusActions> arg0Provider, Provider<CommonDependencies> arg1Provider) {
    return new PurchaseStateModelFactory(arg0Provider,arg1Provider);
  }

  @Override
  public PurchaseStateModel get() {
    // The providers are resolved left to right on each call. If either one throws, no model is
    // built.
    return newInstance(arg0Provider.get(),arg1Provider.get());
  }
}
