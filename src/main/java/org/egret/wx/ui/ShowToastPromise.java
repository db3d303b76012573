/*
 * Carries a toast request whose only parameter is title. dispatch hands it to the game's
 * UIListener when one is set, and otherwise to the base class dispatch. success() resolves with
 * null.
 */
package org.egret.wx.ui;

import org.egret.wx.CoreVerifier;
import org.json.JSONObject;

public final class ShowToastPromise extends CoreVerifier {

    public String title;

    public void success() {
        resolve(null);
    }

    @Override
    public final void parseParams(JSONObject data) {
        // A missing title becomes "".
        title = data.optString("title");
    }

    @Override
    public void dispatch() {
        UIListener listener = getGame().getUIListener();
        if (listener != null) {
            listener.onShowToast(this);
        }
        else {
            super.dispatch();
        }
    }
}
