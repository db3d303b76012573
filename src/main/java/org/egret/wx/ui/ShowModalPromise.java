/*
 * Carries a modal dialog request. parseParams fills five fields, each with a default, and dispatch
 * passes the promise to the game's UIListener, or to the base class dispatch when none is set. The
 * listener reports the outcome through success(confirm, cancel), which resolves with both flags in
 * one JSON object.
 */
package org.egret.wx.ui;

import org.egret.wx.CoreVerifier;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShowModalPromise extends CoreVerifier {

    public String title;
    public String content;
    public boolean showCancel;
    public String confirmText;
    public String cancelText;

    /**
     * Resolves with {"confirm": confirm, "cancel": cancel}.
     */
    public void success(boolean confirm, boolean cancel) {
        try {
            JSONObject res = new JSONObject();
            res.put("confirm", confirm);
            res.put("cancel", cancel);
            resolve(res);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void parseParams(JSONObject data) {
        // All optional: a cancel button shows unless showCancel is false.
        title = data.optString("title");
        // A missing title or content is read as the empty string.
        content = data.optString("content");
        showCancel = data.optBoolean("showCancel", true);
        // When the keys are absent, both button labels fall back to the fixed default strings
        // given here.
        confirmText = data.optString("confirmText", "确定");
        cancelText = data.optString("cancelText", "取消");
    }

    @Override
    public void dispatch() {
        UIListener listener = getGame().getUIListener();
        if (listener != null) {
            listener.onShowModal(this);
        }
        else {
            super.dispatch();
        }
    }
}
