/*
 * Deletes fileName under dirPath on whichever thread runs it. When recursive is set and the
 * platform is API 21 or newer, it then deletes each file listed under dirPath that no collected
 * link points to. The outcome is reported by posting RemoveSuccessTask or RemoveFailureTask to a
 * Handler on the main looper. The first failed delete ends the run with a failure, and anything
 * already deleted stays deleted. started becomes true as soon as run begins, and recursive must be
 * set before run to have any effect.
 */
package app.download;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGameCoreManager;

import java.io.File;
import java.util.ArrayList;

public class CoreRemoveTask implements Runnable {

    public final String fileName;
    public final Handler handler;
    public final String dirPath;
    public boolean started;
    public boolean recursive;
    public final CocosGameCoreManager.CoreRemoveListener listener;

    public CoreRemoveTask(String dirPath, @NonNull String fileName, @NonNull CocosGameCoreManager.CoreRemoveListener listener) {
        this.dirPath = dirPath;
        this.listener = listener;
        this.fileName = fileName;
        this.handler = new Handler(Looper.getMainLooper());
        this.started = false;
        this.recursive = false;
    }

    @Override
    public void run() {
        started = true;

        File target = new File(dirPath, fileName);
        // A target that does not exist is not an error; the run goes on to the recursive step.
        if (target.exists() && !RuntimeUtils.deleteRecursive(target)) {
            Throwable throwable = new Throwable("core remove failure");
            if (listener != null) {
                handler.post(new RemoveFailureTask(this, throwable));
            }
            return;
        }
        // android.system.Os, needed for readlink, exists only from API 21, so on older versions
        // only the single target is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (recursive) {
                ArrayList<String> symlinks = new ArrayList<>();
                // Each path collected here is scanned below with listFilePaths(..., true), and its
                // entries' link targets are compared with each file.
                RuntimeUtils.listSubDirPaths(dirPath, symlinks);

                ArrayList<String> files = new ArrayList<>();
                RuntimeUtils.listFilePaths(dirPath, files, false);
                for (String filePath : files) {

                    // a file that a symlink still points to is kept
                    boolean isLinked = false;
                    if (!symlinks.isEmpty()) {
                        ArrayList<String> linkedFiles = new ArrayList<>();
                        for (String symlink : symlinks) {
                            RuntimeUtils.listFilePaths(symlink, linkedFiles, true);
                            if (!linkedFiles.isEmpty()) {
                                for (String linkedFile : linkedFiles) {
                                    File linked = new File(linkedFile);
                                    if (!linked.exists()) {
                                        continue;
                                    }
                                    try {
                                        // readlink throws for an entry that is not a symbolic
                                        // link; the error is printed and that entry counts as not
                                        // linked. The match is exact string equality, so a target
                                        // must be written exactly like the path listFilePaths
                                        // returned.
                                        String readLink = Os.readlink(linkedFile);
                                        if (filePath.equals(readLink)) {
                                            isLinked = true;
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (isLinked) {
                                    break;
                                }
                            }
                        }
                    }
                    if (!isLinked) {
                        File delFile = new File(filePath);
                        // A file kept because a link points to it is skipped without error; a
                        // failed delete stops the loop, so no success is posted.
                        if (!delFile.delete()) {
                            Throwable throwable = new Throwable("core remove, file delete failure");
                            if (listener != null) {
                                handler.post(new RemoveFailureTask(this, throwable));
                            }
                            return;
                        }
                    }
                }
            }
        }

        // Also reached when the target was absent and nothing was deleted.
        if (listener != null) {
            handler.post(new RemoveSuccessTask(this));
        }
    }
}
