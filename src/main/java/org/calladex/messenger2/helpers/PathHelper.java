/*
 * Turns a content, document or file URI from a picker into a file-system path. getPath first
 * rewrites document URIs from the external storage, downloads and media providers, chosen by the
 * three authority checks, into a direct path or a content query, then reads the _data column for
 * content URIs. Unresolved cases return null.
 */
package org.calladex.messenger2.helpers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.net.URISyntaxException;

public class PathHelper {

    /**
     * Method for return file path of Gallery image/ Document / Selected video
     * @param context
     * @param uri
     * @return path of the selected file.
     */
    public static String getPath(final Context context, Uri uri) throws URISyntaxException {
        // These stay null unless a media document sets an _id filter, so other content URIs are
        // queried whole and the first row's path is taken.
        String selection = null;
        String[] selectionArgs = null;
        // Document URIs exist from KITKAT (Android 4.4) on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Ids look like "primary:DCIM/a.jpg", so split[1] is "DCIM/a.jpg" and is appended
                // to primary external storage. Other volumes give null. An id without a colon throws
                // ArrayIndexOutOfBoundsException.
                final String[] split = docId.split(":");
                if (!"primary".equalsIgnoreCase(split[0])) {
                    return null;
                }
                return Environment.getExternalStorageDirectory() + "/" +
                        split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                long idLong = 0L;
                try {
                    // A non-numeric id gives no path.
                    idLong = Long.parseLong(id);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), idLong);
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Media ids look like image:42, so the query goes to the images table with _id=42.
                // An id of another type keeps the document URI but still gets the _id filter.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        // Only the _data column is requested and the first row's value is returned. A null cursor
        // or a missing column throws inside the try, which ends in null, and the finally closes
        // any cursor that was opened.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // File URIs already carry the path.
            return uri.getPath();
        }
        return null;
    }


    /**
     * Each check compares the URI authority with one system documents provider; a null authority
     * gives false.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
