/*
 * A channel's pay entry and the pay params it hands over as one string.
 */
package com.ralsatec.base;

import android.app.Activity;

import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;

/**
 * A channel's pay calls.
 */
public interface IPayBase {
    void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo);

    String getChannelPayParams();
}
