/*
 * Reuses GetUserInfoPromise's parsing and replies, but dispatches to onUserInfoButtonTap instead
 * of onGetUserInfo.
 */
package org.egret.wx.open;

public final class UserInfoButtonTapPromise extends GetUserInfoPromise {

    @Override
    public final void dispatch() {
        OpenListener listener = getGame().getOpenListener();
        if (listener != null) {
            listener.onUserInfoButtonTap(this);
        }
        else {
            super.dispatch();
        }
    }
}
