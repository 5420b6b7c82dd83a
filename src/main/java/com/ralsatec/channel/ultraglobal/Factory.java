/*
 * Gives the framework this channel's implementations. Each getter returns the process-wide
 * singleton of Sdk, User, Pay or Lifecycle, and setDelegateListener installs the caller's listener
 * as the SdkListener singleton's delegate.
 */
package com.ralsatec.channel.ultraglobal;

import com.ralsatec.base.IFactoryBase;
import com.ralsatec.base.ILifecycleBase;
import com.ralsatec.base.IPayBase;
import com.ralsatec.base.ISdkBase;
import com.ralsatec.base.ISdkListener;
import com.ralsatec.base.IUserBase;
import com.ralsatec.base.SdkListener;

public class Factory implements IFactoryBase {
	public void setDelegateListener(ISdkListener listener) {
		SdkListener.getInstance().setDelegate(listener);
	}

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
	
}
