/*
 * Builds PaylibPaymentTools from the payment dependencies plus the network, logging and platform
 * tools, by calling PaylibSdkModule.paymentTools and passing the result through j.e. The factory
 * only stores the module and four providers; get() resolves them and delegates to the static
 * providePaymentTools. The network input is itself built from the logging and platform tools. So
 * in PaylibSdkComponent the logging and platform providers reach this factory both directly and
 * through the network provider.
 */
package com.obvator.paylib.paylibsdk.client.di;

import com.flatten.hierarchy.sb.e;
import com.flatten.hierarchy.sb.j;
import com.obvator.paylib.payliblogging.api.di.PaylibLoggingTools;
import com.obvator.paylib.paylibnetwork.api.di.PaylibNetworkTools;
import com.obvator.paylib.paylibpayment.api.di.PaylibPaymentTools;
import com.obvator.paylib.paylibpayment.impl.di.PaylibPaymentDependencies;
import com.obvator.paylib.paylibplatform.api.di.PaylibPlatformTools;

import javax.inject.Provider;

public final class PaylibPaymentToolsFactory implements e<PaylibPaymentTools> {
  private final PaylibSdkModule module;

  private final Provider<PaylibPaymentDependencies> paymentDependenciesProvider;

  private final Provider<PaylibNetworkTools> networkToolsProvider;

  private final Provider<PaylibLoggingTools> loggingToolsProvider;

  private final Provider<PaylibPlatformTools> platformToolsProvider;

  public PaylibPaymentToolsFactory(PaylibSdkModule module,
      Provider<PaylibPaymentDependencies> paymentDependenciesProvider,
      Provider<PaylibNetworkTools> networkToolsProvider,
      Provider<PaylibLoggingTools> loggingToolsProvider,
      Provider<PaylibPlatformTools> platformToolsProvider) {

    this.module = module;
    this.paymentDependenciesProvider = paymentDependenciesProvider;
    this.networkToolsProvider = networkToolsProvider;
    this.loggingToolsProvider = loggingToolsProvider;
    this.platformToolsProvider = platformToolsProvider;
  }

  /**
   * Static, so code holding already-resolved values can build the tools without any providers.
   */
  public static PaylibPaymentTools providePaymentTools(PaylibSdkModule module,
      PaylibPaymentDependencies paymentDependencies, PaylibNetworkTools networkTools,
      PaylibLoggingTools loggingTools, PaylibPlatformTools platformTools) {
    return j.e(module.paymentTools(paymentDependencies, networkTools, loggingTools, platformTools));
  }

  public static PaylibPaymentToolsFactory create(PaylibSdkModule module,
      Provider<PaylibPaymentDependencies> paymentDependenciesProvider,
      Provider<PaylibNetworkTools> networkToolsProvider,
      Provider<PaylibLoggingTools> loggingToolsProvider,
      Provider<PaylibPlatformTools> platformToolsProvider) {
    return new PaylibPaymentToolsFactory(module, paymentDependenciesProvider, networkToolsProvider, loggingToolsProvider, platformToolsProvider);
  }

  @Override
  public PaylibPaymentTools get() {
    // Reads the providers in the order payment dependencies, network, logging, platform on every
    // call and stores nothing, so each get() reaches the module again.
    return providePaymentTools(module, paymentDependenciesProvider.get(), networkToolsProvider.get(), loggingToolsProvider.get(), platformToolsProvider.get());
  }
}
