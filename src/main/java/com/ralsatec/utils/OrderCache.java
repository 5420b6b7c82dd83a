package com.ralsatec.utils;

import com.ralsatec.bean.RoleInfo;

/**
 * Keeps the role that placed an order among the cached roles.
 */
public class OrderCache {
    public static void saveRole(RoleInfo role) {
        RoleManager.getInstance().saveRole(role);
    }
}
