/*
 * Wires the SDK's object graph. The builder collects six caller-supplied inputs, and build() hands
 * each to j.a and creates a PaylibSdkComponentImpl, whose initialize connects the tools factories
 * to one another. Logging and platform tools come straight from their dependencies, and network
 * tools come from the utils provider plus those two. Payment tools add network, and domain tools
 * add payment. Native tools take all five tools plus the pay-methods dependencies. getPaylibSdk
 * then gives the logging, payment, domain and native providers to a new PaylibSdk.
 */
package com.obvator.paylib.paylibsdk.client.di;

import com.flatten.hierarchy.sb.d;
import com.flatten.hierarchy.sb.f;
import com.flatten.hierarchy.sb.j;
import com.obvator.paylib.paylibdomain.api.di.PaylibDomainTools;
import com.obvator.paylib.paylibdomain.impl.di.PaylibDomainDependencies;
import com.obvator.paylib.payliblogging.api.di.PaylibLoggingTools;
import com.obvator.paylib.payliblogging.impl.di.PaylibLoggingDependencies;
import com.obvator.paylib.paylibnative.api.di.PaylibNativeTools;
import com.obvator.paylib.paylibnative.ui.di.PaylibNativePayMethodsDependencies;
import com.obvator.paylib.paylibnetwork.api.di.PaylibNetworkTools;
import com.obvator.paylib.paylibpayment.api.di.PaylibPaymentTools;
import com.obvator.paylib.paylibpayment.impl.di.PaylibPaymentDependencies;
import com.obvator.paylib.paylibplatform.api.di.PaylibPlatformTools;
import com.obvator.paylib.paylibplatform.impl.di.PaylibPlatformDependencies;
import com.obvator.paylib.paylibsdk.client.PaylibSdk;
import com.obvator.paylib.paylibsdk.client.di.utils.NetworkToolsFactory;
import com.obvator.paylib.paylibsdk.client.di.utils.NetworkToolsFactoryProvider;

import javax.inject.Provider;

public final class PaylibSdkComponent {
  public static PaylibSdkComponentBuilder newBuilder() {
    return new PaylibSdkComponentBuilder();
  }

  /**
   * Collects inputs through fluent setters, each of which passes the value through j.b before
   * storing it and returns the builder itself, so calls can be chained in any order before
   * build().
   */
  public static final class PaylibSdkComponentBuilder {
    private PaylibSdkModule sdkModule;
    private NetworkToolsFactoryProvider utilsModule;
    private PaylibDomainDependencies domainDependencies;
    private PaylibLoggingDependencies loggingDependencies;
    private PaylibPaymentDependencies paymentDependencies;
    private PaylibPlatformDependencies platformDependencies;
    private PaylibNativePayMethodsDependencies nativePayMethodsDependencies;

    private PaylibSdkComponentBuilder() {
    }

    public PaylibSdkComponentBuilder setDomainDependencies(PaylibDomainDependencies domainDependencies) {
      this.domainDependencies = j.b(domainDependencies);
      return this;
    }

    public PaylibSdkComponentBuilder setLoggingDependencies(
        PaylibLoggingDependencies loggingDependencies) {
      this.loggingDependencies = j.b(loggingDependencies);
      return this;
    }

    public PaylibSdkComponentBuilder setNativePayMethodsDependencies(
        PaylibNativePayMethodsDependencies nativePayMethodsDependencies) {
      this.nativePayMethodsDependencies = j.b(nativePayMethodsDependencies);
      return this;
    }

    public PaylibSdkComponentBuilder setPaymentDependencies(
        PaylibPaymentDependencies paymentDependencies) {
      this.paymentDependencies = j.b(paymentDependencies);
      return this;
    }

    public PaylibSdkComponentBuilder setPlatformDependencies(
        PaylibPlatformDependencies platformDependencies) {
      this.platformDependencies = j.b(platformDependencies);
      return this;
    }

    public PaylibSdkComponentBuilder setUtilsModule(NetworkToolsFactoryProvider utilsModule) {
      this.utilsModule = j.b(utilsModule);
      return this;
    }

    /**
     * Each of the six inputs assigned by setters goes to j.a together with its class before the
     * impl is constructed. The module is not passed to j.a because build() creates it itself.
     */
    public PaylibComponent build() {
      // No setter assigns sdkModule, so the first build() creates it and keeps it in the builder.
      // A second build() on the same builder reuses that module, while the new impl gets fresh
      // providers.
      if (sdkModule == null) {
        this.sdkModule = new PaylibSdkModule();
      }
      j.a(utilsModule, NetworkToolsFactoryProvider.class);
      j.a(domainDependencies, PaylibDomainDependencies.class);
      j.a(loggingDependencies, PaylibLoggingDependencies.class);
      j.a(paymentDependencies, PaylibPaymentDependencies.class);
      j.a(platformDependencies, PaylibPlatformDependencies.class);
      j.a(nativePayMethodsDependencies, PaylibNativePayMethodsDependencies.class);
      return new PaylibSdkComponentImpl(sdkModule, utilsModule, domainDependencies, loggingDependencies, paymentDependencies, platformDependencies, nativePayMethodsDependencies);
    }
  }

  /**
   * Holds one provider per dependency object and one per tools object; initialize assigns each
   * once during construction, and getPaylibSdk only reads them.
   */
  public static final class PaylibSdkComponentImpl implements PaylibComponent {
    private final PaylibSdkComponentImpl component = this;

