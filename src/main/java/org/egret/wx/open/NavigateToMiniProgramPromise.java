/*
 * Carries a request to open another mini program. parseParams reads the target app id, path, extra
 * data and environment version, and dispatch hands the promise to the game's open listener, which
 * settles it.
 */
package org.egret.wx.open;

import org.egret.wx.CoreVerifier;
import org.json.JSONException;
import org.json.JSONObject;

public final class NavigateToMiniProgramPromise extends CoreVerifier {

    public String appId;
    public String path;
    public String extraData;
    public String envVersion;

    public void success() {
        resolve(null);
    }

    public void fail() {
        reject(null);
    }

    @Override
    public final void parseParams(JSONObject data) throws JSONException {
        // appId is required, and getString throws without it; path and envVersion default to an
        // empty string.
        appId = data.getString("appId");
        path = data.optString("path");
        // extraData given as an object is kept as its JSON text; otherwise it is read as a string,
        // empty if absent.
        JSONObject exData = data.optJSONObject("extraData");
        if (exData != null) {
            extraData = exData.toString();
        }
        else {
            extraData = data.optString("extraData");
        }
        envVersion = data.optString("envVersion");
    }

    @Override
    public final void dispatch() {
        OpenListener listener = getGame().getOpenListener();
        if (listener != null) {
            listener.onNavigateToMiniProgram(this);
        }
        else {
            super.dispatch();
        }
    }
}
