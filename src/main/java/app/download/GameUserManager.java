/*
 * Stores per-user game records in a content provider and manages per-user, per-game directories on
 * disk for the Cocos runtime. Game info travels as a Bundle keyed by runtime and scope names:
 * setGameInfo unpacks it into a CoreInfo, and toBundle packs it back. That mapping must stay in
 * step with the column order read in listGameInfo. Removals run as UserRemoveTask jobs on the
 * injected executor, and each future is tracked in pendingRemovals and removeTasks so
 * cancelRemoveGameRequest can cancel it and notify its listener. Directory names join the user and
 * game ids with an underscore under the temp and working roots.
 */
package app.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGameUserManager;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class GameUserManager implements CocosGameUserManager {
    @NonNull
    public final ExecutorService executor;
    @NonNull
    public final File tempRoot;
    @NonNull
    public final File workingRoot;
    /**
     * Futures of removals that were submitted and not yet cancelled. The same list is handed to
     * each UserRemoveTask, and within this class only cancelRemoveGameRequest clears it.
     */
    public final List<Future<?>> pendingRemovals = new LinkedList<>();
    /**
     * Maps a future back to its task so a cancel can reach the task's listener; the weak keys let
     * an entry go once its future is no longer referenced elsewhere.
     */
    public final WeakHashMap<Future<?>, UserRemoveTask> removeTasks = new WeakHashMap<>();

    // runtime objects
    public final Handler handler = new Handler(Looper.getMainLooper());

    public GameUserManager(@NonNull ExecutorService executor,
                    @NonNull File tempRoot,
                    @NonNull File workingRoot) {
        this.executor = executor;
        this.tempRoot = tempRoot;
        this.workingRoot = workingRoot;
    }

    /**
     * Builds a CoreInfo from the bundle and persists it. RuntimeUtils.updateGameInfo is tried
     * first, and a new row is inserted only if that returns false. Each int key is copied only
     * when present, with -1 as the absent marker, so a stored value of -1 is treated the same as a
     * missing key and the CoreInfo default is kept.
     */
    @Override
    public boolean setGameInfo(@NonNull String userId, @NonNull String gameId, @NonNull Bundle info) {

        CoreInfo gameInfo = new CoreInfo();
        // The user id and game id travel in the name and version fields; toBundle and listGameInfo
        // use the same mapping.
        gameInfo.name = userId;
        gameInfo.version = gameId;

        // Each scope key goes to its own CoreInfo field (userLocation to maxApi, record to flags,
        // and so on); this pairing mirrors toBundle and must change with it.
        int scopeUserLocation = info.getInt("scope.userLocation", -1);
        if (scopeUserLocation != -1) {
            gameInfo.maxApi = scopeUserLocation;
        }
        int scopeRecord = info.getInt("scope.record", -1);
        if (scopeRecord != -1) {
            gameInfo.flags = scopeRecord;
        }
        int scopeUserInfo = info.getInt("scope.userInfo", -1);
        if (scopeUserInfo != -1) {
            gameInfo.legacyCode = scopeUserInfo;
        }
        int scopeWritePhotosAlbum = info.getInt("scope.writePhotosAlbum", -1);
        if (scopeWritePhotosAlbum != -1) {
            gameInfo.priority = scopeWritePhotosAlbum;
        }
        int scopeCamera = info.getInt("scope.camera", -1);
        if (scopeCamera != -1) {
            gameInfo.state = scopeCamera;
        }
        int rtPlayed = info.getInt("rt_user_game_played", -1);
        if (rtPlayed != -1) {
            gameInfo.versionCode = rtPlayed;
        }
        int rtRemoved = info.getInt("rt_user_game_removed", -1);
        if (rtRemoved != -1) {
            gameInfo.minApi = rtRemoved;
        }
        // getLong returns 0 for a missing key, so 0 marks absent here; for example, an empty
        // bundle leaves size at its default.
        long rtPlayTime = info.getLong("rt_user_game_last_play_time");
        if (rtPlayTime != 0L) {
            gameInfo.size = rtPlayTime;
        }
        String rtExtended = info.getString("rt_user_game_extra_info");
        if (rtExtended != null) {
            gameInfo.infoUrl = rtExtended;
        }
        String rtReserve = info.getString("rt_user_game_reserve");
        if (rtReserve != null) {
            gameInfo.infoHash = rtReserve;
        }
        boolean returnValue = true;
        // The empty-id check below guards only this insert path, not the update attempt.
        if (!RuntimeUtils.updateGameInfo(gameInfo)) {
            ContentResolver contentResolver = RuntimeUtils.getContext().getContentResolver();
            if (TextUtils.isEmpty(gameInfo.name) || TextUtils.isEmpty(gameInfo.version)) {
                Log.e("runtime_provider", "_InsertGameInfo row.userID or row.gameID is empty.");
                returnValue = false;
            } else {
                ContentValues contentValues = RuntimeUtils.toContentValues(gameInfo);
                // An empty ContentValues means there is nothing to write, so the insert is skipped
                // and false is returned.
                if (contentValues.size() == 0) {
                    returnValue = false;
                } else {
                    contentResolver.insert(AppsContract.CONTENT_URI, contentValues);
                }
            }
        }

        return returnValue;
    }

    /**
     * Returns null when RuntimeUtils finds no record; otherwise it returns the same key set that
     * setGameInfo reads.
     */
    @Override
    public Bundle getGameInfo(@NonNull String userId, @NonNull String gameId) {
        CoreInfo info = RuntimeUtils.getGameInfo(userId, gameId);
        if (info == null) {
            return null;
        }
        return this.toBundle(info);
    }

    /**
     * Queues an asynchronous removal. The paths are computed but not created or checked here, and
     * the listener is handed to the task; cancelRemoveGameRequest may also report a cancel to it.
     */
    @Override
    public void removeGame(@NonNull String userId, @NonNull String gameId, @NonNull final UserRemoveGameListener removeListener) {
        // check dir
        File tempDir = this.getTempDir(userId, gameId);
        File workingDir = this.getWorkingDir(userId, gameId);

        // args
        Bundle options = new Bundle();
        // The task gets the ids and absolute paths only through this bundle, under the same
        // rt_user_* keys used elsewhere in this class.
        options.putString("rt_user_id", userId);
        options.putString("rt_user_game_id", gameId);
        options.putString("rt_user_game_temp_path", tempDir.getAbsolutePath());
        options.putString("rt_user_game_working_path", workingDir.getAbsolutePath());

        // task
        final UserRemoveTask task = new UserRemoveTask(this.handler, pendingRemovals, options, removeListener);
        // The future is kept so cancelRemoveGameRequest can reach it; its result is the task, so
        // removeFuture can find it.
        Future<?> future = this.executor.submit(task, task);
        this.removeTasks.put(future, task);
        this.pendingRemovals.add(future);
    }

    /**
     * Deletes only the provider row matching both ids and leaves files on disk. It returns true
     * when at least one row was deleted, so an unknown pair yields false.
     */
    @Override
    public boolean removeGameInfo(@NonNull String userId, @NonNull String gameId) {
        ContentResolver contentResolver = RuntimeUtils.getContext().getContentResolver();
        // Produces "user_id = ? and app_id = ? ", with the ids bound as selection args rather than
        // spliced into the SQL.
        String selection = String.format("%s = ? and %s = ? ", "user_id", "app_id");
        return contentResolver.delete(AppsContract.CONTENT_URI, selection, new String[]{userId, gameId}) > 0;
    }

    /**
     * Cancels every tracked removal with cancel(false), so tasks already running are not
     * interrupted, then forgets all of them. A listener gets a "remove cancelled" failure only
     * when the cancel succeeded and the task's running flag is still false. A future that already
     * finished can't be cancelled and only logs an error.
     */
    @Override
    public void cancelRemoveGameRequest() {
        for (Future<?> future : this.pendingRemovals) {
            if (future.cancel(false)) {
                UserRemoveTask task = this.removeTasks.get(future);
                // removeTasks may not hold this future, so a null task is skipped; when running is
                // true, this method sends nothing to the listener.
                if (task != null && !task.running) {
                    task.listener.onFailure(new Throwable("remove cancelled"));
                }
            } else {
                Log.e("runtime_manager_user", "installation cancellation exception");
            }
        }
        // Cleared even for futures whose cancel failed, so a second call won't revisit them.
        this.pendingRemovals.clear();
        this.removeTasks.clear();
    }

    /**
     * Reads every provider row, maps each to a CoreInfo by column position, then converts each to
     * a Bundle. A null cursor or an empty table yields an empty array. Any exception during the
     * query or the reads is rethrown as IllegalStateException carrying the original text.
     */
    @Override
    public Bundle[] listGameInfo() {
        List<CoreInfo> lst = new LinkedList<>();
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = RuntimeUtils.getContext().getContentResolver();
            // Column order matters: the reads below use indexes 0 to 11, so adding or reordering a
            // column here must be mirrored there.
            String[] projection = new String[]{"user_id"
                    , "app_id"
                    , "played"
                    , "play_at_time"
                    , "removed"
                    , "auth_location"
                    , "auth_record"
                    , "auth_user_info"
                    , "auth_write_photos_album"
                    , "auth_camera"
                    , "extend"
                    , "reserve"};
            cursor = contentResolver.query(AppsContract.CONTENT_URI, projection, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CoreInfo info = new CoreInfo();
                    info.name = cursor.getString(0);
                    info.version = cursor.getString(1);
                    info.versionCode = cursor.getInt(2);
                    info.size = cursor.getLong(3);
                    info.minApi = cursor.getInt(4);
                    info.maxApi = cursor.getInt(5);
                    info.flags = cursor.getInt(6);
                    info.legacyCode = cursor.getInt(7);
                    info.priority = cursor.getInt(8);
                    info.state = cursor.getInt(9);
                    info.infoUrl = cursor.getString(10);
                    info.infoHash = cursor.getString(11);
                    lst.add(info);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("GetGameInfoList Exception:" + e);
        } finally {
            // Closes the cursor on every path, including when the exception is rethrown.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Rows are collected in a list first because the count isn't known until the cursor has
        // been walked.
        Bundle[] result = new Bundle[lst.size()];

        int i = 0;
        for (CoreInfo info : lst) {
            result[i++] = this.toBundle(info);
        }

        return result;
    }

    /**
     * Creates, when missing, the temp dir, a data dir inside the working dir and an empty
     * local_storage.db beside it, then returns their absolute paths. It returns null as soon as
     * any of these can't be created. Existing entries are reused as they are, so repeat calls keep
     * stored data.
     */
    @Override
    public Bundle getGameDataPaths(@NonNull String userId, @NonNull String gameId) {
        File temp = this.getTempDir(userId, gameId);
        // exists() is checked first because mkdirs() returns false for a dir that already exists.
        if (!temp.exists() && !temp.mkdirs()) {
            // failed to create the temp dir
            return null;
        }

        // The data dir is made before the storage file because mkdirs here also creates the
        // working dir that the file needs.
        File data = new File(this.getWorkingDir(userId, gameId), "data");
        if (!data.exists() && !data.mkdirs()) {
            // failed to create the data dir
            return null;
        }

        File storage = new File(this.getWorkingDir(userId, gameId), "local_storage.db");
        if (!storage.exists()) {
            try {
                // createNewFile returns false if the file appeared in the meantime, and that is
                // treated as failure too.
                if (!storage.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                Log.e("runtime_manager_user", e.toString());
                return null;
            }
        }

        // all done
        Bundle paths = new Bundle();
        paths.putString("rt_user_game_temp_path", temp.getAbsolutePath());
        paths.putString("rt_user_game_data_path", data.getAbsolutePath());
        paths.putString("rt_user_game_local_storage_path", storage.getAbsolutePath());
        return paths;
    }

    /* internal methods */

    public final Bundle toBundle(@NonNull CoreInfo info) {
        // Writes all twelve keys whatever their values, so unlike setGameInfo's input, a bundle
        // from here always holds every key.
        Bundle bundle = new Bundle();
        bundle.putString("rt_user_id", info.name);
        bundle.putString("rt_user_game_id", info.version);
        bundle.putInt("rt_user_game_played", info.versionCode);
        bundle.putLong("rt_user_game_last_play_time", info.size);
        bundle.putInt("rt_user_game_removed", info.minApi);
        bundle.putInt("scope.userLocation", info.maxApi);
        bundle.putInt("scope.record", info.flags);
        bundle.putInt("scope.userInfo", info.legacyCode);
        bundle.putInt("scope.writePhotosAlbum", info.priority);
        bundle.putInt("scope.camera", info.state);
        bundle.putString("rt_user_game_extra_info", info.infoUrl);
        bundle.putString("rt_user_game_reserve", info.infoHash);
        return bundle;
    }

    /**
     * Only computes a path and creates nothing. Ids are joined as they are: user "u1" and game
     * "g7" give tempRoot/u1_g7, and "a_b" with "c" maps to the same dir as "a" with "b_c".
     */
    public final File getTempDir(@NonNull String userId, @NonNull String gameId) {
        return new File(this.tempRoot, userId + "_" + gameId);
    }

    /**
     * Uses the same naming as getTempDir under workingRoot; getGameDataPaths places data and
     * local_storage.db inside it.
     */
    public final File getWorkingDir(@NonNull String userId, @NonNull String gameId) {
        return new File(this.workingRoot, userId + "_" + gameId);
    }
}
