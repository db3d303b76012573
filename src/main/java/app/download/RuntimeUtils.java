/*
 * Static helpers for an Android app: reading and updating rows of a content-provider table keyed
 * by user_id and app_id, building an AES/CBC cipher from static key and IV strings, and file
 * utilities for reading text and JSON, copying, deleting, listing, unzipping and hashing. Provider
 * access gets its Context from getContext, which looks up the current Application by reflection
 * and caches it in a weak reference. getGameInfo, toContentValues and the KA index constants share
 * one column order and field mapping, so they must change together. aesKey and aesIv must be
 * assigned before createCipher is called. Most file helpers log failures and return false or null;
 * ensureWritableDir and isDirEmpty throw instead.
 */
package app.download;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeUtils {

    /**
     * Read by createCipher. Their default-charset bytes must be 16, 24 or 32 long for the key and
     * 16 long for the IV, or cipher init fails, is logged, and createCipher returns null.
     */
    public static String aesKey;
    public static String aesIv;

    public static int xorMask = 0x81;

    /**
     * Application context, filled on the first getContext call and held weakly.
     */
    public static WeakReference<Context> contextRef;

    /**
     * Updates the provider row matched by both row.name (user_id column) and row.version (app_id
     * column), writing only the fields toContentValues keeps. Returns true only when the provider
     * reports at least one updated row. An empty name or version returns false without touching
     * the provider.
     */
    public static boolean updateGameInfo(@NonNull CoreInfo row) {
        boolean result = false;
        ContentResolver contentResolver = getContext().getContentResolver();
        // Values are quoted through escapeSqlValue and embedded in the selection text, so update
        // gets no selection arguments.
        String whereClause = String.format(
                "%s = '%s' and %s = '%s' ",
                "user_id", escapeSqlValue(row.name),
                "app_id", escapeSqlValue(row.version));

        if (TextUtils.isEmpty(row.name) || TextUtils.isEmpty(row.version)) {
            Log.e("runtime_provider", "UpdateGameInfo row.userID or row.gameID is empty.");
            return false;
        }

        ContentValues values = toContentValues(row);
        if (values.size() == 0) {
            return false;
        }
        if (contentResolver.update(AppsContract.CONTENT_URI, values, whereClause, null) > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Each non-empty id adds an equality filter; with both empty the selection stays "1 = 1" and
     * the first row of the whole table is returned. Only the first matching row is read. Returns
     * null when nothing matches or when the query throws, since the exception is logged and
     * swallowed.
     */
    public static CoreInfo getGameInfo(@NonNull String userId, @NonNull String appId) {
        CoreInfo result = null;
        Cursor cursor = null;
        // The always-true seed lets each optional filter be appended with a leading "and",
        // whichever filters are present.
        String whereClause = " 1 = 1 ";
        ContentResolver resolver = getContext().getContentResolver();

        if (!TextUtils.isEmpty(userId)) {
            whereClause += String.format(" and  %s = '%s' ", "user_id", escapeSqlValue(userId));
        }
        if (!TextUtils.isEmpty(appId)) {
            whereClause += String.format(" and  %s = '%s' ", "app_id", escapeSqlValue(appId));
        }
        try {
            // The projection order must match the KA index constants: user_id is column 0
            // (KAUSER_ID) and reserve is column 11 (KARESERVE).
            cursor = resolver.query(AppsContract.CONTENT_URI,
                    new String[]{"user_id", "app_id", "played", "play_at_time", "removed",
                            "auth_location", "auth_record", "auth_user_info",
                            "auth_write_photos_album", "auth_camera", "extend", "reserve"},
                    whereClause, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                result = new CoreInfo();
                // Columns go back into the same CoreInfo fields that toContentValues reads, e.g.
                // played into versionCode and auth_camera into state.
                result.name = cursor.getString(KAUSER_ID);
                result.version = cursor.getString(KAAPP_ID);
                result.versionCode = cursor.getInt(KAPLAYED);
                result.size = cursor.getLong(KAPLAY_AT_TIME);
                result.minApi = cursor.getInt(KAREMOVED);
                result.maxApi = cursor.getInt(KAAUTH_LOCATION);
                result.flags = cursor.getInt(KAAUTH_RECORD);
                result.legacyCode = cursor.getInt(KAAUTH_USER_INFO);
                result.priority = cursor.getInt(KAAUTH_WRITE_PHOTOS_ALBUM);
                result.state = cursor.getInt(KAAUTH_CAMERA);
                result.infoUrl = cursor.getString(KAEXTEND);
                result.infoHash = cursor.getString(KARESERVE);
            }
        } catch (Exception ex) {
            Log.e("runtime_provider", "_GetGameInfo, Exception:" + ex);
        } finally {
            // Closed in finally so the cursor is released on the found, not-found and exception
            // paths alike.
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    // Doubles single quotes so a value cannot break out of its SQL string literal.
    private static String escapeSqlValue(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Boxed numeric fields are skipped only when null, so a 0 is still written; infoUrl and
     * infoHash are skipped when null or empty. Example: a row with name "u", version "a" and state
     * 1, everything else null, yields three values: user_id, app_id and auth_camera. Columns left
     * out stay unchanged by an update.
     */
    @NonNull
    public static ContentValues toContentValues(@NonNull CoreInfo row) {
        ContentValues values = new ContentValues();
        if (row.name != null) {
            values.put("user_id", row.name);
        }
        if (row.version != null) {
            values.put("app_id", row.version);
        }
        if (row.versionCode != null) {
            values.put("played", row.versionCode);
        }
        if (row.size != null) {
            values.put("play_at_time", row.size);
        }
        if (row.minApi != null) {
            values.put("removed", row.minApi);
        }
        if (row.maxApi != null) {
            values.put("auth_location", row.maxApi);
        }
        if (row.flags != null) {
            values.put("auth_record", row.flags);
        }
        if (row.legacyCode != null) {
            values.put("auth_user_info", row.legacyCode);
        }
        if (row.priority != null) {
            values.put("auth_write_photos_album", row.priority);
        }
        if (row.state != null) {
            values.put("auth_camera", row.state);
        }
        if (!TextUtils.isEmpty(row.infoUrl)) {
            values.put("extend", row.infoUrl);
        }
        if (!TextUtils.isEmpty(row.infoHash)) {
            values.put("reserve", row.infoHash);
        }
        return values;
    }

    // ==================================================================================
    private static final int KAUSER_ID = 0;
    /**
     * Positions in the projection built in getGameInfo; KAUSER_ID above is 0 and each constant is
     * the next column, up to KARESERVE at 11.
     */
    private static final int KAAPP_ID = 1;
    private static final int KAPLAYED = 2;
    private static final int KAPLAY_AT_TIME = 3;
    private static final int KAREMOVED = 4;
    private static final int KAAUTH_LOCATION = 5;
    private static final int KAAUTH_RECORD = 6;
    private static final int KAAUTH_USER_INFO = 7;
    private static final int KAAUTH_WRITE_PHOTOS_ALBUM = 8;
    private static final int KAAUTH_CAMERA = 9;
    private static final int KAEXTEND = 10;
    private static final int KARESERVE = 11;

    /**
     * Since no Context is passed in, the first call asks the framework class ActivityThread for
     * the current Application through reflection and stores its application context in contextRef.
     * Later calls reuse contextRef without repeating the lookup.
     */
    public static Context getContext() {
        if (contextRef == null) {
            Application application = null;
            try {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Method currentApplication = activityThreadClass.getMethod("currentApplication");
                application = (Application) currentApplication.invoke(null, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            contextRef = new WeakReference<Context>(application.getApplicationContext());
        }
        return contextRef.get();
    }

    /**
     * Builds an AES/CBC/PKCS5Padding cipher from aesKey and aesIv and initialises it in opmode,
     * e.g. Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE. The four checked setup exceptions are
     * logged and give null, so callers must check the result. Each call creates a new Cipher
     * instance.
     */
    public static Cipher createCipher(int opmode) {
        Cipher result = null;

        try {
            final IvParameterSpec iv = new IvParameterSpec(aesIv.getBytes());
            final SecretKeySpec keySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
            result = Cipher.getInstance("AES/CBC/PKCS5Padding");

            result.init(opmode, keySpec, iv);
        } catch (NoSuchPaddingException e) {
            Log.e("s0", e.toString());
        } catch (InvalidKeyException e) {
            Log.e("s0", e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            Log.e("s0", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("s0", e.toString());
        }

        return result;
    }

    /**
     * Returns null for a missing file, an IOException, or when read reports end of stream. The
     * buffer is sized from available() and filled by one read, then decoded as UTF-8. An empty
     * file gives a zero-length buffer, whose read returns 0 rather than -1, so the result is an
     * empty string.
     */
    public static String readFileToString(File file) {
        if (!file.exists()) {
            return null;
        }

        FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(file);

            byte[] byteArr = new byte[fileInput.available()];

            if (fileInput.read(byteArr) == -1) {
                return null;
            } else {
                return new String(byteArr, "UTF-8");
            }
        } catch (IOException e) {
            Log.e("rt_file_util", e.toString());
        } finally {
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {
                    Log.e("rt_file_util", e.toString());
                }
            }
        }

        return null;
    }

    public static JSONObject readJsonFromPath(String jsonPath) {
        return readJsonFromFile(new File(jsonPath));
    }

    /**
     * Null or empty text returns null before parsing. A JSONException or OutOfMemoryError is
     * logged and also gives null, with a garbage-collection request after running out of memory.
     */
    public static JSONObject readJsonFromFile(File jsonFile) {
        String jsonStr = readFileToString(jsonFile);

        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(jsonStr);
            return jsonObj;
        } catch (JSONException e) {
            Log.e("rt_file_util", e.toString());
        } catch (OutOfMemoryError e) {
            System.gc();
            Log.e("rt_file_util", e.getMessage());
        }

        return null;
    }

    /**
     * A missing file gives null, and malformed text gives null after the JSONException is logged.
     */
    public static JSONArray readJsonArrayFromFile(String jsonPath) {
        File jsonFile = new File(jsonPath);
        if (!jsonFile.exists()) {
            return null;
        }

        JSONArray result = null;
        try {
            result = new JSONArray(readFileToString(jsonFile));
        } catch (JSONException e) {
            Log.e("rt_file_util", "readJsonArrayFromFile error:", e);
        }

        return result;
    }

    /**
     * Overwrites the file, since FileWriter is opened without append, using the platform default
     * charset. Returns true once written and closed, false after logging an IOException.
     */
    public static boolean writeStringToFile(File file, String str) {
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            fileWriter.write(str);
            fileWriter.flush();
            fileWriter.close();
            return true;
        } catch (IOException e) {
            Log.e("rt_file_util", e.toString());
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    Log.e("rt_file_util", e.toString());
                }
            }
        }

        return false;
    }

    /**
     * Creates dir with any missing parents, then proves access by creating a marker file named
     * _checkPermission inside it and checking that it can be read and written; the marker is left
     * in place. Throws IllegalAccessException when creation or access fails, and
     * FileNotFoundException when the path exists as something other than a directory.
     */
    public static void ensureWritableDir(File dir) throws IllegalAccessException, FileNotFoundException {
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalAccessException("make dir failed " + dir.getPath());
        } else if (!dir.exists() || !dir.isDirectory()) {
            throw new FileNotFoundException(dir.getPath());
        }
        File test = new File(dir, "_checkPermission");
        if (!test.exists()) {
            try {
                test.createNewFile();
            } catch (IOException e) {
                throw new IllegalAccessException("no permission to create file " + dir.getPath());
            }
        }
        if (!test.canRead()) {
            throw new IllegalAccessException("no permission to read " + dir.getPath());
        } else if (!test.canWrite()) {
            throw new IllegalAccessException("no permission to write " + dir.getPath());
        }

    }

    /**
     * Deletes each entry directly inside dirPath except those whose plain name is in ignoreFiles,
     * and keeps dirPath itself. Names are matched only at this top level, so an ignored name
     * deeper inside a subdirectory is still deleted. A missing or unlistable path does nothing,
     * and deleteFile results are ignored.
     */
    public static void deleteDirContents(String dirPath, ArrayList<String> ignoreFiles) {
        File path = new File(dirPath);
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {

                for (File file : files) {
                    if (ignoreFiles != null && ignoreFiles.contains(file.getName())) {
                        continue;
                    }
                    deleteFile(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Directories go through deleteRecursive; anything else, including a missing path, goes to
     * File.delete, which returns false for a missing path.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            return deleteRecursive(file);
        } else {
            return file.delete();
        }
    }

    /**
     * Tries every child even after one fails, but then skips deleting the directory itself and
     * returns false. A directory whose listing fails is treated as having no children, so only its
     * own delete is attempted.
     */
    public static boolean deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            boolean rst = true;
            if (files != null) {
                for (File c : files) {
                    if (deleteRecursive(c) == false) {
                        rst = false;
                    }
                }
            }

            if (rst == false) {
                return false;
            }
        }

        boolean rst = f.delete();
        if (rst == false) {
            Log.e("rt_file_util", "deleteRecursive (" + f.getPath() + ") failed");
        }

        // A path that was already gone counts as deleted.
        return rst || !f.exists();
    }

    /**
     * Relies on File.renameTo, whose outcome depends on the file system. A missing source logs
     * both warnings and returns false.
     */
    public static boolean renameFile(String srcPath, String targetPath) {
        boolean result = false;

        File src = new File(srcPath);
        File target = new File(targetPath);
        if (src.exists()) {
            result = src.renameTo(target);
        } else {
            Log.w("rt_file_util", "renameFile, file " + srcPath + " doesn't exist!");
        }

        if (result == false) {
            Log.w("rt_file_util", "renameFile, " + srcPath + " to " + targetPath + " failed!");
        }

        return result;
    }

    /**
     * Copies a single file or a whole tree. A file is copied to targetPath by a channel transfer,
     * overwriting the target. For a directory, the target is created if needed and each child is
     * copied by a recursive call; the first failing child stops the walk with false and leaves
     * what was already copied.
     */
    public static boolean copyDirectory(String sourcePath, String targetPath) {
        if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(targetPath)) {
            return false;
        }

        // Stripping trailing separators gives the child paths built below exactly one separator,
        // e.g. "/a/b//" becomes "/a/b" and its child "c" becomes "/a/b/c".
        while (sourcePath.endsWith(File.separator)) {
            sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
        }
        while (targetPath.endsWith(File.separator)) {
            targetPath = targetPath.substring(0, targetPath.length() - 1);
        }

        File src = new File(sourcePath);
        if (!src.exists()) {
            return false;
        }

        File target = new File(targetPath);
        if (!src.isDirectory()) {
            FileInputStream input = null;
            FileOutputStream output = null;
            FileChannel inputChannel = null;
            FileChannel outputChannel = null;
            try {
                input = new FileInputStream(src);
                output = new FileOutputStream(target);
                inputChannel = input.getChannel();
                outputChannel = output.getChannel();
                inputChannel.transferTo(0, inputChannel.size(), outputChannel);
                return true;
            } catch (IOException e) {
                Log.e("rt_file_util", e.toString());
            } finally {
                // These calls resolve to the InputStream, FileChannel and OutputStream overloads,
                // which log close failures.
                tryClose(input);
                tryClose(inputChannel);
                tryClose(output);
                tryClose(outputChannel);
            }
            return false;
        } else {
            File targetDir = new File(targetPath);
            if (!targetDir.exists()) {
                boolean res = targetDir.mkdirs();
                if (!res) {
                    // A failed mkdirs is only logged; the child copies into the missing directory
                    // then fail and return false.
                    Log.e("rt_file_util", "Create (" + targetPath + ") failed!");
                }
            }

            String[] files = src.list();
            if (files != null) {
                for (String fname : files) {
                    if (!copyDirectory(sourcePath + File.separator + fname, targetPath + File.separator + fname)) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * A hash that cannot be computed gives false. The comparison ignores case, so an upper-case
     * expected hash still matches.
     */
    public static boolean checkFileMd5(String path, String matchedMD5) {
        String md5 = Md5Utils.md5ForPath(path);
        if (md5 == null) {
            return false;
        }

        return matchedMD5.equalsIgnoreCase(md5);
    }

    /**
     * Throws IllegalStateException for a missing path or a non-directory instead of returning
     * false. A directory whose listing fails, so listFiles returns null, is reported as empty.
     */
    public static boolean isDirEmpty(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] filelist = dir.listFiles();
                if (filelist == null || filelist.length <= 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                throw new IllegalStateException(path + " is not directory");
            }
        } else {
            throw new IllegalStateException(path + " is not exist");
        }
    }

    /**
     * Appends regular-file paths to the caller's list, depth-first when recursive is true;
     * directories themselves are never added. An empty path or an unlistable directory adds
     * nothing.
     */
    public static void listFilePaths(String path, ArrayList<String> files, boolean recursive) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File[] filelist = new File(path).listFiles();
        if (filelist == null) {
            return;
        }

        for (File file : filelist) {
            if (file.isFile()) {
                files.add(file.getPath());
            }
            if (recursive && file.isDirectory()) {
                listFilePaths(file.getPath(), files, true);
            }
        }
    }

    /**
     * Appends only the immediate subdirectories of path, one level deep, to dirs; files are
     * ignored.
     */
    public static void listSubDirPaths(String path, ArrayList<String> dirs) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File[] filelist = new File(path).listFiles();
        if (filelist == null) {
            return;
        }

        for (File file : filelist) {
            if (file.isDirectory()) {
                dirs.add(file.getPath());
            }
        }
    }

    /**
     * The typed tryClose overloads log close failures, while the Closeable overload further down
     * swallows IOException silently. Java picks the most specific overload, so a caller casts to
     * Closeable to get the silent one, as copyFile does.
     */
    public static void tryClose(InputStream closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Log.e("TryCloseUtils", e.toString());
            }
        }
    }

    public static void tryClose(OutputStream closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Log.e("TryCloseUtils", e.toString());
            }
        }
    }

    public static void tryClose(ZipFile closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Log.e("TryCloseUtils", e.toString());
            }
        }
    }

    public static void tryClose(FileChannel closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Log.e("TryCloseUtils", e.toString());
            }
        }
    }

    /**
     * Throws IllegalArgumentException rather than NullPointerException, with " may not be null"
     * appended to message; otherwise returns object unchanged so it can be used inline.
     */
    public static <T> T requireNonNull(final T object, final String message) {
        if (object == null) {
            throw new IllegalArgumentException(message + " may not be null");
        } else {
            return object;
        }
    }

    /**
     * A thread with no looper gets null from myLooper and is therefore reported as not the main
     * thread.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * On the main thread the runnable runs before this method returns; on any other thread it is
     * posted to the main looper and runs later.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void tryClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns true without copying when the target already exists, whatever its contents.
     * Otherwise creates the target's parent directories and only then checks the source, so those
     * directories remain when the source is missing. Copies by a channel transfer; an IOException
     * is logged and gives false.
     */
    public static boolean copyFile(String from, String to) {
        File target = new File(to);
        if (target.exists()) {
            // target already exists, nothing to copy
            return true;
        }
        File targetDir = target.getParentFile();

        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                Log.e("RuntimeCopy", "Make dir failed: " + targetDir.getAbsolutePath());
                return false;
            }
        }

        File src = new File(from);
        if (!src.exists()) {
            Log.e("RuntimeCopy", "File not exist: " + from);
            return false;
        }

        FileInputStream input = null;
        FileOutputStream output = null;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            input = new FileInputStream(src);
            output = new FileOutputStream(target);
            inputChannel = input.getChannel();
            outputChannel = output.getChannel();
            inputChannel.transferTo(0L, inputChannel.size(), outputChannel);
            return true;
        } catch (IOException e) {
            Log.e("RuntimeCopy", "File copy failed: " + from + " -> " + to);
            e.printStackTrace();
        } finally {
            // The casts select the silent Closeable overload instead of the logging ones.
            tryClose((Closeable) input);
            tryClose((Closeable) inputChannel);
            tryClose((Closeable) output);
            tryClose((Closeable) outputChannel);
        }

        return false;
    }

    /**
     * Scales by display density and adds 0.5 before truncating, which rounds to nearest for
     * positive values: 10 dp at density 2.75 is 27.5 + 0.5 = 28.0, giving 28 px.
     */
    public static int dpToPx(Context context, int dp) {
        float ratio = context.getResources().getDisplayMetrics().density;
        return (int) (dp * ratio + 0.5F);
    }

    /**
     * Walks entries with a ZipInputStream but reads each entry's bytes through a ZipFile opened on
     * the same archive. Entries whose name contains __MACOSX are skipped, directory entries are
     * created, and file entries are streamed through a 1024-byte buffer. Parent directories are
     * created only for directory entries, so a file entry's folder must exist by the time the file
     * is reached. Any exception stops extraction with false and leaves files already written.
     */
    public static boolean unzip(String zipPath, String destDirPath) {
        File srcFile = new File(zipPath);
        File destDirFile = new File(destDirPath);

        ZipFile zipFile;
        try {
            // An archive that cannot be opened returns false before the destination directory is
            // created.
            zipFile = new ZipFile(srcFile);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        ZipInputStream zin = null;
        try {
            try {
                if (!destDirFile.exists()) {
                    destDirFile.mkdirs();
                }
                zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(srcFile)));
                ZipEntry zipEntry;
                String zipEntryName;
                InputStream in;
                OutputStream out;
                byte[] buffer = new byte[1024];
                int len;
                while ((zipEntry = zin.getNextEntry()) != null) {
                    zipEntryName = zipEntry.getName();
                    if (zipEntryName.contains("__MACOSX")) {
                        zin.closeEntry();
                        continue;
                    }
                    if (zipEntry.isDirectory()) {
                        resolveZipEntry(destDirFile, zipEntryName).mkdirs();
                        continue;
                    }
                    // Every output path goes through resolveZipEntry, whose IOException for an
                    // entry outside the destination lands in the outer catch and returns false.
                    File outFile = resolveZipEntry(destDirFile, zipEntryName);
                    in = zipFile.getInputStream(zipEntry);
                    out = new FileOutputStream(outFile);
                    try {
                        while ((len = in.read(buffer)) >= 0) {
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                        in.close();
                    } catch (Throwable e) {
                        try {
                            out.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                        throw e;
                    }
                    out.close();
                    zin.closeEntry();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } finally {
            // A failure closing the zip returns false from the finally block, which overrides a
            // true result even after every entry was written. Closing the zip also closes the
            // entry streams still open after an error.
            tryClose(zin);
            try {
                zipFile.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves ".." and symbolic links via canonical paths, then throws IOException when the
     * result lies outside destDir. The separator-terminated prefix stops a sibling with a longer
     * name from passing: with destDir /data/out, entry "../outx/f" resolves to /data/outx/f, which
     * does not start with "/data/out/", so it is rejected.
     */
    private static File resolveZipEntry(File destDir, String entryName) throws IOException {
        String basePath = new File(destDir, ".").getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File target = new File(destDir, entryName);
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
        return target;
    }

    /**
     * Reports available() of a fresh stream as the size; a missing file or any exception gives 0.
     */
    public static long getFileSize(File file) {
        long size = 0L;
        try {
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    size = fis.available();
                }
            }
        } catch (Exception e) {
            return 0L;
        }
        return size;
    }

    /**
     * Hashes the default-charset bytes of code and returns 32 lower-case hex digits. BigInteger
     * drops leading zero digits, so the loop pads them back: a digest whose first byte is 0x0f
     * prints as 31 digits and gets one "0" in front. If the algorithm is unavailable, code itself
     * is returned unhashed.
     */
    public static String md5(String code) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("md5").digest(code.getBytes());
        } catch (NoSuchAlgorithmException e) {
            return code;
        }
        String result = new BigInteger(1, digest).toString(16);
        int padding = 32 - result.length();
        for (int i = 0; i < padding; i++) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Creates ancestors first by recursing on the parent, then this directory with mkdir. Returns
     * true when the path is already a directory, and false as soon as any level exists as a
     * regular file or cannot be created.
     */
    public static boolean makeDirs(String name) {
        File f = new File(name);
        if (f.isDirectory()) {
            return true;
        }

        if (f.isFile()) {
            return false;
        }

        String parentName = f.getParent();
        if (parentName != null) {
            if (makeDirs(parentName) == false) {
                return false;
            }
        }

        return f.mkdir();
    }

    /**
     * Treats a missing path as already deleted and stops at the first child that fails, unlike
     * deleteRecursive, which tries every child. A directory that cannot be listed returns false
     * without being deleted.
     */
    public static boolean deletePathRecursive(String path) {
        File f = new File(path);
        if (f.exists() == false) {
            return true;
        }

        if (f.isDirectory()) {
            String[] children = f.list();
            if (children == null) {
                return false;
            }
            for (String c : children) {
                boolean rst = deletePathRecursive(new File(f, c).getPath());
                if (rst == false) {
                    return false;
                }
            }
        }

        return f.delete();
    }
    // ==================================================================================

}
