/*
 * Receives the open-platform promises, one method per promise type. Each promise class in this
 * package calls its matching method from dispatch when the game has an open listener. The promise
 * is then settled through its own success or fail methods.
 */
package org.egret.wx.open;

public interface OpenListener {
    void onNavigateToMiniProgram(NavigateToMiniProgramPromise promise);
    void onGetUserInfo(GetUserInfoPromise promise);
    /**
     * UserInfoButtonTapPromise arrives here, not at onGetUserInfo, even though it carries the same
     * parameters and replies.
     */
    void onUserInfoButtonTap(UserInfoButtonTapPromise promise);
    void onLogin(LoginPromise promise);
    void onCheckSession(CheckSessionPromise promise);
    void onAuthorize(AuthorizePromise promise);
    void onCheckIsUserAdvisedToRest(CheckIsUserAdvisedToRestPromise promise);
    void onFeedbackButtonTap(FeedbackButtonTapPromise promise);
    void onOpenSetting(OpenSettingPromise promise);
    void onGetSetting(GetSettingPromise promise);
    void onOpenSettingButtonTap(OpenSettingButtonTapPromise promise);
    void onGameClubButtonTap(GameClubButtonTapPromise promise);
    void onOpenCustomerServiceConversation(OpenCustomerServiceConversationPromise promise);
    void onGetRunData(GetRunDataPromise promise);
    void onOpenCard(OpenCardPromise promise);
    void onAddCard(AddCardPromise promise);
}
