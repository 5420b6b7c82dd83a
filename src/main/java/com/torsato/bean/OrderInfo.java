package com.torsato.bean;

/**
 * The torsato form of the framework's OrderInfo.
 */
public class OrderInfo extends com.ralsatec.bean.OrderInfo {
}
