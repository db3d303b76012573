/*
 * Base for native objects. WXGame.createObject sets game and calls onCreate. Events from the
 * script arrive through handleEvent, and sendEvent goes out through the game's ScriptBridge.
 */
package org.egret.wx;

import org.json.JSONObject;

/**
 * Native half of an object the game's script creates through WXGame.createObject. Events pass both
 * ways: sendEvent to the script side, handleEvent from it.
 */
public abstract class WxObject {
    WXGame game;

    public final WXGame getGame() {
        return game;
    }

    /**
     * Sends an event to this object's script side.
     */
    public final void sendEvent(String name, JSONObject data) {
        game.bridge.onEvent(this, name, data);
    }

    /**
     * Returns whether the event was handled; "destroy" is handled here.
     */
    public boolean handleEvent(String name, JSONObject data) {
        // An override that skips this base call never reaches onDestroy.
        if ("destroy".equals(name)) {
            onDestroy();
            return true;
        }
        return false;
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public abstract static class ObjectFactory {
        /**
         * Returning null signals bad params; createObject then skips onCreate and returns null.
         */
        public abstract WxObject create(JSONObject data);
    }
}
