/*
 * Static helpers that build zip archives, MD5 checksums and UTF-8 bytes for tests.
 */
package testing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Archives and checksums that tests build.
 */
public final class TestData {
    private TestData() {
    }

    public static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, which must happen before
        // toByteArray is called.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Entries are written in the map's iteration order, so a LinkedHashMap keeps the order
            // the test chose.
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static String md5(byte[] data) {
        try {
            // Signum 1 reads the digest as positive, and %032x pads leading zeros, so the result
            // is always 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            // Every Java platform must provide MD5, so a failure here is reported as a test error.
            throw new AssertionError(e);
        }
    }

    public static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
