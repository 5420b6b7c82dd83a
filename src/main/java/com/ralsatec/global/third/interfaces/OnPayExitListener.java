package com.ralsatec.global.third.interfaces;

/**
 * The choice made on the pay cancel tip: go on paying, or leave.
 */
public interface OnPayExitListener {
    void onPayContinue();

    void onPayExit();
}
