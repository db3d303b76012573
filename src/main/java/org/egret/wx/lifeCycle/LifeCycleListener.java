/*
 * Declares two lifecycle callbacks: one when the main game canvas starts rendering and one on
 * exit.
 */
package org.egret.wx.lifeCycle;

public interface LifeCycleListener {
    /** 开始渲染主游戏画布 */
    void onStartRender();
    /** 退出小游戏 */
    void onExit();
}
