/*
 * Keeps a media index in an in-memory SQLite table that lasts only as long as the provider
 * instance, unlike Android's persistent media database. scan, insert and update fill the table,
 * and the two query forms read it.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Android's media store, which Robolectric lacks: the "media" authority over SQLite.
 * scan() indexes the files of a folder as the OS's scanner would; queries take the callers'
 * selection, arguments and sort order as given (refusing a limit in it, as Android 11 on does), and
 * the Bundle's selection, sort, offset and limit.
 * A new file is inserted, written through openFile, and indexed when it is no longer pending.
 */
public class MediaProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
                + " _size INTEGER, title TEXT, date_added INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT, width INTEGER, height INTEGER, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** Indexes every file under the folder, its subfolders included. */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            mDb.insert("files", null, describe(file));
        }
    }

    /** The row of a file as the OS's scanner makes it. */
    private static ContentValues describe(File file) {
        String name = file.getName();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("mime_type", mimeType);
        values.put("_size", file.length());
        values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("date_added", file.lastModified() / 1000);
        values.put("bucket_id", String.valueOf(file.getParent().toLowerCase().hashCode()));
        values.put("bucket_display_name", file.getParentFile().getName());
        if (mimeType != null && mimeType.startsWith("image/")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            values.put("width", options.outWidth);
            values.put("height", options.outHeight);
        }
        return values;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return select(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    private Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs,
                          String sortOrder, String limit) {
        // As the media provider does from Android 11 on, a limit in the sort order is refused.
        if (sortOrder != null && sortOrder.toLowerCase().matches(".*\\blimit\\b.*")) {
            throw new IllegalArgumentException("Invalid token limit");
        }
        List<String> segments = uri.getPathSegments();
        // Any other collection URI matches every row, whatever the file's type.
        String where = segments.contains("images") ? "mime_type LIKE 'image/%'"
                : segments.contains("video") ? "mime_type LIKE 'video/%'"
                : segments.contains("audio") ? "mime_type LIKE 'audio/%'" : "1";
        List<String> args = new ArrayList<>();
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            where += " AND _id = ?";
            args.add(last);
        }
        if (selection != null && !selection.isEmpty()) {
            where += " AND (" + selection + ")";
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return mDb.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder, limit);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        String sortOrder = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        String[] sortColumns = args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        if (sortOrder == null && sortColumns != null) {
            boolean descending = args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION)
                    == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING;
            sortOrder = String.join(", ", sortColumns) + (descending ? " DESC" : " ASC");
        }
        String limit = args.containsKey(ContentResolver.QUERY_ARG_LIMIT)
                ? args.getInt(ContentResolver.QUERY_ARG_LIMIT) + " OFFSET " + args.getInt(ContentResolver.QUERY_ARG_OFFSET)
                : null;
        return select(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), sortOrder, limit);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** A new, pending file named DISPLAY_NAME under external storage's RELATIVE_PATH. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File folder = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File file = new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            folder.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        ContentValues row = describe(file);
        row.put("mime_type", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        row.put("is_pending", values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        return ContentUris.withAppendedId(uri, mDb.insert("files", null, row));
    }

    /** The file of the row that the URI names, or null. */
    private File fileOf(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Ignores the selection and its arguments and deletes only the row whose id ends the URI.
        // The file itself stays on disk, whereas Android's media store also removes the file.
        return mDb.delete("files", "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    /** Applies the values; a file that is no longer pending is indexed as scan() does. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] id = {uri.getLastPathSegment()};
        // The selection is ignored here too, and only the row with the URI's id is updated.
        int count = mDb.update("files", values, "_id = ?", id);
        File file = Integer.valueOf(0).equals(values.getAsInteger(MediaStore.MediaColumns.IS_PENDING)) ? fileOf(uri) : null;
        if (file != null) {
            mDb.update("files", describe(file), "_id = ?", id);
        }
        return count;
    }
}
