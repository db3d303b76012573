/*
 * Keeps one shared SQLite helper for a database of per-user app records, and creates the apps
 * table when the file is first opened. getInstance is synchronized and builds the helper on its
 * first call. On later calls it opens the database to check the file path, and if the path does
 * not end in the expected name it closes and rebuilds the helper. onUpgrade makes no schema
 * change.
 */
package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ClientDatabase extends SQLiteOpenHelper {
    public ClientDatabase(Context context) {
        super(context, "cocos_client_sdk.db", null, 1);
    }

    public static ClientDatabase instance = null;

    public static synchronized ClientDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ClientDatabase(context);
        } else {
            // Opening the database here can create the file and run onCreate on this first check.
            SQLiteDatabase db = instance.getReadableDatabase();
            String path = db.getPath();
            if (!path.endsWith("cocos_client_sdk.db")) {
                instance.close();
                instance = null;
                // The recursive call finds instance null and returns a new helper without checking
                // again, so it recurses at most once.
                return getInstance(context);
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // play_at_time defaults to the insert time in Unix epoch seconds.
        db.execSQL("" +
                "CREATE TABLE IF NOT EXISTS apps(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user_id VARCHAR NOT NULL," +
                "app_id VARCHAR NOT NULL," +
                "removed INTEGER DEFAULT 0," +
                "played INTEGER DEFAULT 0," +
                "extend VARCHAR ," +
                "auth_location INTEGER DEFAULT 0," +
                "auth_user_info INTEGER DEFAULT 0," +
                "auth_record INTEGER DEFAULT 0," +
                "auth_write_photos_album INTEGER DEFAULT 0," +
                "auth_camera INTEGER DEFAULT 0," +
                "reserve VARCHAR ," +
                "play_at_time INTEGER DEFAULT (strftime('%s','now')) " +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int i = oldVersion;
        while(++i <= newVersion) {
        }
    }
}
