/*
 * Takes no parameters. The game's open listener answers the session check with success or fail,
 * and the base class dispatch runs when no listener is set.
 */
package org.egret.wx.open;

import org.egret.wx.CoreVerifier;

public final class CheckSessionPromise extends CoreVerifier {

    public void success() {
        resolve(null);
    }

    public void fail() {
        reject(null);
    }

    @Override
    public void dispatch() {
        OpenListener listener = getGame().getOpenListener();
        if (listener != null) {
            listener.onCheckSession(this);
        }
        else {
            super.dispatch();
        }
    }
}
