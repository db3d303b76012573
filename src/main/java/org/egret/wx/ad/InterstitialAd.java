/*
 * Interstitial ad created from JSON that needs only adUnitId. createAd gives it to the game's
 * AdListener through onCreateInterstitialAd, or sends error 1008 when no ad module is set.
 * Incoming "load" and "show" events are passed to an optional listener, and the ad module reports
 * the ad closing through sendClose, which sends a "close" event carrying isEnded. destroy does
 * nothing here.
 */
package org.egret.wx.ad;

import org.egret.wx.WxObject;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAd extends BaseAd {
    public interface IEventListener {
        void onLoad(InterstitialAd interstitialAd);
        void onShow(InterstitialAd interstitialAd);
    }

    public static class Factory extends ObjectFactory {
        @Override
        public WxObject create(JSONObject data) {
            try {
                // A missing or non-string adUnitId makes getString throw; the factory then prints
                // the trace and returns null instead of an ad.
                final String adUnitId = data.getString("adUnitId");
                return new InterstitialAd(adUnitId);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private IEventListener listener = null;

    public InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    private void notifyLoad() {
        if (listener != null) {
            listener.onLoad(this);
        }
    }

    private void notifyShow() {
        if (listener != null) {
            listener.onShow(this);
        }
    }

    public final void setEventListener(IEventListener listener) {
        this.listener = listener;
    }

    /**
     * isEnded is sent as given, so the ad module decides whether the ad ran to its end; a JSON
     * failure is printed and no event is sent.
     */
    public final void sendClose(boolean isEnded) {
        try {
            final JSONObject data = new JSONObject();
            data.put("isEnded", isEnded);
            sendEvent("close", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void createAd() {
        final AdListener listener = getGame().getAdListener();
        if (listener != null) {
            listener.onCreateInterstitialAd(this);
        } else {
            sendError("没有广告模块", 1008);
        }
    }

    /**
     * Only "load" and "show" are handled here after the base class declines; any other name
     * returns false.
     */
    @Override
    public final boolean handleEvent(String name, JSONObject data) {
        if (super.handleEvent(name, data)) {
            return true;
        } else {
            switch (name) {
                case "load":
                    notifyLoad();
                    return true;
                case "show":
                    notifyShow();
                    return true;
            }
            return false;
        }
    }

    @Override
    public void destroy() { }
}
