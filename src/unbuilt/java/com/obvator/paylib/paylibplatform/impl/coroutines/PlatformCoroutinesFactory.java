/*
 * Supplies PlatformCoroutines objects: get() and newInstance() build a new one on every call,
 * while getInstance() returns one factory shared through the nested holder class.
 */
package com.obvator.paylib.paylibplatform.impl.coroutines;

import com.flatten.hierarchy.sb.e;

public final class PlatformCoroutinesFactory implements e<PlatformCoroutines> {
  public static PlatformCoroutinesFactory getInstance() {
    return InstanceHolder.getInstance();
  }

  public static PlatformCoroutines newInstance() {
    return new PlatformCoroutines();
  }

  @Override
  public PlatformCoroutines get() {
    return newInstance();
  }

  /**
   * INSTANCE is created when the JVM first initializes this class, which happens on the first
   * getInstance call.
   */
  public static final class InstanceHolder {
    private static final PlatformCoroutinesFactory INSTANCE = new PlatformCoroutinesFactory();

    public static PlatformCoroutinesFactory getInstance() {
      return INSTANCE;
    }
  }
}
