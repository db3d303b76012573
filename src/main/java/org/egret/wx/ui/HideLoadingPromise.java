/*
 * Passes a hide-loading request to the game's UIListener, or to the base class dispatch when none
 * is set; success() resolves with null.
 */
package org.egret.wx.ui;

import org.egret.wx.CoreVerifier;

public final class HideLoadingPromise extends CoreVerifier {

    public void success() {
        resolve(null);
    }

    @Override
    public void dispatch() {
        UIListener listener = getGame().getUIListener();
        if (listener != null) {
            listener.onHideLoading(this);
        }
        else {
            super.dispatch();
        }
    }
}
