/*
 * Carries a user-info request to the game's open listener. parseParams reads whether credentials
 * are wanted and which language to use. The listener replies through one of two success overloads
 * or through fail. The class is not final: UserInfoButtonTapPromise reuses its parsing and replies
 * but routes to a different listener method.
 */
package org.egret.wx.open;

import org.egret.wx.CoreVerifier;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoPromise extends CoreVerifier {

    public boolean withCredentials;
    public String lang;

    public void success(UserInfo info, String rawData, String signature) {
        try {
            JSONObject res = new JSONObject();
            res.put("userInfo", info.toJson());
            res.put("rawData", rawData);
            res.put("signature", signature);
            super.resolve(res);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same payload as the three-argument form, plus encryptedData and iv. Both
     * overloads call toJson on info directly, so info must not be null.
     */
    public void success(UserInfo info, String rawData, String signature, String encryptedData, String iv) {
        try {
            JSONObject res = new JSONObject();
            res.put("userInfo", info.toJson());
            res.put("rawData", rawData);
            res.put("signature", signature);
            res.put("encryptedData", encryptedData);
            res.put("iv", iv);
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
        withCredentials = data.optBoolean("withCredentials");
        // lang defaults to "en" when absent, and withCredentials defaults to false, so this
        // parsing never throws.
        lang = data.optString("lang", "en");
    }

    @Override
    public void dispatch() {
        OpenListener listener = getGame().getOpenListener();
        if (listener != null) {
            listener.onGetUserInfo(this);
        }
        else {
            super.dispatch();
        }
    }
}
