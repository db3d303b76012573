/*
 * Computes MD5 digests as 32 lowercase hex characters, either of a string's UTF-8 bytes or of a
 * file's content. Both paths share toHex for formatting. Errors are logged under one tag and
 * turned into a null result instead of being thrown, so callers must handle null.
 */
package app.download;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {


    /**
     * Lookup table indexed by a nibble value from 0 to 15.
     */
    public static final char HEX_CHARS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Returns null only when MD5 or UTF-8 is unavailable on the platform.
     */
    public static String md5(@NonNull String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();
            return toHex(messageDigest);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            Log.e("rt_md5_util", e.getMessage());
            return null;
        }
    }

    public static String md5ForPath(String path) {
        return md5ForFile(new File(path));
    }


    /**
     * Reads in 4 KiB chunks, so large files are never held in memory; a missing file or a read
     * error gives null, and the stream is closed in finally either way.
     */
    public static String md5ForFile(@NonNull File file) {
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                byte[] buffer = new byte[4 * 1024];
                MessageDigest digest = MessageDigest.getInstance("MD5");
                fis = new FileInputStream(file);
                int numRead;
                while ((numRead = fis.read(buffer)) != -1) {
                    digest.update(buffer, 0, numRead);
                }
                byte[] messageDigest = digest.digest();
                return toHex(messageDigest);
            } catch (NoSuchAlgorithmException | IOException e) {
                Log.e("rt_md5_util", e.toString());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e("rt_md5_util", e.toString());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each byte becomes two characters, high nibble first. The & 0x0F is needed because a negative
     * byte is sign-extended before the shift: byte -1 gives "ff" and byte 10 gives "0a".
     */
    public static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        int p = 0;
        for (byte bite : data) {
            out[p++] = HEX_CHARS[(bite >>> 4) & 0x0F];
            out[p++] = HEX_CHARS[bite & 0x0F];
        }
        return new String(out);
    }
}
