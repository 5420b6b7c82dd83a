/*
 * Supplies CommonViewModel objects wired to eight collaborators spanning analytics tracking, UI
 * config, the purchase model, invoice payment, launcher state and flow, routing and logging. All
 * eight arrive as javax.inject Providers that are stored but not called until get(). Each get()
 * resolves every provider once and passes the values to newInstance, which calls the
 * CommonViewModel constructor. This class therefore never hands the same view model to two get()
 * calls. newInstance also serves callers that already hold the values.
 */
package com.obvator.paylib.paylibnative.ui.common;

import com.flatten.hierarchy.inject.Factory;
import com.obvator.paylib.paylibdomain.api.invoice.InvoicePaymentInteractor;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibnative.ui.analytics.AnalyticsTracker;
import com.obvator.paylib.paylibnative.ui.config.UiConfig;
import com.obvator.paylib.paylibnative.ui.core.purchase.models.PurchaseModel2;
import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherFlow;
import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherInteractor;
import com.obvator.paylib.paylibnative.ui.routing.InternalPaylibRouter;

import javax.inject.Provider;

public final class CommonViewModelFactory implements Factory<CommonViewModel> {
  private final Provider<AnalyticsTracker> analyticsProvider;

  private final Provider<UiConfig> configProvider;

  private final Provider<PurchaseModel2> purchaseModelProvider;

  private final Provider<InvoicePaymentInteractor> interactorProvider;

  /**
   * This provider and launcherFlowProvider supply different types, LauncherInteractor and
   * LauncherFlow, which go to separate constructor parameters.
   */
  private final Provider<LauncherInteractor> launcherProvider;

  private final Provider<LauncherFlow> launcherFlowProvider;

  private final Provider<InternalPaylibRouter> routerProvider;

  private final Provider<PaylibLoggerFactory> loggerFactoryProvider;

  /**
   * Invokes no provider and null-checks none. A null provider shows up as a NullPointerException
   * from get(), not here.
   */
  public CommonViewModelFactory(Provider<AnalyticsTracker> analyticsProvider,
      Provider<UiConfig> configProvider, Provider<PurchaseModel2> purchaseModelProvider,
      Provider<InvoicePaymentInteractor> interactorProvider,
      Provider<LauncherInteractor> launcherProvider,
      Provider<LauncherFlow> launcherFlowProvider, Provider<InternalPaylibRouter> routerProvider,
      Provider<PaylibLoggerFactory> loggerFactoryProvider) {
    this.analyticsProvider = analyticsProvider;
    this.configProvider = configProvider;
    this.purchaseModelProvider = purchaseModelProvider;
    this.interactorProvider = interactorProvider;
    this.launcherProvider = launcherProvider;
    this.launcherFlowProvider = launcherFlowProvider;
    this.routerProvider = routerProvider;
    this.loggerFactoryProvider = loggerFactoryProvider;
  }

  /**
   * Keeps the same parameter order as the fields, the constructor, create and get(): analytics
   * tracker first, logger factory last.
   */
  public static CommonViewModel newInstance(AnalyticsTracker analytics, UiConfig config,
      PurchaseModel2 purchaseModel, InvoicePaymentInteractor interactor,
      LauncherInteractor launcher, LauncherFlow launcherFlow, InternalPaylibRouter router,
      PaylibLoggerFactory loggerFactory) {
    return new CommonViewModel(analytics, config, purchaseModel, interactor, launcher, launcherFlow, router, loggerFactory);
  }

  public static CommonViewModelFactory create(Provider<AnalyticsTracker> analyticsProvider,
      Provider<UiConfig> configProvider, Provider<PurchaseModel2> purchaseModelProvider,
      Provider<InvoicePaymentInteractor> interactorProvider,
      Provider<LauncherInteractor> launcherProvider,
      Provider<LauncherFlow> launcherFlowProvider, Provider<InternalPaylibRouter> routerProvider,
      Provider<PaylibLoggerFactory> loggerFactoryProvider) {
    // Only wraps the providers. No collaborator is created until get() runs.
    return new CommonViewModelFactory(analyticsProvider, configProvider, purchaseModelProvider, interactorProvider, launcherProvider, launcherFlowProvider, routerProvider, loggerFactoryProvider);
  }

  @Override
  public CommonViewModel get() {
    // Providers are resolved left to right, from the analytics tracker to the logger factory. An
    // exception in any of them leaves get() before the view model is constructed.
    return newInstance(analyticsProvider.get(), configProvider.get(), purchaseModelProvider.get(), interactorProvider.get(), launcherProvider.get(), launcherFlowProvider.get(), routerProvider.get(), loggerFactoryProvider.get());
  }
}
