/*
 * Stand-in for the engine core's game handle, the class that CocosGameRuntimeImpl.createGameHandle
 * loads from the core's class loader. The engine core is a host this project does not rebuild: this
 * plain stand-in keeps what it is given (config, start options, listeners, state) so the runtime's
 * calls run, and renders nothing.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class CocosGameHandleImpl implements CocosGameHandleV2 {
    public final Activity activity;
    public final Bundle config;
    public final Map<String, Bundle> startOptions = new HashMap<>();
    public final Map<Class<?>, Object> listeners = new HashMap<>();
    public String state = "new";

    public CocosGameHandleImpl(Activity activity, Bundle config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void create() {
        state = "created";
    }

    @Override
    public void start(String sceneName) {
        state = "started " + sceneName;
    }

    @Override
    public void play() {
        state = "playing";
    }

    @Override
    public void pause() {
        state = "paused";
    }

    @Override
    public void stop(String sceneName) {
        state = "stopped " + sceneName;
    }

    @Override
    public void destroy() {
        state = "destroyed";
    }

    @Override
    public CocosGameAudioSession getGameAudioSession() {
        return null;
    }

    @Override
    public void setGameStateListener(GameStateChangeListener stateListener) {
        listeners.put(GameStateChangeListener.class, stateListener);
    }

    @Override
    public void setGameQueryExitListener(GameQueryExitListener exitQueryListener) {
        listeners.put(GameQueryExitListener.class, exitQueryListener);
    }

    @Override
    public void setGameQueryPermissionListener(GameQueryPermissionListener permissionListener) {
        listeners.put(GameQueryPermissionListener.class, permissionListener);
    }

    @Override
    public void setGameQuerySystemPermissionListener(GameQuerySystemPermissionListener systemPermissionListener) {
        listeners.put(GameQuerySystemPermissionListener.class, systemPermissionListener);
    }

    @Override
    public void setGameQueryClipboardListener(GameQueryClipboardListener clipboardListener) {
        listeners.put(GameQueryClipboardListener.class, clipboardListener);
    }

    @Override
    public void setGameFatalErrorListener(GameFatalErrorListener errorListener) {
        listeners.put(GameFatalErrorListener.class, errorListener);
    }

    @Override
    public void runScript(String source, GameRunScriptListener listener) {
        listener.onFailure(new UnsupportedOperationException("the stand-in runs no script"));
    }

    @Override
    public void setCustomCommandListener(CustomCommandListener listener) {
        listeners.put(CustomCommandListener.class, listener);
    }

    @Override
    public void setGameScreenStateChangeListener(GameScreenStateChangeListener listener) {
        listeners.put(GameScreenStateChangeListener.class, listener);
    }

    @Override
    public void setGameLoadSubpackageListener(GameLoadSubpackageListener listener) {
        listeners.put(GameLoadSubpackageListener.class, listener);
    }

    @Override
    public void setGameDrawFrameListener(GameDrawFrameListener listener) {
        listeners.put(GameDrawFrameListener.class, listener);
    }

    @Override
    public View getGameView() {
        return null;
    }

    @Override
    public boolean setGameStartOptions(String key, Bundle info) {
        startOptions.put(key, info);
        return true;
    }
}
