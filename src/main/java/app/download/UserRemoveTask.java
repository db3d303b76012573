/*
 * Removes a user's game data on a worker thread. It deletes the temp directory and the user
 * working directory named in args, then rewrites the stored game info with minApi set to 1. A
 * failure is posted at the first step that fails, and a step whose argument is missing is skipped.
 * On success it posts a Runnable that removes this task's finished Future from the shared futures
 * list and calls listener.onSuccess.
 */
package app.download;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGameUserManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class UserRemoveTask implements Runnable {

    public final Handler handler;

    public final Bundle args;

    /**
     * Points to this same object and is the identity that removeFuture matches against.
     */
    public final UserRemoveTask self;

    public final CocosGameUserManager.UserRemoveGameListener listener;

    /**
     * Shared with the scheduler, and changed by removeFuture on the handler thread.
     */
    public final List<Future<?>> futures;

    public boolean running = false;


    public UserRemoveTask(
            @NonNull Handler handler,
            @NonNull List<Future<?>> futures,
            @NonNull Bundle args,
            @NonNull CocosGameUserManager.UserRemoveGameListener listener) {
        this.self = this;
        this.handler = handler;
        this.futures = futures;
        this.args = args;
        this.listener = listener;
    }

    /**
     * Unfinished futures are passed over, so the handler thread never waits for another removal.
     * Each result must be a UserRemoveTask, or the cast throws.
     */
    public static void removeFuture(UserRemoveTask task, UserRemoveTask item) {
        // A future matches only when its result is the very same object as item, compared by
        // identity. Futures whose result is anything else are never removed here.
        for (Future<?> packageTaskFuture : task.futures) {
            if (!packageTaskFuture.isDone()) {
                continue;
            }
            try {
                UserRemoveTask packageTask = (UserRemoveTask) packageTaskFuture.get();
                if (packageTask == item) {
                    // Removing while iterating would fail on the next step of a fail-fast
                    // iterator. The break right after ends the loop before the iterator is used
                    // again.
                    task.futures.remove(packageTaskFuture);
                    break;
                }
            } catch (ExecutionException | InterruptedException e) {
                Log.e("rt_user_remove_task", e.getMessage());
            }
        }
    }

    @Override
    public void run() {
        running = true;
        String tempPath = this.args.getString("rt_user_game_temp_path");
        // A missing temp path skips this step, but a failed delete posts the failure and stops
        // before the working directory is touched.
        if (tempPath != null && !RuntimeUtils.deleteRecursive(new File(tempPath))) {
            Throwable throwable = new Throwable("temp dir delete failure");
            handler.post(new DownloadFailureTask2(this, throwable));
            return;
        }
        String userWorkingDirPath = this.args.getString("rt_user_game_working_path");
        if (userWorkingDirPath != null) {
            File userWorkingDir = new File(userWorkingDirPath);
            if (!RuntimeUtils.deleteRecursive(userWorkingDir)) {
                Throwable throwable = new Throwable("user dir delete failure");
                handler.post(new DownloadFailureTask2(this, throwable));
                return;
            }
        }
        String userId = this.args.getString("rt_user_id");
        String gameId = this.args.getString("rt_user_game_id");
        CoreInfo info;
        // A missing user id, a missing game id, or no stored record skips this step, and the
        // removal still succeeds.
        if (userId != null && gameId != null && (info = RuntimeUtils.getGameInfo(userId, gameId)) != null) {
            // The record is kept and saved with minApi 1 rather than being deleted.
            info.minApi = 1;
            if (!RuntimeUtils.updateGameInfo(info)) {
                Throwable throwable = new Throwable("game remove failure");
                handler.post(new DownloadFailureTask2(this, throwable));
                return;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // UserRemoveTask.this is needed because inside the anonymous Runnable "this"
                // refers to the Runnable.
                removeFuture(UserRemoveTask.this, UserRemoveTask.this.self);
                listener.onSuccess();

            }
        });
    }
}
