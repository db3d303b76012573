/*
 * Takes effect only in tests that list this class among their Robolectric shadows, and replaces
 * only these two Os methods.
 */
package testing;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Robolectric makes Os.symlink and Os.readlink no-ops; this shadow makes real links with
 * java.nio.file, and readlink fails with EINVAL on a path that is no link, as the platform does.
 */
@Implements(Os.class)
public class ShadowOsLinks {
    @Implementation
    protected static void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            // The argument order is reversed relative to Os.symlink: java.nio takes the link first
            // and its target second.
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            // Every IOException, including a path that already exists, becomes EIO.
            throw new ErrnoException("symlink", OsConstants.EIO);
        }
    }

    @Implementation
    protected static String readlink(String path) throws ErrnoException {
        Path link = Paths.get(path);
        // A path that does not exist also fails with EINVAL, because isSymbolicLink is false for
        // it.
        if (!Files.isSymbolicLink(link)) {
            throw new ErrnoException("readlink", OsConstants.EINVAL);
        }
        try {
            // Returns the target as stored, so a relative target stays relative.
            return Files.readSymbolicLink(link).toString();
        } catch (IOException e) {
            throw new ErrnoException("readlink", OsConstants.EIO);
        }
    }
}
