/*
 * getPath first sorts a Uri by its scheme, then resolves content Uris in one of two ways:
 * documents-provider ids are mapped to a path or a MediaStore row, and other content Uris get a
 * direct _data query. A path found either way is kept only if it is readable; otherwise
 * copyToCache streams the content into a "picked" folder in the cache. queryColumn is the single
 * place that asks a ContentResolver for one column, serving both the _data lookup and the display
 * name. isValidImagePath stands apart and checks a path by decoding only the image bounds.
 */
package com.torderel.android.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked Uri into a file path the app can open. Content that has no readable file behind
 * it is copied into the app's cache first, and that copy's path is returned.
 */
public class FileUtils {

    /**
     * Returns the path of the file behind uri, or null when the content can't be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri with no scheme is taken as a bare path, so "/sdcard/a.jpg" parsed as a Uri comes
        // back as "/sdcard/a.jpg".
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        // http and any other non-content scheme give null here, before a provider is asked, and no
        // cache copy is tried for them.
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }
        String path = null;
        // Document Uris exist only from API 19, where DocumentsContract was added; other content
        // Uris go straight to the _data query in the else branch.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form "type:rest", so "image:42" gives split[0] "image" and
            // split[1] "42"; an id without a colon yields one element, which the length checks
            // below skip.
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())
                    && split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                // Only the primary volume is mapped to a path; ids on other volumes leave path
                // null and end up copied to the cache.
                path = Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // A "raw:" id carries the file path itself after the four-character prefix.
                if (docId.startsWith("raw:")) {
                    path = docId.substring(4);
                } else {
                    try {
                        // Other download ids are looked up as numeric rows of the public downloads
                        // table; a non-numeric id is caught below and leaves path null, so the
                        // content is copied.
                        Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                        path = getDataColumn(context, contentUri, null, null);
                    } catch (NumberFormatException e) {
                        path = null;
                    }
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri = null;
                // Only the image, video and audio types map to a MediaStore table; any other type
                // leaves contentUri null, and no query is made.
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    // The id after the colon selects the row by _id and is passed as a selection
                    // argument, not pasted into the clause.
                    path = getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            }
        } else {
            path = getDataColumn(context, uri, null, null);
        }
        // The path must be readable at this moment; a stale or inaccessible _data path falls back
        // to a copy, so callers can get a cache path even when a path was found.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    /**
     * True when the file decodes as an image (its bounds can be read).
     */
    public static boolean isValidImagePath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated; a missing or non-image file
        // leaves the sizes not above zero, which gives false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Providers without a _data column refuse the query; the content is copied instead.
        return queryColumn(context, uri, MediaStore.MediaColumns.DATA, selection, selectionArgs);
    }

    private static String getDisplayName(Context context, Uri uri) {
        // No display name: the last path segment is used.
        return queryColumn(context, uri, OpenableColumns.DISPLAY_NAME, null, null);
    }

    /**
     * The first row's value of one column, or null when the provider has no such row or column.
     */
    private static String queryColumn(Context context, Uri uri, String column, String selection,
                                      String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // The projection names just the one column; a null selection suits Uris that already
            // point at one row.
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // getColumnIndex gives -1 when the provider left the column out, and that is
                // treated as no value.
                if (index >= 0) {
                    // Returning inside try still runs finally, so the cursor is closed on every
                    // path.
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // A provider that refuses the column answers nothing.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        // The copy is named after the provider's display name, then the Uri's last path segment,
        // and then "file".
        String name = getDisplayName(context, uri);
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null) {
            name = "file";
        }
        // A slash in the name would make new File(dir, name) point into another folder, so both
        // slash kinds become underscores.
        name = name.replace('/', '_').replace('\\', '_');
        File dir = new File(context.getCacheDir(), "picked");
        // mkdirs is tried only when the folder is missing; if it fails, there is nowhere to copy
        // and null is returned.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The same name always maps to the same target, so picking a second item with that name
        // overwrites the earlier copy.
        File target = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Some providers give null instead of a stream, and that is treated as unreadable
            // content.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            // The copy goes in 8 KB chunks, so a large file is never held in memory whole.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return target.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            try {
                // Both streams are closed even after an early return, and an IOException on close
                // is dropped.
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
