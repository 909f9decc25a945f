/*
 * Resolves a picked image's Uri to a file path by its scheme: a file Uri gives its path directly,
 * while media document Uris and other content Uris are looked up in the _data column through
 * getDataColumn.
 */
package com.mm.neopanicguard.neopg.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * File path of a picture picked from the gallery, or null when the Uri has none.
 */
public class FetchPath {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already carries the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Document Uris exist from KitKat on, and only those of the media documents provider are
        // mapped to a row of the images table.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // "image:42" -> row 42 of the images table
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // Any other document id, such as a video's, yields null.
            if (split.length == 2 && "image".equals(split[0])) {
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Other content Uris are queried as they are, with no selection.
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex returns -1 when the provider has no such column.
                return index == -1 ? null : cursor.getString(index);
            }
        } catch (Exception e) {
            // a provider without a _data column
        } finally {
            // Closing in finally frees the cursor after success, failure and early return alike.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
