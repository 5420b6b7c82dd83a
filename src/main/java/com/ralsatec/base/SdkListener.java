/*
 * Holds one lazily created instance, built under a class lock and kept in a volatile field so
 * threads see a fully constructed object. Each Handler getter forwards to a delegate that
 * setDelegate can replace at any time.
 */
package com.ralsatec.base;

import android.os.Handler;

/**
 * This is the process-wide source of Handler listeners. Each getter asks the delegate, and with no
 * delegate every getter returns null, which makes NotifierTemplate use the RalsaTec listeners
 * instead.
 */
public class SdkListener implements ISdkListener {
  private static volatile SdkListener instance = null;

  /**
   * Read on every getter call, so a new delegate applies from the next event NotifierTemplate
   * dispatches; passing null to setDelegate sends all events back to the RalsaTec listeners.
   */
  private ISdkListener mDelegate;

  private SdkListener() {
  }

  public void setDelegate(ISdkListener delegate) {
    mDelegate = delegate;
  }

  @Override
  public Handler getInitListener() {
    return mDelegate != null ? mDelegate.getInitListener() : null;
  }

  @Override
  public Handler getExitListener() {
    return mDelegate != null ? mDelegate.getExitListener() : null;
  }

  @Override
  public Handler getLoginListener() {
    return mDelegate != null ? mDelegate.getLoginListener() : null;
  }

  @Override
  public Handler getSwitchAccountListener() {
    return mDelegate != null ? mDelegate.getSwitchAccountListener() : null;
  }

  @Override
  public Handler getLogoutListener() {
    return mDelegate != null ? mDelegate.getLogoutListener() : null;
  }

  @Override
  public Handler getPayListener() {
    return mDelegate != null ? mDelegate.getPayListener() : null;
  }

  @Override
  public Handler getKickListener() {
    return mDelegate != null ? mDelegate.getKickListener() : null;
  }

  @Override
  public Handler getAccountDeleteListener() {
    return mDelegate != null ? mDelegate.getAccountDeleteListener() : null;
  }

  @Override
  public Handler getExtendListener() {
    return mDelegate != null ? mDelegate.getExtendListener() : null;
  }

  public static SdkListener getInstance() {
    // The first check skips the lock once the instance exists; the second check inside the lock
    // keeps two threads from each creating an instance.
    if (instance == null) {
      synchronized (SdkListener.class) {
        if (instance == null) {
          instance = new SdkListener();
        }
      }
    }
    return instance;
  }
}
