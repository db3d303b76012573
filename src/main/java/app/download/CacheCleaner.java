/*
 * Deletes expired files under rootDir on the calling thread and reports to the listener on the
 * main looper. run deletes expired top-level files and queues subdirectories through
 * collectDirectory, then drains that queue, handling each directory's files and trying to remove
 * the directory and its parent once they are empty. Every removal attempt goes through
 * notifyRemoved, and the first exception stops the walk and is posted as a FailureNotifier.
 */
package app.download;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;

import com.cocos.game.CocosGameRuntimeV2;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class CacheCleaner implements Runnable {

    public final File rootDir;

    /**
     * Given in minutes; run converts it to milliseconds in long arithmetic, so 30 becomes
     * 1,800,000 without int overflow.
     */
    public final int maxAgeMinutes;

    public final CocosGameRuntimeV2.CleanUpExpiredTemporaryFilesListener listener;

    /**
     * Bound to the main looper, so every listener callback runs on the main thread whatever thread
     * calls run.
     */
    public final Handler handler;

    /**
     * Volatile so another thread can stop a running walk; run resets it to false on entry, so only
     * a cancel set during run takes effect.
     */
    public volatile boolean cancelled;

    public CacheCleaner(File rootDir, int maxAgeMinutes, CocosGameRuntimeV2.CleanUpExpiredTemporaryFilesListener listener) {
        this.rootDir = rootDir;
        this.maxAgeMinutes = maxAgeMinutes;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        cancelled = false;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCleanUpStart();
                }
            });
        }
        long expiredTime = (long) maxAgeMinutes * 60 * 1000;
        LinkedList<File> parents = new LinkedList<>();

        File[] files = rootDir.listFiles();
        // listFiles returns null when rootDir is missing or unreadable; that case is reported as a
        // failure and onSuccess is never posted.
        if (files == null) {
            Exception ex = new NullPointerException("");
            if (listener != null) {
                handler.post(new FailureNotifier(this, ex));
            }
            return;
        }
        for (File child : files) {
            if (child.isDirectory()) {
                collectDirectory(child, parents);
            } else {
                try {
                    deleteIfExpired(child, expiredTime);
                } catch (Exception ex) {
                    if (listener != null) {
                        handler.post(new FailureNotifier(this, ex));
                    }
                    return;
                }
            }
            // Checked after each entry, so a cancel lets the current file finish, then returns
            // without posting onSuccess.
            if (cancelled) {
                return;
            }
        }

        // The queue is first in, first out, and collectDirectory appends to its tail, so
        // directories are handled level by level.
        while (!parents.isEmpty()) {
            File current = parents.removeFirst();
            File[] children = current.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    collectDirectory(child, parents);
                } else {
                    try {
                        deleteIfExpired(child, expiredTime);
                    } catch (Exception ex) {
                        if (listener != null) {
                            handler.post(new FailureNotifier(this, ex));
                        }
                        return;
                    }
                }
            }
            // deleteFile removes a directory only when RuntimeUtils.isDirEmpty accepts it, so a
            // directory still holding fresh files stays. The parent is retried because it may now
            // be empty too, but rootDir itself is never removed. Only IllegalStateException is
            // caught here.
            try {
                deleteFile(current);
                File parent = current.getParentFile();
                if (parent != null && !rootDir.equals(parent)) {
                    deleteFile(parent);
                }
            } catch (IllegalStateException e) {
                if (listener != null) {
                    handler.post(new FailureNotifier(this, e));
                }
                return;
            }
            if (cancelled) {
                return;
            }
        }
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    /**
     * Queues dir for walking unless it is a symbolic link. From Lollipop on, Os.readlink throws
     * for a non-link, which queues it. When readlink succeeds the link is not followed, and it is
     * deleted only if RuntimeUtils.isDirEmpty accepts its target. On older releases an IOException
     * is printed and the directory is skipped.
     */
    public final void collectDirectory(File dir, LinkedList<File> parents) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                // a directory whose canonical and absolute paths differ is a symlink and is not descended into
                File resolved;
                if (dir.getParent() == null) {
                    resolved = dir;
                } else {
                    File parent = dir.getParentFile();
                    if (parent == null) return;
                    resolved = new File(parent.getCanonicalFile(), dir.getName());
                }
                if (resolved.getCanonicalFile().equals(resolved.getAbsoluteFile())) {
                    parents.add(dir);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            String path = dir.getAbsolutePath();
            try {
                String link = Os.readlink(path);
                if (RuntimeUtils.isDirEmpty(link)) {
                    if (RuntimeUtils.deleteFile(path)) {
                        notifyRemoved(path, null);
                    } else {
                        notifyRemoved(path, new IOException("delete failed"));
                    }
                }
            } catch (Exception e2) {
                parents.add(dir);
            }
        }
    }

    public final void deleteFile(File file) {
        String absolutePath = file.getAbsolutePath();
        if (RuntimeUtils.isDirEmpty(absolutePath)) {
            if (RuntimeUtils.deleteFile(absolutePath)) {
                notifyRemoved(absolutePath, null);
            } else {
                notifyRemoved(absolutePath, new IOException("delete failed"));
            }
        }
    }

    /**
     * Exceptions propagate instead of being caught, so run stops at the first file whose
     * timestamps cannot be read.
     */
    public final void deleteIfExpired(File file, long maxAge) throws Exception {
        String path = file.getAbsolutePath();
        long now = System.currentTimeMillis();
        long modifiedAt = file.lastModified();
        long accessedAt;
        // Os.lstat exists only from Lollipop on, so older releases reach lstat through reflection
        // on libcore.io.Libcore.os and read the st_atime field.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Class<?> libcore = Class.forName("libcore.io.Libcore");
            Field osField = libcore.getDeclaredField("os");
            if (!osField.isAccessible()) {
                osField.setAccessible(true);
            }
            Object os = osField.get(null);
            if (os == null) {
                throw new NullPointerException("");
            }
            Class<?> osClz = os.getClass();
            Method lstatMethod = osClz.getMethod("lstat", String.class);
            Object stat = lstatMethod.invoke(os, file.getAbsolutePath());
            if (stat == null) {
                throw new NullPointerException("");
            }
            Class<?> statClz = stat.getClass();
            Field atimeField = statClz.getDeclaredField("st_atime");
            if (!atimeField.isAccessible()) {
                atimeField.setAccessible(true);
            }
            accessedAt = atimeField.getLong(stat);
        } else {
            accessedAt = Os.lstat(file.getAbsolutePath()).st_atime;
        }
        // st_atime is in seconds and lastModified is in milliseconds, so atime is scaled before
        // the newer of the two is taken. With maxAge 1,800,000, a file accessed 40 minutes ago and
        // modified 50 minutes ago is 2,400,000 ms old and is deleted.
        long max = Math.max(accessedAt * 1000, modifiedAt);
        if (now - max > maxAge) {
            if (RuntimeUtils.deleteFile(path)) {
                notifyRemoved(path, null);
            } else {
                notifyRemoved(path, new IOException("delete failed"));
            }
        }
    }

    /**
     * Every removal attempt reaches listener.onRemove on the main thread; a null error means the
     * delete succeeded.
     */
    public final void notifyRemoved(final String path, final Throwable error) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRemove(path, error);
                }
            });
        }
    }
}
