/*
 * Common base for ad objects: it keeps the ad unit id, maps the WxObject lifecycle onto the
 * abstract createAd and destroy, and sends "load" events and "_error" events whose payload carries
 * errMsg and errCode.
 */
package org.egret.wx.ad;

import org.egret.wx.WxObject;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAd extends WxObject {
    private String adUnitId;

    public BaseAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public abstract void createAd();

    public abstract void destroy();

    /**
     * Creation is left to each subclass, which chooses which AdListener callback receives it.
     */
    @Override
    public void onCreate() {
        createAd();
    }

    @Override
    public void onDestroy() {
        destroy();
    }

    public final String getAdUnitId() {
        return adUnitId;
    }

    public final void sendLoad() {
        sendEvent("load", null);
    }

    public final void sendError(String errMsg, int errCode) {
        JSONObject data = new JSONObject();
        try {
            data.put("errMsg", errMsg);
            data.put("errCode", errCode);
        } catch (JSONException e) {}
        sendEvent("_error", data);
    }
}
