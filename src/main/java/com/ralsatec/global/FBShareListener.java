package com.ralsatec.global;

/** Told whether a Facebook share went through. */
public interface FBShareListener {
    void onShareCallBack(boolean isSuccess);
}
