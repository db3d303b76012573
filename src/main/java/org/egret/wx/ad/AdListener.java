/*
 * Callbacks through which each ad kind hands its newly created ad to the host's ad module.
 */
package org.egret.wx.ad;

public interface AdListener {
    void onCreateRewardedVideoAd(RewardedVideoAd rewardedVideoAd);
    void onCreateBannerAd(BannerAd bannerAd);
    void onCreateInterstitialAd(InterstitialAd interstitialAd);
}
