/*
 * Supplies LauncherAnalytics objects from custom analytics, the UI config and the launcher
 * interactor, each obtained through a javax.inject Provider. The providers stay unresolved until
 * get(). get() fetches all three and calls newInstance, constructing a new LauncherAnalytics on
 * each call.
 */
package com.obvator.paylib.paylibnative.ui.analytics;

import com.flatten.hierarchy.inject.Factory;
import com.obvator.paylib.paylibnative.api.analytics.CustomPaylibAnalytics;
import com.obvator.paylib.paylibnative.ui.config.UiConfig;
import com.obvator.paylib.paylibnative.ui.launcher.domain.LauncherInteractor;

import javax.inject.Provider;

public final class LauncherAnalyticsFactory implements Factory<LauncherAnalytics> {
  private final Provider<CustomPaylibAnalytics> analyticsProvider;

  private final Provider<UiConfig> configProvider;

  private final Provider<LauncherInteractor> launcherProvider;

  public LauncherAnalyticsFactory(Provider<CustomPaylibAnalytics> analyticsProvider,
      Provider<UiConfig> configProvider, Provider<LauncherInteractor> launcherProvider) {
    this.analyticsProvider = analyticsProvider;
    this.configProvider = configProvider;
    this.launcherProvider = launcherProvider;
  }

  /**
   * Direct construction path for callers that already hold the three values. get() funnels through
   * it as well, so it is the only place in this class that calls the LauncherAnalytics
   * constructor.
   */
  public static LauncherAnalytics newInstance(CustomPaylibAnalytics analytics, UiConfig config,
      LauncherInteractor launcher) {
    return new LauncherAnalytics(analytics, config, launcher);
  }

  public static LauncherAnalyticsFactory create(Provider<CustomPaylibAnalytics> analyticsProvider,
      Provider<UiConfig> configProvider, Provider<LauncherInteractor> launcherProvider) {
    return new LauncherAnalyticsFactory(analyticsProvider, configProvider, launcherProvider);
  }

  @Override
  public LauncherAnalytics get() {
    // Arguments are evaluated left to right: analytics, then config, then launcher. An exception
    // from any of them aborts the call.
    return newInstance(analyticsProvider.get(), configProvider.get(), launcherProvider.get());
  }
}
