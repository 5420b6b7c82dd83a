/*
 * Builds NativeConfig objects from three providers: feature flags, an internal config provider and
 * a native config provider. get() asks each provider for a value and hands the three values to
 * newInstance. Nothing is cached, so every call constructs a new NativeConfig. create only wraps
 * the constructor.
 */
package com.obvator.paylib.paylibnative.ui.config;

import com.obvator.paylib.paylibnative.api.config.PaylibNativeFeatureFlags;
import com.obvator.paylib.paylibnative.api.presentation.PaylibNativeConfigProvider;
import com.obvator.paylib.paylibpayment.api.config.InternalConfigProvider;

import javax.inject.Provider;

public final class NativeConfigFactory implements com.flatten.hierarchy.sb.e<NativeConfig> {
  private final Provider<PaylibNativeFeatureFlags> arg0Provider;

  private final Provider<InternalConfigProvider> arg1Provider;

  private final Provider<PaylibNativeConfigProvider> arg2Provider;

  public NativeConfigFactory(Provider<PaylibNativeFeatureFlags> arg0Provider,
      Provider<InternalConfigProvider> arg1Provider,
      Provider<PaylibNativeConfigProvider> arg2Provider) {
    this.arg0Provider = arg0Provider;
    this.arg1Provider = arg1Provider;
    this.arg2Provider = arg2Provider;
  }

  /**
   * The arguments are passed to the NativeConfig constructor unchanged and in the same order, so
   * any reordering here must match that constructor.
   */
  public static NativeConfig newInstance(PaylibNativeFeatureFlags arg0,
      InternalConfigProvider arg1, PaylibNativeConfigProvider arg2) {
    return new NativeConfig(arg0, arg1, arg2);
  }

  public static NativeConfigFactory create(
      Provider<PaylibNativeFeatureFlags> arg0Provider,
      Provider<InternalConfigProvider> arg1Provider,
      Provider<PaylibNativeConfigProvider> arg2Provider) {
    return new NativeConfigFactory(arg0Provider, arg1Provider, arg2Provider);
  }

  @Override
  public NativeConfig get() {
    // Java evaluates arguments left to right, so the flags provider is resolved first. If any
    // provider throws, no config is built.
    return newInstance(arg0Provider.get(), arg1Provider.get(), arg2Provider.get());
  }
}
