/*
 * Before every test, creates a runtime through createRuntime with a null config and looks up its
 * core, package, user and plugin managers. It also starts a LocalServer serving a published core,
 * made of detail.json plus four listed files, and a two-file game package at /game.cpk. Subclasses
 * chain the helpers: downloadCore feeds installCore, coreInstalled runs both and asserts success,
 * and packageInstalled downloads and installs game g1. blockWorker occupies the runtime executor
 * so that a test can queue a job and cancel it before it runs.
 */
package app.download;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cocos.game.CocosGameCoreManager;
import com.cocos.game.CocosGamePackageManager;
import com.cocos.game.CocosGamePluginManagerV2;
import com.cocos.game.CocosGameRuntimeV2;
import com.cocos.game.CocosGameUserManager;
import com.cocos.game.CocosGameV2;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import testing.LocalServer;
import testing.Recorder;
import testing.TestData;

/**
 * A runtime made by CocosGameV2.createRuntime, a local server, and the core, package and plugin
 * archives the tests publish on it.
 */
public abstract class RuntimeFixture {
    /**
     * Serves as both the extracted file name and, with .zip appended, the archive name. It is the
     * one ABI library the tests expect to be fetched and installed.
     */
    public static final String ABI_LIB = "libcocos-armeabi-v7a.so";
    /**
     * Listed in detail.json but expected never to be requested; RuntimeJobsTest checks that its
     * hit count is 0.
     */
    public static final String OTHER_ABI_ZIP = "libcocos-arm64-v8a.so.zip";

    protected LocalServer server;
    /**
     * createRuntime returns this concrete type here. Tests read its cacheDir, coreDir, appDir,
     * pluginDir and executor directly.
     */
    protected CocosGameRuntimeImpl runtime;
    protected CocosGameCoreManager cores;
    protected CocosGamePackageManager packages;
    protected CocosGameUserManager users;
    protected CocosGamePluginManagerV2 plugins;

    protected final byte[] classesJar = TestData.utf8("core classes");
    protected final byte[] library = TestData.utf8("native library for armeabi-v7a");
    protected final byte[] licence = TestData.utf8("core licence");
    /**
     * Set by publishCore and createRuntime. coreDetail is the exact detail.json text, coreHash is
     * its md5, and gamePackage is the zip served at /game.cpk.
     */
    protected String coreDetail;
    protected String coreHash;
    protected byte[] gamePackage;

    @Before
    public void createRuntime() throws Exception {
        // Shared state from an earlier test's application is dropped.
        RuntimeUtils.contextRef = null;
        ClientDatabase.instance = null;
        server = new LocalServer();
        Recorder created = new Recorder();
        // A null config is accepted. onSuccess is read at once, so creation is expected to report
        // synchronously on this thread.
        CocosGameV2.createRuntime(RuntimeEnvironment.getApplication(), null, created.as(CocosGameRuntimeV2.RuntimeCreateListener.class));
        runtime = (CocosGameRuntimeImpl) created.last("onSuccess")[0];
        // Each manager is looked up by its KEY_MANAGER_* constant with null options and cast to
        // the interface the tests call.
        cores = (CocosGameCoreManager) runtime.getManager(CocosGameRuntimeV2.KEY_MANAGER_CORE, null);
        packages = (CocosGamePackageManager) runtime.getManager(CocosGameRuntimeV2.KEY_MANAGER_GAME_PACKAGE, null);
        users = (CocosGameUserManager) runtime.getManager(CocosGameRuntimeV2.KEY_MANAGER_USER, null);
        plugins = (CocosGamePluginManagerV2) runtime.getManager(CocosGameRuntimeV2.KEY_MANAGER_PLUGIN, null);
        // Version 1.0.0 is the value that coreInstalled builds its returned path from.
        publishCore("1.0.0");
        // LinkedHashMap keeps the entries in insertion order inside the zip.
        Map<String, byte[]> game = new LinkedHashMap<>();
        game.put("main.js", TestData.utf8("console.log('game')"));
        // Gives the landscape orientation that getGameConfig should report. Deleting this file
        // makes it fall back to portrait.
        game.put("game.config.json", TestData.utf8("{\"deviceOrientation\":\"landscape\"}"));
        gamePackage = TestData.zip(game);
        server.files.put("/game.cpk", gamePackage);
    }

    @After
    public void closeServer() {
        server.close();
    }

