/*
 * Drives the runtime's core, package, plugin and load entry points into their failure branches and
 * checks what each listener receives. The managers and the published core and game package come
 * from RuntimeFixture. Each test breaks one input, such as a missing Bundle key, a wrong md5, or a
 * name containing "..". It then asserts the exception type or message, the server hit count, and
 * that nothing was written to the install dirs. ShadowOsLinks is applied as a Robolectric shadow
 * for every test here.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cocos.game.CocosGameCoreManager;
import com.cocos.game.CocosGamePackageManager;
import com.cocos.game.CocosGamePluginManagerV2;
import com.cocos.game.CocosGameRuntimeV2;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.InputMismatchException;
import java.util.Map;

import testing.Recorder;
import testing.ShadowOsLinks;
import testing.TestData;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOsLinks.class)
public class RuntimeErrorPathsTest extends RuntimeFixture {

    /**
     * Reads the message of the Throwable at the given argument position. Plugin listeners pass it
     * at index 1, and the others at index 0.
     */
    private static String message(Object[] args, int index) {
        return ((Throwable) args[index]).getMessage();
    }

    @Test
    public void missingUrlOrPathKeysFailAtOnce() {
        // downloadCore, downloadPackage, both plugin calls and loadCore are read with last()
        // straight after the call, so these failures must be reported synchronously. installCore
        // and installPackage are awaited instead.
        Recorder core = new Recorder();
        cores.downloadCore(new Bundle(), core.as(CocosGameCoreManager.CoreDownloadListener.class));
        assertEquals("KEY_CORE_URL is not set", message(core.last("onDownloadFailure"), 0));

        Recorder install = new Recorder();
        cores.installCore(new Bundle(), install.as(CocosGameCoreManager.CoreInstallListener.class));
        assertEquals("KEY_CORE_PATH is not set!", message(install.await("onInstallFailure"), 0));

        Recorder pkg = new Recorder();
        packages.downloadPackage(new Bundle(), pkg.as(CocosGamePackageManager.PackageDownloadListener.class));
        assertEquals("can't find url", message(pkg.last("onDownloadFailure"), 0));

        // Both path and hash are null here, and the install must fail with
        // IllegalArgumentException.
        Recorder pkgInstall = installPackage(packageOptions(null, null));
        assertTrue(pkgInstall.last("onInstallFailure")[0] instanceof IllegalArgumentException);

        // Only a provider is given, with no package url or path, so both plugin calls must report
        // their missing-parameter message.
        Bundle plugin = new Bundle();
        plugin.putString("provider", "p");
        Recorder pluginDownload = new Recorder();
        plugins.downloadPluginPackage(plugin, pluginDownload.as(CocosGamePluginManagerV2.PluginDownloadListener.class));
        assertEquals("invalid parameter KEY_PLUGIN_PACKAGE_URL", message(pluginDownload.last("onPluginDownloadFailure"), 1));
        Recorder pluginInstall = new Recorder();
        plugins.installPluginPackage(plugin, pluginInstall.as(CocosGamePluginManagerV2.PluginInstallListener.class));
        assertEquals("invalid parameter KEY_PLUGIN_PACKAGE_PATH", message(pluginInstall.last("onInstallFailure"), 1));

        Bundle load = new Bundle();
        // A library path that does not exist must fail with FileNotFoundException.
        load.putString(CocosGameRuntimeV2.KEY_CORE_SHARED_LIBRARY_PATH, "/no/such/lib.so");
        Recorder loaded = new Recorder();
        runtime.loadCore(load, loaded.as(CocosGameRuntimeV2.CoreLoadListener.class));
        assertTrue(loaded.last("onFailure")[0] instanceof FileNotFoundException);
    }

    @Test
    public void aPackageWhoseMd5DiffersIsNotInstalled() throws Exception {
        // The real game package is written locally but paired with a fixed md5 unrelated to it.
        // Installation must therefore stop before main.js reaches g1/1.
        File cpk = new File(runtime.cacheDir, "game.cpk");
        Files.write(cpk.toPath(), gamePackage);

        Recorder installed = installPackage(packageOptions(cpk.getPath(), "0123456789abcdef0123456789abcdef"));

        assertEquals("MD5 don't match", message(installed.last("onInstallFailure"), 0));
        assertFalse(new File(runtime.appDir, "g1/1/main.js").exists());
    }

    @Test
    public void aCoreFileWhoseMd5StaysWrongFailsTheDownloadAfterOneRetry() {
        // First case: the expected hash of detail.json itself is wrong. Two hits on detail.json
        // mean it was fetched once and retried once before InputMismatchException.
        Bundle wrongHash = coreSource();
        wrongHash.putString(CocosGameCoreManager.KEY_CORE_HASH, "0123456789abcdef0123456789abcdef");
        Recorder detail = new Recorder();
        cores.downloadCore(wrongHash, detail.as(CocosGameCoreManager.CoreDownloadListener.class));
        assertTrue(detail.await("onDownloadFailure")[0] instanceof InputMismatchException);
        assertEquals(2, server.hits("/core/detail.json"));

        // Second case: detail.json is correct, but the served classes.jar no longer matches the
        // md5 listed for it. That one file is fetched twice before the same failure.
        server.files.put("/core/classes.jar", TestData.utf8("not the listed classes"));
        Recorder file = new Recorder();
        cores.downloadCore(coreSource(), file.as(CocosGameCoreManager.CoreDownloadListener.class));
        assertTrue(file.await("onDownloadFailure")[0] instanceof InputMismatchException);
        assertEquals(2, server.hits("/core/classes.jar"));
    }

    @Test
    public void loadCoreChecksDetailJsonAndEachListedFile() throws Exception {
        String root = coreInstalled();
        // loadCore compares KEY_CORE_HASH against the detail.json in the installed version dir. A
        // mismatch is reported with the prefix "detail.json: ".
        Bundle config = new Bundle();
        config.putString(CocosGameRuntimeV2.KEY_CORE_ROOT_PATH, root);
        config.putString(CocosGameRuntimeV2.KEY_CORE_HASH, "0123456789abcdef0123456789abcdef");
        Recorder wrongHash = new Recorder();
        runtime.loadCore(config, wrongHash.as(CocosGameRuntimeV2.CoreLoadListener.class));
        assertEquals("detail.json: Hash error", message(wrongHash.last("onFailure"), 0));

        // With the correct hash restored, deleting the extracted ABI library makes the per-file
        // existence check fail. The error message names the library's absolute path.
        Files.delete(new File(root, ABI_LIB).toPath());
        config.putString(CocosGameRuntimeV2.KEY_CORE_HASH, coreHash);
        Recorder missing = new Recorder();
        runtime.loadCore(config, missing.as(CocosGameRuntimeV2.CoreLoadListener.class));
        assertEquals(new File(root, ABI_LIB).getAbsolutePath() + " not exists", message(missing.last("onFailure"), 0));
    }

    @Test
    public void namesThatLeaveTheirDirAreRefused() throws Exception {
        // a core version that names the parent of the core dir
        File detail = new File(runtime.cacheDir, "bad/detail.json");
        detail.getParentFile().mkdirs();
        // Follows the detail.json layout of name, version, files, hashes and sizes. Only the
        // version "..", used as a directory name, matters here.
        Files.write(detail.toPath(), TestData.utf8(new JSONArray().put("cocos").put("..")
                .put(new JSONArray().put(ABI_LIB + ".zip")).put(new JSONArray().put("h")).put(new JSONArray().put(1)).toString()));
        Recorder install = installCore(detail.getPath());
        // installCore must refuse with IllegalAccessException instead of writing into the parent
        // of the core dir.
        assertTrue(install.last("onInstallFailure")[0] instanceof IllegalAccessException);

        // a core file listed outside the download dir
        server.files.put("/core/detail.json", TestData.utf8(new JSONArray().put("cocos").put("2.0.0")
                .put(new JSONArray().put("../evil.jar").put(ABI_LIB + ".zip")).put(new JSONArray().put("h1").put("h2"))
                .put(new JSONArray().put(1).put(1)).toString()));
        // The hash key is removed because the edited detail.json would fail the hash check first,
        // so the file-name check could never be reached.
        Bundle source = coreSource();
        source.remove(CocosGameCoreManager.KEY_CORE_HASH);
        Recorder download = new Recorder();
        cores.downloadCore(source, download.as(CocosGameCoreManager.CoreDownloadListener.class));
        assertEquals("invalid file name ../evil.jar", message(download.await("onDownloadFailure"), 0));

        // a package entry outside the content dir
        File cpk = new File(runtime.cacheDir, "evil.cpk");
        // A zip whose single entry is ../evil.js. The install must fail, and nothing may appear
        // next to the content dir under g1.
        Files.write(cpk.toPath(), TestData.zip(Map.of("../evil.js", TestData.utf8("x"))));
        Recorder pkg = installPackage(packageOptions(cpk.getPath(), null));
        assertTrue(pkg.calls.contains("onInstallFailure"));
        assertFalse(new File(runtime.appDir, "g1/evil.js").exists());
    }
}
