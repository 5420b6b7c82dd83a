/*
 * Adapts a torsato channel factory to the framework's IFactoryBase. The SDK and lifecycle objects
 * pass through unchanged, since the torsato interfaces extend the framework ones. User and pay
 * calls go through wrappers that turn framework RoleInfo and OrderInfo into torsato beans before
 * calling the channel.
 */
package com.torsato.compat.adapter;

import android.app.Activity;

import com.ralsatec.base.IFactoryBase;
import com.ralsatec.base.ILifecycleBase;
import com.ralsatec.base.IPayBase;
import com.ralsatec.base.ISdkBase;
import com.ralsatec.base.IUserBase;
import com.ralsatec.bean.OrderInfo;
import com.ralsatec.bean.RoleInfo;

/**
 * Lets the framework drive a torsato channel: the beans it hands on become torsato beans.
 */
public class ChannelApiAdapter implements IFactoryBase {
    private final com.torsato.base.IFactoryBase factory;

    public ChannelApiAdapter(com.torsato.base.IFactoryBase factory) {
        this.factory = factory;
    }

    @Override
    public ISdkBase getSdk() {
        // Returned directly, because the torsato ISdkBase already is a framework ISdkBase.
        return factory.getSdk();
    }

    @Override
    public IUserBase getUser() {
        // The channel's user object is fetched once per getUser call and shared by all of the
        // wrapper's methods.
        final com.torsato.base.IUserBase user = factory.getUser();
        return new IUserBase() {
            @Override
            public void login(Activity activity) {
                user.login(activity);
            }

            @Override
            public void logout(Activity activity) {
                user.logout(activity);
            }

            @Override
            public void submitRoleInfo(Activity activity, RoleInfo roleInfo, int type) {
                user.submitRoleInfo(activity, toTorsato(roleInfo), type);
            }

            @Override
            public String getChannelLoginParams() {
                return user.getChannelLoginParams();
            }
        };
    }

    @Override
    public IPayBase getPay() {
        // As in getUser, the pay object is fetched once, and each pay call converts both beans
        // first.
        final com.torsato.base.IPayBase pay = factory.getPay();
        return new IPayBase() {
            @Override
            public void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo) {
                pay.pay(activity, toTorsato(orderInfo), toTorsato(roleInfo));
            }

            @Override
            public String getChannelPayParams() {
                return pay.getChannelPayParams();
            }
        };
    }

    @Override
    public ILifecycleBase getLifecycle() {
        return factory.getLifecycle();
    }

    /**
     * A null role or one that is already a torsato RoleInfo passes through unchanged. Any other
     * role is copied field by field into a new torsato RoleInfo, so fields other than the six
     * copied here are not carried over.
     */
    private static com.torsato.bean.RoleInfo toTorsato(RoleInfo role) {
        if (role == null || role instanceof com.torsato.bean.RoleInfo) {
            return (com.torsato.bean.RoleInfo) role;
        }
        com.torsato.bean.RoleInfo copy = new com.torsato.bean.RoleInfo();
        copy.setRoleId(role.getRoleId());
        copy.setRoleName(role.getRoleName());
        copy.setRoleLevel(role.getRoleLevel());
        copy.setVipLevel(role.getVipLevel());
        copy.setServerId(role.getServerId());
        copy.setServerName(role.getServerName());
        return copy;
    }

    /**
     * Orders follow the same rule: null or torsato instances pass through, and any other order has
     * the seven listed fields copied into a new torsato OrderInfo.
     */
    private static com.torsato.bean.OrderInfo toTorsato(OrderInfo order) {
        if (order == null || order instanceof com.torsato.bean.OrderInfo) {
            return (com.torsato.bean.OrderInfo) order;
        }
        com.torsato.bean.OrderInfo copy = new com.torsato.bean.OrderInfo();
        copy.setSdkOrderId(order.getSdkOrderId());
        copy.setCpOrderId(order.getCpOrderId());
        copy.setGoodsId(order.getGoodsId());
        copy.setGoodsName(order.getGoodsName());
        copy.setExtraParams(order.getExtraParams());
        copy.setCallbackUrl(order.getCallbackUrl());
        copy.setAmount(order.getAmount());
        return copy;
    }
}
