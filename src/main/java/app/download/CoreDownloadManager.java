/*
 * Downloads a core's files once its detail manifest is on disk. CoreManager creates a
 * DownloadSession per source URL, keeps listeners in sessions under that URL, and calls
 * startDownload with the manifest path. The session picks the files still missing and starts one
 * CacheStorage download per file, each with a CoreDownloadCallback2 that shares the session's size
 * counters. Results are posted to the main looper as DownloadProgressTask,
 * CoreDownloadSuccessNotifier or DownloadFailureTask, keyed by the session URL.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cocos.game.CocosGameCoreManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class CoreDownloadManager {
    public Handler mainHandler;
    public String dataDir;
    /**
     * Listener lists keyed by core source URL; a URL already present means a session for it is in
     * progress.
     */
    public Map<String, List<CocosGameCoreManager.CoreDownloadListener>> sessions;
    public String cacheDir;

    public CacheStorage downloader;

    public CoreDownloadManager(String cacheDir, String dataDir, CacheStorage downloader) {
        this.downloader = downloader;
        this.cacheDir = cacheDir;
        this.dataDir = dataDir;
        sessions = new HashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posting makes DownloadFailureTask run on the main thread rather than the caller's.
     */
    public static void postFailure(CoreDownloadManager mgr, String uid, Throwable ex) {
        mgr.mainHandler.post(new DownloadFailureTask(mgr, uid, ex));
    }

    public class DownloadSession {
        public final CoreDownloadManager owner = CoreDownloadManager.this;

        public String detailPath;
        public String localDir;
        public long totalSize;
        public Map<String, Long> downloadedSizes;
        /**
         * 除当前下载外已完成的文件大小总和
         */
        public long completedSize;

        /**
         * Returns the manifest indices still to fetch. .so.zip entries for other ABIs are skipped.
         * Names that leave localDir are returned so that startDownload rejects them. A present
         * file is kept when its name contains the ABI or its md5 matches; otherwise it is deleted.
         * Any other entry is missing unless cacheDir holds a file named by its hash. Entries with
         * bad JSON are skipped. Throws InputMismatchException when there is no compatible ABI.
         */
        public Vector<Integer> selectMissingFiles(PackageManifest manifest) {
            String preferAbi = manifest.getCompatibleAbi();
            if (preferAbi != null) {
                Vector<Integer> index = new Vector<>();
                JSONArray files = manifest.getZipFiles();
                JSONArray hashs = manifest.getFileHashes();
                for (int i = 0; i < files.length(); i++) {
                    try {
                        String filename = files.getString(i);
                        if (filename.endsWith(".so.zip") && !filename.contains(preferAbi)) {
                            continue;
                        } else {
                            if (!isInsideLocalDir(filename)) {
                                index.add(i);
                                continue;
                            }
                            final File storageFile = new File(localDir, filename);
                            if (storageFile.exists()) {
                                if (filename.contains(preferAbi)) {
                                    continue;
                                }
                                String hash = hashs.getString(i);
                                String md5 = Md5Utils.md5ForFile(storageFile);
                                if (Objects.equals(md5, hash)) {
                                    continue;
                                }
                                storageFile.delete();
                            }
                            final File file = new File(owner.cacheDir, hashs.getString(i));
                            if (!file.exists()) {
                                index.add(i);
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                return index;
            } else {
                Log.e("rt_core_download", "can not find prefer abi");
                throw new InputMismatchException("can not find prefer abi");
            }
        }


        /**
         * Canonical paths resolve ".." and links: "lib/a.zip" passes, "../x.zip" fails, and an
         * empty name resolves to localDir itself and fails.
         */
        private boolean isInsideLocalDir(String filename) {
            try {
                String base = new File(localDir).getCanonicalPath();
                String target = new File(localDir, filename).getCanonicalPath();
                return target.startsWith(base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * url and localDir must already be set.
         */
        public final void startDownload(String detailPath) {
            this.detailPath = detailPath;
            PackageManifest manifest = new PackageManifest(detailPath);
            Vector<Integer> missing;
            try {
                missing = selectMissingFiles(manifest);
            } catch (InputMismatchException e) {
                postFailure(owner, url, new InputMismatchException("not find prefer abi"));
                return;
            }
            if (missing.size() == 0) {
                owner.mainHandler.post(new CoreDownloadSuccessNotifier(owner, url, detailPath));
            } else {
                downloadedSizes = new HashMap<>();
                completedSize = 0;

                JSONArray zipFiles = manifest.getZipFiles();

                JSONArray hashList = manifest.getFileHashes();

                JSONArray fileSizes = manifest.getFileSizes();

                // File URLs are built from the source URL up to and including its last slash, so
                // "a/b/detail.json" gives "a/b/".
                String url = this.url.substring(0, this.url.lastIndexOf("/") + 1);

                // The first pass checks every name and registers each path at 0 before any
                // download starts. Without it, one file finishing early could empty
                // downloadedSizes and post success while the others had not started.
                try {
                    for (int i = 0; i < missing.size(); i++) {
                        int index = missing.get(i);
                        totalSize += fileSizes.getLong(index);
                        String filename = zipFiles.getString(index);
                        if (!isInsideLocalDir(filename)) {
                            postFailure(owner, this.url, new InputMismatchException("invalid file name " + filename));
                            return;
                        }
                        // localDir ends with a separator, so plain concatenation gives a path
                        // inside it.
                        String localPath = localDir + filename;
                        downloadedSizes.put(localPath, 0L);
                    }
                    for (int i = 0; i < missing.size(); i++) {
                        int index = missing.get(i);
                        String filename = zipFiles.getString(index);
                        final String url2 = url + filename;
                        final String local2 = localDir + filename;
                        File destFile = new File(local2);
                        File parentDir = destFile.getParentFile();
                        // When this fails, downloads already started for earlier entries keep
                        // running.
                        if (parentDir == null || (!destFile.getParentFile().exists() && !destFile.getParentFile().mkdirs())) {
                            IllegalAccessException ex = new IllegalAccessException("no permission to make dirs at cache directory!");
                            postFailure(owner, this.url, ex);
                            return;
                        }
                        final String hash;
                        // .so.zip archives are fetched with a null hash, so only other files pass
                        // a checksum to the downloader.
                        if (local2.endsWith("so.zip")) {
                            hash = null;
                        } else {
                            hash = hashList.getString(index);
                        }
                        owner.downloader.download("rt_core_download", url2, hash, local2, new CoreDownloadCallback2(this, url2, local2, hash));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    postFailure(owner, this.url, new InputMismatchException(ex.getMessage()));
                } catch (NullPointerException ex) {
                    postFailure(owner, this.url, new InputMismatchException(ex.getMessage()));
                }

            }
        }

        /**
         * Source URL of the core: it keys sessions, is the uid in every posted result, and is the
         * base for the file URLs.
         */
        public String url;
    }
}
