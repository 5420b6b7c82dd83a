/*
 * Supplies ScreenAnalytics objects that combine the launcher interactor with the payment-ways
 * widget, both reached through javax.inject Providers. get() resolves the launcher first and the
 * widget second. It then builds a new ScreenAnalytics through newInstance.
 */
package com.obvator.paylib.paylibnative.ui.analytics;

import com.flatten.hierarchy.inject.Factory;
import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherInteractor;
import com.obvator.paylib.paylibnative.ui.widgets.paymentways.PaymentWaysWidget;

import javax.inject.Provider;

public final class ScreenAnalyticsFactory implements Factory<ScreenAnalytics> {
  private final Provider<LauncherInteractor> launcherProvider;

  private final Provider<PaymentWaysWidget> paymentWaysProvider;

  public ScreenAnalyticsFactory(Provider<LauncherInteractor> launcherProvider,
      Provider<PaymentWaysWidget> paymentWaysProvider) {
    this.launcherProvider = launcherProvider;
    this.paymentWaysProvider = paymentWaysProvider;
  }

  public static ScreenAnalytics newInstance(LauncherInteractor launcher,
      PaymentWaysWidget paymentWays) {
    return new ScreenAnalytics(launcher, paymentWays);
  }

  /**
   * Same result as the public constructor: neither provider is touched until get().
   */
  public static ScreenAnalyticsFactory create(Provider<LauncherInteractor> launcherProvider,
      Provider<PaymentWaysWidget> paymentWaysProvider) {
    return new ScreenAnalyticsFactory(launcherProvider, paymentWaysProvider);
  }

  @Override
  public ScreenAnalytics get() {
    // Each call resolves both providers afresh and constructs a separate ScreenAnalytics.
    return newInstance(launcherProvider.get(), paymentWaysProvider.get());
  }
}
