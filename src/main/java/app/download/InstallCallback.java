/*
 * Receives unzip events for one package install and turns them into listener callbacks on the
 * install task's handler. Progress and success are posted as ProgressNotifier and SuccessNotifier,
 * while errors and cancellation go through PackageInstallTask.reportError. On finish it rewrites
 * the detail JSON file with the game id, the version, the optional extra and, for a subpackage,
 * the appended subpackage root. When merge is false, a failure also clears the contents of the
 * content dir.
 */
package app.download;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallCallback implements ZipUtils.ZipProgressListener {
    /**
     * The owning task; its handler, listener and bookkeeping maps serve every callback below.
     */
    public final PackageInstallTask task;
    public final boolean merge;
    public final String contentPath;
    public final String detailPath;
    public final boolean rootEmpty;
    public final String subpackageRoot;
    public final String gameId;
    public final String version;
    public final String extra;
    public final boolean deleteCpk;
    public final String packagePath;


    public InstallCallback(PackageInstallTask task, boolean merge, String contentPath, String detailPath, boolean rootEmpty, String subpackageRoot, String gameId, String version, String extra, boolean deleteCpk, String packagePath) {
        this.task = task;
        this.merge = merge;
        this.contentPath = contentPath;
        this.detailPath = detailPath;
        this.rootEmpty = rootEmpty;
        this.subpackageRoot = subpackageRoot;
        this.gameId = gameId;
        this.version = version;
        this.extra = extra;
        this.deleteCpk = deleteCpk;
        this.packagePath = packagePath;
    }

    @Override
    public boolean isCancelled() {
        // Cancellation is read from the current thread's interrupt flag, so it reflects an
        // interrupt of the thread running the unzip; the flag is read, not cleared.
        return Thread.currentThread().isInterrupted();
    }

    @Override
    public void onProgress(float percent) {
        // Called on the unzip thread; posting moves each listener call to the handler's thread,
        // one message per report.
        this.task.handler.post(new ProgressNotifier(this, percent));
    }

    @Override
    public void onError(String filename, Throwable throwable) {
        if (!this.merge) {
            // Only a non-merge install clears the content dir; in merge mode, files from before
            // the install stay.
            RuntimeUtils.deleteDirContents(this.contentPath, null);
        }
        PackageInstallTask.reportError(this.task, throwable);
    }

    @Override
    public void onCancel() {
        // Reported as an InterruptedException, which sets a cancel apart from the other failures.
        PackageInstallTask.reportError(this.task, new InterruptedException("installPackage.onUnzipInterrupt"));
    }

    @Override
    public void onFinish() {
        // When readJsonFromPath gives null, the method starts from an empty object, so the file is
        // written from scratch.
        JSONObject object = RuntimeUtils.readJsonFromPath(this.detailPath);
        if (object == null) {
            object = new JSONObject();
        }
        try {
            // Only a subpackage install appends its root to subpackages; the array isn't checked
            // for duplicates, so installing the same root twice lists it twice.
            if (!this.rootEmpty) {
                JSONArray jsonArray = object.optJSONArray("subpackages");
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                }
                jsonArray.put(this.subpackageRoot);
                object.put("subpackages", jsonArray);
            }
            object.put("rt_package_game_id", this.gameId);
            object.put("rt_package_version", this.version);
            if (this.extra != null) {
                object.put("rt_package_extra", this.extra);
            }
        } catch (JSONException e) {
            if (!this.merge) {
                RuntimeUtils.deleteDirContents(this.contentPath, null);
            }
            PackageInstallTask.reportError(this.task, e.getCause());
            return;
        }

        // save
        FileWriter writer = null;

        try {
            // FileWriter truncates, so the new JSON replaces the whole old file content.
            writer = new FileWriter(new File(this.detailPath));
            writer.write(object.toString());
            writer.flush();

            // delete the cpk if requested
            if (this.deleteCpk) {
                // The package file is deleted only after the JSON is written; if the write throws,
                // the file is kept.
                RuntimeUtils.deleteFile(this.packagePath);
            }

            // Success is posted only after the write and the optional delete have both finished.
            this.task.handler.post(new SuccessNotifier(this));
        } catch (IOException e) {
            if (!this.merge) {
                RuntimeUtils.deleteDirContents(this.contentPath, null);
            }
            // noinspection ThrowableNotThrown
            PackageInstallTask.reportError(this.task, e);
        } finally {
            if (writer != null) {
                try {
                    // A close failure is only logged; by then the success message may already be
                    // posted.
                    writer.close();
                } catch (IOException e) {
                    Log.e("rt_package_install_task", e.getMessage() != null ? e.getMessage() : "unknown error");
                }
            }
        }
    }
}
