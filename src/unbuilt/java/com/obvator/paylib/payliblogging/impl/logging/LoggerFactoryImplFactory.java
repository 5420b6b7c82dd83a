/*
 * Supplies PaylibLoggerFactoryImpl objects by combining an ExternalPaylibLoggerFactory with a
 * PaylibLoggingConfig, both held as javax.inject Providers. get() resolves the two providers and
 * passes them to newInstance, which constructs a new PaylibLoggerFactoryImpl each time. Callers
 * holding both values can call newInstance directly.
 */
package com.obvator.paylib.payliblogging.impl.logging;

import com.flatten.hierarchy.inject.Factory;
import com.obvator.paylib.payliblogging.api.logging.ExternalPaylibLoggerFactory;
import com.obvator.paylib.payliblogging.api.logging.PaylibLoggingConfig;

import javax.inject.Provider;

public final class LoggerFactoryImplFactory implements Factory<PaylibLoggerFactoryImpl> {
  private final Provider<ExternalPaylibLoggerFactory> factoryProvider;

  private final Provider<PaylibLoggingConfig> configProvider;

  public LoggerFactoryImplFactory(Provider<ExternalPaylibLoggerFactory> factoryProvider,
      Provider<PaylibLoggingConfig> configProvider) {
    this.factoryProvider = factoryProvider;
    this.configProvider = configProvider;
  }

  public static PaylibLoggerFactoryImpl newInstance(ExternalPaylibLoggerFactory factory,
      PaylibLoggingConfig config) {
    return new PaylibLoggerFactoryImpl(factory, config);
  }

  public static LoggerFactoryImplFactory create(
      Provider<ExternalPaylibLoggerFactory> factoryProvider,
      Provider<PaylibLoggingConfig> configProvider) {
    return new LoggerFactoryImplFactory(factoryProvider, configProvider);
  }

  @Override
  public PaylibLoggerFactoryImpl get() {
    // The external factory is resolved before the config, matching the parameter order of
    // newInstance.
    return newInstance(factoryProvider.get(), configProvider.get());
  }
}
