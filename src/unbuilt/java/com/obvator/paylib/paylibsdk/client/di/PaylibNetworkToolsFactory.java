/*
 * Builds PaylibNetworkTools by passing a NetworkToolsFactory, the logging tools and the platform
 * tools to PaylibSdkModule.networkTools, then running the result through j.e. get() resolves the
 * three providers and delegates to the static provideNetworkTools; create mirrors the constructor.
 * In PaylibSdkComponent the tools built here are an input to both the payment and the native tools
 * factories.
 */
package com.obvator.paylib.paylibsdk.client.di;

import com.flatten.hierarchy.sb.e;
import com.flatten.hierarchy.sb.j;
import com.obvator.paylib.payliblogging.api.di.PaylibLoggingTools;
import com.obvator.paylib.paylibnetwork.api.di.PaylibNetworkTools;
import com.obvator.paylib.paylibplatform.api.di.PaylibPlatformTools;
import com.obvator.paylib.paylibsdk.client.di.utils.NetworkToolsFactory;

import javax.inject.Provider;

public final class PaylibNetworkToolsFactory implements e<PaylibNetworkTools> {
  private final PaylibSdkModule module;

  /**
   * Supplies the NetworkToolsFactory; in PaylibSdkComponent this is UtilsProvider, which asks the
   * caller's NetworkToolsFactoryProvider on each read.
   */
  private final Provider<NetworkToolsFactory> utilsProvider;

  private final Provider<PaylibLoggingTools> loggingToolsProvider;

  private final Provider<PaylibPlatformTools> platformToolsProvider;

  public PaylibNetworkToolsFactory(PaylibSdkModule module,
      Provider<NetworkToolsFactory> utilsProvider,
      Provider<PaylibLoggingTools> loggingToolsProvider,
      Provider<PaylibPlatformTools> platformToolsProvider) {

    this.module = module;
    this.utilsProvider = utilsProvider;
    this.loggingToolsProvider = loggingToolsProvider;
    this.platformToolsProvider = platformToolsProvider;
  }

  public static PaylibNetworkTools provideNetworkTools(PaylibSdkModule module,
      NetworkToolsFactory utils, PaylibLoggingTools loggingTools,
      PaylibPlatformTools platformTools) {
    return j.e(module.networkTools(utils, loggingTools, platformTools));
  }

  public static PaylibNetworkToolsFactory create(PaylibSdkModule module,
      Provider<NetworkToolsFactory> utilsProvider,
      Provider<PaylibLoggingTools> loggingToolsProvider,
      Provider<PaylibPlatformTools> platformToolsProvider) {
    return new PaylibNetworkToolsFactory(module, utilsProvider, loggingToolsProvider, platformToolsProvider);
  }

  @Override
  public PaylibNetworkTools get() {
    // Reads utils, logging and platform in that order each time and keeps nothing between calls.
    return provideNetworkTools(module, utilsProvider.get(), loggingToolsProvider.get(), platformToolsProvider.get());
  }
}
