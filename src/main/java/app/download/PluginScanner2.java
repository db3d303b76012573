/*
 * Lists the subdirectories of dir and builds one Bundle per subdirectory that has a detail.json.
 * Each Bundle takes its version from array index 1 and its description from index 5, plus the
 * directory path. The result or a failure is posted to a main-looper handler made in the
 * constructor, so run can execute on any thread while the listener runs on the main thread.
 * Subdirectories without detail.json are skipped. When nothing qualifies, success is posted with
 * null rather than an empty array.
 */
package app.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cocos.game.CocosGameCoreManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 扫描核心目录，读取各子目录下的 detail.json
 */
public class PluginScanner2 implements Runnable {

    public final String dir;
    public final Handler handler;
    public final CocosGameCoreManager.CoreListListener listener;

    /**
     * Set as soon as run begins and never reset.
     */
    public boolean started = false;

    public PluginScanner2(String dir, CocosGameCoreManager.CoreListListener listener) {
        this.dir = dir;
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        this.started = true;
        ArrayList<String> pluginPaths = new ArrayList<>();
        RuntimeUtils.listSubDirPaths(this.dir, pluginPaths);
        // No subdirectories still counts as success, with a null result.
        if (pluginPaths.isEmpty()) {
            this.handler.post(new ListSuccessTask(this, null));
            return;
        }

        ArrayList<Bundle> intermediates = new ArrayList<>();
        for (String pluginPath : pluginPaths) {
            File pluginFile = new File(pluginPath, "detail.json");
            if (pluginFile.exists()) {
                String pluginFilePath = pluginFile.getAbsolutePath();
                // If the file can't be parsed as an array, detailArray is null and both fields end
                // up null.
                JSONArray detailArray = TextUtils.isEmpty(pluginFilePath) ? null : RuntimeUtils.readJsonArrayFromFile(pluginFilePath);
                Bundle info = new Bundle();
                String version = null;
                if (detailArray != null) {
                    try {
                        // A missing index throws JSONException, which is logged, leaving the value
                        // null. For example, a 3-element array yields a version but no
                        // description.
                        version = detailArray.getString(1);
                    } catch (JSONException e) {
                        Log.e("a", e.toString());
                    }
                }
                info.putString("rt_core_version", version);
                String versionDesc = null;
                if (detailArray != null) {
                    try {
                        versionDesc = detailArray.getString(5);
                    } catch (JSONException e) {
                        Log.e("a", e.toString());
                    }
                }
                info.putString("rt_core_version_desc", versionDesc);
                // A null parent aborts the whole scan with a failure and discards any Bundles
                // already collected.
                if (pluginFile.getParentFile() != null) {
                    info.putString("rt_core_path", pluginFile.getParentFile().getAbsolutePath());
                    intermediates.add(info);
                } else {
                    IllegalAccessException error = new IllegalAccessException("can not access file " + pluginFile.getAbsolutePath());
                    this.handler.post(new ListFailureTask(this, error));
                    return;
                }
            }
        }

        // Null, not an empty array, when no subdirectory had a detail.json.
        Bundle[] result = intermediates.isEmpty() ? null : intermediates.toArray(new Bundle[0]);
        this.handler.post(new ListSuccessTask(this, result));
    }
}
