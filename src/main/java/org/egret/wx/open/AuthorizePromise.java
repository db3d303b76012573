/*
 * Carries an authorization request for a single scope to the game's open listener, which answers
 * with success or fail. With no listener the base class dispatch runs instead.
 */
package org.egret.wx.open;

import org.egret.wx.CoreVerifier;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizePromise extends CoreVerifier {

    public String scope;

    public void success() {
        resolve(null);
    }

    public void fail() {
        reject(null);
    }

    @Override
    public final void parseParams(JSONObject data) throws JSONException {
        // getString throws if "scope" is missing, so a request without a scope fails to parse.
        scope = data.getString("scope");
    }

    @Override
    public void dispatch() {
        OpenListener listener = getGame().getOpenListener();
        if (listener != null) {
            listener.onAuthorize(this);
        }
        else {
            super.dispatch();
        }
    }
}
