package com.ralsatec.global.loginstep;

/**
 * Steps are tracked by LoginStepRegistry, which ignores the declaration order.
 */
public enum LoginStep {
    //等待SDK协议
    PAGE_PROTOCOL,
    //打开登录后第一页
    START_LOGIN,
    //提示快捷登录
    SHOW_LOGIN_TIP;
}
