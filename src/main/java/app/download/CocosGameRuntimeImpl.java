/*
 * Sets up the game runtime's storage, hands out shared managers, loads a game core through its own
 * class loader and builds game handles from that core. The constructor picks five directories from
 * optional config paths or defaults. Every manager, and the cache clean-up, runs on one shared
 * single-thread executor, so their background work runs one task at a time. loadCore can first
 * check the core against a hash. It then copies or decrypts the core's classes.jar into the cache
 * dir and creates the core handle from a loader over that file. createGameHandle later reuses that
 * handle's class loader.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cocos.game.CocosGameCoreHandle;
import com.cocos.game.CocosGameCoreManager;
import com.cocos.game.CocosGameHandleV2;
import com.cocos.game.CocosGamePackageManager;
import com.cocos.game.CocosGamePluginManagerV2;
import com.cocos.game.CocosGameRuntimeV2;
import com.cocos.game.CocosGameUserManager;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class CocosGameRuntimeImpl implements CocosGameRuntimeV2 {

    private static final String TAG = "rt_game_runtime";
    /**
     * Passed to game handles as the HTTP cache storage limit when the caller's config has none;
     * the unit is decided by the core.
     */
    private static final int DEFAULT_HTTP_CACHE_STORAGE_SIZE = 200;
    public final File coreDir;
    public final File pluginDir;
    public final File userDir;
    /**
     * Shared by every manager created in getManager and by the clean-up task, so all their
     * submitted work is serialised on one thread.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public final CacheStorage cacheStore;
    public final File cacheDir;
    public final File appDir;
    public CocosGameCoreManager coreManager;
    public CocosGamePackageManager packageManager;
    public CocosGameUserManager userManager;
    public CocosGamePluginManagerV2 pluginManager;
    public CleanUpExpiredTemporaryFilesListener cleanUpListener;
    /**
     * Future of the last submitted clean-up; cleared on cancellation or replacement but not when
     * the task finishes on its own.
     */
    public Future<?> cleanUpFuture = null;
    /**
     * Kept so cancellation can also set the task's own cancelled flag, not only interrupt the
     * thread through the future.
     */
    public CacheCleaner cleanUpTask;

    /**
     * Only a null path selects a default; each directory is checked with ensureWritableDir right
     * after it is chosen. A null config becomes an empty Bundle, so every key falls back to its
     * default.
     */
    public CocosGameRuntimeImpl(@NonNull Context context, Bundle config) throws IllegalAccessException, FileNotFoundException {
        if (config == null) {
            config = new Bundle();
        }

        String appPath = config.getString("rt_runtime_storage_path_app");
        if (appPath != null) {
            appDir = new File(appPath);
        } else {
            appDir = new File(context.getFilesDir(), "app");
        }
        RuntimeUtils.ensureWritableDir(appDir);

        String userPath = config.getString("rt_runtime_storage_path_user");
        if (userPath != null) {
            userDir = new File(userPath);
        } else {
            userDir = new File(context.getFilesDir(), "user");
        }
        RuntimeUtils.ensureWritableDir(userDir);

        String cachePath = config.getString("rt_runtime_storage_path_cache");
        if (cachePath != null) {
            cacheDir = new File(cachePath);
        } else {
            // Unlike the other defaults, this is the platform cache dir itself, not a subfolder,
            // so clean-up scans the whole app cache.
            cacheDir = context.getCacheDir();
        }
        RuntimeUtils.ensureWritableDir(cacheDir);

        // Rooted at the resolved cache dir and shared by the package, core and plugin managers.
        cacheStore = new CacheStorage(cacheDir.getAbsolutePath());

        String corePath = config.getString("rt_runtime_storage_path_core");
        if (corePath != null) {
            coreDir = new File(corePath);
        } else {
            coreDir = new File(context.getFilesDir(), "core");
        }
        RuntimeUtils.ensureWritableDir(coreDir);


        String pluginPath = config.getString("rt_runtime_storage_path_plugin");
        if (pluginPath != null) {
            pluginDir = new File(pluginPath);
        } else {
            pluginDir = new File(context.getFilesDir(), "plugin");
        }
        RuntimeUtils.ensureWritableDir(pluginDir);
    }

    @Override
    public void cancelCleanUp() {
        // Only a clean-up still queued or running is cancelled; a finished or already cancelled
        // future is left as is, fields included.
        if(cleanUpFuture != null && !cleanUpFuture.isCancelled() && !cleanUpFuture.isDone()) {
            if(cleanUpTask != null) {
                // Set before cancel(true) so the task can stop even if it ignores the interrupt.
                cleanUpTask.cancelled = true;
            }
            boolean ret = cleanUpFuture.cancel(true);
            // The old listener hears of the cancellation only when cancel succeeded, which fails
            // if the task completed between the check and the call.
            if(ret && cleanUpListener != null) {
                cleanUpListener.onFailure(new Throwable("clean up cancelled"));
            }
            cleanUpFuture = null;
            cleanUpListener = null;
            cleanUpTask = null;
        }
    }

    @Override
    public void cleanUpExpiredTemporaryFiles(int maxAge, CleanUpExpiredTemporaryFilesListener listener) {
        // Any running clean-up is cancelled first with the same steps as cancelCleanUp, so at most
        // one is tracked and a replaced listener gets onFailure.
        if(cleanUpFuture != null && !cleanUpFuture.isCancelled() && !cleanUpFuture.isDone()) {
            if(cleanUpTask != null) {
                cleanUpTask.cancelled = true;
            }
            boolean ret = cleanUpFuture.cancel(true);
            if(ret && cleanUpListener != null) {
                cleanUpListener.onFailure(new Throwable("clean up cancelled"));
            }
            cleanUpFuture = null;
            cleanUpListener = null;
            cleanUpTask = null;
        }
        try {
            // listFiles returns null when the cache dir is not a readable directory; the failure
            // is reported at once and nothing is queued.
            if (cacheDir.listFiles() == null) {
                if (listener != null) {
                    listener.onFailure(new IOException("IO error"));
                }
                return;
            }
        } catch (SecurityException e) {
            if (listener != null) {
                listener.onFailure(e);
            }
            return;
        }
        cleanUpListener = listener;
        // maxAge is handed to CacheCleaner unchanged; its unit and the meaning of zero are decided
        // there.
        cleanUpTask = new CacheCleaner(cacheDir, maxAge, listener);
        cleanUpFuture = executor.submit(cleanUpTask);
    }


    /**
     * 创建 Game Handle
     *
     * @param activity 活动上下文
     * @param config   配置
     * @param handle   Core Handle
     */
    @Override
    public void createGameHandle(@NonNull final Activity activity, @NonNull final Bundle config, @NonNull final CocosGameCoreHandle handle,
                                 @NonNull final CocosGameRuntimeV2.GameHandleCreateListener listener) {
        // The game handle class must come from the loader that defined the core handle, as built
        // by loadCore; a null loader means the core class came from the bootstrap loader, not a
        // core.
        ClassLoader coreClassLoader = handle.getClass().getClassLoader();
        if (coreClassLoader == null) {
            listener.onFailure(new RuntimeException("There is no Cocos Runtime Core loaded!"));
            return;
        }
        try {
            // getManager creates the package and user managers here if absent, so they exist even
            // if the caller never asked for them.
            RuntimePackageManager packageManager = (RuntimePackageManager) getManager("rt_manager_game_package", null);
            GameUserManager userManager = (GameUserManager) getManager("rt_manager_user", null);

            final Class<?> cocosGameHandleImplClass = coreClassLoader.loadClass("com.cocos.game.CocosGameHandleImpl");
            final Constructor<?> constructor = cocosGameHandleImplClass.getDeclaredConstructor(Activity.class, Bundle.class);

            // The caller's bundle stays unchanged; core paths and the plugin dir are overwritten
            // in the copy.
            final Bundle newConfig = new Bundle(config);
            newConfig.putString("rt_core_root_path", handle.getCoreRootPath());
            newConfig.putString("rt_core_assets_path", handle.getCoreAssetsPath());
            newConfig.putString("rt_runtime_storage_path_plugin", pluginDir.getAbsolutePath());
            // The limit comes from the caller or falls back to 200; the cache path keeps any
            // caller value and otherwise points at cacheDir.
            newConfig.putInt("rt_game_http_cache_limit_storage", config.getInt("rt_game_http_cache_limit_storage", DEFAULT_HTTP_CACHE_STORAGE_SIZE));
            newConfig.putString("rt_game_http_cache_path", newConfig.getString("rt_game_http_cache_path", cacheDir.getAbsolutePath()));

            CocosGameHandleV2 gameHandle = (CocosGameHandleV2) constructor.newInstance(activity, newConfig);
            // The caller gets a UserDataGameHandle wrapping the core's handle with the config and
            // managers, not the raw handle.
            listener.onSuccess(new UserDataGameHandle(gameHandle, newConfig, packageManager, userManager));
        } catch (Throwable e) {
            Log.w(TAG, "createGameHandle failed");
            listener.onFailure(e);
        }
    }

    @SuppressWarnings({"RedundantSuppression", "RedundantCast", "rawtypes"})
    @Override
    public Object getManager(@NonNull String type, Bundle config) {
        // Each manager is built on first request and cached in its field, so later calls return
        // the same instance; config is ignored and unknown types give null.
        switch (type) {
            case "rt_manager_game_package":
                if (packageManager == null) {
                    packageManager = new RuntimePackageManager(cacheStore, executor, appDir);
                }
                return packageManager;

            case "rt_manager_core":
                if (coreManager == null) {
                    coreManager = new CoreManager(cacheStore, executor, coreDir, cacheDir);
                }
                return coreManager;

            case "rt_manager_user":
                if (userManager == null) {
                    userManager = new GameUserManager(executor, cacheDir, userDir);
                }
                return userManager;

            case "rt_manager_plugin":
                if (pluginManager == null) {
                    pluginManager = new PluginManager(executor, cacheStore, pluginDir);
                }
                return pluginManager;

            default:
                return null;
        }
    }

    /**
     * 提供给创建游戏实例时用
     *
     * @param config   配置 必要信息 core 的 父目录路径
     * @param listener 实例对象
     */
    @Override
    public void loadCore(Bundle config, @NonNull CoreLoadListener listener) {
        // The copy keeps the caller's bundle untouched and is the one later passed to the core
        // handle constructor.
        config = config == null ? new Bundle() : new Bundle(config);

        String coreRootPath = config.getString("rt_core_root_path");
        String md5 = config.getString("rt_core_hash");

        // Verification runs only when both the root path and the hash are given; an exception from
        // it ends loading through onFailure.
        if (!TextUtils.isEmpty(coreRootPath) && md5 != null) {
            String manifestPath = coreRootPath + File.separator + "detail.json";
            PackageManifest manifest = new PackageManifest(manifestPath);

            try {
                manifest.verifyPackage(md5, manifestPath);
            } catch (Exception e) {
                listener.onFailure(e);
                return;
            }
        }

        CocosGameCoreHandle gameCoreHandle = null;

        try {
            String secret = config.getString("rt_core_secret_key");

            // The listener's loader becomes the parent; with an empty root path createCoreLoader
            // returns it unchanged, so the core handle class must then be visible to it.
            ClassLoader runtimeClassLoader = listener.getClass().getClassLoader();
            ClassLoader coreClassLoader = createCoreLoader(runtimeClassLoader, coreRootPath, secret);

            String soPath = config.getString("rt_core_shared_library_path");
            // The shared-library path is optional but must exist when given; it reaches the core
            // only through config.
            if (soPath != null && !(new File(soPath).exists())) {
                throw new FileNotFoundException("invalid path: KEY_CORE_SHARED_LIBRARY_PATH");
            }

            Class<?> clazz = coreClassLoader.loadClass("com.cocos.game.CocosGameCoreHandleImpl");
            Constructor<?> constructor = clazz.getDeclaredConstructor(Bundle.class);
            gameCoreHandle = (CocosGameCoreHandle) constructor.newInstance(config);
        } catch (Throwable e) {
            listener.onFailure(e);
        }

        // onSuccess fires only when construction succeeded; failures were already reported in the
        // catch, so exactly one callback happens.
        if (gameCoreHandle != null) {
            listener.onSuccess(gameCoreHandle);
        }
    }

    @Override
    public String getRuntimeVersion() {
        // Fixed "2.1.0", formatted with Locale.US so the digits stay ASCII under any device
        // locale.
        return String.format(Locale.US, "%d.%d.%d", 2, 1, 0);
    }

    @Override
    public String getRuntimeDesc() {
        return "release";
    }

    @SuppressWarnings("SameParameterValue")
    public final ClassLoader createCoreLoader(ClassLoader parent, String coreRootPath, String secret) {
        try {
            if (!TextUtils.isEmpty(coreRootPath)) {
                File coreJar = new File(coreRootPath, "classes.jar");
                if (!coreJar.exists()) {
                    throw new IOException("invalid core root path: " + coreRootPath);
                }

                File destFile = new File(cacheDir.getAbsolutePath(), "classes.dex");
                // Removed first because the decrypt path uses createNewFile, which returns false
                // for an existing file and would write nothing.
                if (destFile.exists()) {
                    boolean ret = destFile.delete();
                    if (!ret) {
                        throw new IOException("no write permission in path: " + cacheDir.getAbsolutePath());
                    }
                }

                if (TextUtils.isEmpty(secret)) {
                    RuntimeUtils.copyDirectory(coreJar.getAbsolutePath(), destFile.getAbsolutePath());
                } else {
                    String srcPath = coreJar.getAbsolutePath();
                    String dstPath = destFile.getAbsolutePath();
                    if (TextUtils.isEmpty(secret)) {
                        String digest = Md5Utils.md5(secret);
                        if (!TextUtils.isEmpty(digest)
                                && !TextUtils.isEmpty(RuntimeUtils.aesKey = digest.substring(0, 16))) {
                            RuntimeUtils.aesIv = digest.substring(16, 32);
                        }
                    } else {
                        // secret: 16 + 16 characters of cipher material, then a hex XOR mask
                        RuntimeUtils.aesKey = secret.substring(0, 16);
                        RuntimeUtils.aesIv = secret.substring(16, 32);
                        String maskHex = secret.substring(32);
                        // Reset first so an unparsable suffix leaves the mask at 0, which the
                        // check below treats as no decryption.
                        RuntimeUtils.xorMask = 0;
                        try {
                            RuntimeUtils.xorMask = Integer.parseInt(maskHex, 16);
                        } catch (Exception e) {
                            Log.e("s0", e.getClass().getName());
                        }
                    }

                    // Without a key, an IV and a positive mask nothing is written, and the
                    // existence check after this block throws "invalid core jar file".
                    if (!TextUtils.isEmpty(RuntimeUtils.aesKey) && !TextUtils.isEmpty(RuntimeUtils.aesIv)
                            && RuntimeUtils.xorMask > 0) {
                        FileInputStream in = null;
                        FileOutputStream out = null;
                        try {
                            File srcFile = new File(srcPath);
                            File dstFile = new File(dstPath);
                            // If any condition fails, no output is written, which again surfaces
                            // as the missing-file IOException below.
                            if (srcFile.exists() && srcFile.isFile()
                                    && (dstFile.getParentFile().exists() || dstFile.getParentFile().mkdirs())
                                    && dstFile.createNewFile()) {
                                in = new FileInputStream(srcFile);
                                out = new FileOutputStream(dstFile);
                                // remove the XOR mask from each byte, then decrypt
                                Cipher cipher = RuntimeUtils.createCipher(Cipher.DECRYPT_MODE);
                                CipherOutputStream cipherOut = new CipherOutputStream(out, cipher);
                                // A separate buffer lets each loop unmask and write only the first
                                // read bytes; the int mask is cast back to byte, so only its low 8
                                // bits take effect.
                                byte[] unmasked = new byte[1024];
                                byte[] buffer = new byte[1024];
                                int read;
                                while ((read = in.read(buffer)) >= 0) {
                                    for (int i = 0; i < read; i++) {
                                        unmasked[i] = (byte) (buffer[i] ^ RuntimeUtils.xorMask);
                                    }
                                    cipherOut.write(unmasked, 0, read);
                                }
                                // Closing the cipher stream flushes the cipher's final block and
                                // closes out too; an IOException here is only logged, so the
                                // result is judged by the existence check below.
                                cipherOut.close();
                            }
                        } catch (IOException e) {
                            Log.e("s0", e.toString());
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    Log.e("s0", e.toString());
                                }
                            }
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    Log.e("s0", e.toString());
                                }
                            }
                        }
                    }
                }
                // Both the copy and the decrypt branch end up here, so any path that produced no
                // file stops loading with this exception.
                if (!destFile.exists()) {
                    throw new IOException("invalid core jar file");
                }

                File optDir = new File(cacheDir.getAbsolutePath(), "opt");
                if (!optDir.exists()) {
                    boolean ret = optDir.mkdir();
                    if (!ret) {
                        throw new IOException("no write permission in path: " + cacheDir.getAbsolutePath());
                    }
                }
                // The dex and opt dir are deleted right after the loader is created; the delete
                // results are not checked.
                ClassLoader loader = new CoreClassLoader(destFile.getAbsolutePath(), optDir.getAbsolutePath(), parent);

                destFile.delete();
                optDir.delete();
                return loader;
            }
            return parent;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }


    /**
     * Child-first loader: a class is looked up in the core dex before the parent, so core classes
     * shadow same-named classes visible to the parent.
     */
    public static class CoreClassLoader extends DexClassLoader {

        public CoreClassLoader(String dexPath, String optimizedDirectory, ClassLoader parent) {
            // No native library search path is given to the dex loader.
            super(dexPath, optimizedDirectory, null, parent);
        }


        @SuppressWarnings("RedundantThrows")
        @Override
        public synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
            // First, check if the class has already been loaded
            Class<?> clazz = findLoadedClass(className);

            if (clazz == null) {
                try {
                    clazz = findClass(className);
                } catch (ClassNotFoundException e) {
                    // Only classes the dex lacks take the standard parent-first path.
                    return super.loadClass(className, resolve);
                }
            }

            if (resolve) {
                resolveClass(clazz);
            }

            return clazz;
        }
    }

}
