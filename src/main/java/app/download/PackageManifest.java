/*
 * Reads a package's detail.json as a JSON array and checks it against the files stored beside it.
 * The constructor loads the array once. The getters read the version and the name, hash and size
 * arrays from fixed positions, and return null when loading failed or an entry is missing.
 * verifyPackage first compares the file's MD5 with an expected hash. It then checks that each
 * listed file exists and matches its listed MD5, skipping zip entries built for other CPU ABIs.
 * getCompatibleAbi picks the device ABI used in the hash pass.
 */
package app.download;

import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class PackageManifest {
    /**
     * Parsed detail.json:
     * [1] version
     * [2] file names
     * [3] file hashes
     * [4] file sizes
     */
    public JSONArray detailArray = null;

    /**
     * An empty path leaves detailArray null, so every getter returns null and verifyPackage stops
     * with "wrong format" once it reaches the file list.
     */
    public PackageManifest(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        detailArray = RuntimeUtils.readJsonArrayFromFile(filePath);
    }

    public String getVersion() {
        if (detailArray == null) {
            return null;
        }
        try {
            return detailArray.getString(1);
        } catch (JSONException e) {
            Log.e("a", e.toString());
            return null;
        }
    }

    public JSONArray getZipFiles() {
        if (detailArray == null) {
            return null;
        }
        try {
            return detailArray.getJSONArray(2);
        } catch (JSONException e) {
            Log.e("a", e.toString());
        }
        return null;
    }

    public JSONArray getFileHashes() {
        if (detailArray == null) {
            return null;
        }
        try {
            return detailArray.getJSONArray(3);
        } catch (JSONException e) {
            Log.e("a", e.toString());
        }
        return null;
    }

    public JSONArray getFileSizes() {
        if (detailArray == null) {
            return null;
        }
        try {
            return detailArray.getJSONArray(4);
        } catch (JSONException e) {
            Log.e("a", e.toString());
        }
        return null;
    }

    /**
     * check detail.json match the core directory
     */
    public void verifyPackage(String coreHash, String detailPath) {
        // Every failure below, checked or not, leaves through sneakyThrow, so callers can receive
        // IOException or JSONException although none is declared.
        try {
            if (TextUtils.isEmpty(coreHash))
                throw new InvalidParameterException("missing info: KEY_CORE_HASH");

            File detailFile = new File(detailPath);
            if (TextUtils.isEmpty(detailPath))
                throw new FileNotFoundException("Path does not exist:" + detailPath);

            File detail = new File(detailPath);
            if (!detail.exists())
                throw new FileNotFoundException("Path does not exist:" + detailPath);

            String content = RuntimeUtils.readFileToString(detail);
            if (TextUtils.isEmpty(content))
                throw new IOException("detail.json: Content is empty");

            if (!TextUtils.isEmpty(coreHash)) {
                // The whole text of detail.json is hashed, so any changed character, including
                // whitespace, breaks the match with coreHash.
                String hash = Md5Utils.md5(content);
                if (hash == null || !hash.equals(coreHash))
                    throw new IOException("detail.json: Hash error");
            }

            JSONArray zipFiles = getZipFiles();
            // file list is required
            if (zipFiles == null) throw new IOException("detail.json: wrong format");
            // need root path
            String parentPath = detailFile.getParent();
            // Listed files are resolved against the folder holding detail.json, so a detailPath
            // with no parent folder, such as a bare "detail.json", stops here.
            if (TextUtils.isEmpty(parentPath)) throw new NullPointerException("parentPath is null");

            // verify that the listed files exist
            for (int i = 0; i < zipFiles.length(); ++i) {
                String name = zipFiles.getString(i);
                String fileName = name;

                // Skip zips built for another ABI
                if (name.toLowerCase(Locale.US).endsWith(".zip")) {
                    // The name is checked with ".zip" cut off: "core-arm64-v8a.zip" becomes
                    // "core-arm64-v8a" and is kept only if it contains the primary ABI. Names not
                    // ending in ".zip" are always checked.
                    fileName = (fileName.substring(0, fileName.length() - 4));

                    String abi;
                    // From API 23 the primary ABI comes from the list matching this process's
                    // bitness, so a 32-bit process on a 64-bit device uses its 32-bit ABI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        abi = Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS[0] : Build.SUPPORTED_32_BIT_ABIS[0];
                    } else {
                        abi = Build.CPU_ABI;
                    }

                    if (!fileName.contains(abi)) {
                        fileName = null;
                    }
                }

                // Null marks a zip built for another ABI, which is skipped rather than reported
                // missing.
                if (fileName == null) continue; // skip

                File file = new File(parentPath, fileName);
                if (!file.exists())
                    throw new IOException(String.format(Locale.US, "%s not exists", file.getAbsolutePath()));
            }

            // verify each file's hash
            {
                JSONArray fileHash = getFileHashes();
                // Hashes are paired with names by index, so the two arrays must have the same
                // length.
                if (fileHash == null || zipFiles.length() != fileHash.length())
                    throw new IOException("wrong format:" + detailPath);

                // current supported ABI
                String supportedAbi = getCompatibleAbi();
                // This pass filters zips by getCompatibleAbi rather than by the primary ABI used
                // above. When no listed name matches any device ABI, the whole verification fails.
                if (supportedAbi == null) {
                    throw new FileNotFoundException("can not find compatible abi");
                }

                for (int i = 0; i < zipFiles.length(); ++i) {

                    String name = zipFiles.getString(i);
                    String fileName = name;

                    // Skip zips built for another ABI
                    if (name.toLowerCase(Locale.US).endsWith(".zip")) {
                        fileName = fileName.substring(0, fileName.length() - 4);
                        if (!fileName.contains(supportedAbi)) {
                            fileName = null;
                        }
                    }

                    if (TextUtils.isEmpty(fileName)) continue; // skip
                    // The stripped name is joined to the folder of detail.json, the same way as in
                    // the existence pass.
                    String path = String.format(Locale.US, "%s%s%s", detailFile.getParent(), File.separator, fileName);
                    // A single mismatch aborts verification, and the message names the offending
                    // path.
                    if (!RuntimeUtils.checkFileMd5(path, fileHash.getString(i)))
                        throw new IOException(String.format(Locale.US, "%s hash error", path));
                }
            }
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler's flow
            // analysis.
            throw sneakyThrow(t);
        }
    }

    /**
     * @return If null, no compatible ABI was found.
     */

    public String getCompatibleAbi() {
        // ABIs are tried in the device's preference order, and the first one found as a substring
        // of any listed name is returned.
        JSONArray fileList = getZipFiles();
        if (fileList == null) return null;

        String[] abiList;
        // Before API 21 only CPU_ABI and the optional CPU_ABI2 are known. On API 21 and 22,
        // bitness is inferred from whether either of them contains "64".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // support old ABI
            if (TextUtils.isEmpty(Build.CPU_ABI2)) {
                abiList = new String[1];
                abiList[0] = Build.CPU_ABI;
            } else {
                abiList = new String[2];
                abiList[0] = Build.CPU_ABI;
                abiList[1] = Build.CPU_ABI2;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            abiList = Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        } else {
            // Android 5.0 - 5.1: judge 64-bit from the primary ABIs
            abiList = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && (Build.CPU_ABI.contains("64") || Build.CPU_ABI2.contains("64"))) ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        }

        // Example: with 64-bit ABIs {arm64-v8a} and names ["g-armeabi-v7a.zip",
        // "g-arm64-v8a.zip"], the scan returns "arm64-v8a" at the second name.
        for (String abi : abiList) {
            for (int i = 0; i < fileList.length(); ++i) {
                try {
                    if (fileList.getString(i).contains(abi))
                        return abi;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, and T is inferred as RuntimeException at the
        // call, so a checked Throwable is thrown as-is without being wrapped.
        throw (T) thrown;
    }
}
