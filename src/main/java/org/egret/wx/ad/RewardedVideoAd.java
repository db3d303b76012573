/*
 * Rewarded video ad created from JSON carrying only adUnitId, through a factory, because the
 * constructor is private. createAd passes it to the game's AdListener through
 * onCreateRewardedVideoAd, or sends error 1008 when there is no ad module. "load" and "show"
 * events from the script reach an optional listener, and the ad module signals closing with
 * sendClose, which sends "close" along with whether the video was watched to the end. destroy is
 * empty.
 */
package org.egret.wx.ad;

import org.egret.wx.WxObject;
import org.json.JSONException;
import org.json.JSONObject;

public final class RewardedVideoAd extends BaseAd {
    public interface IEventListener {
        void onLoad(RewardedVideoAd rewardedVideoAd);
        void onShow(RewardedVideoAd rewardedVideoAd);
    }

    public static class Factory extends ObjectFactory {
        @Override
        public WxObject create(JSONObject data) {
            try {
                // Without adUnitId the JSONException is printed and the factory yields null.
                final String adUnitId = data.getString("adUnitId");
                return new RewardedVideoAd(adUnitId);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private IEventListener listener = null;

    private RewardedVideoAd(String adUnitId) {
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
     * The "close" payload holds the single isEnded flag; if building it fails, the trace is
     * printed and nothing is sent.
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
            listener.onCreateRewardedVideoAd(this);
        } else {
            sendError("没有广告模块", 1008);
        }
    }

    /**
     * Unknown event names fall through to false once both the base handler and this switch pass on
     * them.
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
