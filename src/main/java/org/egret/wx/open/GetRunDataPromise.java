/*
 * Lets the game's open listener answer a run-data request with an encrypted payload and its iv, or
 * fail it. With no listener the base class dispatch runs.
 */
package org.egret.wx.open;

import org.egret.wx.CoreVerifier;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetRunDataPromise extends CoreVerifier {

    /**
     * Both strings go into the payload as given. A null value leaves that key out, because
     * org.json put with null removes the key.
     */
    public void success(String encryptedData, String iv) {
        try {
            JSONObject res = new JSONObject();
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
    public void dispatch() {
        OpenListener listener = getGame().getOpenListener();
        if (listener != null) {
            listener.onGetRunData(this);
        }
        else {
            super.dispatch();
        }
    }
}
