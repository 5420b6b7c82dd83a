/*
 * Supplies ErrorScreenModel instances for dependency wiring. get() takes an InternalPaylibRouter
 * from the stored provider and passes it to newInstance, which calls the model's constructor.
 * create and newInstance let callers build the factory or the model without calling a constructor
 * directly.
 */
package com.obvator.paylib.paylibnative.ui.common.error;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.paylibnative.ui.routing.InternalPaylibRouter;

import javax.inject.Provider;

public final class ErrorModelFactory implements e<ErrorScreenModel> {
  private final Provider<InternalPaylibRouter> arg0Provider;

  public ErrorModelFactory(Provider<InternalPaylibRouter> arg0Provider) {
    this.arg0Provider = arg0Provider;
  }

  public static ErrorScreenModel newInstance(InternalPaylibRouter arg0) {
    return new ErrorScreenModel(arg0);
  }

  public static ErrorModelFactory create(Provider<InternalPaylibRouter> arg0Provider) {
    return new ErrorModelFactory(arg0Provider);
  }

  @Override
  public ErrorScreenModel get() {
    return newInstance(arg0Provider.get());
  }
}
