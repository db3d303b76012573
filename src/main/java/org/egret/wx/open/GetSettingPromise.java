/*
 * Asks the game's open listener for the current authorization settings. The listener replies with
 * an AuthSetting, which success wraps under "authSetting", or it fails the request.
 */
package org.egret.wx.open;

import org.egret.wx.CoreVerifier;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetSettingPromise extends CoreVerifier {

    public void success(AuthSetting info) {
        try {
            JSONObject res = new JSONObject();
            // info must not be null, because toJson is called on it directly.
            res.put("authSetting", info.toJson());
            super.resolve(res);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void fail() {
        reject(null);
    }

    @Override
    public void dispatch() {
        OpenListener listener = getGame().getOpenListener();
        if (listener != null) {
            listener.onGetSetting(this);
        }
        else {
            super.dispatch();
        }
    }
}
