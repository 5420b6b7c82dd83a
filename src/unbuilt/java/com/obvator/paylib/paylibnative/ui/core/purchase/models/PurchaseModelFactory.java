/*
 * Builds PurchaseModel objects from a PurchaseActions provider and a CommonDependencies provider.
 * get() resolves both providers, actions first, and passes the values through newInstance to the
 * model constructor. create wraps the constructor, and each get() returns a new model.
 */
package com.obvator.paylib.paylibnative.ui.core.purchase.models;

import com.obvator.paylib.paylibnative.ui.core.common.CommonDependencies;
import com.obvator.paylib.paylibnative.ui.core.purchase.actions.PurchaseActions;

import javax.inject.Provider;

public final class PurchaseModelFactory implements com.flatten.hierarchy.sb.e<PurchaseModel> {
  private final Provider<PurchaseActions> arg0Provider;

  private final Provider<CommonDependencies> arg1Provider;

  public PurchaseModelFactory(Provider<PurchaseActions> arg0Provider,
      Provider<CommonDependencies> arg1Provider) {
    this.arg0Provider = arg0Provider;
    this.arg1Provider = arg1Provider;
  }

  /**
   * The actions value comes first and the common dependencies second, matching the PurchaseModel
   * constructor. Neither value is checked here.
   */
  public static PurchaseModel newInstance(PurchaseActions arg0, CommonDependencies arg1) {
    return new PurchaseModel(arg0, arg1);
  }

  public static PurchaseModelFactory create(Provider<PurchaseActions> arg0Provider,
      Provider<CommonDependencies> arg1Provider) {
    return new PurchaseModelFactory(arg0Provider,arg1Provider);
  }

  @Override
  public PurchaseModel get() {
    // Both providers are queried on every call. If the first one throws, the second is never
    // resolved.
    return newInstance(arg0Provider.get(),arg1Provider.get());
  }
}
