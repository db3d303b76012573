package org.egret.wx.open;

import org.egret.wx.CoreVerifier;

/**
 * Takes no parameters. The game's open listener settles the feedback button tap with success or
 * fail, and without a listener the base class dispatch runs instead.
 */
public final class FeedbackButtonTapPromise extends CoreVerifier {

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
            listener.onFeedbackButtonTap(this);
        }
        else {
            super.dispatch();
        }
    }
}
