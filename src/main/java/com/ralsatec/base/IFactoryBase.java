package com.ralsatec.base;

/**
 * A channel's entry: the framework reaches each part of the channel through it.
 */
public interface IFactoryBase {
    ISdkBase getSdk();

    IUserBase getUser();

    IPayBase getPay();

    ILifecycleBase getLifecycle();
}
