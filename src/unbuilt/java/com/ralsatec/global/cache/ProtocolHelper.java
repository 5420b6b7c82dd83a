package com.ralsatec.global.cache;

import android.app.Activity;
import android.content.Context;

import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.domain.LoginResult;
import com.ralsatec.global.domain.ProtocolResult;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.listener.IProtocolListener;
import com.ralsatec.global.net.ResultCallbackBase;
import com.ralsatec.global.ui.dialog.ProtocolNewDialog;
import com.ralsatec.global.ui.dialog.manger.DialogStack;
import com.ralsatec.global.web.JsonHelper;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The game's access to the agreements: loadProtocolList fetches them from the backend (the answer's
 * JSON, with its "agr" list), showProtocolDialog shows such an answer in the consent dialog.
 */
public final class ProtocolHelper {
    private ProtocolHelper() {
    }

    public static void loadProtocolList(Context context, final IProtocolListener listener) {
        TrackDataBuilder.track(context, UrlConfig.ApiEndpoint.EMAIL_REGISTER_AGREEMENT.getFullUrl(), new HashMap<>(),
                new ResultCallbackBase<ProtocolResult>(ProtocolResult.class) {
                    @Override
                    public void onSuccess(ProtocolResult result, boolean fromCache) {
                        listener.onResult(result.getJsonStr());
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        listener.onFailed(msg);
                    }
                });
    }

    /** Shows the agreements of a loadProtocolList answer; false when it holds none. */
    public static boolean showProtocolDialog(Activity activity, String protocolJson) {
        JSONObject json = JsonHelper.parseObject(protocolJson);
        if (json == null) {
            return false;
        }
        ProtocolResult protocolResult = ProtocolResult.parseJson(json.optJSONArray("agr"));
        if (!protocolResult.showRegisterProtocol()) {
            return false;
        }
        LoginResult loginResult = Global.getInstance().getLoginResult();
        protocolResult.setAccessToken(loginResult == null ? null : loginResult.getAccessToken());
        DialogStack.showDialogWithData(activity, ProtocolNewDialog.class, DialogStack.createParams()
                .add("key_overlay", true)
                .add("protocol_items", protocolResult));
        return true;
    }
}
