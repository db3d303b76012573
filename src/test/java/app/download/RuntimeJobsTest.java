/*
 * Walks each runtime job through its normal path and its cancel path. The jobs covered are runtime
 * creation and storage dirs; core download, install, listing, loading and removal; game handle
 * creation; package jobs; user game records and removals; the apps content provider; plugin jobs;
 * and temporary-file clean-up. Outcomes are observed through Recorder objects adapted to each
 * listener interface with as(). Cancel tests use blockWorker so the job under test sits queued
 * behind a held task when the cancel arrives. They then release the worker and wait a fixed time
 * for callbacks.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.cocos.game.CocosGameCoreHandle;
import com.cocos.game.CocosGameCoreHandleImpl;
import com.cocos.game.CocosGameCoreManager;
import com.cocos.game.CocosGameHandleImpl;
import com.cocos.game.CocosGameHandleV2;
import com.cocos.game.CocosGamePackageManager;
import com.cocos.game.CocosGamePluginManagerV2;
import com.cocos.game.CocosGameRuntimeV2;
import com.cocos.game.CocosGameUserManager;
import com.cocos.game.CocosGameV2;
import com.cocos.game.content.AppProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import testing.Recorder;
import testing.ShadowOsLinks;
import testing.TestData;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOsLinks.class)
public class RuntimeJobsTest extends RuntimeFixture {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void createRuntimeMakesItsStorageDirs() throws Exception {
        // With the fixture's null config, the test expects an app dir under the application's
        // files dir and an existing plugin dir.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "app").isDirectory());
        assertTrue(runtime.pluginDir.isDirectory());
        assertEquals("2.1.0", runtime.getRuntimeVersion());
        assertEquals("release", runtime.getRuntimeDesc());

        // A second runtime is created with KEY_RUNTIME_STORAGE_PATH_CORE set. It must use that
        // path as coreDir and create the directory.
        Bundle config = new Bundle();
        File core = new File(temp.getRoot(), "cores");
        config.putString(CocosGameRuntimeV2.KEY_RUNTIME_STORAGE_PATH_CORE, core.getPath());
        Recorder created = new Recorder();
        CocosGameV2.createRuntime(RuntimeEnvironment.getApplication(), config, created.as(CocosGameRuntimeV2.RuntimeCreateListener.class));

        assertEquals(core, ((CocosGameRuntimeImpl) created.last("onSuccess")[0]).coreDir);
        assertTrue(core.isDirectory());
    }

    @Test
    public void downloadCoreFetchesTheFilesForItsAbiOnceForEveryListener() {
        // Two requests for the same core are made before either finishes. Both listeners must get
        // exactly one onDownloadSuccess while classes.jar is fetched only once, so the requests
        // are expected to share one download.
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        cores.downloadCore(coreSource(), first.as(CocosGameCoreManager.CoreDownloadListener.class));
        cores.downloadCore(coreSource(), second.as(CocosGameCoreManager.CoreDownloadListener.class));
        first.await("onDownloadSuccess", "onDownloadFailure");
        // settle gives the second listener time to receive its callback after the first listener
        // has received its own.
        Recorder.settle(200);

        String detailPath = (String) first.last("onDownloadSuccess")[0];
        assertEquals(1, first.count("onDownloadSuccess"));
        assertEquals(1, second.count("onDownloadSuccess"));
        assertTrue(first.calls.contains("onDownloadProgress"));
        // The download dir, which is the parent of the returned detail.json path, must hold the
        // target ABI's zip and classes.jar.
        assertTrue(new File(new File(detailPath).getParent(), ABI_LIB + ".zip").exists());
        assertTrue(new File(new File(detailPath).getParent(), "classes.jar").exists());
        // The other ABI's archive is listed but must never be requested.
        assertEquals(0, server.hits("/core/" + OTHER_ABI_ZIP));
        assertEquals(1, server.hits("/core/classes.jar"));
    }

    @Test
    public void installCoreLinksEachFileUnderItsHashName() throws Exception {
        Recorder download = downloadCore();
        String detailPath = (String) download.last("onDownloadSuccess")[0];

        Recorder installed = installCore(detailPath);

        // Each listed file is stored once in coreDir under its md5, and the version dir links to
        // it by name. For example, 1.0.0/classes.jar is a symbolic link to
        // coreDir/md5(classesJar).
        File versionDir = new File(runtime.coreDir, "1.0.0");
        File jar = new File(versionDir, "classes.jar");
        assertTrue(Files.isSymbolicLink(jar.toPath()));
        assertEquals(new File(runtime.coreDir, TestData.md5(classesJar)).getPath(), Files.readSymbolicLink(jar.toPath()).toString());
        // The library is read through the version dir and must equal the unzipped bytes, not the
        // zip archive.
        assertArrayEquals(library, Files.readAllBytes(new File(versionDir, ABI_LIB).toPath()));
        // Install progress is reported as a Float percentage and must end at 100.
        assertEquals(100f, (Float) installed.last("onInstallProgress")[0], 0.001f);
        // detail.json is copied verbatim into the version dir, so the loadCore hash check can run
        // against it later.
        assertEquals(coreDetail, new String(Files.readAllBytes(new File(versionDir, "detail.json").toPath())));
        // The temporary download dir is expected to be gone once the install succeeds.
        assertFalse(new File(detailPath).getParentFile().exists());
    }

    @Test
    public void listGetAndRemoveCore() {
        coreInstalled();

        Recorder listed = new Recorder();
        cores.listCore(listed.as(CocosGameCoreManager.CoreListListener.class));
        Bundle[] list = (Bundle[]) listed.await("onListSuccess")[0];
        // getCoreInfo answers synchronously by version, while listCore reports through its
        // listener.
        Bundle info = cores.getCoreInfo("1.0.0");

        assertEquals(1, list.length);
        assertEquals("1.0.0", list[0].getString(CocosGameCoreManager.KEY_CORE_VERSION));
        assertEquals("core 1.0.0", info.getString(CocosGameCoreManager.KEY_CORE_VERSION_DESC));
        assertEquals(new File(runtime.coreDir, "1.0.0").getPath(), info.getString(CocosGameCoreManager.KEY_CORE_PATH));

        Recorder removed = new Recorder();
        cores.removeCore("1.0.0", removed.as(CocosGameCoreManager.CoreRemoveListener.class));
        removed.await("onRemoveSuccess", "onRemoveFailure");

        // Removal must report only success and leave coreDir completely empty, including the
        // hash-named files; getCoreInfo then returns null.
        assertEquals(Arrays.asList("onRemoveSuccess"), removed.calls);
        assertEquals(0, runtime.coreDir.list().length);
        assertNull(cores.getCoreInfo("1.0.0"));
    }

    @Test
    public void cancelCoreRequestStopsDownloadsAndQueuedInstalls() {
        // A slow 30,000-byte classes.jar keeps the download in progress, and the first progress
        // event shows that it is running.
        server.chunkDelayMs = 50;
        server.files.put("/core/classes.jar", new byte[30_000]);
        Recorder download = new Recorder();
        cores.downloadCore(coreSource(), download.as(CocosGameCoreManager.CoreDownloadListener.class));
        download.await("onDownloadProgress");
        // With the worker held, the install below is queued behind the blocking task.
        CountDownLatch release = blockWorker();
        Recorder install = new Recorder();
        // The empty Bundle would otherwise fail with the missing-path error. The expected message
        // is "installation cancelled", which shows that the queued job never ran.
        cores.installCore(new Bundle(), install.as(CocosGameCoreManager.CoreInstallListener.class));

        // The cancel arrives while both jobs are pending. The worker is then released, and 1 s is
        // allowed for callbacks.
        cores.cancelCoreRequest();
        release.countDown();
        Recorder.settle(1000);

        assertFalse(download.calls.contains("onDownloadSuccess"));
        assertEquals(Arrays.asList("onInstallFailure"), install.calls);
        assertEquals("installation cancelled", ((Throwable) install.last("onInstallFailure")[0]).getMessage());
    }

    @Test
    public void loadCoreThenCreateAGameHandleThatAddsThePackageAndUserPaths() {
        String root = coreInstalled();
        packageInstalled();
        // The root path is the installed version dir, and the hash is the md5 of the published
        // detail.json.
        Bundle config = new Bundle();
        config.putString(CocosGameRuntimeV2.KEY_CORE_ROOT_PATH, root);
        config.putString(CocosGameRuntimeV2.KEY_CORE_HASH, coreHash);

        Recorder loaded = new Recorder();
        runtime.loadCore(config, loaded.as(CocosGameRuntimeV2.CoreLoadListener.class));
        // loadCore must succeed synchronously here, because onSuccess is read without waiting.
        CocosGameCoreHandle core = (CocosGameCoreHandle) loaded.last("onSuccess")[0];
        assertTrue(core instanceof CocosGameCoreHandleImpl);
        assertEquals(root, core.getCoreRootPath());

        // A real, fully set-up Activity from Robolectric hosts the game handle.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle handleConfig = new Bundle();
        handleConfig.putString(CocosGameHandleV2.KEY_GAME_USER_ID, "u1");
        Recorder created = new Recorder();
        runtime.createGameHandle(activity, handleConfig, core, created.as(CocosGameRuntimeV2.GameHandleCreateListener.class));
        // createGameHandle returns a UserDataGameHandle that wraps the engine handle as delegate.
        // The core root path is carried into the engine's config.
        UserDataGameHandle handle = (UserDataGameHandle) created.last("onSuccess")[0];
        CocosGameHandleImpl engine = (CocosGameHandleImpl) handle.delegate;
        assertEquals(root, engine.config.getString(CocosGameRuntimeV2.KEY_CORE_ROOT_PATH));

        // For an installed game, setGameStartOptions adds the content path g1/1, a local storage
        // file, and a data path containing the user id u1 given at creation.
        assertTrue(handle.setGameStartOptions("g1", new Bundle()));
        Bundle options = engine.startOptions.get("g1");
        assertEquals(new File(runtime.appDir, "g1/1").getPath(), options.getString("rt_package_content_path"));
        assertTrue(new File(options.getString("rt_user_game_local_storage_path")).isFile());
        assertTrue(options.getString("rt_user_game_data_path").contains("u1"));
        // A game with no installed package makes setGameStartOptions return false.
        assertFalse(handle.setGameStartOptions("not-installed", new Bundle()));
    }

    @Test
    public void packageJobsFromDownloadToRemoval() throws Exception {
        packageInstalled();

        File content = new File(runtime.appDir, "g1/1");
        assertTrue(new File(content, "main.js").isFile());
        // getPackageInfo reports the content path and version stored by the install under g1/1.
        Bundle info = packages.getPackageInfo("g1");
        assertEquals(content.getPath(), info.getString("rt_package_content_path"));
        assertEquals("1", info.getString("rt_package_version"));
        // setPackageInfo stores an extra key, and the next getPackageInfo returns it.
        Bundle extra = new Bundle();
        extra.putString("rt_package_extra", "saved");
        assertTrue(packages.setPackageInfo("g1", extra));
        assertEquals("saved", packages.getPackageInfo("g1").getString("rt_package_extra"));
        // getGameConfig reads game.config.json from the content dir. Once the file is deleted, the
        // orientation falls back to portrait.
        assertEquals("landscape", packages.getGameConfig("g1").deviceOrientation());
        new File(content, "game.config.json").delete();
        assertEquals("portrait", packages.getGameConfig("g1").deviceOrientation());

        Recorder listed = new Recorder();
        packages.listPackage(listed.as(CocosGamePackageManager.PackageListListener.class));
        Bundle[] list = (Bundle[]) listed.await("onListSuccess")[0];
        assertEquals("g1", list[0].getString("rt_package_game_id"));

        // Removal reports only success and deletes the content dir.
        Recorder removed = new Recorder();
        packages.removePackage("g1", removed.as(CocosGamePackageManager.PackageRemoveListener.class));
        removed.await("onRemoveSuccess", "onRemoveFailure");
        assertEquals(Arrays.asList("onRemoveSuccess"), removed.calls);
        assertFalse(content.exists());
    }

    @Test
    public void cancelPackageRequestFailsAQueuedInstall() {
        CountDownLatch release = blockWorker();
        Recorder install = new Recorder();
        // The path does not exist, but the install is queued behind the held worker, so the cancel
        // is what decides its outcome.
        packages.installPackage(packageOptions("/nowhere.cpk", null), install.as(CocosGamePackageManager.PackageInstallListener.class));

        packages.cancelPackageRequest();
        release.countDown();
        Recorder.settle(300);

        // Exactly one onInstallFailure call and nothing else is expected.
        assertEquals(Arrays.asList("onInstallFailure"), install.calls);
    }

    @Test
    public void userGameRecordsPathsAndRemoval() {
        Bundle record = new Bundle();
        record.putInt(CocosGameUserManager.KEY_USER_GAME_PLAYED, 1);
        record.putString(CocosGameUserManager.KEY_USER_GAME_EXTRA_INFO, "level 3");
        record.putString(CocosGameUserManager.KEY_USER_GAME_RESERVE, "r1");
        // Setting the same user and game twice updates the one record. The second call changes the
        // extra info, while played and reserve keep their values.
        assertTrue(users.setGameInfo("u1", "g1", record));
        record.putString(CocosGameUserManager.KEY_USER_GAME_EXTRA_INFO, "level 4");
        assertTrue(users.setGameInfo("u1", "g1", record));
        // A second user for the same game gives listGameInfo two records.
        users.setGameInfo("u2", "g1", new Bundle());

        Bundle info = users.getGameInfo("u1", "g1");
        assertEquals("level 4", info.getString(CocosGameUserManager.KEY_USER_GAME_EXTRA_INFO));
        assertEquals(1, info.getInt(CocosGameUserManager.KEY_USER_GAME_PLAYED));
        assertEquals("r1", info.getString(CocosGameUserManager.KEY_USER_GAME_RESERVE));
        assertEquals(2, users.listGameInfo().length);
        // Removing u2's record leaves u1's in place; getGameInfo then returns null for u2.
        assertTrue(users.removeGameInfo("u2", "g1"));
        assertNull(users.getGameInfo("u2", "g1"));

        // getGameDataPaths returns a data dir that already exists.
        Bundle paths = users.getGameDataPaths("u1", "g1");
        File data = new File(paths.getString(CocosGameUserManager.KEY_USER_GAME_DATA_PATH));
        assertTrue(data.isDirectory());

        // removeGame deletes the data dir but keeps the record.
        Recorder removed = new Recorder();
        users.removeGame("u1", "g1", removed.as(CocosGameUserManager.UserRemoveGameListener.class));
        removed.await("onSuccess", "onFailure");

        assertEquals(Arrays.asList("onSuccess"), removed.calls);
        assertFalse(data.exists());
        // The kept record is marked with KEY_USER_GAME_REMOVED set to 1.
        assertEquals(1, users.getGameInfo("u1", "g1").getInt(CocosGameUserManager.KEY_USER_GAME_REMOVED));
        // A finished removal leaves no entry in pendingRemovals.
        assertTrue(((GameUserManager) users).pendingRemovals.isEmpty());

        // A removal that ends while another waits in the queue reports without waiting for it.
        CountDownLatch release = blockWorker();
        // A scheduled release after 3 s frees the held worker even if an assertion below fails
        // before the explicit countDown.
        Executors.newSingleThreadScheduledExecutor().schedule(release::countDown, 3, TimeUnit.SECONDS);
        users.removeGame("u1", "g1", new Recorder().as(CocosGameUserManager.UserRemoveGameListener.class));
        GameUserManager manager = (GameUserManager) users;
        // While the worker is held, the queued removal's Future sits first in pendingRemovals.
        Future<?> queued = manager.pendingRemovals.get(0);
        Recorder ended = new Recorder();
        // A UserRemoveTask runs directly on this thread with the manager's handler and pending
        // list. Its listener must hear back while the queued Future is still not done.
        new UserRemoveTask(manager.handler, manager.pendingRemovals, new Bundle(), ended.as(CocosGameUserManager.UserRemoveGameListener.class)).run();
        ended.await("onSuccess", "onFailure");
        assertFalse(queued.isDone());
        release.countDown();
    }

    @Test
    public void cancelRemoveGameRequestFailsAQueuedRemoval() {
        CountDownLatch release = blockWorker();
        Recorder removed = new Recorder();
        users.removeGame("u1", "g1", removed.as(CocosGameUserManager.UserRemoveGameListener.class));

        users.cancelRemoveGameRequest();
        release.countDown();
        Recorder.settle(300);

        // The queued removal is failed with the message "remove cancelled" and gets no other
        // callback.
        assertEquals(Arrays.asList("onFailure"), removed.calls);
        assertEquals("remove cancelled", ((Throwable) removed.last("onFailure")[0]).getMessage());
    }

    @Test
    public void appProviderServesOtherCallers() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        row.put("user_id", "u1");
        row.put("app_id", "g1");
        // One row is inserted alone, and the returned Uri addresses that row. Two copies follow by
        // bulkInsert, one changed to g2, so all three rows have user_id u1.
        Uri inserted = resolver.insert(AppsContract.CONTENT_URI, row);
        ContentValues[] more = {new ContentValues(row), new ContentValues(row)};
        more[1].put("app_id", "g2");
        assertEquals(2, resolver.bulkInsert(AppsContract.CONTENT_URI, more));

        try (Cursor all = resolver.query(AppsContract.CONTENT_URI, null, null, null, null);
             Cursor one = resolver.query(inserted, new String[]{"app_id"}, null, null, null)) {
            // Three rows in total. Querying the single-row Uri with an app_id projection returns
            // g1.
            assertEquals(3, all.getCount());
            assertTrue(one.moveToFirst());
            assertEquals("g1", one.getString(0));
        }

        ContentValues update = new ContentValues();
        update.put("extend", "x");
        // Updating through the row Uri changes exactly one row.
        assertEquals(1, resolver.update(inserted, update, null, null));
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // A batch delete through the provider authority removes the single g2 row. That leaves two
        // u1 rows, which the final delete reports as 2.
        batch.add(ContentProviderOperation.newDelete(AppsContract.CONTENT_URI).withSelection("app_id = ?", new String[]{"g2"}).build());
        assertEquals(1, (int) resolver.applyBatch(AppProvider.authority, batch)[0].count);
        assertEquals(2, resolver.delete(AppsContract.CONTENT_URI, "user_id = ?", new String[]{"u1"}));
    }

    @Test
    public void pluginJobsFromDownloadToUninstall() throws Exception {
        byte[] plugin = TestData.zip(Map.of("plugin.js", TestData.utf8("plugin")));
        server.files.put("/plugin.cpk", plugin);
        // The plugin is identified by provider p and version 2, which gives the install dir p_2.
        Bundle info = new Bundle();
        info.putString("provider", "p");
        info.putString("version", "2");
        info.putString("rt_plugin_package_url", server.url("/plugin.cpk"));
        info.putString("rt_plugin_package_hash", TestData.md5(plugin));

        // Two downloads are started together. They must report the same path with a single server
        // hit; the path is argument 1 of onPluginDownloadSuccess.
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        plugins.downloadPluginPackage(info, first.as(CocosGamePluginManagerV2.PluginDownloadListener.class));
        plugins.downloadPluginPackage(info, second.as(CocosGamePluginManagerV2.PluginDownloadListener.class));
        String path = (String) first.await("onPluginDownloadSuccess")[1];
        assertEquals(path, second.last("onPluginDownloadSuccess")[1]);
        assertEquals(1, server.hits("/plugin.cpk"));

        File pluginDir = new File(runtime.pluginDir, "p_2");
        // Argument 1 of the last onInstallProgress call is 100 when installation completes.
        assertEquals(100, install(info, path).last("onInstallProgress")[1]);
        assertTrue(new File(pluginDir, "plugin.js").isFile());
        assertNotNull(plugins.getPluginInfo(info));

        // An unchanged package is not unpacked again, so a file added since stays.
        File added = new File(pluginDir, "added");
        assertTrue(added.createNewFile());
        Recorder again = new Recorder();
        plugins.downloadPluginPackage(info, again.as(CocosGamePluginManagerV2.PluginDownloadListener.class));
        install(info, (String) again.await("onPluginDownloadSuccess")[1]);
        assertTrue(added.exists());

        Recorder listed = new Recorder();
        plugins.listPlugin(listed.as(CocosGamePluginManagerV2.PluginListListener.class));
        // The listing carries the version given in the download Bundle.
        Bundle[] list = (Bundle[]) listed.await("onListSuccess")[0];
        assertEquals("2", list[0].getString("version"));

        // Uninstall reports only success, deletes p_2 and makes getPluginInfo return null.
        Recorder uninstalled = new Recorder();
        plugins.uninstallPluginPackage(info, uninstalled.as(CocosGamePluginManagerV2.PluginUninstallListener.class));
        uninstalled.await("onUninstallSuccess", "onUninstallFailure");
        assertEquals(Arrays.asList("onUninstallSuccess"), uninstalled.calls);
        assertFalse(pluginDir.exists());
        assertNull(plugins.getPluginInfo(info));
    }

    private Recorder install(Bundle info, String path) {
        // The Bundle is copied so that the caller's info never gains the package path, which keeps
        // it reusable for the later download and uninstall.
        Bundle pkg = new Bundle(info);
        pkg.putString("rt_plugin_package_path", path);
        Recorder installed = new Recorder();
        plugins.installPluginPackage(pkg, installed.as(CocosGamePluginManagerV2.PluginInstallListener.class));
        installed.await("onInstallSuccess", "onInstallFailure");
        // Only the last recorded call is checked, because progress calls come first; it must be
        // onInstallSuccess.
        assertEquals(Arrays.asList("onInstallSuccess"), installed.calls.subList(installed.calls.size() - 1, installed.calls.size()));
        return installed;
    }

    @Test
    public void cancelPluginRequestFailsADownloadInFlightAndAQueuedUninstall() {
        server.files.put("/slow.cpk", new byte[30_000]);
        server.chunkDelayMs = 50;
        // The Bundle holds only a provider and a url, with no version or hash; that is enough for
        // the download to reach progress events.
        Bundle info = new Bundle();
        info.putString("provider", "p");
        info.putString("rt_plugin_package_url", server.url("/slow.cpk"));
        Recorder download = new Recorder();
        plugins.downloadPluginPackage(info, download.as(CocosGamePluginManagerV2.PluginDownloadListener.class));
        download.await("onPluginDownloadProgress");
        CountDownLatch release = blockWorker();
        Recorder uninstall = new Recorder();
        plugins.uninstallPluginPackage(info, uninstall.as(CocosGamePluginManagerV2.PluginUninstallListener.class));

        plugins.cancelPluginRequest();
        release.countDown();
        Recorder.settle(1000);

        // The running download must fail exactly once and never succeed. The queued uninstall must
        // get only onUninstallFailure.
        assertEquals(1, download.count("onPluginDownloadFailure"));
        assertFalse(download.calls.contains("onPluginDownloadSuccess"));
        assertEquals(Arrays.asList("onUninstallFailure"), uninstall.calls);
    }

    @Test
    public void cleanUpRemovesExpiredTemporaryFiles() throws Exception {
        // old.bin sits in a tmp subdir of cacheDir, and fresh.bin sits at its top level.
        File old = new File(runtime.cacheDir, "tmp/old.bin");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1});
        // Backdates old.bin by two hours, while fresh.bin keeps the current time.
        old.setLastModified(System.currentTimeMillis() - 2 * 3600_000L);
        File fresh = new File(runtime.cacheDir, "fresh.bin");
        Files.write(fresh.toPath(), new byte[]{1});

        Recorder cleaned = new Recorder();
        runtime.cleanUpExpiredTemporaryFiles(60, cleaned.as(CocosGameRuntimeV2.CleanUpExpiredTemporaryFilesListener.class));
        cleaned.await("onSuccess", "onFailure");

        assertEquals("onCleanUpStart", cleaned.calls.get(0));
        // Argument 0 of onRemove lists the file first and then its tmp dir, so the dir is removed
        // after its contents.
        assertEquals(Arrays.asList(old.getPath(), old.getParent()), cleaned.all("onRemove", 0));
        assertFalse(old.exists());
        // fresh.bin was just written and must survive the clean-up.
        assertTrue(fresh.exists());
    }

    @Test
    public void cancelCleanUpFailsAQueuedCleanUp() {
        CountDownLatch release = blockWorker();
        Recorder cleaned = new Recorder();
        runtime.cleanUpExpiredTemporaryFiles(60, cleaned.as(CocosGameRuntimeV2.CleanUpExpiredTemporaryFilesListener.class));

        runtime.cancelCleanUp();
        release.countDown();
        Recorder.settle(300);

        // The queued clean-up is failed without onCleanUpStart or any onRemove being called.
        assertEquals(Arrays.asList("onFailure"), cleaned.calls);
    }
}
