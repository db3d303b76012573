/*
 * Extracts a zip archive into dst. It can keep only entries whose names contain filter, with that
 * text removed from their paths, and can place them in a subfolder named after the archive. A
 * first pass sums entry sizes for progress, and a second writes the files. isCancelled is polled
 * between entries and between buffer chunks. The listener ends with exactly one of onCancel,
 * onProgress(100) plus onFinish, or onError. The return value is false only when an exception
 * occurred, so a cancelled run still returns true.
 */
package app.download;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
    public interface ZipProgressListener {
        void onProgress(float progress);

        void onError(String code, Throwable throwable);

        void onCancel();

        void onFinish();

        boolean isCancelled();
    }

    public static boolean unzip(String src, String dst, String filter, String[] paths, boolean subfolder, ZipProgressListener listener) {
        if (listener != null) {
            listener.onProgress(0f);
        }
        // An empty dst stays empty, so paths resolve against the working directory; otherwise a
        // trailing separator is ensured before names are appended.
        if (TextUtils.isEmpty(dst)) {
            dst = "";
        } else if (!dst.endsWith(File.separator)) {
            dst = dst + File.separator;
        }

        boolean hasError = false;
        boolean cancelled = false;
        String errCode = "UNKNOWN";
        Throwable throwable = null;

        long throttle = System.currentTimeMillis(), time;
        long total = 0, progress = 0;

        // For src "/a/b/game.zip" the folder "game/" is appended; a name with no dot is used
        // whole.
        if (subfolder) {
            int index = src.lastIndexOf('/');
            String zipFilename = index >= 0 ? src.substring(index + 1) : src;
            index = zipFilename.lastIndexOf('.');
            dst += index >= 0 ? zipFilename.substring(0, index) : zipFilename;
            dst += '/';
        }

        // First pass only sums entry sizes for progress; if the archive cannot be read, total
        // is -1.
        ZipFile sizeZipFile = null;
        try {
            sizeZipFile = new ZipFile(src);
            Enumeration<? extends ZipEntry> enumeration = sizeZipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                total += entry.getSize();
            }
        } catch (IOException e) {
            Log.e("ZipUtils", e.toString());
            total = -1;
        } finally {
            RuntimeUtils.tryClose(sizeZipFile);
        }

        ZipFile zipFile = null;
        InputStream entryStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            float percent = 0;

            zipFile = new ZipFile(src);
            byte[] buffer = new byte[1024 * 100];

            // The canonical dst is computed once and is the boundary that every entry path is
            // checked against.
            String canonicalPath = new File(dst).getCanonicalPath();
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                if (listener != null && listener.isCancelled()) {
                    cancelled = true;
                    break;
                }
                // Closes the previous entry's stream before the next one is opened.
                RuntimeUtils.tryClose(entryStream);
                ZipEntry entry = enumeration.nextElement();
                entryStream = zipFile.getInputStream(entry);
                String name = entry.getName();

                // With filter "assets/", "assets/img/a.png" becomes "img/a.png" and names without
                // it are skipped; replace removes every occurrence, not only the prefix.
                if (!TextUtils.isEmpty(filter)) {
                    if (name.contains(filter)) {
                        name = name.replace(filter, "");
                    } else {
                        continue;
                    }
                }

                // An entry such as "../x" resolves outside dst, and extraction stops with false and
                // an error to the listener. The separator keeps a sibling such as "../dst2/x" out.
                String filePath = new File(dst, name).getCanonicalPath();
                if (!filePath.equals(canonicalPath) && !filePath.startsWith(canonicalPath + File.separator)) {
                    throw new IOException("ZipFile contains illegal path:" + src);
                }

                File file = new File(filePath);
                // An existing directory is accepted; only a failed mkdirs is an error.
                if (entry.isDirectory()) {
                    if (!file.exists() && !file.mkdirs()) {
                        throw new IOException("directory create failed:" + file.getAbsolutePath());
                    }
                } else {
                    File parent = file.getParentFile();
                    // Parents are created on demand, since a file entry can come before its
                    // directory entry.
                    if (parent != null && (parent.exists() || parent.mkdirs())) {
                        int length;
                        fileOutputStream = new FileOutputStream(filePath);
                        while ((length = entryStream.read(buffer)) != -1) {
                            if (listener != null && listener.isCancelled()) {
                                cancelled = true;
                                // This break leaves only the chunk loop; the outer loop sees the
                                // cancel at its next check, and the partly written file is left on
                                // disk.
                                break;
                            }
                            progress += length;
                            // With total 1000 and progress 250, current is 25.0. If total is -1,
                            // current is negative and never passes the test, so no interim
                            // progress is sent.
                            float current = progress * 100f / total;
                            // current < 100 leaves 100 to the final report. percent moves even
                            // when the time check suppresses the call, so a skipped step is not
                            // sent later.
                            if (listener != null && current < 100 && current - percent > 1) {
                                time = System.currentTimeMillis();
                                // At most one progress call per 100 ms.
                                if (time - throttle > 1000 / 10) {
                                    throttle = time;
                                    listener.onProgress(current);
                                }
                                percent = current;
                            }
                            fileOutputStream.write(buffer, 0, length);
                        }
                        RuntimeUtils.tryClose(fileOutputStream);
                    } else {
                        throw new IOException("parent directory create failed:" + file.getAbsolutePath());
                    }

                }
            }
        } catch (Exception e) {
            // errCode is the exception's message when it has one, else "UNKNOWN".
            hasError = true;
            throwable = e;
            if (e.getMessage() != null) {
                errCode = e.getMessage();
            }
            Log.e("ZipUtils", e.toString());
        } finally {
            RuntimeUtils.tryClose(entryStream);
            RuntimeUtils.tryClose(fileOutputStream);
            RuntimeUtils.tryClose(zipFile);
        }

        // A cancel noticed only after the loop still counts, and it takes priority over an error
        // in the report below.
        if (listener != null && listener.isCancelled()) {
            cancelled = true;
        }
        if (listener != null) {
            if (cancelled) {
                listener.onCancel();
            } else if (!hasError) {
                listener.onProgress(100f);
                listener.onFinish();
            } else {
                listener.onError(errCode, throwable);
            }
        }
        return !hasError;
    }
}
