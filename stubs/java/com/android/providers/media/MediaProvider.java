package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the host's media store (authority "media"), which Robolectric doesn't have. Each
 * query indexes the files under external storage into SQLite (_id, _data, title, mime_type,
 * _size; title is the name without its extension, mime_type by extension) and answers the
 * volume "external" URIs for files, audio, video and images with the caller's projection,
 * selection and arguments. The host registers it; the app's manifest doesn't.
 */
public class MediaProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT, _size INTEGER)");
        index(db, Environment.getExternalStorageDirectory());
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        String kind = uri.getPathSegments().get(1);
        // The MIME filter's argument goes ahead of the caller's own.
        List<String> args = new ArrayList<String>();
        if (!kind.equals("file")) {
            builder.appendWhere("mime_type LIKE ?");
            args.add((kind.equals("images") ? "image" : kind) + "/%");
        }
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return builder.query(db, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
    }

    private void index(SQLiteDatabase db, File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory()) {
                index(db, file);
                continue;
            }
            String name = file.getName();
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            values.put("mime_type", URLConnection.guessContentTypeFromName(name));
            values.put("_size", file.length());
            db.insert("files", null, values);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
