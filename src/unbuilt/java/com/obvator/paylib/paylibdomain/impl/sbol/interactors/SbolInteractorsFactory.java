/*
 * Supplies SbolInteractor objects that need only an Android Context, taken from a javax.inject
 * Provider when get() runs. Each call builds a new interactor from whatever Context the provider
 * returns at that moment.
 */
package com.obvator.paylib.paylibdomain.impl.sbol.interactors;

import android.content.Context;

import com.flatten.hierarchy.inject.Factory;

import javax.inject.Provider;

public final class SbolInteractorsFactory implements Factory<SbolInteractor> {
  private final Provider<Context> contextProvider;

  public SbolInteractorsFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static SbolInteractor newInstance(Context context) {
    return new SbolInteractor(context);
  }

  public static SbolInteractorsFactory create(Provider<Context> contextProvider) {
    return new SbolInteractorsFactory(contextProvider);
  }

  @Override
  public SbolInteractor get() {
    return newInstance(contextProvider.get());
  }
}
