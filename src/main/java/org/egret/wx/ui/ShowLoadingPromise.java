/*
 * Carries a loading-indicator request. parseParams reads title and mask, and dispatch hands the
 * promise to the game's UIListener, or to the base class dispatch when none is set. success()
 * resolves with null.
 */
package org.egret.wx.ui;

import org.egret.wx.CoreVerifier;
import org.json.JSONObject;

public final class ShowLoadingPromise extends CoreVerifier {

    public String title;
    public boolean mask;

    public void success() {
        resolve(null);
    }

    @Override
    public final void parseParams(JSONObject data) {
        // Both are optional: a missing title becomes "" and a missing mask false.
        title = data.optString("title");
        mask = data.optBoolean("mask");
    }

    @Override
    public void dispatch() {
        UIListener listener = getGame().getUIListener();
        if (listener != null) {
            listener.onShowLoading(this);
        }
        else {
            super.dispatch();
        }
    }
}
