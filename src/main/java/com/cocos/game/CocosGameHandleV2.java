package com.cocos.game;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CocosGameHandleV2 {
    /**
     * `GameQuerySystemPermissionListener.beforeQuerySystemPermission` 接口所需要的系统权限申请状态
     */
    int PERMISSION_AUTH_STATUS_GRANTED = 1;

    /**
     * `GameQuerySystemPermissionListener.beforeQuerySystemPermission` 接口所需要的系统权限申请状态
     */
    int PERMISSION_AUTH_STATUS_DENIED = 2;

    /**
     * 启动选项
     */
    String KEY_GAME_START_OPTIONS_PIXEL_RATIO = "rt_game_start_opt_pixel_ratio";

    /**
     * 启动选项
     */
    String KEY_GAME_START_OPTIONS_LIMIT_DOWNLOAD_CONTENT_SIZE = "rt_game_start_opt_limit_download_content_size";

    /**
     * 启动选项
     */
    String KEY_GAME_START_OPTIONS_LIMIT_USER_STORAGE = "rt_game_start_opt_limit_user_storage";

    /**
     * 启动选项
     */
    String KEY_GAME_START_OPTIONS_LIMIT_LOCAL_STORAGE = "rt_game_start_opt_limit_local_storage";

    /**
     * 启动选项
     */
    String KEY_GAME_START_OPTIONS_JSC_SECRET_KEY = "rt_game_start_opt_jsc_secret_key";

    /**
     * 启动选项
     */
    String KEY_GAME_START_OPTIONS_CUSTOM_JS_ENTRY = "rt_game_start_opt_custom_js_entry";

    /**
     * 启动选项
     */
    String KEY_GAME_START_OPTIONS_CUSTOM_SEARCH_PATH = "rt_game_start_opt_custom_search_path";

    /**
     * 启动选项
     */
    String KEY_GAME_START_OPTIONS_DISABLE_DEFAULT_JS_ENTRY = "rt_game_start_opt_disable_default_js_entry";

    /**
     * 启动选项
     */
    String KEY_GAME_START_OPTIONS_GAME_VERSION = "rt_game_start_opt_game_version";

    /**
     * 启动选项
     */
    String KEY_GAME_START_OPTIONS_LAUNCH_OPTIONS = "rt_game_start_opt_launch_options";

    /**
     * 启动选项
     */
    String KEY_GAME_START_OPTIONS_WEBGL_CONTEXT_FORCE_ALPHA = "rt_game_start_opt_webgl_context_force_alpha";

    /**
     * 启动选项
     */
    String KEY_GAME_DEBUG_OPTION_ENABLE_DEBUGGER_PORT = "rt_game_debug_option_enable_debugger_port";

    /**
     * 启动选项
     */
    String KEY_GAME_DEBUG_OPTION_ENABLE_DEBUGGER_WAITING = "rt_game_debug_option_enable_debugger_waiting";

    /**
     * 启动选项
     */
    String KEY_GAME_DEBUG_OPTION_ENABLE_FPS = "rt_game_debug_option_enable_fps";

    /**
     * 启动选项
     */
    String KEY_GAME_DEBUG_OPTION_ENABLE_V_CONSOLE = "rt_game_debug_option_enable_v_console";

    /**
     * 用于通过 {@link CocosGameHandleV2} 的 `setGameStartOptions` 接口设置属性
     */
    String KEY_GAME_START_OPTIONS_NETWORK_TIMEOUT_DOWNLOAD = "rt_game_network_timeout_download";

    /**
     * 用于通过 {@link CocosGameHandleV2} 的 `setGameStartOptions` 接口设置属性
     */
    String KEY_GAME_START_OPTIONS_NETWORK_TIMEOUT_UPLOAD = "rt_game_network_timeout_upload";

    /**
     * 用于通过 {@link CocosGameHandleV2} 的 `setGameStartOptions` 接口设置属性
     */
    String KEY_GAME_START_OPTIONS_NETWORK_TIMEOUT_WEB_SOCKET = "rt_game_network_timeout_web_socket";

    /**
     * 用于通过 {@link CocosGameHandleV2} 的 `setGameStartOptions` 接口设置属性
     */
    String KEY_GAME_START_OPTIONS_NETWORK_TIMEOUT_XML_HTTP_REQUEST = "rt_game_network_timeout_xml_http_request";

    /**
     * 用于通过 {@link CocosGameHandleV2} 的 `setGameStartOptions` 接口设置属性
     */
    String KEY_GAME_START_OPTIONS_ENABLE_THIRD_SCRIPT = "rt_runtime_enable_third_script";

    /**
     * 用于通过 {@link CocosGameHandleV2} 的 `setGameStartOptions` 接口设置属性
     */
    String KEY_GAME_START_OPTIONS_ENABLE_TIMING_LOG = "rt_runtime_enable_timing_log";

    /**
     * 用于通过 {@link CocosGameHandleV2} 的 `setGameStartOptions` 接口设置属性
     */
    String KEY_GAME_HTTP_CACHE_LIMIT_STORAGE = "rt_game_http_cache_limit_storage";

    /**
     * 用于通过 {@link CocosGameHandleV2} 的 `setGameStartOptions` 接口设置属性
     */
    String KEY_GAME_HTTP_CACHE_PATH = "rt_game_http_cache_path";

    /**
     * 用于通过 {@link CocosGameHandleV2} 的 `setGameStartOptions` 接口设置用户 ID
     */
    String KEY_GAME_USER_ID = "rt_game_user_id";

    /**
     * 游戏运行状态: 不可用
     */
    int GAME_STATE_UNAVAILABLE = 0;

    /**
     * 游戏运行状态: 等待中
     */
    int GAME_STATE_WAITING = 1;

    /**
     * 游戏运行状态: 运行中
     */
    int GAME_STATE_RUNNING = 2;

    /**
     * 游戏运行状态: 播放中
     */
    int GAME_STATE_PLAYING = 3;

    /**
     * 游戏自定义事件接口
     */
    interface CustomCommandHandle {
        /**
         * 命令执行成功
         */
        void success();

        /**
         * 命令执行失败
         *
         * @param message 失败原因
         */
        void failure(@NonNull String message);

        /**
         * 字符串型数值返回数据
         *
         * @param message 返回数据
         */
        void pushResult(@NonNull String message);

        /**
         * 布尔型数值返回数据
         *
         * @param value 返回数据
         */
        void pushResult(boolean value);

        /**
         * long 型数值返回数据
         *
         * @param value 返回数据
         */
        void pushResult(long value);

        /**
         * double 型数值返回数据
         *
         * @param value 返回数据
         */
        void pushResult(double value);

        /**
         * byte 数组型返回数据
         *
         * @param data 返回数据
         */
        void pushResult(@NonNull byte[] data);

        /**
         * short 数组型返回数据
         *
         * @param data 返回数据
         */
        void pushResult(@NonNull short[] data);

        /**
         * int 数组型返回数据
         *
         * @param data 返回数据
         */
        void pushResult(@NonNull int[] data);

        /**
         * float 数组型返回数据
         *
         * @param data 返回数据
         */
        void pushResult(@NonNull float[] data);

        /**
         * double 数组型返回数据
         *
         * @param data 返回数据
         */
        void pushResult(@NonNull double[] data);

        /**
         * 字符串数组型返回数据
         *
         * @param data 返回数据
         */
        void pushResult(@NonNull String[] data);

        /**
         * 布尔数组型返回数据
         *
         * @param data 返回数据
         */
        void pushResult(@NonNull boolean[] data);

        /**
         * null 返回数据
         */
        void pushResultNull();
    }

    /**
     * 通知游戏发送自定义事件
     */
    interface CustomCommandListener {
        /**
         * 通知游戏发送自定义事件
         *
         * @param handle 自定义事件派发句柄
         * @param command 命令
         */
        void onCallCustomCommand(CustomCommandHandle handle, Bundle command);
    }

    /**
     * 运行脚本回调接口
     */
    interface GameRunScriptListener {
        /**
         * 运行成功
         *
         * @param corePath 内核路径
         * @param response 返回结果
         */
        void onSuccess(String corePath, Bundle response);

        /**
         * 运行失败
         *
         * @param error 失败原因
         */
        void onFailure(Throwable error);
    }

    /**
     * 剪切板查询句柄
     */
    interface GameQueryClipboardHandle {
        /**
         * 查询成功
         *
         * @param content 剪切板内容
         */
        void success(@NonNull String content);

        /**
         * 查询失败
         */
        void failure();
    }

    /**
     * 查询剪切板接口
     */
    interface GameQueryClipboardListener {
        /**
         * 查询修改剪切板行为
         *
         * @param handle 查询句柄
         * @param content 剪切板内容
         */
        void onSetClipboardData(@NonNull GameQueryClipboardHandle handle, @NonNull String content);

        /**
         * 查询获取剪切板行为
         *
         * @param handle 查询句柄
         * @param content 系统剪切板内容
         */
        void onGetClipboardData(@NonNull GameQueryClipboardHandle handle, @NonNull String content);
    }

    /**
     * 查询系统权限句柄，用于继续操作查询系统权限列表
     */
    interface GameQuerySystemPermissionHandle {
        /**
         * 使用当前系统权限数据完成回调
         */
        void continueQuerySystemPermission(String permission);
    }

    /**
     * 查询系统权限监听器
     */
    interface GameQuerySystemPermissionListener {
        /**
         * 查询申请某个权限
         *
         * @param handle 实际处理句柄
         * @param permission 权限名
         * @param title 权限标题
         * @param message 权限描述
         * @param status 权限状态
         * @param enabled 当前系统的权限状态
         */
        void beforeQuerySystemPermission(GameQuerySystemPermissionHandle handle, String permission, String title, String message, int status, boolean enabled);
    }

    /**
     * 游戏执行过程意外发生错误
     */
    interface GameFatalErrorListener {
        /**
         * 游戏执行过程意外发生错误
         *
         * @param message 错误信息
         */
        void onError(@NonNull String message);
    }

    /**
     * 查询游戏退出监听器
     */
    interface GameQueryExitListener {
        /**
         * 查询游戏退出
         *
         * @param code 错误码
         * @param desc 错误描述
         */
        void onQueryExit(String code, String desc);
    }

    /**
     * 游戏查询权限句柄
     */
    interface GameQueryPermissionHandle {
        /**
         * 完成权限查询，通知授权结果
         *
         * @param name 权限名
         * @param status 授权结果
         */
        void complete(String name, boolean status);
    }

    /**
     * 游戏查询权限监听器
     */
    interface GameQueryPermissionListener {
        /**
         * 游戏查询权限行为
         *
         * @param handle 权限查询句柄
         * @param name 权限名
         * @param desc 权限访问行为描述
         */
        void onQueryPermission(GameQueryPermissionHandle handle, String name, String desc);
    }

    /**
     * 游戏状态变更监听器
     *
     * - {@link CocosGameHandleV2#GAME_STATE_UNAVAILABLE}
     *
     * - {@link CocosGameHandleV2#GAME_STATE_WAITING}
     *
     * - {@link CocosGameHandleV2#GAME_STATE_RUNNING}
     *
     * - {@link CocosGameHandleV2#GAME_STATE_PLAYING}
     */
    interface GameStateChangeListener {
        /**
         * 状态变更前通知
         *
         * @param preState 目前状态
         * @param nextState 目标状态
         */
        void preStateChange(int preState, int nextState);

        /**
         * 状态成功变更之后的回调
         *
         * @param preState 变更前状态
         * @param nextState 变更后状态
         */
        void onStateChanged(int preState, int nextState);

        /**
         * 状态变更失败
         *
         * @param preState 变更前状态
         * @param nextState 变更后状态
         * @param error 失败原因
         */
        void onFailure(int preState, int nextState, Throwable error);
    }

    /**
     * 屏幕状态变更监听器
     */
    interface GameScreenStateChangeListener {
        /**
         * 改变屏幕亮度
         *
         * @param brightness 屏幕亮度
         * @param info 描述屏幕的信息
         *
         * @return 是否允许设置
         */
        boolean queryChangeScreenBrightness(float brightness, Bundle info);

        /**
         * 是否在游戏中一直保持屏幕常亮
         *
         * @param keepOn 是否保持常亮
         * @param info 描述屏幕的信息
         *
         * @return 是否允许设置
         */
        boolean queryChangeScreenKeepOn(boolean keepOn, Bundle info);
    }

    /**
     * 加载子包句柄
     */
    interface GameLoadSubpackageHandle {
        /**
         * 加载进度通知
         *
         * @param loaded 当前加载进度
         * @param total 子包大小
         */
        void progress(long loaded, long total);

        /**
         * 加载子包失败，通知加载失败原因
         *
         * @param message 加载子包失败原因
         */
        void failure(String message);

        /**
         * 加载子包成功，通知加载子包成功
         */
        void success();
    }

    /**
     * 加载子包监听器
     */
    interface GameLoadSubpackageListener {
        /**
         * 加载子包
         *
         * @param handle 子包加载句柄
         * @param name 子包名
         */
        void onLoadSubpackage(GameLoadSubpackageHandle handle, String name);
    }

    /**
     * 一帧绘制完成
     */
    interface GameDrawFrameListener {
        /**
         * 一帧绘制完成
         *
         * @param time 绘制时间
         */
        void onDrawFrame(long time);
    }

    /**
     * 创建游戏
     */
    void create();

    /**
     * 启动游戏
     *
     * @param sceneName 场景名
     */
    void start(String sceneName);

    /**
     * 开始当前游戏
     */
    void play();

    /**
     * 暂停当前游戏
     */
    void pause();

    /**
     * 停止当前游戏
     *
     * @param sceneName 场景名
     */
    void stop(String sceneName);

    /**
     * 销毁正在运行的游戏
     */
    void destroy();

    /**
     * 获取游戏音频会话
     *
     * @return 会话
     */
    CocosGameAudioSession getGameAudioSession();

    /**
     * 设置游戏状态监听器
     *
     * @param stateListener 游戏状态监听器
     */
    void setGameStateListener(GameStateChangeListener stateListener);

    /**
     * 设置查询游戏退出监听器
     *
     * @param exitQueryListener 查询游戏退出监听器
     */
    void setGameQueryExitListener(GameQueryExitListener exitQueryListener);

    /**
     * 设置游戏运行过程查询权限监听器
     */
    void setGameQueryPermissionListener(GameQueryPermissionListener permissionListener);

    /**
     * 设置游戏查询系统权限监听器
     */
    void setGameQuerySystemPermissionListener(GameQuerySystemPermissionListener systemPermissionListener);

    /**
     * 设置游戏剪切板查询监听器
     */
    void setGameQueryClipboardListener(@Nullable GameQueryClipboardListener clipboardListener);

    /**
     * 设置致命错误监听器
     *
     * @param errorListener 游戏致命错误监听器
     */
    void setGameFatalErrorListener(@Nullable GameFatalErrorListener errorListener);

    /**
     * 执行 JS 脚本
     *
     * @param source 脚本
     * @param listener 运行脚本结果回调
     */
    void runScript(@NonNull String source, GameRunScriptListener listener);

    /**
     * 设置游戏自定义事件接口
     *
     * @param listener 游戏自定义事件接口
     */
    void setCustomCommandListener(CustomCommandListener listener);

    /**
     * 设置游戏进行屏幕操作监听器
     */
    void setGameScreenStateChangeListener(GameScreenStateChangeListener listener);

    /**
     * 设置游戏加载子包监听器
     *
     * @param listener 监听器
     */
    void setGameLoadSubpackageListener(GameLoadSubpackageListener listener);

    /**
     * 设置游戏一帧绘制结束监听器
     *
     * @param listener 监听器
     */
    void setGameDrawFrameListener(GameDrawFrameListener listener);

    /**
     * 获取游戏渲染视图
     *
     * @return 渲染视图
     */
    View getGameView();

    /**
     * 设置游戏启动选项
     *
     * @param key 选项名
     * @param info 选项值
     * @return 是否设置成功
     */
    boolean setGameStartOptions(@NonNull String key, Bundle info);
}
