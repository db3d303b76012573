package com.cocos.game;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * 内核管理器
 */
public interface CocosGameCoreManager {
    /**
     * 用于传递内核路径
     */
    String KEY_CORE_PATH = "rt_core_path";

    /**
     * 用于传递下载内核链接
     */
    String KEY_CORE_URL = "rt_core_url";

    /**
     * 用于传递内核版本号
     */
    String KEY_CORE_VERSION = "rt_core_version";

    /**
     * 用于传递内核版本描述
     */
    String KEY_CORE_VERSION_DESC = "rt_core_version_desc";

    /**
     * 用于传递内核的 hash 值
     */
    String KEY_CORE_HASH = "rt_core_hash";

    /**
     * 用于传递内核是否在安装前删除已存在版本
     */
    String KEY_CORE_REINSTALL = "rt_core_reinstall";

    /**
     * 用于传递是否需要在安装后删除 `KEY_CORE_PATH` 对应的安装包
     */
    String KEY_CORE_DELETE_INSTALLATION_PACKAGE = "rt_core_delete_installation_package";

    /**
     * 下载内核监听器
     */
    interface CoreDownloadListener {
        /**
         * 开始下载
         */
        void onDownloadStart();

        /**
         * 更新下载进度信息
         *
         * @param current 当前的下载量
         * @param all 预期的总下载量
         */
        void onDownloadProgress(long current, long all);

        /**
         * 下载重试
         *
         * @param current 当前的重试次数
         */
        void onDownloadRetry(int current);

        /**
         * 下载成功
         *
         * @param corePath 下载内核存储的路径
         */
        void onDownloadSuccess(String corePath);

        /**
         * 下载失败
         *
         * @param throwable 失败原因
         */
        void onDownloadFailure(Throwable throwable);
    }

    /**
     * 安装内核监听器
     */
    interface CoreInstallListener {
        /**
         * 开始安装
         */
        void onInstallStart();

        /**
         * 安装进度，通知当前安装进度
         *
         * @param progress 安装进度
         */
        void onInstallProgress(float progress);

        /**
         * 安装成功
         */
        void onInstallSuccess();

        /**
         * 安装失败
         *
         * @param throwable 失败原因
         */
        void onInstallFailure(Throwable throwable);
    }

    /**
     * 内核列表监听器
     */
    interface CoreListListener {
        /**
         * 列举内核成功
         *
         * @param bundles 内核信息列表
         */
        void onListSuccess(Bundle[] bundles);

        /**
         * 列举内核失败
         *
         * @param throwable 错误详情
         */
        void onListFailure(Throwable throwable);
    }

    /**
     * 删除内核监听器
     */
    interface CoreRemoveListener {
        /**
         * 删除内核成功
         */
        void onRemoveSuccess();

        /**
         * 删除内核失败
         *
         * @param throwable 错误详情
         */
        void onRemoveFailure(Throwable throwable);
    }

    /**
     * 获取内核信息
     *
     * @param coreId 内核 ID
     * @return 内核信息，参照 {@link CocosGameCoreManager} 声明
     */
    Bundle getCoreInfo(String coreId);

    /**
     * 下载游戏内核
     *
     * @param options 下载选项，参照 {@link CocosGameCoreManager} 声明
     * @param progress 下载进度监听器
     */
    void downloadCore(@NonNull Bundle options, @NonNull CoreDownloadListener progress);

    /**
     * 安装游戏内核
     *
     * @param options 安装选项
     * @param progress 安装进度监听器
     */
    void installCore(@NonNull Bundle options, @NonNull CoreInstallListener progress);

    /**
     * 列举游戏内核
     *
     * @param progress 列举内核进度监听器
     */
    void listCore(@NonNull CoreListListener progress);

    /**
     * 删除游戏内核
     *
     * @param version 内核版本
     * @param progress 移除进度监听器
     */
    void removeCore(@NonNull String version, @NonNull CoreRemoveListener progress);

    /**
     * 取消当前所有下载安装请求
     */
    void cancelCoreRequest();
}
