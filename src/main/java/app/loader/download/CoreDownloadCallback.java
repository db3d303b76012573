/*
 * Finishes a core download on the download thread; progress and failures go straight to the
 * handler. Once the body is in file, it unzips the archive into coreDir and deletes the archive.
 * It fills the handler's CoreInfo with the url, the archive size and the sizes of the extracted
 * "egret-dex.jar" and "libegret.so", then saves these as JSON under "ert_game_core_info". Only
 * then does it report success. An IOException thrown here goes back through FileDownloadCallback's
 * failure path.
 */
package app.loader.download;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.download.RuntimeUtils;
import b.a.a.logging.LogHelper;

/**
 * Downloads the core archive for one ABI into tempDir, extracts it into coreDir and saves its
 * record under "ert_game_core_info", so the next load finds the core installed.
 */
public class CoreDownloadCallback extends FileDownloadCallback {
    public final CoreDownloader downloader;
    public final CoreDownloadHandler handler;
    public final String abi;
    public final String coreDir;

    public CoreDownloadCallback(CoreDownloader downloader, CoreDownloadHandler handler, String tempDir, String fileName, String abi, String coreDir) {
        super(tempDir, fileName);
        this.downloader = downloader;
        this.handler = handler;
        this.abi = abi;
        this.coreDir = coreDir;
    }

    @Override
    public void onDownloadProgress(long written, long total) {
        handler.onDownloadProgress(written, total);
    }

    @Override
    public void onDownloaded(String url, long size) throws IOException {
        LogHelper.debug(CoreManager.TAG, "core downloaded for " + abi + ": " + url);
        // A failed extract throws before any record is written, so the saved record never points
        // at a core that failed to extract.
        if (!RuntimeUtils.unzip(file.getAbsolutePath(), coreDir)) {
            throw new IOException("can not extract " + file.getName() + " into " + coreDir);
        }
        RuntimeUtils.deleteFile(file.getAbsolutePath());
        CoreInfo info = handler.coreInfo;
        info.url = url;
        info.fTotalSize = size;
        // File.length returns 0 for a missing file, so an archive without these entries records
        // sizes of 0.
        info.fTotalSizeEgretDexJar = new File(coreDir, "egret-dex.jar").length();
        info.fTotalSizeLibEgretSo = new File(coreDir, "libegret.so").length();
        try {
            JSONObject record = new JSONObject()
                    .put("version", info.version)
                    .put("url", info.url)
                    .put("fNameMd5", info.fNameMd5)
                    .put("fTotalSize", info.fTotalSize)
                    .put("fTotalSizeEgretDexJar", info.fTotalSizeEgretDexJar)
                    .put("fTotalSizeLibEgretSo", info.fTotalSizeLibEgretSo);
            // apply writes to disk asynchronously, but the new value is readable from these
            // preferences at once.
            handler.manager.storage.preferences.edit().putString("ert_game_core_info", record.toString()).apply();
        } catch (JSONException e) {
            // Wrapped as IOException so the caller reports it as a download failure.
            throw new IOException(e);
        }
        // Both counts are the archive byte total, since the download is complete.
        handler.onSuccess(coreDir, size, size);
    }

    @Override
    public void onDownloadFailure(Throwable exception) {
        handler.onDownloadFailure(exception);
    }
}
