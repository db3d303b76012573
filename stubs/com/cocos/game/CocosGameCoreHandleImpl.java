/*
 * Stand-in for the engine core's handle, the class that CocosGameRuntimeImpl.loadCore loads from a
 * downloaded core. The engine core is a host this project does not rebuild: this plain stand-in
 * keeps the config it is given so the runtime's calls run, and does nothing more.
 */
package com.cocos.game;

import android.os.Bundle;

public class CocosGameCoreHandleImpl implements CocosGameCoreHandle {
    public final Bundle config;

    public CocosGameCoreHandleImpl(Bundle config) {
        this.config = config;
    }

    @Override
    public String getCoreRootPath() {
        return config.getString(CocosGameRuntimeV2.KEY_CORE_ROOT_PATH);
    }

    @Override
    public String getCoreAssetsPath() {
        return config.getString(CocosGameRuntimeV2.KEY_CORE_ASSETS_PATH);
    }

    @Override
    public String getCoreVersion() {
        return config.getString(CocosGameCoreManager.KEY_CORE_VERSION);
    }

    @Override
    public String getCoreDesc() {
        return config.getString(CocosGameCoreManager.KEY_CORE_VERSION_DESC);
    }

    @Override
    public String[] getCoreFeatures() {
        return new String[0];
    }
}
