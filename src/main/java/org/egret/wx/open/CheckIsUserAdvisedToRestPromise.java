/*
 * Passes the time already played today to the game's open listener. The listener replies with a
 * boolean result through success, or fails the promise; with no listener the base class dispatch
 * runs.
 */
package org.egret.wx.open;

import org.egret.wx.CoreVerifier;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckIsUserAdvisedToRestPromise extends CoreVerifier {

    public long todayPlayedTime;

    public void success(boolean result) {
        try {
            JSONObject res = new JSONObject();
            res.put("result", result);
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
    public final void parseParams(JSONObject data) throws JSONException {
        // getLong throws when "todayPlayedTime" is missing or cannot be read as a number, so that
        // key is required.
        todayPlayedTime = data.getLong("todayPlayedTime");
    }

    @Override
    public void dispatch() {
        OpenListener listener = getGame().getOpenListener();
        if (listener != null) {
            listener.onCheckIsUserAdvisedToRest(this);
        }
        else {
            super.dispatch();
        }
    }
}
