package com.ralsatec.global.third.interfaces;

import com.ralsatec.global.third.ThirdChannel;

/**
 * A pay screen's listener: the pay outcome, plus the user's choice to go on paying after a cancel.
 */
public interface OnPayResultListener extends OnPayListener {
    void onPayContinue(ThirdChannel channel);
}
