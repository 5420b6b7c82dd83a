package com.torsato.channel.heroglobal;

import com.torsato.base.IFactoryBase;
import com.torsato.base.ILifecycleBase;
import com.torsato.base.IPayBase;
import com.torsato.base.ISdkBase;
import com.torsato.base.IUserBase;

public class Factory implements IFactoryBase {

    private static com.ralsatec.channel.ultraglobal.Factory sDelegate;

    @Override
    public ISdkBase getSdk() {
        return Sdk.getInstance();
    }

    @Override
    public IUserBase getUser() {
        return User.getInstance();
    }

    @Override
    public IPayBase getPay() {
        return Pay.getInstance();
    }

    @Override
    public ILifecycleBase getLifecycle() {
        return Lifecycle.getInstance();
    }

    /**
     * This method is synchronized so only one delegate factory is ever created and SdkListener is
     * attached once. Sdk, User, Pay and Lifecycle are all built from this same delegate.
     */
    public synchronized static com.ralsatec.channel.ultraglobal.Factory getDelegateFactory() {
        if (sDelegate == null) {
            sDelegate = new com.ralsatec.channel.ultraglobal.Factory();
            sDelegate.setDelegateListener(new SdkListener());
        }
        return sDelegate;
    }
}
