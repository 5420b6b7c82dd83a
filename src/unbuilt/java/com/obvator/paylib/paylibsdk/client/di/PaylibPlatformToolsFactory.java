/*
 * Builds PaylibPlatformTools from PaylibPlatformDependencies through PaylibSdkModule.platformTools
 * and passes the result through j.e. get() reads the single provider and delegates to the static
 * providePlatformTools. In PaylibSdkComponent the platform tools built here feed every other tools
 * factory except logging.
 */
package com.obvator.paylib.paylibsdk.client.di;

import com.flatten.hierarchy.sb.e;
import com.flatten.hierarchy.sb.j;
import com.obvator.paylib.paylibplatform.api.di.PaylibPlatformTools;
import com.obvator.paylib.paylibplatform.impl.di.PaylibPlatformDependencies;

import javax.inject.Provider;

public final class PaylibPlatformToolsFactory implements e<PaylibPlatformTools> {
  private final PaylibSdkModule module;

  private final Provider<PaylibPlatformDependencies> platformDependenciesProvider;

  public PaylibPlatformToolsFactory(PaylibSdkModule module,
      Provider<PaylibPlatformDependencies> platformDependenciesProvider) {

    this.module = module;
    this.platformDependenciesProvider = platformDependenciesProvider;
  }

  public static PaylibPlatformTools providePlatformTools(PaylibSdkModule module,
      PaylibPlatformDependencies platformDependencies) {
    return j.e(module.platformTools(platformDependencies));
  }

  public static PaylibPlatformToolsFactory create(PaylibSdkModule module,
      Provider<PaylibPlatformDependencies> platformDependenciesProvider) {
    return new PaylibPlatformToolsFactory(module, platformDependenciesProvider);
  }

  @Override
  public PaylibPlatformTools get() {
    // Each call reads the provider and calls the module again; nothing is cached in this class.
    return providePlatformTools(module, platformDependenciesProvider.get());
  }
}
