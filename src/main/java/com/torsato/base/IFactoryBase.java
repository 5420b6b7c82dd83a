package com.torsato.base;

/**
 * A torsato channel's entry.
 */
public interface IFactoryBase {
    ISdkBase getSdk();

    IUserBase getUser();

    IPayBase getPay();

    ILifecycleBase getLifecycle();
}
