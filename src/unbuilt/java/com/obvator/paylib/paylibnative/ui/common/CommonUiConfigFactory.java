/*
 * Supplies CommonUiConfig objects from the UI config and a logger factory, both held as
 * javax.inject Providers. get() resolves them in that order and passes them to newInstance, which
 * constructs a new CommonUiConfig on every call.
 */
package com.obvator.paylib.paylibnative.ui.common;

import com.flatten.hierarchy.inject.Factory;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggerFactory;
import com.obvator.paylib.paylibnative.ui.config.UiConfig;

import javax.inject.Provider;

public final class CommonUiConfigFactory implements Factory<CommonUiConfig> {
  private final Provider<UiConfig> configProvider;

  private final Provider<PaylibLoggerFactory> loggerFactoryProvider;

  public CommonUiConfigFactory(Provider<UiConfig> configProvider,
      Provider<PaylibLoggerFactory> loggerFactoryProvider) {
    this.configProvider = configProvider;
    this.loggerFactoryProvider = loggerFactoryProvider;
  }

  /**
   * Usable without the factory when both values are already resolved. get() delegates here too.
   */
  public static CommonUiConfig newInstance(UiConfig config, PaylibLoggerFactory loggerFactory) {
    return new CommonUiConfig(config, loggerFactory);
  }

  public static CommonUiConfigFactory create(Provider<UiConfig> configProvider,
      Provider<PaylibLoggerFactory> loggerFactoryProvider) {
    return new CommonUiConfigFactory(configProvider, loggerFactoryProvider);
  }

  @Override
  public CommonUiConfig get() {
    return newInstance(configProvider.get(), loggerFactoryProvider.get());
  }
}
