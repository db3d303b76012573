package com.cocos.game;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CocosGamePluginManagerV2 {
    /**
     * 用于指定插件包链接
     * - 此类型为字符串
     */
    String KEY_PLUGIN_PACKAGE_URL = "rt_plugin_package_url";

    /**
     * 用于指定插件路径
     * - 此类型为字符串
     */
    String KEY_PLUGIN_PACKAGE_PATH = "rt_plugin_package_path";

    /**
     * 用于指定插件包的 hash
     * - 此类型为字符串
     */
    String KEY_PLUGIN_PACKAGE_HASH = "rt_plugin_package_hash";

    /**
     * 插件下载监听器
     */
    interface PluginDownloadListener {
        /**
         * 开始插件下载
         *
         * @param pluginInfo 插件信息
         */
        void onPluginDownloadStart(@NonNull Bundle pluginInfo);
        
        /**
         * 插件下载进度
         *
         * @param pluginInfo 插件信息
         * @param current 当前下载长度
         * @param all 预期总下载长度
         */
        void onPluginDownloadProgress(@NonNull Bundle pluginInfo, long current, long all);
        
        /**
         * 插件下载重试
         *
         * @param pluginInfo 插件信息
         * @param count 当前的重试次数
         */
        void onPluginDownloadRetry(@NonNull Bundle pluginInfo, int count);

        /**
         * 插件下载成功
         *
         * @param pluginInfo 插件信息
         * @param path 下载压缩包路径
         */
        void onPluginDownloadSuccess(@NonNull Bundle pluginInfo, @NonNull String path);
        
        /**
         * 插件下载失败
         *
         * @param pluginInfo 插件信息
         * @param throwable 下载错误
         */
        void onPluginDownloadFailure(@NonNull Bundle pluginInfo, Throwable throwable);
    }

    /**
     * 插件安装监听器
     */
    interface PluginInstallListener {
        /**
         * 开始安装插件包
         *
         * @param pluginInfo 插件信息
         */
        void onInstallStart(@NonNull Bundle pluginInfo);

        /**
         * 插件安装包进度
         *
         * @param pluginInfo 插件信息
         * @param progress 插件安装进度
         */
        void onInstallProgress(@NonNull Bundle pluginInfo, int progress);

        /**
         * 插件安装失败
         *
         * @param pluginInfo 插件信息
         * @param throwable 失败原因
         */
        void onInstallFailure(@NonNull Bundle pluginInfo, Throwable throwable);

        /**
         * 插件安装完成
         *
         * @param pluginInfo 插件信息
         */
        void onInstallSuccess(@NonNull Bundle pluginInfo);
    }

    /**
     * 插件列表监听器
     */
    interface PluginListListener {
        /**
         * 枚举插件列表失败
         *
         * @param throwable 枚举失败原因
         */
        void onListFailure(@NonNull Throwable throwable);

        /**
         * 枚举插件列表成功
         *
         * @param pluginInfos 插件信息列表
         */
        void onListSuccess(@NonNull Bundle[] pluginInfos);
    }

    /**
     * 插件移除监听器
     */
    interface PluginUninstallListener {
        /**
         * 移除插件失败
         *
         * @param throwable 移除失败原因
         */
        void onUninstallFailure(@NonNull Throwable throwable);

        /**
         * 移除插件成功
         */
        void onUninstallSuccess();
    }

    /**
     * 下载插件包
     *
     * @param downloadInfo 插件下载信息
     * @param listener 下载插件监听器
     */
    void downloadPluginPackage(@NonNull Bundle downloadInfo, @NonNull PluginDownloadListener listener);

    /**
     * 安装插件包
     *
     * @param info 插件信息
     * @param listener 安装进度监听器
     */
    void installPluginPackage(@NonNull Bundle info, @NonNull PluginInstallListener listener);

    /**
     * 获取可以访问的插件列表
     *
     * @param listener 列举进度监听器
     */
    void listPlugin(@NonNull PluginListListener listener);

    /**
     * 移除插件
     *
     * @param info 插件信息，找到需要删除的插件包
     * @param listener 插件删除监听器
     */
    void uninstallPluginPackage(@NonNull Bundle info, @NonNull PluginUninstallListener listener);

    /**
     * 取消当前安装下载事件
     */
    void cancelPluginRequest();

    /**
     * 获取插件信息
     *
     * @param pluginInfo 插件信息
     * @return 成功返回 Bundle，失败返回空
     */
    @Nullable
    Bundle getPluginInfo(@NonNull Bundle pluginInfo);
}
