/*
 * Robolectric tests that drive WXGame through StubScriptEngine, which plays the game's script:
 * they create native objects, send events in both directions, run promises, and check that each
 * request reaches the listener the app registered. Replies land in the engine's recorded events
 * and settlements. Recorder proxies stand in for the app's listener interfaces and log each call
 * by name. Each test gets a fresh activity, engine and game from setUp, so indexes such as
 * settlements.get(0) count from that test alone.
 */
package org.egret.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.egret.wx.ad.AdListener;
import org.egret.wx.ad.BannerAd;
import org.egret.wx.ad.InterstitialAd;
import org.egret.wx.ad.RewardedVideoAd;
import org.egret.wx.basic.UpdateListener;
import org.egret.wx.basic.UpdateManager;
import org.egret.wx.lifeCycle.LifeCycleListener;
import org.egret.wx.location.GetLocationPromise;
import org.egret.wx.location.LocationListener;
import org.egret.wx.open.AddCardPromise;
import org.egret.wx.open.LoginPromise;
import org.egret.wx.open.OpenListener;
import org.egret.wx.ui.ShowActionSheetPromise;
import org.egret.wx.ui.ShowLoadingPromise;
import org.egret.wx.ui.ShowModalPromise;
import org.egret.wx.ui.ShowToastPromise;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import testing.Recorder;

