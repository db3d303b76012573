/*
 * Exposes a game's JSON config through the CocosGameConfigV2 getters. Each getter reads one key
 * and falls back to a default when the key is absent or has the wrong type. The no-argument
 * constructor starts from an empty object, so every getter returns its default. The File
 * constructor fails with a checked exception passed through unchecked, so callers get no config
 * object at all for a missing or unreadable file. Object values are turned into Bundles of strings
 * by parseBundle.
 */
package app.download;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGameConfigV2;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameConfigJson implements CocosGameConfigV2 {

    public JSONObject config;

    public GameConfigJson() {
        config = new JSONObject();
    }

    /**
     * A missing file becomes FileNotFoundException, and a null result from readJsonFromFile
     * becomes JSONException; both carry the absolute path as their message.
     */
    public GameConfigJson(@NonNull File file) {
        try {
            if (file.exists()) {
                config = RuntimeUtils.readJsonFromFile(file);
                if (config == null) {
                    throw new JSONException(file.getAbsolutePath());
                }
            } else {
                throw new FileNotFoundException(file.getAbsolutePath());
            }
        } catch (Throwable e) {
            // the original exception is thrown on without being wrapped
            throw GameConfigJson.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public String deviceOrientation() {
        // Falls back to "portrait" when the key is absent.
        return config.optString("deviceOrientation", "portrait");
    }

    @Override
    public int getNetworkTimeout(@NonNull String type) {
        // For {"networkTimeout":{"request":5000}}, "request" gives 5000 and "uploadFile" gives
        // 60000; with no networkTimeout object each of the four types gives 60000, and any other
        // type logs and returns -1.
        JSONObject networkTimeout = config.optJSONObject("networkTimeout");
        switch (type) {
            case "request":
            case "connectSocket":
            case "uploadFile":
            case "downloadFile":
                if (networkTimeout == null) {
                    return 60000;
                }
                return networkTimeout.optInt(type, 60000);
            default:
                Log.e("v", "invalid timeout type");
                return -1;
        }
    }

    @Override
    public String[] workers() {
        // workers is read as a single string: "w.js" gives {"w.js"}, and an absent or empty value
        // gives an empty array.
        String workers = config.optString("workers", "");
        if (workers.isEmpty()) {
            return new String[0];
        }
        return new String[]{
                workers
        };
    }

    @Override
    public boolean showStatusBar() {
        return config.optBoolean("showStatusBar", false);
    }

    @Override
    public String runtimeVersion() {
        return config.optString("runtimeVersion", "");
    }

    @Override
    public Bundle[] subpackages() {
        // A missing array gives an empty array; an element that is not an object becomes a null
        // entry, since parseBundle returns null for it.
        JSONArray array = config.optJSONArray("subpackages");
        if (array == null) {
            return new Bundle[0];
        }
        List<Bundle> bundles = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Bundle bundle = parseBundle(array.optJSONObject(i));
            bundles.add(bundle);
        }
        return bundles.toArray(new Bundle[0]);
    }

    @Override
    public Bundle[] plugins() {
        // Plugins form an object keyed by name: {"p":{"version":"1"}} gives a Bundle with name=p
        // and version=1. Non-object values are skipped, and a field called name inside overrides
        // the key because it is put later.
        JSONObject plugins = config.optJSONObject("plugins");
        if (plugins == null) {
            return new Bundle[0];
        }
        List<Bundle> bundles = new ArrayList<>();
        Iterator<String> iterator = plugins.keys();
        while (iterator.hasNext()) {
            String name = iterator.next();
            JSONObject pluginConfig = plugins.optJSONObject(name);
            if (pluginConfig == null) {
                continue;
            }
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            Iterator<String> pluginIterator = pluginConfig.keys();
            while (pluginIterator.hasNext()) {
                String key = pluginIterator.next();
                String value = pluginConfig.optString(key);
                bundle.putString(key, value);
            }
            bundles.add(bundle);
        }
        return bundles.toArray(new Bundle[0]);
    }

    @Override
    public Bundle permissions() {
        // Reads the singular key "permission" and returns null when it is absent.
        return parseBundle(config.optJSONObject("permission"));
    }

    /**
     * Every value is stored through optString, so numbers, booleans and nested objects end up as
     * their text; null input gives null.
     */
    public final Bundle parseBundle(JSONObject json) {
        if (json == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = json.optString(key);
            bundle.putString(key, value);
        }
        return bundle;
    }

    /**
     * At the call site T is inferred as RuntimeException and the cast is unchecked, so the
     * original Throwable leaves as it is, checked or not. The return type only lets callers write
     * throw; the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
