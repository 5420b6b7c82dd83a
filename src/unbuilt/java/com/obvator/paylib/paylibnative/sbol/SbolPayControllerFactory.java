/*
 * Supplies SbolPayController objects assembled from nine collaborators covering invoice payment,
 * dispatchers, return deep links, analytics, logging, deep-link parsing and building, and payment
 * method selection. Each collaborator is held as a javax.inject Provider, and none is resolved
 * when the factory is built. get() asks every provider once, in field order, and forwards the
 * results to newInstance, which calls the SbolPayController constructor. So every get() call
 * yields a new controller. newInstance also works on its own when the collaborators are already at
 * hand.
 */
package com.obvator.paylib.paylibnative.sbol;

import com.flatten.hierarchy.inject.Factory;
import com.obvator.paylib.paylibdomain.api.deeplink.PaylibDeeplinkFactory;
import com.obvator.paylib.paylibdomain.api.deeplink.PaylibDeeplinkParser;
import com.obvator.paylib.paylibdomain.api.invoice.InvoiceHolder;
import com.obvator.paylib.paylibdomain.api.invoice.InvoicePaymentInteractor;
import com.obvator.paylib.paylibdomain.api.payment.PaymentMethodSelector;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibnative.api.analytics.CustomPaylibAnalytics;
import com.obvator.paylib.paylibnative.api.presentation.PaylibSbolPayReturnDeepLinkProvider;
import com.obvator.paylib.paylibplatform.api.coroutines.CoroutineDispatchers;

import javax.inject.Provider;

public final class SbolPayControllerFactory implements Factory<SbolPayController> {
  private final Provider<InvoiceHolder> holderProvider;

  private final Provider<InvoicePaymentInteractor> interactorProvider;

  private final Provider<CoroutineDispatchers> dispatchersProvider;

  /**
   * This is a Provider of a PaylibSbolPayReturnDeepLinkProvider. get() calls it once and passes on
   * the resulting provider object itself, not a deep link.
   */
  private final Provider<PaylibSbolPayReturnDeepLinkProvider> deepLinkProvider;

  private final Provider<CustomPaylibAnalytics> analyticsProvider;

  private final Provider<PaylibLoggerFactory> loggerFactoryProvider;

  private final Provider<PaylibDeeplinkParser> deepLinkParserProvider;

  private final Provider<PaylibDeeplinkFactory> deepLinkFactoryProvider;

  private final Provider<PaymentMethodSelector> paymentMethodSelectorProvider;

  /**
   * Stores the nine providers without calling any and without null checks. A collaborator that
   * cannot yet be supplied, or a null provider, only fails once get() is invoked.
   */
  public SbolPayControllerFactory(Provider<InvoiceHolder> holderProvider,
      Provider<InvoicePaymentInteractor> interactorProvider,
      Provider<CoroutineDispatchers> dispatchersProvider,
      Provider<PaylibSbolPayReturnDeepLinkProvider> deepLinkProvider,
      Provider<CustomPaylibAnalytics> analyticsProvider,
      Provider<PaylibLoggerFactory> loggerFactoryProvider,
      Provider<PaylibDeeplinkParser> deepLinkParserProvider,
      Provider<PaylibDeeplinkFactory> deepLinkFactoryProvider,
      Provider<PaymentMethodSelector> paymentMethodSelectorProvider) {
    this.holderProvider = holderProvider;
    this.interactorProvider = interactorProvider;
    this.dispatchersProvider = dispatchersProvider;
    this.deepLinkProvider = deepLinkProvider;
    this.analyticsProvider = analyticsProvider;
    this.loggerFactoryProvider = loggerFactoryProvider;
    this.deepLinkParserProvider = deepLinkParserProvider;
    this.deepLinkFactoryProvider = deepLinkFactoryProvider;
    this.paymentMethodSelectorProvider = paymentMethodSelectorProvider;
  }

  /**
   * Passes the nine values to the SbolPayController constructor in the order they arrive, without
   * checking or changing any of them. get() also goes through here, so this is the one place in
   * the class that calls that constructor.
   */
  public static SbolPayController newInstance(InvoiceHolder holder,
      InvoicePaymentInteractor interactor, CoroutineDispatchers dispatchers,
      PaylibSbolPayReturnDeepLinkProvider deepLinkProvider, CustomPaylibAnalytics analytics,
      PaylibLoggerFactory loggerFactory, PaylibDeeplinkParser deepLinkParser,
      PaylibDeeplinkFactory deepLinkFactory, PaymentMethodSelector paymentMethodSelector) {
    return new SbolPayController(holder, interactor, dispatchers, deepLinkProvider, analytics,
        loggerFactory, deepLinkParser, deepLinkFactory, paymentMethodSelector);
  }

  /**
   * Same result as the public constructor: the providers stay unresolved until get().
   */
  public static SbolPayControllerFactory create(Provider<InvoiceHolder> holderProvider,
      Provider<InvoicePaymentInteractor> interactorProvider,
      Provider<CoroutineDispatchers> dispatchersProvider,
      Provider<PaylibSbolPayReturnDeepLinkProvider> deepLinkProvider,
      Provider<CustomPaylibAnalytics> analyticsProvider,
      Provider<PaylibLoggerFactory> loggerFactoryProvider,
      Provider<PaylibDeeplinkParser> deepLinkParserProvider,
      Provider<PaylibDeeplinkFactory> deepLinkFactoryProvider,
      Provider<PaymentMethodSelector> paymentMethodSelectorProvider) {
    return new SbolPayControllerFactory(holderProvider, interactorProvider, dispatchersProvider,
        deepLinkProvider, analyticsProvider, loggerFactoryProvider, deepLinkParserProvider,
        deepLinkFactoryProvider, paymentMethodSelectorProvider);
  }

  @Override
  public SbolPayController get() {
    // Providers are resolved left to right, from the holder to the payment method selector. If one
    // throws, the values already fetched are dropped and no controller is created.
    return newInstance(holderProvider.get(), interactorProvider.get(), dispatchersProvider.get(),
        deepLinkProvider.get(), analyticsProvider.get(), loggerFactoryProvider.get(),
        deepLinkParserProvider.get(), deepLinkFactoryProvider.get(),
        paymentMethodSelectorProvider.get());
  }
}
