/*
 * Declares the per-user store of game records: setGameInfo, getGameInfo and listGameInfo exchange
 * Bundles whose entries are keyed by the KEY_USER_* strings, while getGameDataPaths returns a
 * Bundle keyed by the KEY_USER_GAME_*_PATH names. Removing a game reports through
 * UserRemoveGameListener and can be stopped with cancelRemoveGameRequest, whereas removeGameInfo
 * reports its outcome as a plain boolean.
 */
package com.cocos.game;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * 登录用户管理
 */
public interface CocosGameUserManager {

    /**
     * Two distinct values, 0x001 and 0x002, so a granted state never compares equal to a denied
     * one.
     */
    int KEY_USER_GAME_AUTH_GRANTED = 0x001; //授权状态：已授权
    int KEY_USER_GAME_AUTH_DENIED = 0x002;  //授权状态：拒绝状态
    //用户信息
    String KEY_USER_ID = "rt_user_id";
    //游戏信息
    String KEY_USER_GAME_ID = "rt_user_game_id";
    String KEY_USER_GAME_RESERVE = "rt_user_game_reserve"; //保留字段
    String KEY_USER_GAME_EXTRA_INFO = "rt_user_game_extra_info"; //游戏扩展信息
    String KEY_USER_GAME_LAST_PLAY_TIME = "rt_user_game_last_play_time"; //最后运行时间
    String KEY_USER_GAME_PLAYED = "rt_user_game_played"; //是否已经玩过
    String KEY_USER_GAME_REMOVED = "rt_user_game_removed"; //游戏是否已删除

    //授权信息
    String KEY_PERMISSION_CAMERA = "scope.camera";      //相机
    /**
     * Permission keys use scope-style names, so lookups must match these exact strings, for
     * example scope.userLocation for location.
     */
    String KEY_PERMISSION_LOCATION = "scope.userLocation"; //权限：地理位置
    String KEY_PERMISSION_RECORD = "scope.record";      //权限：录音权限
    String KEY_PERMISSION_SAVE_TO_ALBUM = "scope.writePhotosAlbum";    //权限：保存到相册
    @Deprecated
    String KEY_PERMISSION_USER_INFO = "scope.userInfo";       //权限：用户信息

    //存储信息
    String KEY_USER_GAME_DATA_PATH = "rt_user_game_data_path";    //存储路径
    String KEY_USER_GAME_TEMP_PATH = "rt_user_game_temp_path";    //存储路径
    String KEY_USER_GAME_LOCAL_STORAGE_PATH = "rt_user_game_local_storage_path";    //存储路径

    interface UserRemoveGameListener {
        void onFailure(Throwable throwable);

        void onSuccess();
    }

    /**
     * 设置用户的游戏信息
     *
     * @param userId   userId
     * @param gameId   gameId
     * @param infoMap  游戏信息
     */
    boolean setGameInfo(@NonNull String userId, @NonNull String gameId, @NonNull Bundle infoMap);

    /**
     * 获取用户的游戏信息
     */
    Bundle getGameInfo(@NonNull String userId, @NonNull String gameId);

    /**
     * 列出游戏信息
     */
    Bundle[] listGameInfo();

    /**
     * 删除游戏
     */
    void removeGame(@NonNull String userId, @NonNull final String gameId, @NonNull final UserRemoveGameListener listener);


    /**
     * 删除游戏信息
     */
    boolean removeGameInfo(@NonNull String userId, @NonNull String gameId);

    /**
     * 获取用户的数据路径信息
     */
    Bundle getGameDataPaths(@NonNull String userId, @NonNull String gameId);

    /**
     * 取消删除游戏请求
     */
    void cancelRemoveGameRequest();
}
