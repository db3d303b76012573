/*
 * Tests CacheStorage downloads against a LocalServer that serves a deterministic 10,000-byte body.
 * Each test starts a download under the tag "key" and waits on a Recorder for the listener's
 * outcome. It then checks the file on disk, the listener arguments, and the server's hit counts or
 * request headers. setUp sets the retry policy so that a failing fetch is retried twice, which
 * means the server is hit three times in total.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.InputMismatchException;

import testing.LocalServer;
import testing.Recorder;

@RunWith(RobolectricTestRunner.class)
public class DownloadClientTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private LocalServer server;
    private CacheStorage storage;
    /**
     * setUp fills it with i * 7 truncated to a byte, so the content varies by position. For
     * example, byte 37 is 259 truncated to 3. Bytes written at the wrong offset therefore usually
     * fail the array comparison.
     */
    private final byte[] body = new byte[10_000];

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 7);
        }
        server.files.put("/game.cpk", body);
        storage = new CacheStorage(temp.newFolder("cache").getAbsolutePath());
        // With two retries, a 404 gives exactly three requests, which keeps the failure tests
        // short and their hit counts fixed.
        storage.client.setRetryPolicy(2, 10);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Every download uses the tag "key". cancelByTag targets this tag, and onSuccess reports it as
     * its first argument.
     */
    private Recorder download(String path, String md5, String target) {
        Recorder recorder = new Recorder();
        storage.download("key", server.url(path), md5, target, recorder.as(DownloadListener.class));
        return recorder;
    }

    @Test
    public void downloadMovesTheCheckedFileToItsPath() throws Exception {
        File target = new File(temp.getRoot(), "game.cpk");
        // The expected md5 comes from a temp copy of the same body, so the check passes only when
        // the downloaded bytes match it.
        Recorder recorder = download("/game.cpk", Md5Utils.md5ForFile(writeTemp(body)), target.getPath());

        Object[] success = recorder.await("onSuccess", "onFailure");

        assertEquals(Arrays.asList("key", target.getPath()), Arrays.asList(success));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertTrue(recorder.calls.contains("onStart"));
        // Argument 1 of the last onProgress call must equal the full 10,000 bytes, so progress is
        // expected to reach the total length.
        assertEquals(10_000L, recorder.last("onProgress")[1]);
    }

    @Test
    public void aWrongMd5DeletesTheFileAndFails() {
        // A fixed md5 unrelated to the body. With a null target, the file would stay in the cache
        // dir, so the test expects that dir to hold no .cpk afterwards.
        Recorder recorder = download("/game.cpk", "0123456789abcdef0123456789abcdef", null);

        Object[] failure = recorder.await("onSuccess", "onFailure");

        assertTrue(failure[1] instanceof InputMismatchException);
        // Only names ending in .cpk are counted, so side files such as a .cfg validator do not
        // count against the deletion check.
        assertEquals(0, new File(storage.cacheDir).listFiles((dir, name) -> name.endsWith(".cpk")).length);
    }

    @Test
    public void aMissingFileFailsAfterTheRetriesThePolicyAllows() {
        // A path the server does not have. Null md5 and null target mean the test exercises only
        // the retry behaviour.
        Recorder recorder = download("/missing.cpk", null, null);

        recorder.await("onSuccess", "onFailure");

        // Argument 1 of the onCode calls runs 1 then 2, one value per retry. The server sees the
        // first request plus both retries.
        assertEquals(Arrays.asList(1, 2), recorder.all("onCode", 1));
        assertEquals(3, server.hits("/missing.cpk"));
        assertFalse(recorder.calls.contains("onSuccess"));
    }

    @Test
    public void aPartialFileWithItsValidatorIsResumed() throws Exception {
        // The cache file is named by the md5 of the full URL plus .cpk. Its sibling .cfg file
        // holds the ETag used as the resume validator.
        File cached = new File(storage.cacheDir, Md5Utils.md5(server.url("/game.cpk")) + ".cpk");
        Files.write(cached.toPath(), Arrays.copyOf(body, 4000));
        Files.write(new File(cached.getPath() + ".cfg").toPath(), LocalServer.ETAG.getBytes());

        Recorder recorder = download("/game.cpk", null, null);
        recorder.await("onSuccess", "onFailure");

        // A 4,000-byte prefix plus its stored ETag must produce "Range: bytes=4000-" with If-Range
        // set to that ETag. The file is then completed in place, and the result must equal the
        // whole body.
        assertEquals("bytes=4000-", server.lastHeaders.get("/game.cpk").get("range"));
        assertEquals(LocalServer.ETAG, server.lastHeaders.get("/game.cpk").get("if-range"));
        assertEquals(cached.getPath(), recorder.last("onSuccess")[1]);
        assertArrayEquals(body, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void aReadThatStallsPastTheReadTimeoutFails() {
        // Each chunk waits 2,500 ms against a 1,000 ms read timeout, so the first read is expected
        // to time out. Setting the read timeout must leave the connect timeout at 10,000 ms.
        server.files.put("/stalled.cpk", new byte[3000]);
        server.chunkDelayMs = 2500;
        storage.client.setReadTimeout(1000);

        Recorder recorder = download("/stalled.cpk", null, null);

        assertTrue(recorder.await("onSuccess", "onFailure")[1] instanceof SocketTimeoutException);
        assertEquals(10_000, storage.client.connectTimeout);
    }

    @Test
    public void cancelByTagStopsARunningDownload() {
        // 40,000 bytes sent at 20 ms per chunk keep the transfer running long enough to cancel.
        // Waiting for the first onProgress makes sure the cancel hits a download already in
        // flight.
        server.files.put("/slow.cpk", new byte[40_000]);
        server.chunkDelayMs = 20;
        Recorder recorder = download("/slow.cpk", null, null);
        recorder.await("onProgress");

        storage.client.cancelByTag("key", true);
        // After the cancel, the test allows 1.5 s and then expects neither outcome callback to
        // have fired.
        Recorder.settle(1500);

        assertFalse(recorder.calls.contains("onSuccess"));
        assertFalse(recorder.calls.contains("onFailure"));
    }

    private File writeTemp(byte[] data) throws Exception {
        File file = temp.newFile();
        Files.write(file.toPath(), data);
        return file;
    }
}
