/*
 * Connects a host Activity to the script engine. The constructor replaces the Activity's content
 * with a new FrameLayout and installs a NativeUiListener; the host can replace that and set the
 * other listeners through setters. Objects and promises the engine asks for get this game assigned
 * before their own hooks run, so their sendEvent, resolve and reject can reach the ScriptBridge.
 * Life-cycle notices go to the life-cycle listener if one is set and are dropped otherwise.
 */
package org.egret.wx;

import android.app.Activity;
import android.widget.FrameLayout;

import org.egret.wx.ad.AdListener;
import org.egret.wx.basic.UpdateListener;
import org.egret.wx.lifeCycle.LifeCycleListener;
import org.egret.wx.location.LocationListener;
import org.egret.wx.nativeui.NativeUiListener;
import org.egret.wx.open.OpenListener;
import org.egret.wx.ui.UIListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game as its native half sees it. The host creates it with its Activity and sets the
 * listeners; the script engine calls createObject, sendEventToObject, runPromise and the life-cycle
 * notices, and hears back through its ScriptBridge.
 */
public class WXGame {
    /**
     * Implemented by the script engine: events for an object's script side and settled promises.
     */
    public interface ScriptBridge {
        void onEvent(WxObject target, String name, JSONObject data);

        void onSettled(CoreVerifier promise, boolean resolved, JSONObject result);
    }

    /**
     * Package-private so WxObject and CoreVerifier reach the engine through the game they hold.
     */
    final ScriptBridge bridge;
    private final Activity activity;
    private final FrameLayout rootFrameLayout;
    private OpenListener openListener;
    private AdListener adListener;
    private UpdateListener updateListener;
    private LocationListener locationListener;
    private UIListener uiListener;
    private LifeCycleListener lifeCycleListener;

    public WXGame(Activity activity, ScriptBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
        // The new layout becomes the Activity's whole content view, so the constructor must run on
        // the main thread.
        this.rootFrameLayout = new FrameLayout(activity);
        activity.setContentView(rootFrameLayout);
        // A UI listener exists from the start; setUIListener can replace it, even with null.
        this.uiListener = new NativeUiListener(activity, this);
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public float getDensity() {
        // Read on every call, so a configuration change is reflected.
        return activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Creates the object the script asked for and calls its onCreate; null when params are wrong.
     */
    public WxObject createObject(WxObject.ObjectFactory factory, JSONObject params) {
        WxObject object = factory.create(params);
        if (object != null) {
            // game is assigned before onCreate, so onCreate can already call sendEvent.
            object.game = this;
            object.onCreate();
        }
        return object;
    }

    public boolean sendEventToObject(WxObject object, String name, JSONObject data) {
        // Returns false for events the object does not handle; the base class handles "destroy".
        return object.handleEvent(name, data);
    }

    /**
     * Runs a promise the engine made for a script call; params that do not parse reject it.
     */
    public void runPromise(CoreVerifier promise, JSONObject params) {
        // Set before parseParams, so even a rejection for bad params can reach the bridge.
        promise.game = this;
        try {
            promise.parseParams(params);
        } catch (JSONException e) {
            // A JSON error rejects with a null result and skips dispatch.
            promise.reject(null);
            return;
        }
        promise.dispatch();
    }

    public void onStartRender() {
        if (lifeCycleListener != null) {
            lifeCycleListener.onStartRender();
        }
    }

    public void onExit() {
        if (lifeCycleListener != null) {
            lifeCycleListener.onExit();
        }
    }

    public OpenListener getOpenListener() {
        return openListener;
    }

    public void setOpenListener(OpenListener openListener) {
        this.openListener = openListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public UpdateListener getUpdateListener() {
        return updateListener;
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public LocationListener getLocationListener() {
        return locationListener;
    }

    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public UIListener getUIListener() {
        return uiListener;
    }

    public void setUIListener(UIListener uiListener) {
        this.uiListener = uiListener;
    }

    public LifeCycleListener getLifeCycleListener() {
        return lifeCycleListener;
    }

    public void setLifeCycleListener(LifeCycleListener lifeCycleListener) {
        this.lifeCycleListener = lifeCycleListener;
    }
}