@RunWith(RobolectricTestRunner.class)
public class WXGameTest {
    private StubScriptEngine engine;
    private WXGame game;
    /**
     * ads logs calls on the AdListener given to WXGame. adEvents logs the ad objects' own event
     * listeners, so events from several ads share one ordered list.
     */
    private final Recorder ads = new Recorder();
    private final Recorder adEvents = new Recorder();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new StubScriptEngine();
        game = new WXGame(activity, engine);
        // Must be set before any create, send or call, since all of them go through engine.game;
        // while it is null they throw NullPointerException.
        engine.game = game;
    }

    /**
     * Checks that the latest event sent to the script has this name and returns it so its data can
     * be checked. If no event was sent yet, lastEvent gives null and this throws
     * NullPointerException.
     */
    private StubScriptEngine.Event eventNamed(String name) {
        StubScriptEngine.Event last = engine.lastEvent();
        assertEquals(name, last.name);
        return last;
    }

    @Test
    public void bannerAdEventsPassBothWays() throws Exception {
        game.setAdListener(ads.as(AdListener.class));
        BannerAd ad = (BannerAd) engine.create(new BannerAd.Factory(), "{\"adUnitId\":\"b1\",\"style\":{\"left\":1,\"top\":2,\"width\":300,\"height\":50}}");
        // The created ad is expected to be handed to the AdListener as the first argument of
        // onCreateBannerAd.
        assertSame(ad, ads.last("onCreateBannerAd")[0]);
        // Set after creation, so only later events reach adEvents.
        ad.setEventListener(adEvents.as(BannerAd.IEventListener.class));

        // The script-to-native direction: send returns true for event names the ad handles, and
        // false for "unknown", which is not passed to the listener.
        assertTrue(engine.send(ad, "show", null));
        // A style change of "left" to 5 is expected to reach the listener as onMove and to change
        // getLeft to 5.
        assertTrue(engine.send(ad, "style", "{\"prop\":\"left\",\"value\":5}"));
        // The native-to-script direction: sendLoad and setRealSize only produce events for the
        // script ("load", and "resize" with width 320); they add nothing to adEvents, as the list
        // checked below shows.
        ad.sendLoad();
        assertEquals("load", engine.lastEvent().name);
        ad.setRealSize(320, 50);
        assertEquals(320, eventNamed("resize").data.getInt("width"));
        assertTrue(engine.send(ad, "destroy", null));
        assertFalse(engine.send(ad, "unknown", null));

        assertEquals(Arrays.asList("onShow", "onMove", "onDestroy"), adEvents.calls);
        assertEquals(5, ad.getLeft());
    }

    @Test
    public void rewardedVideoAndInterstitialAdEventsPassBothWays() throws Exception {
        game.setAdListener(ads.as(AdListener.class));
        RewardedVideoAd video = (RewardedVideoAd) engine.create(new RewardedVideoAd.Factory(), "{\"adUnitId\":\"v1\"}");
        video.setEventListener(adEvents.as(RewardedVideoAd.IEventListener.class));
        InterstitialAd interstitial = (InterstitialAd) engine.create(new InterstitialAd.Factory(), "{\"adUnitId\":\"i1\"}");
        interstitial.setEventListener(adEvents.as(InterstitialAd.IEventListener.class));

        // Here the script's load and show arrive at the listener as onLoad and onShow.
        engine.send(video, "load", null);
        engine.send(video, "show", null);
        // sendClose goes to the script as "close", with isEnded carrying the argument.
        video.sendClose(true);
        assertTrue(eventNamed("close").data.getBoolean("isEnded"));
        engine.send(interstitial, "load", null);
        engine.send(interstitial, "show", null);
        interstitial.sendClose(false);
        assertFalse(eventNamed("close").data.getBoolean("isEnded"));

        // Only the two creation calls reach the AdListener, in creation order.
        assertEquals(Arrays.asList("onCreateRewardedVideoAd", "onCreateInterstitialAd"), ads.calls);
        assertEquals(Arrays.asList("onLoad", "onShow", "onLoad", "onShow"), adEvents.calls);
        // Both ads share adEvents, so the first argument of each onLoad tells them apart: the
        // video first, then the interstitial.
        assertEquals(Arrays.asList(video, interstitial), adEvents.all("onLoad", 0));
    }

    @Test
    public void withoutAnAdListenerTheScriptGetsError1008() throws Exception {
        // No AdListener is set, so creation is expected to send the script an "_error" event with
        // errCode 1008.
        engine.create(new RewardedVideoAd.Factory(), "{\"adUnitId\":\"v1\"}");

        assertEquals(1008, eventNamed("_error").data.getInt("errCode"));
        // A BannerAd create without a listener is expected to return null.
        assertNull(engine.create(new BannerAd.Factory(), "{\"adUnitId\":\"b1\"}"));
    }

    @Test
    public void updateManagerReachesItsListenerAndTheScript() throws Exception {
        Recorder updates = new Recorder();
        game.setUpdateListener(updates.as(UpdateListener.class));
        UpdateManager manager = (UpdateManager) engine.create(new UpdateManager.Factory(), "{}");
        assertSame(manager, updates.last("onCreateUpdateManager")[0]);
        Recorder applied = new Recorder();
        manager.setEventListener(applied.as(UpdateManager.IEventListener.class));

        // Each send method becomes a script event: "check" carrying hasUpdate, then "ready", then
        // "failed".
        manager.sendCheckForUpdate(true);
        assertTrue(eventNamed("check").data.getBoolean("hasUpdate"));
        manager.sendUpdateReady();
        eventNamed("ready");
        manager.sendUpdateFailed();
        eventNamed("failed");
        engine.send(manager, "apply", null);

        // Only the script's "apply" reaches the listener, as onApplyUpdate.
        assertEquals(Arrays.asList("onApplyUpdate"), applied.calls);
    }

    @Test
    public void openPlatformRequestsSettleThroughTheOpenListener() throws Exception {
        // Without an OpenListener, login is expected to be rejected at once, so call returns that
        // settlement with resolved false.
        assertFalse(engine.call(new LoginPromise(), "{}").resolved);

        Recorder open = new Recorder();
        game.setOpenListener(open.as(OpenListener.class));
        LoginPromise login = new LoginPromise();
        // With a listener the promise stays pending, so call returns null because no settlement
        // was added; timeout is still read from the params.
        assertNull(engine.call(login, "{\"timeout\":5000}"));
        assertEquals(5000, login.timeout);
        ((LoginPromise) open.last("onLogin")[0]).success("abc");
        StubScriptEngine.Settlement settled = engine.settlements.get(engine.settlements.size() - 1);
        assertTrue(settled.resolved);
        assertEquals("abc", settled.result.getString("code"));

        // This card list is expected to be rejected before it reaches the listener: the promise
        // settles unresolved and onAddCard is never called.
        StubScriptEngine.Settlement badCard = engine.call(new AddCardPromise(), "{\"cardList\":[{\"cardExt\":\"x\"}]}");
        assertFalse(badCard.resolved);
        assertFalse(open.calls.contains("onAddCard"));
    }

    @Test
    public void getLocationSettlesThroughTheLocationListener() throws Exception {
        Recorder location = new Recorder();
        game.setLocationListener(location.as(LocationListener.class));
        engine.call(new GetLocationPromise(), "{\"type\":\"wgs84\"}");
        GetLocationPromise promise = (GetLocationPromise) location.last("onGetLocation")[0];
        GetLocationPromise.Result result = new GetLocationPromise.Result();
        // 31.5 is exact in a float, so the double read back below matches within the tolerance.
        result.latitude = 31.5f;

        promise.success(result);

        assertEquals("wgs84", promise.type);
        assertEquals(31.5, engine.settlements.get(0).result.getDouble("latitude"), 0.001);
    }

    @Test
    public void nativeUiAnswersToastLoadingModalAndActionSheet() throws Exception {
        // Toast and loading resolve at once with no listener; the toast text is read through
        // ShadowToast.
        assertTrue(engine.call(new ShowToastPromise(), "{\"title\":\"Saved\"}").resolved);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        assertTrue(engine.call(new ShowLoadingPromise(), "{\"title\":\"Wait\",\"mask\":true}").resolved);
        // The loading view is expected to be the first child of the root frame layout, and
        // visible.
        assertEquals(View.VISIBLE, game.getRootFrameLayout().getChildAt(0).getVisibility());

        // A modal stays pending until the user answers, so call returns null.
        assertNull(engine.call(new ShowModalPromise(), "{\"title\":\"Quit?\",\"content\":\"Sure\"}"));
        AlertDialog modal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, modal.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        modal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted to the main looper before the settlement is read.
        ShadowLooper.idleMainLooper();
        StubScriptEngine.Settlement confirmed = engine.settlements.get(engine.settlements.size() - 1);
        assertTrue(confirmed.result.getBoolean("confirm"));
        assertFalse(confirmed.result.getBoolean("cancel"));
        // showCancel false is expected to hide the negative button, and cancelling the dialog
        // rejects the promise.
        engine.call(new ShowModalPromise(), "{\"title\":\"Note\",\"content\":\"Saved\",\"showCancel\":false}");
        AlertDialog noCancel = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, noCancel.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        noCancel.cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(engine.settlements.get(engine.settlements.size() - 1).resolved);

        engine.call(new ShowActionSheetPromise(), "{\"itemList\":[\"a\",\"b\"]}");
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is "b"; the settlement reports tapIndex 1.
        shadowOf(sheet).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, engine.settlements.get(engine.settlements.size() - 1).result.getInt("tapIndex"));
        // Without an itemList the action sheet is expected to be rejected at once.
        assertFalse(engine.call(new ShowActionSheetPromise(), "{}").resolved);
    }

    @Test
    public void lifeCycleNoticesReachTheLifeCycleListener() {
        Recorder lifeCycle = new Recorder();
        game.setLifeCycleListener(lifeCycle.as(LifeCycleListener.class));

        // Both notices are passed on to the listener in the order they are made.
        game.onStartRender();
        game.onExit();

        assertEquals(Arrays.asList("onStartRender", "onExit"), lifeCycle.calls);
    }
}
