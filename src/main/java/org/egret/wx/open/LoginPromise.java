/*
 * Passes a login request and its timeout to the game's open listener. The listener replies with a
 * login code through success or fails; with no listener the base class dispatch runs.
 */
package org.egret.wx.open;

import org.egret.wx.CoreVerifier;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginPromise extends CoreVerifier {

    public long timeout;

    public void success(String code) {
        try {
            JSONObject res = new JSONObject();
            res.put("code", code);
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
    public final void parseParams(JSONObject data) {
        // 0 when "timeout" is absent. The value is only stored; no timing is applied in this
        // class.
        timeout = data.optLong("timeout");
    }

    @Override
    public void dispatch() {
        OpenListener listener = getGame().getOpenListener();
        if (listener != null) {
            listener.onLogin(this);
        }
        else {
            super.dispatch();
        }
    }
}
