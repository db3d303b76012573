/*
 * Connects the game's update flow to the script side. On creation the manager hands itself to the
 * game's update listener, which reports the check result, a failure or readiness back through
 * sendEvent. An incoming "apply" event is forwarded to whichever IEventListener was registered.
 * Instances come only from Factory, because the constructor is private.
 */
package org.egret.wx.basic;

import android.util.Log;

import org.egret.wx.WxObject;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager extends WxObject {

    /**
     * Stays null until setEventListener is called. An "apply" event that arrives before then is
     * still reported as handled but does nothing.
     */
    private IEventListener eventListener = null;

    private UpdateManager() {}

    private void applyUpdate() {
        if (this.eventListener != null) {
            this.eventListener.onApplyUpdate(this);
        }
    }

    @Override
    public void onCreate() {
        // With no update listener the manager is not handed to anyone here, and only an error is
        // logged.
        UpdateListener listener = getGame().getUpdateListener();
        if (listener != null) {
            listener.onCreateUpdateManager(this);
        }
        else {
            Log.e("WXGame", "未找到更新监听器");
        }
    }

    @Override
    public void onDestroy() {

    }

    public final void setEventListener(IEventListener listener) {
        this.eventListener = listener;
    }

    public final void sendCheckForUpdate(boolean hasUpdate) {
        try {
            JSONObject res = new JSONObject();
            res.put("hasUpdate", hasUpdate);
            sendEvent("check", res);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void sendUpdateFailed() {
        sendEvent("failed", null);
    }

    public final void sendUpdateReady() {
        sendEvent("ready", null);
    }

    @Override
    public final boolean handleEvent(String name, JSONObject data) {
        // The base class gets the first chance at every event. Only names it does not consume
        // reach the switch, and unknown names return false.
        if (super.handleEvent(name, data)) {
            return true;
        }

        switch (name) {
            case "apply":
                applyUpdate();
                return true;
        }

        return false;
    }

    public static class Factory extends WxObject.ObjectFactory {
        @Override
        public final WxObject create(JSONObject params) {
            return new UpdateManager();
        }
    }

    public interface IEventListener {
        void onApplyUpdate(UpdateManager mgr);
    }
}
