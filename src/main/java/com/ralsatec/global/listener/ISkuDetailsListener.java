package com.ralsatec.global.listener;

import com.ralsatec.global.bean.SkuDetailBean;

import java.util.List;

/** Receives the store details of the game's products. */
public interface ISkuDetailsListener {
    void onSuccess(List<SkuDetailBean> skuDetails);

    void onFailed(String msg);
}
