package com.ralsatec.listener;

import android.os.Bundle;

/**
 * The results of extend calls.
 */
public interface IExtendListener {
    void onSuc(int type, Bundle extraData);

    void onFail(int type, String msg);
}
