/*
 * Channel pay calls: start a payment for an order and role, and give the channel's pay parameters.
 */
package com.torsato.base;

import android.app.Activity;

import com.torsato.bean.OrderInfo;
import com.torsato.bean.RoleInfo;

/**
 * A torsato channel's pay calls.
 */
public interface IPayBase {
    void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo);

    String getChannelPayParams();
}
