/*
 * A single callback that receives an UpdateManager instance.
 */
package org.egret.wx.basic;

/**
 * Set on the game to back the update manager.
 */
public interface UpdateListener {
    void onCreateUpdateManager(UpdateManager updateManager);
}
