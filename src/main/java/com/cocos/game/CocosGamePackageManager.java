package com.cocos.game;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * 游戏包管理器
 */
public interface CocosGamePackageManager {
    /**
     * 用于指定游戏包链接
     * - 此类型为字符串
     */
    String KEY_PACKAGE_URL = "rt_package_url";

    /**
     * 用于指定游戏包的 hash 值
     * - 此类型为字符串
     */
    String KEY_PACKAGE_HASH = "rt_package_hash";

    /**
     * 用于指定游戏包路径
     * - 此类型为字符串
     */
    String KEY_PACKAGE_PATH = "rt_package_path";

    /**
     * 用于指定游戏 ID
     * - 此类型为字符串
     */
    String KEY_PACKAGE_GAME_ID = "rt_package_game_id";

    /**
     * 用于指定游戏版本
     * - 此类型为字符串
     */
    String KEY_PACKAGE_VERSION = "rt_package_version";

    /**
     * 用于指定游戏包是否需要增量合并到已下载的游戏包内容上
     * - 此类型为布尔值
     */
    String KEY_PACKAGE_MERGE = "rt_package_merge";

    /**
     * 用于指定安装成功后是否删除下载的原始安装包
     * - 此类型为布尔值
     */
    String KEY_PACKAGE_DELETE_CPK = "rt_package_delete_cpk";

    /**
     * 用于指定扩展内容
     * - 此类型为字符串
     */
    String KEY_PACKAGE_EXTRA = "rt_package_extra";

    /**
     * 游戏包内容路径
     */
    String KEY_PACKAGE_CONTENT_PATH = "rt_package_content_path";

    /**
     * 游戏包描述路径
     */
    String KEY_PACKAGE_DETAIL_PATH = "rt_package_detail_path";

    /**
     * 游戏包子包根目录
     */
    String KEY_PACKAGE_SUBPACKAGE_ROOT = "rt_package_subpackage_root";

    /**
     * 下载游戏包监听器
     */
    interface PackageDownloadListener {
        /**
         * 开始下载
         */
        void onDownloadStart();

        /**
         * 更新下载进度信息
         *
         * @param cur 当前的下载量
         * @param max 预期的总下载量
         */
        void onDownloadProgress(long cur, long max);

        /**
         * 下载重试
         *
         * @param current 当前的重试次数
         */
        void onDownloadRetry(int current);

        /**
         * 下载成功
         *
         * @param packagePath 下载包存储的路径
         */
        void onDownloadSuccess(String packagePath);

        /**
         * 下载失败
         *
         * @param throwable 失败原因
         */
        void onDownloadFailure(Throwable throwable);
    }

    /**
     * 安装游戏包监听器
     */
    interface PackageInstallListener {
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
     * 游戏包列表监听器
     */
    interface PackageListListener {
        /**
         * 列举游戏包成功
         *
         * @param bundles 游戏包信息列表
         */
        void onListSuccess(Bundle[] bundles);

        /**
         * 列举游戏包失败
         *
         * @param throwable 错误详情
         */
        void onListFailure(Throwable throwable);
    }

    /**
     * 清理游戏包监听器
     */
    interface PackageRemoveListener {
        /**
         * 清理游戏包成功
         */
        void onRemoveSuccess();

        /**
         * 清理游戏包失败
         *
         * @param throwable 错误详情
         */
        void onRemoveFailure(Throwable throwable);
    }

    /**
     * 下载游戏包
     *
     * @param options 下载参数
     * @param listener 下载监听器
     */
    void downloadPackage(@NonNull Bundle options, @NonNull PackageDownloadListener listener);

    /**
     * 安装游戏包
     *
     * @param options 安装选项
     * @param listener 安装监听器
     */
    void installPackage(@NonNull Bundle options, @NonNull PackageInstallListener listener);

    /**
     * 移除游戏包
     *
     * @param version 游戏包版本
     * @param listener 移除监听器
     */
    void removePackage(@NonNull String version, @NonNull PackageRemoveListener listener);

    /**
     * 列举游戏包
     *
     * @param listener 列举包监听器
     */
    void listPackage(@NonNull PackageListListener listener);

    /**
     * 取消游戏下载安装
     */
    void cancelPackageRequest();

    /**
     * 设置游戏包信息
     *
     * @param gameID 游戏 ID
     * @param config 游戏包信息，参考 `KEY_PACKAGE_*` 列表
     * @return 是否设置成功
     */
    boolean setPackageInfo(@NonNull String gameID, @NonNull Bundle config);

    /**
     * 获取游戏包信息
     *
     * @param gameID 游戏 ID
     * @return 游戏包信息，参考 `KEY_PACKAGE_*` 列表
     */
    Bundle getPackageInfo(@NonNull String gameID);

    /**
     * 获取游戏包配置
     *
     * @param gameID 游戏 ID
     * @return 游戏包配置
     */
    CocosGameConfigV2 getGameConfig(@NonNull String gameID);
}
