/*
 * Base for promises. WXGame.runPromise sets game, then calls parseParams and dispatch, which
 * subclasses override. resolve and reject send the outcome to the game's ScriptBridge.
 */
package org.egret.wx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native half of a script call that the game answers later: WXGame.runPromise parses its params
 * and dispatches it, and the listener that takes it settles it.
 */
public abstract class CoreVerifier {
    /**
     * Package-private and set by runPromise before any hook runs; resolve and reject need it.
     */
    WXGame game;

    public final WXGame getGame() {
        return game;
    }

    public void parseParams(JSONObject data) throws JSONException {
    }

    /**
     * Called when no listener takes the request: it is rejected.
     */
    public void dispatch() {
        reject(null);
    }

    public void resolve(JSONObject result) {
        game.bridge.onSettled(this, true, result);
    }

    public void reject(JSONObject result) {
        game.bridge.onSettled(this, false, result);
    }
}
