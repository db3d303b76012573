/*
 * Exposes the apps table of ClientDatabase through a ContentProvider, routing every call by
 * UriMatcher code: 1 for the whole table (apps) and 2 for one row (apps/<number>). Query, update
 * and delete narrow code 2 to that row's _id, taken from the second path segment, while insert and
 * bulkInsert always write to the table. Every method gets its database from
 * ClientDatabase.getInstance. Writes call notifyChange so cursors that query registered through
 * setNotificationUri can refresh. applyBatch and bulkInsert group their writes in one SQLite
 * transaction.
 */
package com.cocos.game.content;

import app.download.ClientDatabase;
import app.download.RuntimeUtils;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class AppProvider extends ContentProvider {
    public static final String TAG = AppProvider.class.getSimpleName();

    /**
     * Computed when the class is first loaded, so RuntimeUtils.getContext() must already return a
     * context by then; e.g. package com.example gives authority com.example.appProvider.
     */
    public static final String authority = RuntimeUtils.getContext().getPackageName() + ".appProvider";
    public static final UriMatcher uriMatcher;

    static {
        //实例化uriMatcher对象，NO_MATCH表示没有匹配的项
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        //addUri方法将给定的URI格式加入uriMatcher对象中
        uriMatcher.addURI(authority, "apps", 1); // 表里表的uri
        // # matches only numeric segments, so apps/12 yields 2 while apps/abc yields NO_MATCH and
        // makes query, getType, insert, update and delete throw IllegalArgumentException.
        uriMatcher.addURI(authority, "apps/#", 2); // 单条数据表的uri路径

    }

    @Override
    public boolean onCreate() {

        String authority = null;
        if (!TextUtils.isEmpty(authority)) {
            final String apps = authority + ".appProvider";
            uriMatcher.addURI(apps, "apps", 1); // 表里表的uri
            uriMatcher.addURI(apps, "apps/#", 2); // 单条数据表的uri路径
        }

        // Returning true reports the provider as loaded; the matcher was already filled in by the
        // static block.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();//用于拼接增删改查语句
        switch (uriMatcher.match(uri)) {
            // 如果要查询多条数据
            case 1:
                qb.setTables("apps");// 相当于 select * from apps xx=xx xx>xx;
                break;
            // 查询一条数据
            case 2:
                qb.setTables("apps");// 相当于 select * from apps xx=xx xx>xx;
                qb.appendWhere("_id='" + uri.getPathSegments().get(1) + "'");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ClientDatabase helper = ClientDatabase.getInstance(getContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if (getContext() != null) {
            // Ties the cursor to this URI so that the notifyChange calls made by insert, update
            // and delete let the cursor's observers reload.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            // 获取多条数据
            case 1:
                // Directory type for code 1 and item type for code 2, following the
                // vnd.android.cursor.dir and vnd.android.cursor.item convention.
                return "vnd.android.cursor.dir/AppProvider.users";
            // 获取一条数据
            case 2:
                return "vnd.android.cursor.item/AppProvider.users";
            default:
                throw new IllegalArgumentException("this is unkown uri:" + uri);
        }
    }


    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        ClientDatabase helper = ClientDatabase.getInstance(getContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        long rowID;
        // 判断 uri
        switch (uriMatcher.match(uri)) {
            // 两种 uri 都直接插入到表
            case 1:
            case 2:
                // Both codes insert into the whole table; an id in the URI is not used for the new
                // row.
                rowID = db.insert("apps", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknow Uri:" + uri);
        }
        //如果插入成功的话
        if (rowID > 0) {
            // 将新插入的 id 值增加到 uri上去
            Uri _uri = ContentUris.withAppendedId(uri, rowID);
            try {
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(_uri, null);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            return _uri;
        }
        // db.insert reports failure as -1, which skips the branch above and surfaces here as
        // SQLException.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        ClientDatabase helper = ClientDatabase.getInstance(getContext());
        SQLiteDatabase db = helper.getWritableDatabase();

        int row = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                // A null selection deletes every row of apps.
                row = db.delete("apps", selection, selectionArgs);
                break;
            case 2:
                //根据id删除
                String id = uri.getPathSegments().get(1);
                // The row id always restricts the delete, and any caller selection is ANDed in
                // parentheses; e.g. apps/5 with selection name=? becomes _id=5 and (name=?), with
                // selectionArgs bound to the ? placeholders.
                row = db.delete("apps", "_id=" + id
                        + (!TextUtils.isEmpty(selection) ? " and (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        try {
            if (getContext() != null) {
                // Notifies even when no row matched, using the request URI rather than each
                // deleted row's URI.
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return row;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {

        ClientDatabase helper = ClientDatabase.getInstance(getContext());
        SQLiteDatabase db = helper.getWritableDatabase();

        int row;
        switch (uriMatcher.match(uri)) {
            case 1:
                row = db.update("apps", values, selection, selectionArgs);
                break;
            case 2:
                //根据id更新
                String id = uri.getPathSegments().get(1);
                String tableName = "apps";
                String whereClause = "_id=" + id + (!TextUtils.isEmpty(selection) ? " and (" + selection + ')' : "");
                row = db.update(tableName, values, whereClause, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        try {
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return row;
    }

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Without a context nothing is applied, and an empty result array is returned.
        if (getContext() == null) {
            return new ContentProviderResult[0];
        }

        ClientDatabase helper = ClientDatabase.getInstance(getContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The base class dispatches each operation back to insert, update or delete here. The
            // transaction is marked successful only if every operation returns; if one throws,
            // setTransactionSuccessful is skipped and endTransaction ends the transaction without
            // committing.
            ContentProviderResult[] contentProviderResults = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return contentProviderResults;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        // An empty array returns 0 before the URI is checked, so an invalid URI with no values
        // does not throw.
        if (0 == values.length) {
            return 0;
        }

        String table;
        switch (uriMatcher.match(uri)) {
            case 1:
                table = "apps";
                break;
            case 2:
                throw new IllegalArgumentException("Invalid URI, cannot insert with ID: " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (getContext() == null) {
            return 0;
        }
        ClientDatabase db = ClientDatabase.getInstance(getContext());
        SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            int size = values.length;
            for (ContentValues contentValues : values) {
                long rowID = sqLiteDatabase.insert(table, null, contentValues);
                // A failed row is only logged; the loop keeps going and that row still counts
                // toward the returned length.
                if (rowID < 0) {
                    Log.e(TAG, "bulkInsert, insert error row id " + rowID + ":" + table + ", size:" + size);
                } else {
                    // Writes the new id back into the caller's ContentValues, so the caller can
                    // read each row's _id after the call.
                    contentValues.put("_id", rowID);
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            // The transaction is rolled back, so no row was inserted.
            Log.e(TAG, "bulkInsert, Exception:" + e);
            return 0;
        } finally {
            sqLiteDatabase.endTransaction();
        }
        // Returns the input size, not the number of rows inserted; e.g. 3 values with one failed
        // insert still return 3.
        return values.length;
    }
}
