/*
 * Walks a host through four steps in turn, all against one LocalServer. It creates a runtime and
 * downloads, installs, queries and lists a game package. It then stores and reads a user's game
 * record, runs the loading stages into a LoadingView, and answers a script login through WXGame.
 * Asynchronous listeners all write into the one AtomicReference done, and waitFor pumps the main
 * looper until the value is set and then clears it. Each step must therefore wait before the next
 * one reuses done. Results are printed, not asserted.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.cocos.game.CocosGamePackageManager;
import com.cocos.game.CocosGameRuntimeV2;
import com.cocos.game.CocosGameUserManager;
import com.cocos.game.CocosGameV2;

import org.egret.wx.StubScriptEngine;
import org.egret.wx.WXGame;
import org.egret.wx.open.LoginPromise;
import org.egret.wx.open.OpenListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.loader.stage.LoadStage;
import app.loader.stage.LoadingManager;
import app.loader.stage.LoadingView;
import b.a.a.models.AppConfig;
import b.a.a.state.AppState;
import tech.sud.mgp.core.GameInfo;
import testing.LocalServer;
import testing.TestData;

/**
 * A host app's part, run under Robolectric: `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (LocalServer server = new LocalServer()) {
            // The same byte array is served and hashed, so the md5 sent as rt_package_hash matches
            // the download.
            byte[] game = TestData.zip(Map.of("main.js", TestData.utf8("console.log('hello')")));
            server.files.put("/hello.cpk", game);
            server.files.put("/core.zip", TestData.zip(Map.of("egret-dex.jar", TestData.utf8("dex"), "libegret.so", TestData.utf8("so"))));
            server.files.put("/hello.rpk", TestData.utf8("hello package"));

            // 1. the runtime: download and install a game package
            AtomicReference<CocosGameRuntimeV2> runtime = new AtomicReference<>();
            // runtime.get() is read right after this call without waiting, so the code expects
            // onSuccess to run before createRuntime returns.
            CocosGameV2.createRuntime(activity, null, new CocosGameRuntimeV2.RuntimeCreateListener() {
                @Override
                public void onSuccess(CocosGameRuntimeV2 created) {
                    runtime.set(created);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // A creation failure becomes an AssertionError, which fails the run.
                    throw new AssertionError(throwable);
                }
            });
            System.out.println("runtime " + runtime.get().getRuntimeVersion() + " " + runtime.get().getRuntimeDesc());
            CocosGamePackageManager packages = (CocosGamePackageManager) runtime.get().getManager(CocosGameRuntimeV2.KEY_MANAGER_GAME_PACKAGE, null);
            Bundle source = new Bundle();
            source.putString("rt_package_url", server.url("/hello.cpk"));
            source.putString("rt_package_hash", TestData.md5(game));
            AtomicReference<Object> done = new AtomicReference<>();
            // On success done holds the package path, and on failure it holds the Throwable, whose
            // text would then go into the install bundle.
            packages.downloadPackage(source, new CocosGamePackageManager.PackageDownloadListener() {
                public void onDownloadStart() { }
                public void onDownloadProgress(long cur, long max) { }
                public void onDownloadRetry(int current) { }
                public void onDownloadSuccess(String packagePath) { done.set(packagePath); }
                public void onDownloadFailure(Throwable throwable) { done.set(throwable); }
            });
            Bundle install = new Bundle();
            install.putString("rt_package_game_id", "hello");
            install.putString("rt_package_version", "1");
            // waitFor clears done, so the install listener can set it again.
            install.putString("rt_package_path", String.valueOf(waitFor(done)));
            packages.installPackage(install, new CocosGamePackageManager.PackageInstallListener() {
                public void onInstallStart() { }
                public void onInstallProgress(float progress) { }
                public void onInstallSuccess() { done.set("installed"); }
                public void onInstallFailure(Throwable throwable) { done.set(throwable); }
            });
            System.out.println("install: " + waitFor(done));
            System.out.println("getPackageInfo: " + packages.getPackageInfo("hello"));
            packages.listPackage(new CocosGamePackageManager.PackageListListener() {
                // bundles[0] assumes a non-empty list, which holds once the install above has
                // succeeded.
                public void onListSuccess(Bundle[] bundles) { done.set(bundles.length + " package(s), first " + bundles[0]); }
                public void onListFailure(Throwable throwable) { done.set(throwable); }
            });
            System.out.println("listPackage: " + waitFor(done));

            // 2. a user's game record
            CocosGameUserManager users = (CocosGameUserManager) runtime.get().getManager(CocosGameRuntimeV2.KEY_MANAGER_USER, null);
            Bundle record = new Bundle();
            record.putInt(CocosGameUserManager.KEY_USER_GAME_PLAYED, 1);
            record.putString(CocosGameUserManager.KEY_USER_GAME_EXTRA_INFO, "level 2");
            System.out.println("setGameInfo: " + users.setGameInfo("alice", "hello", record));
            System.out.println("getGameInfo: " + users.getGameInfo("alice", "hello"));
            System.out.println("listGameInfo: " + users.listGameInfo().length + " record(s)");

            // 3. the loading stages, shown by a LoadingView
            AppConfig.DetailInfo core = new AppConfig.DetailInfo();
            core.version = "1.0";
            core.key = "example";
            // A chained assignment points all four ABI URLs at the same zip, so whichever ABI the
            // loader picks finds the core.
            core.urlArm64V8a = core.urlArmeabiV7a = core.urlX86 = core.urlX86_64 = server.url("/core.zip");
            AppState.config.section = new AppConfig.ConfigSection();
            AppState.config.section.meta = core;
            GameInfo gameInfo = new GameInfo();
            gameInfo.eUrl = server.url("/hello.rpk");
            // onStatus and onLoadingComplete call super so the view still updates; the two
            // overrides without super replace the view's own handling.
            LoadingView view = new LoadingView(activity) {
                @Override
                public void onStatus(String message) {
                    System.out.println("status: " + message);
                    super.onStatus(message);
                }

                @Override
                public void onStageComplete(LoadStage stage) {
                    System.out.println("stage complete: " + stage);
                }

                @Override
                public void onStageFailure(LoadStage stage, Throwable exception) {
                    System.out.println("stage failed: " + stage + " " + exception.getMessage());
                    // Setting done on failure lets waitFor below return at once instead of running
                    // out its 20 seconds.
                    done.set(exception);
                }

                @Override
                public void onLoadingComplete() {
                    System.out.println("loading complete: core in " + gameInfo.etCorePath + ", package " + gameInfo.etGamePath);
                    super.onLoadingComplete();
                    done.set("loaded");
                }
            };
            view.createView();
            // The view itself is the loading listener here.
            new LoadingManager(activity, view).load(gameInfo, new Bundle());
            waitFor(done);

            // 4. the script bridge: a login answered by the host
            StubScriptEngine engine = new StubScriptEngine();
            // Engine and game refer to each other: the game is built with the engine and then
            // stored on it.
            engine.game = new WXGame(activity, engine);
            // A dynamic proxy stands in for OpenListener: only onLogin does anything, and every
            // other method returns null.
            engine.game.setOpenListener((OpenListener) Proxy.newProxyInstance(OpenListener.class.getClassLoader(), new Class<?>[]{OpenListener.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("onLogin")) {
                            LoginPromise login = (LoginPromise) args[0];
                            // The reply is "code-" plus the promise's timeout, so a timeout of
                            // 3000 taken from the call's JSON gives "code-3000".
                            login.success("code-" + login.timeout);
                        }
                        return null;
                    }));
            // The settlement reports whether the promise resolved or rejected, and with what
            // result.
            StubScriptEngine.Settlement login = engine.call(new LoginPromise(), "{\"timeout\":3000}");
            System.out.println("script receives: " + (login.resolved ? "resolved " : "rejected ") + login.result);
        }
    }

    /** Runs the main looper until a listener has set the value, then takes it. */
    private static Object waitFor(AtomicReference<Object> value) throws InterruptedException {
        // A 20 second deadline; if nothing is set by then, getAndSet below returns null, and
        // String.valueOf turns that into "null".
        long end = System.currentTimeMillis() + 20_000;
        while (value.get() == null && System.currentTimeMillis() < end) {
            // Runs the tasks queued on Robolectric's main looper, so listener calls posted to the
            // main thread can happen.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Taking and clearing in one step leaves done empty for the next listener.
        return value.getAndSet(null);
    }
}
