/*
 * Builds PaylibNativeTools from the native pay-methods dependencies plus the domain, logging,
 * network, payment and platform tools. The factory keeps PaylibSdkModule and six providers. get()
 * reads each provider once and forwards the values to the static provideNativeTools, which calls
 * module.nativeTools and passes its result through j.e. Five of the inputs are tools objects
 * rather than raw dependencies, so whoever wires this factory must already have providers for all
 * of those tools.
 */
package com.obvator.paylib.paylibsdk.client.di;

import com.flatten.hierarchy.sb.e;
import com.flatten.hierarchy.sb.j;
import com.obvator.paylib.paylibdomain.api.di.PaylibDomainTools;
import com.obvator.paylib.payliblogging.api.di.PaylibLoggingTools;
import com.obvator.paylib.paylibnative.api.di.PaylibNativeTools;
import com.obvator.paylib.paylibnative.ui.di.PaylibNativePayMethodsDependencies;
import com.obvator.paylib.paylibnetwork.api.di.PaylibNetworkTools;
import com.obvator.paylib.paylibpayment.api.di.PaylibPaymentTools;
import com.obvator.paylib.paylibplatform.api.di.PaylibPlatformTools;

import javax.inject.Provider;

public final class PaylibNativeToolsFactory implements e<PaylibNativeTools> {
  private final PaylibSdkModule module;

  /**
   * In PaylibSdkComponent this is the only input here that wraps a caller-supplied dependency
   * object; the other five providers come from the other tools factories.
   */
  private final Provider<PaylibNativePayMethodsDependencies> nativePayMethodsDependenciesProvider;

  private final Provider<PaylibDomainTools> domainToolsProvider;

  private final Provider<PaylibLoggingTools> loggingToolsProvider;

  private final Provider<PaylibNetworkTools> networkToolsProvider;

  private final Provider<PaylibPaymentTools> paymentToolsProvider;

  private final Provider<PaylibPlatformTools> platformToolsProvider;

  public PaylibNativeToolsFactory(PaylibSdkModule module,
      Provider<PaylibNativePayMethodsDependencies> nativePayMethodsDependenciesProvider,
      Provider<PaylibDomainTools> domainToolsProvider,
      Provider<PaylibLoggingTools> loggingToolsProvider,
      Provider<PaylibNetworkTools> networkToolsProvider,
      Provider<PaylibPaymentTools> paymentToolsProvider,
      Provider<PaylibPlatformTools> platformToolsProvider) {

    this.module = module;
    this.nativePayMethodsDependenciesProvider = nativePayMethodsDependenciesProvider;
    this.domainToolsProvider = domainToolsProvider;
    this.loggingToolsProvider = loggingToolsProvider;
    this.networkToolsProvider = networkToolsProvider;
    this.paymentToolsProvider = paymentToolsProvider;
    this.platformToolsProvider = platformToolsProvider;
  }

  /**
   * Static, so code that has already resolved all six values can build the tools directly, with no
   * providers involved.
   */
  public static PaylibNativeTools provideNativeTools(PaylibSdkModule module,
      PaylibNativePayMethodsDependencies nativePayMethodsDependencies,
      PaylibDomainTools domainTools, PaylibLoggingTools loggingTools,
      PaylibNetworkTools networkTools, PaylibPaymentTools paymentTools,
      PaylibPlatformTools platformTools) {
    return j.e(module.nativeTools(nativePayMethodsDependencies, domainTools, loggingTools, networkTools, paymentTools, platformTools));
  }

  public static PaylibNativeToolsFactory create(PaylibSdkModule module,
      Provider<PaylibNativePayMethodsDependencies> nativePayMethodsDependenciesProvider,
      Provider<PaylibDomainTools> domainToolsProvider,
      Provider<PaylibLoggingTools> loggingToolsProvider,
      Provider<PaylibNetworkTools> networkToolsProvider,
      Provider<PaylibPaymentTools> paymentToolsProvider,
      Provider<PaylibPlatformTools> platformToolsProvider) {
    return new PaylibNativeToolsFactory(module, nativePayMethodsDependenciesProvider, domainToolsProvider, loggingToolsProvider, networkToolsProvider, paymentToolsProvider, platformToolsProvider);
  }

  @Override
  public PaylibNativeTools get() {
    // Providers are read left to right on each call: pay-methods dependencies, domain, logging,
    // network, payment, then platform. No result is kept, so repeated calls repeat all six reads
    // and the module call.
    return provideNativeTools(module, nativePayMethodsDependenciesProvider.get(), domainToolsProvider.get(), loggingToolsProvider.get(), networkToolsProvider.get(), paymentToolsProvider.get(), platformToolsProvider.get());
  }
}
