/*
 * Builds PaylibLoggingTools from PaylibLoggingDependencies via PaylibSdkModule.loggingTools and
 * passes the result through j.e. get() reads the dependencies provider once per call and delegates
 * to the static provideLoggingTools, which can also be called directly.
 */
package com.obvator.paylib.paylibsdk.client.di;

import com.flatten.hierarchy.sb.e;
import com.flatten.hierarchy.sb.j;
import com.obvator.paylib.payliblogging.api.di.PaylibLoggingTools;
import com.obvator.paylib.payliblogging.impl.di.PaylibLoggingDependencies;

import javax.inject.Provider;

public final class PaylibLoggingToolsFactory implements e<PaylibLoggingTools> {
  private final PaylibSdkModule module;

  private final Provider<PaylibLoggingDependencies> loggingDependenciesProvider;

  public PaylibLoggingToolsFactory(PaylibSdkModule module,
      Provider<PaylibLoggingDependencies> loggingDependenciesProvider) {

    this.module = module;
    this.loggingDependenciesProvider = loggingDependenciesProvider;
  }

  public static PaylibLoggingTools provideLoggingTools(PaylibSdkModule module,
      PaylibLoggingDependencies loggingDependencies) {
    return j.e(module.loggingTools(loggingDependencies));
  }

  public static PaylibLoggingToolsFactory create(PaylibSdkModule module,
      Provider<PaylibLoggingDependencies> loggingDependenciesProvider) {
    return new PaylibLoggingToolsFactory(module, loggingDependenciesProvider);
  }

  @Override
  public PaylibLoggingTools get() {
    // No result is stored here, so every get() reads the provider again and calls the module
    // again.
    return provideLoggingTools(module, loggingDependenciesProvider.get());
  }
}
