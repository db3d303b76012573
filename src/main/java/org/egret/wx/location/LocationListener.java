/*
 * A single callback that is handed a GetLocationPromise to answer.
 */
package org.egret.wx.location;

/**
 * Set on the game to answer location requests.
 */
public interface LocationListener {
    void onGetLocation(GetLocationPromise promise);
}
