/*
 * Runs LoadingManager end to end against a LocalServer that serves a zipped core and a game
 * package, then checks the listener calls, the files left on disk and how many times each URL was
 * fetched. setUp rebuilds the static AppState.config and a fresh GameInfo before every test, so a
 * test's edits to either do not reach the next one. The load helper passes a Recorder as the
 * listener and blocks until loading ends. A LoadingView given as the delegate sees the same calls,
 * so the tests can assert on both the recorded calls and the view's state.
 */
package app.loader.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.sud.mgp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import b.a.a.models.AppConfig;
import b.a.a.state.AppState;
import tech.sud.mgp.core.GameInfo;
import testing.LocalServer;
import testing.Recorder;
import testing.TestData;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    /**
     * Serves byte arrays from its files map and counts hits per path, which the tests use to prove
     * a download did or did not happen.
     */
    private LocalServer server;
    private Activity activity;
    private GameInfo gameInfo;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // A LinkedHashMap keeps the zip entries in insertion order, so the archive's layout is the
        // same on every run.
        Map<String, byte[]> core = new LinkedHashMap<>();
        core.put("egret-dex.jar", TestData.utf8("dex"));
        core.put("libegret.so", TestData.utf8("native engine"));
        // Only the armeabi-v7a core exists on the server; the other ABI URLs lead to missing
        // paths, so passing tests show the loader picked that ABI here.
        server.files.put("/core-armeabi-v7a.zip", TestData.zip(core));
        server.files.put("/game.rpk", TestData.utf8("game package"));
        AppConfig.DetailInfo meta = new AppConfig.DetailInfo();
        meta.version = "1.0";
        meta.key = "key";
        meta.urlArm64V8a = server.url("/core-arm64-v8a.zip");
        meta.urlArmeabiV7a = server.url("/core-armeabi-v7a.zip");
        meta.urlX86 = server.url("/core-x86.zip");
        meta.urlX86_64 = server.url("/core-x86_64.zip");
        // The config is static and shared by every test, so it is replaced wholesale here rather
        // than patched.
        AppState.config = new AppConfig();
        AppState.config.section = new AppConfig.ConfigSection();
        AppState.config.section.meta = meta;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        gameInfo = new GameInfo();
        gameInfo.mgId = 7;
        gameInfo.version = "3";
        gameInfo.eUrl = server.url("/game.rpk");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Passing null as the delegate records the calls without any view behind them.
     */
    private Recorder load(Bundle params, Object delegate) {
        Recorder recorder = new Recorder();
        recorder.delegate = delegate;
        new LoadingManager(activity, recorder.as(LoadingManager.LoadingListener.class)).load(gameInfo, params);
        // Waits for either terminal callback, so both a finished load and a failed stage end the
        // wait.
        recorder.await("onLoadingComplete", "onStageFailure");
        return recorder;
    }

    @Test
    public void aFirstLoadInstallsTheCoreAndDownloadsThePackage() {
        LoadingView view = new LoadingView(activity);
        View shown = view.createView();

        Recorder recorder = load(new Bundle(), view);

        // Argument 0 of each onStageComplete call, in order: the core stage must finish before the
        // package stage.
        assertEquals(Arrays.asList(LoadStage.LoadCore, LoadStage.LoadPackage), recorder.all("onStageComplete", 0));
        // containsAll rather than equals because progress fires many times per stage.
        assertTrue(recorder.all("onStageProgress", 0).containsAll(Arrays.asList(LoadStage.LoadCore, LoadStage.LoadPackage)));
        // The status list is exact and ordered: two core download messages, then five package
        // download and install messages.
        assertEquals(Arrays.asList(
                activity.getString(R.string.fsm_mgp_game_loading_stage_load_core_download_start),
                activity.getString(R.string.fsm_mgp_game_loading_stage_load_core_download_finish),
                activity.getString(R.string.fsm_mgp_game_loading_stage_loadPackage_game_package_download_start),
                activity.getString(R.string.fsm_mgp_game_loading_stage_loadPackage_game_package_download_finish),
                activity.getString(R.string.fsm_mgp_game_loading_stage_loadPackage_install_game_package_start),
                activity.getString(R.string.fsm_mgp_game_loading_stage_loadPackage_install_game_package_downloading),
                activity.getString(R.string.fsm_mgp_game_loading_stage_loadPackage_install_game_package_download_finish)),
                recorder.all("onStatus", 0));
        // The loader fills in etCorePath and etGamePath: the core zip is unpacked into a directory
        // holding libegret.so, and the package is a single file.
        assertTrue(new File(gameInfo.etCorePath, "libegret.so").isFile());
        assertTrue(new File(gameInfo.etGamePath).isFile());
        // Once loading completes, the view hides its root, leaves the bar at 100 and shows the
        // last status.
        assertEquals(View.GONE, shown.getVisibility());
        assertEquals(100, view.progressBar.getProgress());
        assertEquals(activity.getString(R.string.fsm_mgp_game_loading_stage_loadPackage_install_game_package_download_finish),
                view.statusText.getText().toString());
    }

    @Test
    public void aSecondLoadFindsTheCoreInstalled() {
        // The first load installs the core; the second must reuse it, so the core URL's hit count
        // stays at 1 and no LoadCore progress is reported.
        load(new Bundle(), null);

        Recorder second = load(new Bundle(), null);

        assertTrue(second.calls.contains("onLoadingComplete"));
        assertEquals(1, server.hits("/core-armeabi-v7a.zip"));
        assertFalse(second.all("onStageProgress", 0).contains(LoadStage.LoadCore));
    }

    @Test
    public void aConfigWithoutVersionFailsLoadCore() {
        // With a null version, LoadCore must fail before any request is made: the core URL gets
        // zero hits.
        AppState.config.section.meta.version = null;
        LoadingView view = new LoadingView(activity);
        view.createView();

        Recorder recorder = load(new Bundle(), view);

        assertEquals(LoadStage.LoadCore, recorder.last("onStageFailure")[0]);
        String message = ((Throwable) recorder.last("onStageFailure")[1]).getMessage();
        // Only the prefix is fixed, so startsWith is used; the message is passed as the assertion
        // text to show it on failure.
        assertTrue(message, message.startsWith("sdkEtCfg url_arm64_v8a version key cannot be empty"));
        // The view appends the failure message to its status text.
        assertTrue(view.statusText.getText().toString().contains(message));
        assertEquals(0, server.hits("/core-armeabi-v7a.zip"));
    }

    @Test
    public void aFailedDownloadFailsItsStage() {
        // This path is not in the server's files map, so the package download fails.
        gameInfo.eUrl = server.url("/missing.rpk");

        Recorder recorder = load(new Bundle(), null);

        assertEquals(LoadStage.LoadPackage, recorder.last("onStageFailure")[0]);
        // The last status is the package download failure string, and onLoadingComplete never
        // follows.
        assertEquals(activity.getString(R.string.fsm_mgp_game_loading_stage_loadPackage_game_package_download_fail), recorder.last("onStatus")[0]);
        assertFalse(recorder.calls.contains("onLoadingComplete"));
    }

    @Test
    public void anInstalledGameSkipsThePackageDownload() {
        Bundle params = new Bundle();
        // With this flag set, the loader skips the package download, so /game.rpk gets zero hits
        // while loading still completes.
        params.putBoolean("_game_installed", true);

        Recorder recorder = load(params, null);

        assertTrue(recorder.calls.contains("onLoadingComplete"));
        assertEquals(0, server.hits("/game.rpk"));
    }
}
