/*
 * Wraps another game handle and forwards every call unchanged except setGameStartOptions, which
 * first prepares per-user storage for the game. That method looks up the installed package through
 * RuntimePackageManager and checks that its content folder and detail file exist. It reads the
 * user id from the Bundle given at construction and creates the user's temp folder, data folder
 * and local_storage.db through GameUserManager. All five paths are copied into the start options
 * before the wrapped handle is called. Any failed step logs an error and returns false without
 * calling the wrapped handle.
 */
package app.download;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cocos.game.CocosGameAudioSession;
import com.cocos.game.CocosGameHandleV2;

import java.io.File;
import java.io.IOException;

public class UserDataGameHandle implements CocosGameHandleV2 {
    public final GameUserManager userDataProvider;
    public final RuntimePackageManager packageManager;
    public final CocosGameHandleV2 delegate;
    /**
     * Read on each setGameStartOptions call for rt_game_user_id.
     */
    public final Bundle userBundle;

    public UserDataGameHandle(CocosGameHandleV2 delegate, Bundle userDataBundle, RuntimePackageManager packageManager, GameUserManager userDataProvider) {
        this.delegate = delegate;
        this.userBundle = userDataBundle;
        this.packageManager = packageManager;
        this.userDataProvider = userDataProvider;
    }

    @Override
    public void setCustomCommandListener(CustomCommandListener listener) {
        delegate.setCustomCommandListener(listener);
    }

    @Override
    public boolean setGameStartOptions(@NonNull String gameId, Bundle options) {
        // getPackageInfo returns null when detail.json is unreadable or lacks a version or game
        // id, which is logged as a damaged game.
        Bundle info = packageManager.getPackageInfo(gameId);
        if (info == null) {
            Log.e("rt_game_handle", "game is damaged, id: " + gameId);
            return false;
        }

        String appInfo = info.getString("rt_package_content_path");
        if (appInfo == null || !new File(appInfo).exists()) {
            Log.e("rt_game_handle", "appPath is not exist");
            return false;
        }
        // options is written before the later checks, so a false result can still leave the
        // content and detail paths in it. A null options throws here.
        options.putString("rt_package_content_path", appInfo);

        String detailPath = info.getString("rt_package_detail_path");
        if (detailPath == null || !new File(detailPath).exists()) {
            Log.e("rt_game_handle", "detailPath is not exist");
            return false;
        }
        options.putString("rt_package_detail_path", detailPath);

        // Without a user id, no user folders are created and the wrapped handle is never called.
        String userId = userBundle.getString("rt_game_user_id");
        if (userId == null) {
            Log.e("rt_game_handle", "KEY_GAME_USER_ID not set");
            return false;
        }

        // create directories
        Bundle userInfo = null;
        {
            File tempPath = userDataProvider.getTempDir(userId, gameId);
            // The exists-or-mkdirs test accepts a folder that is already there and fails only when
            // the folder is missing and cannot be created.
            if ((tempPath.exists() || tempPath.mkdirs())) {
                File gamePath = new File(userDataProvider.getWorkingDir(userId, gameId), "data");
                if (gamePath.exists() || gamePath.mkdirs()) {
                    // The database file sits in the working directory next to the data folder, for
                    // example working/data and working/local_storage.db.
                    File local_storage = new File(userDataProvider.getWorkingDir(userId, gameId), "local_storage.db");
                    boolean created = true;
                    // An existing file counts as created, while createNewFile returning false or
                    // throwing leaves userInfo null.
                    if (!local_storage.exists()) {
                        try {
                            created = local_storage.createNewFile();
                        } catch (IOException e) {
                            Log.e("runtime_manager_user", e.toString());
                            created = false;
                        }
                    }
                    if (created) {
                        userInfo = new Bundle();
                        userInfo.putString("rt_user_game_temp_path", tempPath.getAbsolutePath());
                        userInfo.putString("rt_user_game_data_path", gamePath.getAbsolutePath());
                        userInfo.putString("rt_user_game_local_storage_path", local_storage.getAbsolutePath());
                    }
                }
            }
        }

        // Null here means one of the three creation steps failed; the log does not say which.
        if (userInfo == null) {
            Log.e("rt_game_handle", "game data path not exist");
            return false;
        }

        String tempPath = userInfo.getString("rt_user_game_temp_path");
        String dataPath = userInfo.getString("rt_user_game_data_path");
        String storagePath = userInfo.getString("rt_user_game_local_storage_path");

        options.putString("rt_user_game_temp_path", tempPath);
        options.putString("rt_user_game_data_path", dataPath);
        options.putString("rt_user_game_local_storage_path", storagePath);

        // The wrapped handle sees the options only once all five paths are set, and its result
        // becomes this method's result.
        return delegate.setGameStartOptions(gameId, options);
    }

    @Override
    public CocosGameAudioSession getGameAudioSession() {
        return delegate.getGameAudioSession();
    }

    @Override
    public void setGameDrawFrameListener(GameDrawFrameListener onDrawFrame) {
        delegate.setGameDrawFrameListener(onDrawFrame);
    }

    @Override
    public void runScript(@NonNull String script, GameRunScriptListener callback) {
        delegate.runScript(script, callback);
    }

    @Override
    public void setGameLoadSubpackageListener(GameLoadSubpackageListener onLoadSubpackage) {
        delegate.setGameLoadSubpackageListener(onLoadSubpackage);
    }

    @Override
    public void setGameScreenStateChangeListener(GameScreenStateChangeListener listener) {
        delegate.setGameScreenStateChangeListener(listener);
    }

    /**
     * Lifecycle calls pass straight through; this wrapper adds no state or call ordering of its
     * own.
     */
    @Override
    public void create() {
        delegate.create();
    }

    @Override
    public void start(String gameId) {
        delegate.start(gameId);
    }

    @Override
    public void play() {
        delegate.play();
    }

    @Override
    public void pause() {
        delegate.pause();
    }

    @Override
    public void stop(String gameId) {
        delegate.stop(gameId);
    }

    @Override
    public void destroy() {
        delegate.destroy();
    }

    @Override
    public void setGameStateListener(GameStateChangeListener onStatusChange) {
        delegate.setGameStateListener(onStatusChange);
    }

    @Override
    public View getGameView() {
        return delegate.getGameView();
    }

    @Override
    public void setGameQueryClipboardListener(@Nullable GameQueryClipboardListener listener) {
        delegate.setGameQueryClipboardListener(listener);
    }

    @Override
    public void setGameFatalErrorListener(@Nullable GameFatalErrorListener listener) {
        delegate.setGameFatalErrorListener(listener);
    }

    @Override
    public void setGameQueryExitListener(GameQueryExitListener onQueryExit) {
        delegate.setGameQueryExitListener(onQueryExit);
    }

    @Override
    public void setGameQueryPermissionListener(GameQueryPermissionListener listener) {
        delegate.setGameQueryPermissionListener(listener);
    }

    /**
     * Listener setters forward whatever they are given, including null.
     */
    @Override
    public void setGameQuerySystemPermissionListener(GameQuerySystemPermissionListener listener) {
        delegate.setGameQuerySystemPermissionListener(listener);
    }
}
