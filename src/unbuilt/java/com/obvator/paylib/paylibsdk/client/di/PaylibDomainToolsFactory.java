/*
 * Builds PaylibDomainTools by asking PaylibSdkModule.domainTools for it. The factory holds the
 * module plus four providers. get() reads one value from each provider and hands all four to the
 * static provideDomainTools, which passes the module's result through j.e before returning it.
 * create and the constructor are interchangeable ways to build the factory.
 */
package com.obvator.paylib.paylibsdk.client.di;

import com.flatten.hierarchy.sb.e;
import com.flatten.hierarchy.sb.j;
import com.obvator.paylib.paylibdomain.api.di.PaylibDomainTools;
import com.obvator.paylib.paylibdomain.impl.di.PaylibDomainDependencies;
import com.obvator.paylib.payliblogging.api.di.PaylibLoggingTools;
import com.obvator.paylib.paylibpayment.api.di.PaylibPaymentTools;
import com.obvator.paylib.paylibplatform.api.di.PaylibPlatformTools;

import javax.inject.Provider;

public final class PaylibDomainToolsFactory implements e<PaylibDomainTools> {
  private final PaylibSdkModule module;

  private final Provider<PaylibDomainDependencies> domainDependenciesProvider;

  private final Provider<PaylibLoggingTools> loggingToolsProvider;

  private final Provider<PaylibPaymentTools> paymentToolsProvider;

  private final Provider<PaylibPlatformTools> platformToolsProvider;

  public PaylibDomainToolsFactory(PaylibSdkModule module,
      Provider<PaylibDomainDependencies> domainDependenciesProvider,
      Provider<PaylibLoggingTools> loggingToolsProvider,
      Provider<PaylibPaymentTools> paymentToolsProvider,
      Provider<PaylibPlatformTools> platformToolsProvider) {

    this.module = module;
    this.domainDependenciesProvider = domainDependenciesProvider;
    this.loggingToolsProvider = loggingToolsProvider;
    this.paymentToolsProvider = paymentToolsProvider;
    this.platformToolsProvider = platformToolsProvider;
  }

  /**
   * Static, so a caller that already holds the four inputs can build the tools without any
   * providers; the arguments go to the module in the same order they arrive.
   */
  public static PaylibDomainTools provideDomainTools(PaylibSdkModule module,
      PaylibDomainDependencies domainDependencies, PaylibLoggingTools loggingTools,
      PaylibPaymentTools paymentTools, PaylibPlatformTools platformTools) {
    return j.e(module.domainTools(domainDependencies, loggingTools, paymentTools, platformTools));
  }

  public static PaylibDomainToolsFactory create(PaylibSdkModule module,
      Provider<PaylibDomainDependencies> domainDependenciesProvider,
      Provider<PaylibLoggingTools> loggingToolsProvider,
      Provider<PaylibPaymentTools> paymentToolsProvider,
      Provider<PaylibPlatformTools> platformToolsProvider) {
    return new PaylibDomainToolsFactory(module, domainDependenciesProvider, loggingToolsProvider, paymentToolsProvider, platformToolsProvider);
  }

  @Override
  public PaylibDomainTools get() {
    // The providers are read left to right on every call (domain dependencies, logging, payment,
    // platform). Nothing here keeps the result, so each get() goes back to the module.
    return provideDomainTools(module, domainDependenciesProvider.get(), loggingToolsProvider.get(), paymentToolsProvider.get(), platformToolsProvider.get());
  }
}
