/*
 * Seven callbacks, one for each UI promise type. Each promise's dispatch calls the matching method
 * here when the game has a listener set.
 */
package org.egret.wx.ui;

/**
 * Native UI requests from the game; NativeUiListener is the default. Each receives its promise and
 * settles it.
 */
public interface UIListener {
    void onShowToast(ShowToastPromise promise);
    void onHideToast(HideToastPromise promise);
    void onShowLoading(ShowLoadingPromise promise);
    void onHideLoading(HideLoadingPromise promise);
    void onShowModal(ShowModalPromise promise);
    void onShowActionSheet(ShowActionSheetPromise promise);
    void onSetMenuStyle(SetMenuStylePromise promise);
}
