package com.torsato.bean;

/**
 * The torsato form of the framework's UserInfo.
 */
public class UserInfo extends com.ralsatec.bean.UserInfo {
}
