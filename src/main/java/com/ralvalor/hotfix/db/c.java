/*
 * Keeps one SQLite table of patch records keyed by the app version code together with the patch
 * version, so every query and change is confined to one app version. A synchronized factory shares
 * one helper per application context, and every data method is synchronized on it, so inserts,
 * reads, status changes and deletes never interleave. New records always start at status 0;
 * callers raise the status with the update method and drop a record with the delete method. The
 * final check joins the records with the dex files found in the private odex directory.
 */
package com.ralvalor.hotfix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 补丁记录的 SQLite 存储，按应用版本号和补丁版本区分
 */
public class c extends SQLiteOpenHelper {

    private static final String DB_NAME = "hotfix.db";
    private static final String TABLE = "fix_info";
    /**
     * Shared filter for update and delete; both key columns must match, so only one patch within
     * one app version is affected.
     */
    private static final String WHERE_VERSION = "app_version = ? AND fix_version = ?";
    /**
     * Process-wide helper, replaced whenever a different application context is passed in.
     */
    private static c instance;
    private final Context mContext;

    private c(Context context) {
        super(context, DB_NAME, null, 1);
        this.mContext = context;
    }

    /**
     * Normalises to the application context so a passed Activity is not held; if it differs from
     * the cached helper's context, a fresh helper replaces the old one.
     */
    public static synchronized c a(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.mContext != appContext) {
            instance = new c(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key makes each patch version unique within an app version; the
        // insert method depends on it to detect duplicates.
        db.execSQL("CREATE TABLE " + TABLE + " (app_version INTEGER NOT NULL, fix_version TEXT NOT NULL,"
                + " fix_name TEXT, fix_path TEXT, md5 TEXT, status INTEGER NOT NULL DEFAULT 0,"
                + " PRIMARY KEY (app_version, fix_version))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 记录本版本尚未记录的补丁，状态为 0；已有的记录保持不变
     */
    public synchronized void a(int appVersion, List<FixVersion> data) {
        // A null list is a no-op; an empty list opens the database but writes nothing.
        if (data == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        for (FixVersion version : data) {
            ContentValues values = new ContentValues();
            values.put("app_version", appVersion);
            values.put("fix_version", version.getFixVersion());
            values.put("fix_name", version.getFixName());
            values.put("fix_path", version.getFixPath());
            values.put("md5", version.getMd5());
            // Every row written here starts at 0, whatever status the passed object holds.
            values.put("status", 0);
            // CONFLICT_IGNORE leaves an existing row untouched, status included: inserting patch 1
            // again after it was set to 1 keeps it at 1, and its name, path and MD5 are not
            // refreshed.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * 本版本的全部补丁记录
     */
    public synchronized List<FixVersion> a(int appVersion) {
        List<FixVersion> list = new ArrayList<>();
        // try-with-resources closes the cursor even if a read throws; columns are read by index,
        // so the projection order must stay in step with the setters below, and without ORDER BY
        // rows come back in SQLite's own order.
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"fix_version", "fix_name", "fix_path", "md5", "status"},
                "app_version = ?", new String[]{String.valueOf(appVersion)},
                null, null, null)) {
            while (cursor.moveToNext()) {
                FixVersion version = new FixVersion();
                version.setFixVersion(cursor.getString(0));
                version.setFixName(cursor.getString(1));
                version.setFixPath(cursor.getString(2));
                version.setMd5(cursor.getString(3));
                version.setStatus(cursor.getInt(4));
                list.add(version);
            }
        }
        return list;
    }

    /**
     * 修改补丁状态
     */
    public synchronized void a(int appVersion, String fixVersion, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Matching no record updates zero rows without any error.
        getWritableDatabase().update(TABLE, values, WHERE_VERSION,
                new String[]{String.valueOf(appVersion), fixVersion});
    }

    /**
     * 删除补丁记录
     */
    public synchronized void a(int appVersion, String fixVersion) {
        getWritableDatabase().delete(TABLE, WHERE_VERSION,
                new String[]{String.valueOf(appVersion), fixVersion});
    }

    /**
     * 本版本是否有已下载（状态 1）且文件在 odex 目录中的补丁
     */
    public synchronized boolean a(Context context, int appVersion) {
        // getDir creates the odex directory when it is missing, so the check works before any
        // download has happened.
        File dir = context.getDir("odex", Context.MODE_PRIVATE);
        // Calls the synchronized query method; Java monitors are reentrant, so this nested call
        // does not block.
        for (FixVersion version : a(appVersion)) {
            // Both conditions are needed: records 1:1 and 2:0 with only patch2.dex on disk give
            // false, and true comes only once patch1.dex is present too.
            if (version.getStatus() == 1 && new File(dir, version.getFixName()).exists()) {
                return true;
            }
        }
        return false;
    }

}
