/*
 * Assembles an SbpInteractor from six collaborators: an invoice payment interactor, a deeplink
 * handler, a deeplink factory, a launcher interactor, a logger factory and a payment method
 * selector. The constructor stores one provider for each collaborator. get() resolves all six
 * providers and forwards the values through newInstance to the interactor constructor. The factory
 * keeps no reference to what it builds, so each get() call yields a fresh interactor.
 */
package com.obvator.paylib.paylibnative.ui.core.interactors.sbp;

import com.flatten.hierarchy.sb.e;
import com.obvator.paylib.paylibdomain.api.deeplink.DeeplinkHandler;
import com.obvator.paylib.paylibdomain.api.deeplink.PaylibDeeplinkFactory;
import com.obvator.paylib.paylibdomain.api.invoice.InvoicePaymentInteractor;
import com.obvator.paylib.paylibdomain.api.payment.PaymentMethodSelector;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherInteractor;

import javax.inject.Provider;

public final class SbpInteractorFactory implements e<SbpInteractor> {
  private final Provider<InvoicePaymentInteractor> arg0Provider;

  private final Provider<DeeplinkHandler> arg1Provider;

  private final Provider<PaylibDeeplinkFactory> arg2Provider;

  private final Provider<LauncherInteractor> arg3Provider;

  private final Provider<PaylibLoggerFactory> arg4Provider;

  private final Provider<PaymentMethodSelector> arg5Provider;

  public SbpInteractorFactory(Provider<InvoicePaymentInteractor> arg0Provider,
      Provider<DeeplinkHandler> arg1Provider, Provider<PaylibDeeplinkFactory> arg2Provider,
      Provider<LauncherInteractor> arg3Provider, Provider<PaylibLoggerFactory> arg4Provider,
      Provider<PaymentMethodSelector> arg5Provider) {
    this.arg0Provider = arg0Provider;
    this.arg1Provider = arg1Provider;
    this.arg2Provider = arg2Provider;
    this.arg3Provider = arg3Provider;
    this.arg4Provider = arg4Provider;
    this.arg5Provider = arg5Provider;
  }

  /**
   * The order of the parameters is significant, because the six values go straight to the
   * SbpInteractor constructor in this order. No argument is checked here, so a null reaches the
   * constructor as given.
   */
  public static SbpInteractor newInstance(InvoicePaymentInteractor arg0, DeeplinkHandler arg1,
      PaylibDeeplinkFactory arg2, LauncherInteractor arg3, PaylibLoggerFactory arg4,
      PaymentMethodSelector arg5) {
    return new SbpInteractor(arg0, arg1, arg2, arg3, arg4, arg5);
  }

  public static SbpInteractorFactory create(Provider<InvoicePaymentInteractor> arg0Provider,
      Provider<DeeplinkHandler> arg1Provider, Provider<PaylibDeeplinkFactory> arg2Provider,
      Provider<LauncherInteractor> arg3Provider, Provider<PaylibLoggerFactory> arg4Provider,
      Provider<PaymentMethodSelector> arg5Provider) {
    // Equivalent to calling the constructor. It lets wiring code obtain the factory through a
    // static method.
    return new SbpInteractorFactory(arg0Provider,arg1Provider,arg2Provider,arg3Provider,arg4Provider,arg5Provider);
  }

  @Override
  public SbpInteractor get() {
    // Java evaluates the arguments left to right, so arg0Provider is resolved first and
    // arg5Provider last. If any provider throws, the providers after it are not queried and
    // nothing is constructed.
    return newInstance(arg0Provider.get(),arg1Provider.get(),arg2Provider.get(),arg3Provider.get(),arg4Provider.get(),arg5Provider.get());
  }
}
