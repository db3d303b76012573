/*
 * Lists installed plugins by scanning the direct subdirectories of dir, and posts the result to
 * handler as one Bundle per plugin. Each Bundle holds the directory path plus a provider, and a
 * version when the directory name has one. If the thread is interrupted mid-scan, only a failure
 * is posted. If dir is missing, is not a directory or cannot be listed, an empty array is posted
 * as a success.
 */
package app.download;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGamePluginManagerV2;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class PluginScanner implements Runnable {
    public PluginScanner(@NonNull Handler handler,
                  @NonNull File dir,
                  CocosGamePluginManagerV2.PluginListListener callback) {
        this.handler = handler;
        this.dir = dir;
        this.callback = callback;
    }

    @Override
    public void run() {
        Set<Bundle> set = new HashSet<>();
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Interruption is checked before each entry is read. Once it is seen, the
                    // success result is never posted.
                    if (Thread.currentThread().isInterrupted()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onListFailure(
                                        new InterruptedException("list package interrupted"));
                            }
                        });
                        return;
                    }
                    String name = file.getName();

                    if (file.isDirectory()) {
                        // The detail file is a sibling named after the directory, so plugins/a_1.0
                        // is checked against plugins/a_1.0.detail.json.
                        JSONObject detailJson = RuntimeUtils.readJsonFromFile(
                                new File(String.format("%s%s", file.getAbsolutePath(), ".detail.json")));
                        // When readJsonFromFile gives null the directory is still listed. Only a
                        // detail file that parses but has an empty hash causes a skip.
                        if (detailJson != null && TextUtils.isEmpty(detailJson.optString("rt_plugin_package_hash"))) {
                            // skip plugin dirs whose detail file has no package hash
                            continue;
                        }
                        if (TextUtils.isEmpty(name)) {
                            continue;
                        }
                        Bundle entry = new Bundle();
                        entry.putString("path", file.getAbsolutePath());
                        // The name is split at the first underscore: a_b_1 gives provider a and
                        // version b_1, a_ gives an empty version, and a gives a provider only.
                        int offset = name.indexOf("_");
                        if (offset == -1) {
                            entry.putString("provider", name);
                        } else {
                            String provider = name.substring(0, offset);
                            String version = name.substring(offset + 1);
                            entry.putString("provider", provider);
                            entry.putString("version", version);
                        }
                        set.add(entry);
                    }
                }
            }
        }
        // The result is posted even when the set is empty, and the array order follows the
        // HashSet, not the directory listing.
        final Bundle[] bundles = new Bundle[set.size()];
        set.toArray(bundles);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onListSuccess(bundles);
            }
        });
    }

    public final Handler handler;
    public final File dir;
    public final CocosGamePluginManagerV2.PluginListListener callback;
}
