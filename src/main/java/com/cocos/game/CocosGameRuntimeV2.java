/*
 * Defines the runtime contract a host app drives: it loads the core with a Bundle and gets a
 * CocosGameCoreHandle through CoreLoadListener. It then passes that handle, an Activity and a
 * Bundle to createGameHandle to get a CocosGameHandleV2 through GameHandleCreateListener. Managers
 * are fetched as plain Objects by a KEY_MANAGER_* name, so callers cast the result themselves.
 * Loading, handle creation and temp-file cleanup report their outcome only through listener
 * callbacks, not return values, and each pairs onSuccess with an onFailure that carries the
 * Throwable.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * runtime 框架
 */
public interface CocosGameRuntimeV2 {

    String KEY_CORE_ROOT_PATH = "rt_core_root_path";
    String KEY_CORE_ASSETS_PATH = "rt_core_assets_path";
    String KEY_CORE_SECRET_KEY = "rt_core_secret_key";
    String KEY_CORE_SHARED_LIBRARY_PATH = "rt_core_shared_library_path";
    String KEY_CORE_HASH = "rt_core_hash";

    String KEY_MANAGER_CORE = "rt_manager_core";                             //获取 core manager
    String KEY_MANAGER_GAME_PACKAGE = "rt_manager_game_package";             //获取 game package manager
    String KEY_MANAGER_USER = "rt_manager_user";                             //获取 user manager
    String KEY_MANAGER_PLUGIN = "rt_manager_plugin";                         //获取 plugin manager

    String KEY_RUNTIME_STORAGE_PATH_APP = "rt_runtime_storage_path_app";        //app 存储路径
    String KEY_RUNTIME_STORAGE_PATH_CACHE = "rt_runtime_storage_path_cache";    //cache 缓存存储路径
    String KEY_RUNTIME_STORAGE_PATH_CORE = "rt_runtime_storage_path_core";      //core 存储路径
    String KEY_RUNTIME_STORAGE_PATH_USER = "rt_runtime_storage_path_user";      //user 存储路径
    String KEY_RUNTIME_STORAGE_PATH_PLUGIN = "rt_runtime_storage_path_plugin";   //插件存储路径

    /**
     * 创建 runtime 框架
     */
    interface RuntimeCreateListener {
        /**
         * CocosGameV2.createRuntime calls this with a newly built CocosGameRuntimeImpl, and calls
         * onFailure with the exception if building it throws.
         */
        void onSuccess(CocosGameRuntimeV2 runtimeV2);

        void onFailure(Throwable throwable);
    }


    /**
     * 加载框架
     */
    void loadCore(Bundle bundle, @NonNull CoreLoadListener listener);


    /**
     * 创建 game 句柄
     */
    void createGameHandle(@NonNull Activity activity, @NonNull Bundle bundle, @NonNull CocosGameCoreHandle coreHandle, @NonNull GameHandleCreateListener listener);

    /**
     * 获取 manager，managerName 取 KEY_MANAGER_*
     */
    Object getManager(@NonNull String managerName, Bundle param);

    void cleanUpExpiredTemporaryFiles(int day, CleanUpExpiredTemporaryFilesListener listener);

    void cancelCleanUp();

    /**
     * 创建 game 句柄监听
     */
    interface GameHandleCreateListener {
        void onSuccess(CocosGameHandleV2 gameHandleV2);

        void onFailure(Throwable throwable);
    }

    /**
     * 核心框架加载监听
     */
    interface CoreLoadListener {
        /**
         * The handle delivered here is the one createGameHandle requires as its coreHandle
         * argument, so loadCore must succeed before any game handle can be created.
         */
        void onSuccess(CocosGameCoreHandle coreHandle);

        void onFailure(Throwable throwable);
    }

    /**
     * 清理过期临时文件监听
     */
    interface CleanUpExpiredTemporaryFilesListener {
        void onCleanUpStart();
        void onRemove(String path, Throwable throwable);
        void onSuccess();
        void onFailure(Throwable throwable);
    }

    String getRuntimeVersion();

    String getRuntimeDesc();

}
