package com.cocos.game;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Read-only view of one game's configuration. The GAME_CONFIG_NETWORK_TIMEOUT_* strings are the
 * type argument of getNetworkTimeout. The GAME_CONFIG_PLUGIN_* strings describe a plugin's
 * provider, version and path.
 */
public interface CocosGameConfigV2 {
    /**
     * 超时时间类型，表示 `request` 的超时时间
     */
    String GAME_CONFIG_NETWORK_TIMEOUT_REQUEST = "request";

    /**
     * 超时时间类型，表示 `connectSocket` 的超时时间
     */
    String GAME_CONFIG_NETWORK_TIMEOUT_WEB_SOCKET = "connectSocket";

    /**
     * 超时时间类型，表示 `uploadFile` 的超时时间
     */
    String GAME_CONFIG_NETWORK_TIMEOUT_UPLOAD = "uploadFile";

    /**
     * 超时时间类型，表示 `downloadFile` 的超时时间
     */
    String GAME_CONFIG_NETWORK_TIMEOUT_DOWNLOAD = "downloadFile";

    /**
     * 配置类型，表示插件提供方
     */
    String GAME_CONFIG_PLUGIN_PROVIDER = "provider";

    /**
     * 配置类型，表示插件版本
     */
    String GAME_CONFIG_PLUGIN_VERSION = "version";

    /**
     * 配置类型，表示插件路径
     */
    String GAME_CONFIG_PLUGIN_PATH = "path";

    /**
     * 游戏 Runtime 版本号
     */
    String runtimeVersion();

    /**
     * 游戏状态栏是否可见
     */
    boolean showStatusBar();

    /**
     * 默认屏幕方向
     */
    String deviceOrientation();

    /**
     * 游戏所需要的功能权限
     */
    Bundle permissions();

    /**
     * 子包列表
     */
    Bundle[] subpackages();

    /**
     * 插件列表
     */
    Bundle[] plugins();

    /**
     * Worker 配置列表
     */
    String[] workers();

    /**
     * 超时配置
     */
    int getNetworkTimeout(@NonNull String type);
}
