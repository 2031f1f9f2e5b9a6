/*
 * Keeps bookmarks in one SQLite table keyed by id and passes changes on to the server through
 * APIService. Each public method opens the database, does one read or write and closes it through
 * try-with-resources, so nothing stays open between calls. The synced column marks the rows the
 * server is known to hold, and getUnsyncedBookmarks returns the rows still at 0.
 */
package com.callavia.android.sections;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callavia.android.CallaviaApp;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.services.APIService;

import java.util.ArrayList;
import java.util.List;

/**
 * The local bookmarks, in SQLite. Where a method takes sync, true also tells the server.
 */
public class DbUtil {

    /**
     * onCreate runs only when callavia.db does not exist yet, so editing the CREATE TABLE
     * statement leaves an existing version-1 database unchanged.
     */
    private static SQLiteDatabase open() {
        return new SQLiteOpenHelper(CallaviaApp.getContext(), "callavia.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE bookmarks (id TEXT PRIMARY KEY, title TEXT, date TEXT, content_type TEXT,"
                        + " preview_url TEXT, media_url TEXT, synced INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * A null selection reads every row. Ordering by rowid keeps write order, and because
     * CONFLICT_REPLACE deletes and re-inserts a row, a re-saved bookmark moves to the end.
     */
    private static List<Bookmark> query(String selection, String... args) {
        List<Bookmark> bookmarks = new ArrayList<>();
        try (SQLiteDatabase db = open();
             Cursor cursor = db.query("bookmarks", null, selection, args, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                Bookmark bookmark = new Bookmark();
                bookmark.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                bookmark.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                bookmark.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                bookmark.contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
                bookmark.previewUrl = cursor.getString(cursor.getColumnIndexOrThrow("preview_url"));
                bookmark.mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("media_url"));
                // values() stores the boolean as 1 or 0, so any non-zero value reads back as
                // synced.
                bookmark.synced = cursor.getInt(cursor.getColumnIndexOrThrow("synced")) != 0;
                bookmarks.add(bookmark);
            }
        }
        return bookmarks;
    }

    private static ContentValues values(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("id", bookmark.id);
        values.put("title", bookmark.title);
        values.put("date", bookmark.date);
        values.put("content_type", bookmark.contentType);
        values.put("preview_url", bookmark.previewUrl);
        values.put("media_url", bookmark.mediaUrl);
        values.put("synced", bookmark.synced);
        return values;
    }

    public static List<Bookmark> getBookmarks() {
        return query(null);
    }

    public static List<Bookmark> getUnsyncedBookmarks() {
        return query("synced = 0");
    }

    public static boolean isBookmarked(String id) {
        return !query("id = ?", id).isEmpty();
    }

    /** With sync, the bookmark is stored unsynced and uploaded; it is marked synced once the server accepts it. */
    public static void saveBookmark(Bookmark bookmark, boolean sync) {
        // This changes the caller's object as well as the stored row.
        if (sync) {
            bookmark.synced = false;
        }
        // The row is written before the upload starts, so the bookmark is kept locally even if the
        // upload fails.
        try (SQLiteDatabase db = open()) {
            db.insertWithOnConflict("bookmarks", null, values(bookmark), SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (sync) {
            APIService.addBookmark(bookmark, null);
        }
    }

    public static void updateBookmark(Bookmark bookmark) {
        try (SQLiteDatabase db = open()) {
            // Only an existing row changes: unlike saveBookmark, this does not insert an id that
            // is not yet stored.
            db.update("bookmarks", values(bookmark), "id = ?", new String[]{bookmark.id});
        }
    }

    public static void setBookmarkSynced(Bookmark bookmark) {
        // Writes only the synced column, so the other stored fields stay as they are.
        bookmark.synced = true;
        ContentValues values = new ContentValues();
        values.put("synced", true);
        try (SQLiteDatabase db = open()) {
            db.update("bookmarks", values, "id = ?", new String[]{bookmark.id});
        }
    }

    public static void deleteBookmark(Bookmark bookmark, boolean sync) {
        try (SQLiteDatabase db = open()) {
            // The local row is deleted first and stays deleted whatever the server answers.
            db.delete("bookmarks", "id = ?", new String[]{bookmark.id});
        }
        if (sync) {
            APIService.removeBookmark(bookmark);
        }
    }
}