    /**
     * detail.json: [name, version, files, hashes, sizes, description]; .so.zip files per ABI, and
     * a file whose name has no dot.
     */
    protected void publishCore(String version) throws Exception {
        // The target ABI's archive holds the library under its plain name, so installing it yields
        // a file named ABI_LIB.
        Map<String, byte[]> lib = new LinkedHashMap<>();
        lib.put(ABI_LIB, library);
        byte[] libZip = TestData.zip(lib);
        byte[] otherZip = TestData.zip(Map.of("libcocos-arm64-v8a.so", TestData.utf8("arm64")));
        // Uses parallel arrays, where entry i of files, hashes and sizes describes one file. For
        // the .so.zip entries, the hash is the md5 of the extracted library but the size is the
        // zip's length. For example, entry 1 lists md5(library) with libZip.length.
        coreDetail = new JSONArray()
                .put("cocos")
                .put(version)
                .put(new JSONArray().put("classes.jar").put(ABI_LIB + ".zip").put(OTHER_ABI_ZIP).put("LICENSE"))
                .put(new JSONArray().put(TestData.md5(classesJar)).put(TestData.md5(library)).put(TestData.md5(TestData.utf8("arm64"))).put(TestData.md5(licence)))
                .put(new JSONArray().put(classesJar.length).put(libZip.length).put(otherZip.length).put(licence.length))
                .put("core " + version)
                .toString();
        // coreSource sends this as KEY_CORE_HASH, and the loadCore tests compare it against the
        // installed detail.json.
        coreHash = TestData.md5(TestData.utf8(coreDetail));
        // Every listed file is served under /core/, the same directory as detail.json.
        server.files.put("/core/detail.json", TestData.utf8(coreDetail));
        server.files.put("/core/classes.jar", classesJar);
        server.files.put("/core/" + ABI_LIB + ".zip", libZip);
        server.files.put("/core/" + OTHER_ABI_ZIP, otherZip);
        server.files.put("/core/LICENSE", licence);
    }

    /**
     * Builds a fresh Bundle on every call, so a test can remove or overwrite the hash without
     * affecting later calls.
     */
    protected Bundle coreSource() {
        Bundle source = new Bundle();
        source.putString(CocosGameCoreManager.KEY_CORE_URL, server.url("/core/detail.json"));
        source.putString(CocosGameCoreManager.KEY_CORE_HASH, coreHash);
        return source;
    }

    /**
     * Waits for either outcome and returns the recorder; callers check which one arrived.
     */
    protected Recorder downloadCore() {
        Recorder download = new Recorder();
        cores.downloadCore(coreSource(), download.as(CocosGameCoreManager.CoreDownloadListener.class));
        download.await("onDownloadSuccess", "onDownloadFailure");
        return download;
    }

    /**
     * KEY_CORE_PATH takes the downloaded detail.json path that onDownloadSuccess reports as
     * argument 0.
     */
    protected Recorder installCore(String detailPath) {
        Bundle install = new Bundle();
        install.putString(CocosGameCoreManager.KEY_CORE_PATH, detailPath);
        Recorder installed = new Recorder();
        cores.installCore(install, installed.as(CocosGameCoreManager.CoreInstallListener.class));
        installed.await("onInstallSuccess", "onInstallFailure");
        return installed;
    }

    /** Downloads and installs the published core; returns its version directory. */
    protected String coreInstalled() {
        Recorder download = downloadCore();
        // The recorded call list serves as the assertion message, so a failure shows which
        // callbacks did arrive.
        assertTrue(download.calls.toString(), download.calls.contains("onDownloadSuccess"));
        Recorder installed = installCore((String) download.last("onDownloadSuccess")[0]);
        assertTrue(installed.calls.toString(), installed.calls.contains("onInstallSuccess"));
        // The path is built from the hard-coded 1.0.0 that createRuntime publishes; it is not read
        // from the install result.
        return runtime.coreDir + "/1.0.0";
    }

    /**
     * Always game g1 at version 1, which installs to appDir/g1/1. Null path or hash values are put
     * into the Bundle as given.
     */
    protected Bundle packageOptions(String path, String hash) {
        Bundle options = new Bundle();
        options.putString("rt_package_game_id", "g1");
        options.putString("rt_package_version", "1");
        options.putString("rt_package_path", path);
        options.putString("rt_package_hash", hash);
        return options;
    }

    protected Recorder installPackage(Bundle options) {
        Recorder installed = new Recorder();
        packages.installPackage(options, installed.as(CocosGamePackageManager.PackageInstallListener.class));
        installed.await("onInstallSuccess", "onInstallFailure");
        return installed;
    }

    /** Downloads and installs the published game package as game g1, version 1. */
    protected void packageInstalled() {
        // Downloads with the package's real md5, then installs from the path that
        // onDownloadSuccess reports, using the same hash.
        Bundle source = new Bundle();
        source.putString("rt_package_url", server.url("/game.cpk"));
        source.putString("rt_package_hash", TestData.md5(gamePackage));
        Recorder download = new Recorder();
        packages.downloadPackage(source, download.as(CocosGamePackageManager.PackageDownloadListener.class));
        String path = (String) download.await("onDownloadSuccess")[0];
        Recorder installed = installPackage(packageOptions(path, TestData.md5(gamePackage)));
        assertTrue(installed.calls.toString(), installed.calls.contains("onInstallSuccess"));
    }

    /** Holds the runtime's one worker thread until the returned latch is counted down. */
    protected CountDownLatch blockWorker() {
        // running shows that the blocking task has started, so the worker is busy before the
        // caller queues more work. release lets that task finish.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch running = new CountDownLatch(1);
        // The lambda returns null, which makes it a Callable and lets release.await() throw
        // InterruptedException without a try block.
        runtime.executor.submit(() -> {
            running.countDown();
            release.await();
            return null;
        });
        try {
            running.await();
        } catch (InterruptedException e) {
            // An interruption while waiting for the task to start becomes a test failure instead
            // of a checked exception.
            throw new AssertionError(e);
        }
        return release;
    }
}
