package com.torsato.bean;

/**
 * The torsato form of the framework's RoleInfo.
 */
public class RoleInfo extends com.ralsatec.bean.RoleInfo {
}
