/*
 * Installs a runtime core package, described by a manifest, into a per-version directory under
 * coreDir. The file work is done in run, and each step's result is posted to a main-looper Handler
 * as a start, progress, failure or success notifier. run resolves the version directory, wipes it
 * for a reinstall when asked, and passes control to installWithSymlinks or installWithCopy
 * depending on API level. The symlink path stores each file once under its hash name in coreDir
 * and links it into the version directory. The copy path writes files directly into the version
 * directory. Names from the manifest are joined to directories through resolveInside.
 */
package app.download;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.cocos.game.CocosGameCoreManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.json.JSONArray;
import org.json.JSONException;

public class CoreInstaller implements Runnable {
    public boolean running = false;
    public Handler handler;
    public CocosGameCoreManager.CoreInstallListener listener;
    public Bundle bundle;
    public final String coreDir;

    public CoreInstaller(String coreDir, @NonNull Bundle bundle,
                  @NonNull CocosGameCoreManager.CoreInstallListener listener) {
        this.coreDir = coreDir;
        this.listener = listener;
        this.bundle = bundle;
        // Notifiers run on the main thread in the order they are posted, so start always precedes
        // progress and the final result.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        running = true;
        handler.post(new InstallStartNotifier(this));
        String packagePath = bundle.getString("rt_core_path", null);
        if (TextUtils.isEmpty(packagePath)) {
            handler.post(new InstallFailureNotifier(this,
                    new IllegalArgumentException("KEY_CORE_PATH is not set!")));
            return;
        }
        // packagePath names the manifest file itself: it is handed to PackageManifest, later
        // copied as detail.json, and its parent directory holds the files the manifest lists.
        PackageManifest manifest = new PackageManifest(packagePath);
        // get version
        String version = manifest.getVersion();
        File coreVersionDir;
        try {
            // A version such as ../other throws here because its parent canonicalizes outside
            // coreDir, so the install fails before any directory is touched.
            coreVersionDir = resolveInside(new File(coreDir), version);
        } catch (Exception e) {
            handler.post(new InstallFailureNotifier(this, e));
            return;
        }
        // Without rt_core_reinstall the existing directory is kept, and files already installed
        // there are reused by the install methods.
        if (coreVersionDir.exists() && bundle.getBoolean("rt_core_reinstall", false)) {
            RuntimeUtils.deleteRecursive(coreVersionDir);
        }
        if (!coreVersionDir.exists() && !coreVersionDir.mkdirs()) {
            handler.post(new InstallFailureNotifier(this,
                    new IOException("can not create core dir")));
            return;
        }

        try {
            // android.system.Os, which provides symlink, exists only from API 21, so older devices
            // copy files instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                installWithSymlinks(packagePath, manifest);
            } else {
                installWithCopy(packagePath, manifest);
            }
        } catch (Exception e) {
            handler.post(new InstallFailureNotifier(this, e));
            return;
        }
        File detailFile = new File(coreVersionDir.getAbsoluteFile(), "detail.json");
        // detail.json is written once per version and is left alone on later installs. A failed
        // copy fails the install and keeps the package.
        if (!detailFile.exists() && !RuntimeUtils.copyDirectory(packagePath, detailFile.getAbsolutePath())) {
            handler.post(new InstallFailureNotifier(this,
                    new IOException("core install, copy detail.json failed")));
            return;
        }
        File file = new File(packagePath);
        // By default the whole package directory, holding the manifest and every listed file, is
        // deleted, but only after installation and the detail.json copy have both succeeded.
        if (file.getParentFile() != null && bundle.getBoolean("rt_core_delete_installation_package",
                true)) {
            RuntimeUtils.deleteRecursive(file.getParentFile());
        }
        handler.post(new InstallSuccessTask(this));
    }

    /**
     * Stores each listed file once in coreDir under its hash name and then links it into the
     * version directory, so versions that list the same hash share one copy on disk.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final void installWithSymlinks(String packagePath,
                                     PackageManifest manifest) throws Exception {
        File packageFile = new File(packagePath);
        if (packageFile.getParentFile() == null) {
            throw new IllegalAccessException("core install, path invalid " + packagePath);
        }
        String installationPath = packageFile.getParentFile().getAbsolutePath();
        JSONArray zipFileNames = manifest.getZipFiles();
        String compatibleAbi = manifest.getCompatibleAbi();
        if (compatibleAbi == null) {
            throw new IllegalAccessException("can not find matched abi!");
        }
        // get total size
        long total = getTotalSize(compatibleAbi, manifest);
        long current = 0L;
        JSONArray fileSizes = manifest.getFileSizes();
        String versionDir = coreDir + File.separator + manifest.getVersion();
        JSONArray fileHashNames = manifest.getFileHashes();
        File installationBase = new File(installationPath);
        File coreBase = new File(coreDir);
        File versionBase = new File(versionDir);
        // zipFiles, fileSizes and fileHashes are read in parallel: the entries at index i all
        // describe the same file.
        for (int i = 0; i < zipFileNames.length(); i++) {
            String zipFile = zipFileNames.getString(i);
            File file = resolveInside(installationBase, zipFile);
            File installTemp = resolveInside(coreBase, fileHashNames.getString(i));
            // Native archives for other ABIs get no progress and no link. Both names are still
            // checked by resolveInside above, so even a skipped entry needs a valid path.
            if (zipFile.contains(".so.zip")) {
                if (!zipFile.contains(compatibleAbi)) {
                    continue;
                }
            }
            current += fileSizes.getLong(i);
            // Work happens only when the source exists and the hash entry does not. A hash entry
            // left by an earlier install is reused even when the source is gone.
            if (file.exists() && !installTemp.exists()) {
                // copy file
                if (zipFile.contains(".zip")) {
                    // Any .zip is unpacked into tmp_<hash>, and only its first top-level entry is
                    // renamed to the hash name.
                    File installFile = resolveInside(coreBase, "tmp_" + fileHashNames.getString(i));
                    boolean res = ZipUtils.unzip(file.getAbsolutePath(), installFile.getAbsolutePath(), "",
                            null, false, null);
                    if (res) {
                        File[] installs = installFile.listFiles();
                        if (installs == null || installs.length < 1) {
                            throw new IllegalAccessException("core install, can not find unpack files!");
                        }
                        res = RuntimeUtils.renameFile(installs[0].getAbsolutePath(), installTemp.getAbsolutePath());
                        if (!res) {
                            throw new InterruptedIOException("core install rename failed destPath="
                                    + installTemp.getAbsolutePath());
                        }
                        // delete removes only an empty directory, so an archive that unpacks to
                        // more than one top-level entry fails here.
                        boolean result = installFile.delete();
                        if (!result) {
                            throw new InterruptedIOException("core install, tmp file delete failed!");
                        }
                    } else {
                        boolean result = RuntimeUtils.deleteRecursive(installFile);
                        if (!result) {
                            throw new InterruptedIOException("core install, tmp file delete failed!");
                        }
                        throw new InterruptedIOException("core install unzip failed destPath="
                                + installFile.getAbsolutePath());
                    }
                } else {
                    boolean res = RuntimeUtils.copyDirectory(file.getAbsolutePath(), installTemp.getAbsolutePath());
                    if (!res) {
                        if (installTemp.exists()) {
                            boolean result = installTemp.delete();
                            if (!result) {
                                throw new InterruptedIOException("core install copy failed! delete file failed="
                                        + installTemp.getAbsolutePath());
                            }
                        }

                        throw new InterruptedIOException("core install copy failed! destPath="
                                + installTemp.getAbsolutePath());
                    }
                }
            } else if (file.exists() || installTemp.exists()) {
            } else {
                // Reached only when neither the source file nor its hash entry exists.
                throw new IllegalAccessException("Core Install failed, can not find file "
                        + installTemp.getAbsolutePath());
            }
            // create symlinks
            String original = installTemp.getAbsolutePath();
            // replace removes every occurrence: lib/x.so.zip gives lib/x.so and res.zip gives res.
            String destPath = zipFile.replace(".zip", "");

            File originFile = new File(original);
            if (!originFile.exists()) {
                throw new IllegalAccessException("Core Install, can not find file " + originFile.getName());
            }
            File destFile = resolveInside(versionBase, destPath);
            if (destFile.getParentFile() == null
                    || !destFile.getParentFile().exists() && !destFile.getParentFile().mkdirs()) {
                throw new IllegalAccessException(
                        "Core install, can not create dir, please check dir permission "
                                + destFile.getParentFile());
            }
            // An existing link or file at this path is kept, because Os.symlink throws if the path
            // already exists.
            if (!destFile.exists()) {
                Os.symlink(original, destFile.getAbsolutePath());
            }
            // Progress is a float percentage; for example, 30 of 120 gives 25.0.
            handler.post(new InstallProgressTask(this, (current * 100f) / total));
        }
    }

    /**
     * Copies files directly into the version directory, so nothing is shared between versions.
     * Native archives are unpacked next to their .so path. Other files, including other .zip
     * files, are copied as they are and are not unpacked.
     */
    public final void installWithCopy(String packagePath,
                                 PackageManifest manifest) throws Exception {
        File packageFile = new File(packagePath);
        if (packageFile.getParentFile() == null) {
            throw new IllegalAccessException("core install, path invalid " + packagePath);
        }
        String installationPath = packageFile.getParentFile().getAbsolutePath();
        String versionDir = coreDir + File.separator + manifest.getVersion();
        JSONArray zipFiles = manifest.getZipFiles();
        String compatibleAbi = manifest.getCompatibleAbi();
        if (compatibleAbi == null) {
            throw new IllegalAccessException("can not find matched abi!");
        }
        // get total size
        long total = getTotalSize(compatibleAbi, manifest);
        long current = 0L;
        JSONArray fileSizes = manifest.getFileSizes();
        File installationBase = new File(installationPath);
        File versionBase = new File(versionDir);
        for (int i = 0; i < zipFiles.length(); i++) {
            String zipFile = zipFiles.getString(i);
            File file = resolveInside(installationBase, zipFile);
            if (zipFile.contains(".so.zip")) {
                if (!zipFile.contains(compatibleAbi)) {
                    continue;
                }
            }
            current += fileSizes.getLong(i);
            File installTemp;
            if (zipFile.contains(".so.zip")) {
                // For lib/arm64/libx.so.zip the archive is unpacked into lib/arm64, and
                // installTemp names the libx.so it is expected to produce.
                String destPath = zipFile.replace(".so.zip", ".so");
                installTemp = resolveInside(versionBase, destPath);
            } else {
                installTemp = resolveInside(versionBase, zipFile);
            }
            if (file.exists() && !installTemp.exists()) {
                if (installTemp.getParentFile() == null
                        || (
                        !installTemp.getParentFile().exists() && !installTemp.getParentFile().mkdirs())
                ) {
                    throw new IOException("core install, path invalid or permission limit");
                }
                // copy file
                if (zipFile.contains(".so.zip")) {
                    boolean res = ZipUtils.unzip(file.getAbsolutePath(), installTemp.getParentFile().getAbsolutePath(), "",
                            null, false, null);
                    if (!res) {
                        // On a failed unzip only the expected .so is removed; any other unpacked
                        // entries stay in the directory.
                        if (installTemp.exists()) {
                            boolean result = installTemp.delete();
                            if (!result) {
                                throw new InterruptedIOException("core install failed, can not delete unzip file");
                            }
                        }
                        throw new InterruptedIOException("core install unzip failed!");
                    }
                } else {
                    boolean res = RuntimeUtils.copyDirectory(file.getAbsolutePath(), installTemp.getAbsolutePath());
                    if (!res) {
                        if (installTemp.exists()) {
                            boolean result = installTemp.delete();
                            if (!result) {
                                throw new InterruptedIOException("core install copy failed! delete file failed="
                                        + installTemp.getAbsolutePath());
                            }
                        }

                        throw new InterruptedIOException("core install copy failed!");
                    }
                }
            } else if (file.exists() || installTemp.exists()) {
                // The existing installed file is reused.
            } else {
                throw new IllegalAccessException("Core Install failed, can not find file "
                        + installTemp.getAbsolutePath());
            }
            handler.post(new InstallProgressTask(this, (current * 100f) / total));
        }
    }

    /**
     * Joins name to base, and throws unless the last segment is a real name and the canonical
     * parent is base itself or lies under it. With base /x/core, v1/lib.so passes because its
     * parent is /x/core/v1. ../y fails because its parent canonicalizes to /x. The returned File
     * is not canonicalized.
     */
    private static File resolveInside(File base, String name) throws IOException, IllegalAccessException {
        File target = new File(base, name);
        File parent = target.getParentFile();
        String leaf = target.getName();
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling such as /x/core2 from matching as a path inside
        // /x/core.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String parentPath = parent == null ? null : parent.getCanonicalPath();
        if (parentPath == null || leaf.isEmpty() || ".".equals(leaf) || "..".equals(leaf)
                || !(parentPath.equals(basePath) || parentPath.startsWith(prefix))) {
            throw new IllegalAccessException("core install, path invalid " + name);
        }
        return target;
    }

    /**
     * Gives the progress denominator. For example, .so.zip files of 10 and 20 bytes for two ABIs
     * plus a 70-byte asset give a total of 80 when the 10-byte one matches.
     */
    public final long getTotalSize(String compatibleAbi, PackageManifest manifest) throws JSONException {
        long total = 0L;
        JSONArray zipFiles = manifest.getZipFiles();
        JSONArray fileSizes = manifest.getFileSizes();
        for (int i = 0; i < zipFiles.length(); i++) {
            String zipFile = zipFiles.getString(i);
            // native libraries only count for the matched abi
            if (!zipFile.contains(".so.zip") || zipFile.contains(compatibleAbi)) {
                total += fileSizes.getLong(i);
            }
        }
        return total;
    }
}
