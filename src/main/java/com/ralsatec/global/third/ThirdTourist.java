/*
 * Guest login builds a request from a per-game suid and an optional cpUid and hands it with the
 * listener to AccountApi.touristLogin, which makes the call and reports the result.
 */
package com.ralsatec.global.third;

import android.app.Activity;
import android.text.TextUtils;

import com.ralsatec.global.Config;
import com.ralsatec.global.SDKManager;
import com.ralsatec.global.net.AccountApi;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.third.interfaces.OnLoginListener;
import com.ralsatec.global.utils.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

public class ThirdTourist extends BaseThird {

    public ThirdTourist(Activity mActivity) {
        super(mActivity);
    }

    @Override
    public void init(Map<String, Object> params) {

    }

    @Override
    public boolean isSessionValid() {
        return false;
    }

    @Override
    public ThirdChannel getChannel() {
        return ThirdChannel.TOURIST;
    }

    @Override
    public void login(OnLoginListener listener) {
        String gameId = Global.getInstance().getGameId();
        // The suid is looked up per game id, so different games on one device can send different
        // values.
        String suid=  ConfigUtil.getSuid(mActivity,gameId);

        Map<String, Object> params = new HashMap<>();
        params.put("suid",suid);
        Config config=SDKManager.getConfig();
        // cpUid is added only when SDK config exists and its cpUid is non-empty; otherwise the
        // request carries the suid alone.
        if(config!=null && !TextUtils.isEmpty(config.getCpUid())){
            params.put("cpUid",config.getCpUid());
        }

        AccountApi.getInstance().touristLogin(getActivity(), params,listener);

    }
}