    private Provider<PaylibLoggingDependencies> loggingDependenciesProvider;

    private Provider<PaylibLoggingTools> loggingToolsProvider;

    private Provider<PaylibPaymentDependencies> paymentDependenciesProvider;

    private Provider<NetworkToolsFactory> utilsProvider;

    private Provider<PaylibPlatformDependencies> platformDependenciesProvider;

    private Provider<PaylibPlatformTools> platformToolsProvider;

    private Provider<PaylibNetworkTools> networkToolsProvider;

    private Provider<PaylibPaymentTools> paymentToolsProvider;

    private Provider<PaylibDomainDependencies> domainDependenciesProvider;

    private Provider<PaylibDomainTools> domainToolsProvider;

    private Provider<PaylibNativePayMethodsDependencies> nativePayMethodsDependenciesProvider;

    private Provider<PaylibNativeTools> nativeToolsProvider;

    private PaylibSdkComponentImpl(PaylibSdkModule sdkModuleParam,
        NetworkToolsFactoryProvider utilsModuleParam, PaylibDomainDependencies domainDependenciesParam,
        PaylibLoggingDependencies loggingDependenciesParam,
        PaylibPaymentDependencies paymentDependenciesParam,
        PaylibPlatformDependencies platformDependenciesParam,
        PaylibNativePayMethodsDependencies nativePayMethodsDependenciesParam) {

      initialize(sdkModuleParam, utilsModuleParam, domainDependenciesParam, loggingDependenciesParam, paymentDependenciesParam, platformDependenciesParam, nativePayMethodsDependenciesParam);

    }

    /**
     * Statement order matters: each create call receives provider fields assigned by earlier
     * statements, so moving a line above an assignment it reads would hand a factory a null
     * provider. For example, the network factory needs utilsProvider, loggingToolsProvider and
     * platformToolsProvider, all set on the lines before it.
     */
    private void initialize(final PaylibSdkModule sdkModuleParam,
        final NetworkToolsFactoryProvider utilsModuleParam, final PaylibDomainDependencies domainDependenciesParam,
        final PaylibLoggingDependencies loggingDependenciesParam,
        final PaylibPaymentDependencies paymentDependenciesParam,
        final PaylibPlatformDependencies platformDependenciesParam,
        final PaylibNativePayMethodsDependencies nativePayMethodsDependenciesParam) {
      // Each caller-supplied dependency object is passed through f.a to obtain the Provider that
      // the factories take.
      this.loggingDependenciesProvider = f.a(loggingDependenciesParam);

      // Each tools factory is passed through d.b, and the returned provider is what later
      // factories receive. So this loggingToolsProvider is the same object given to the network,
      // payment, domain and native factories.
      this.loggingToolsProvider = d.b(PaylibLoggingToolsFactory.create(sdkModuleParam, loggingDependenciesProvider));

      this.paymentDependenciesProvider = f.a(paymentDependenciesParam);

      // Unlike the tools providers, this one is not passed through d.b, so each read calls
      // utilsModule.provide() again.
      this.utilsProvider = new UtilsProvider(utilsModuleParam);

      this.platformDependenciesProvider = f.a(platformDependenciesParam);

      this.platformToolsProvider = d.b(PaylibPlatformToolsFactory.create(sdkModuleParam, platformDependenciesProvider));

      this.networkToolsProvider = d.b(PaylibNetworkToolsFactory.create(sdkModuleParam, utilsProvider, loggingToolsProvider, platformToolsProvider));

      this.paymentToolsProvider = d.b(PaylibPaymentToolsFactory.create(sdkModuleParam, paymentDependenciesProvider, networkToolsProvider, loggingToolsProvider, platformToolsProvider));

      this.domainDependenciesProvider = f.a(domainDependenciesParam);

      this.domainToolsProvider = d.b(PaylibDomainToolsFactory.create(sdkModuleParam, domainDependenciesProvider, loggingToolsProvider, paymentToolsProvider, platformToolsProvider));

      this.nativePayMethodsDependenciesProvider = f.a(nativePayMethodsDependenciesParam);

      // Comes last because it needs every tools provider built above plus its own dependencies.
      this.nativeToolsProvider = d.b(PaylibNativeToolsFactory.create(sdkModuleParam, nativePayMethodsDependenciesProvider, domainToolsProvider, loggingToolsProvider, networkToolsProvider, paymentToolsProvider, platformToolsProvider));

    }

    @Override
    public PaylibSdk getPaylibSdk() {
      // Each call constructs a new PaylibSdk. The network and platform providers are not passed to
      // it; they reach it only as inputs to the other tools.
      return new PaylibSdk(d.a(loggingToolsProvider), d.a(paymentToolsProvider), d.a(domainToolsProvider), d.a(nativeToolsProvider));
    }

    /**
     * Adapts the caller's NetworkToolsFactoryProvider to javax.inject.Provider, so it can be
     * handed to PaylibNetworkToolsFactory like the other inputs.
     */
    public static final class UtilsProvider implements Provider<NetworkToolsFactory> {
      private final NetworkToolsFactoryProvider utilsModule;

      public UtilsProvider(NetworkToolsFactoryProvider utilsModule) {
        this.utilsModule = utilsModule;
      }

      @Override
      public NetworkToolsFactory get() {
        return utilsModule.provide();
      }
    }
  }
}
