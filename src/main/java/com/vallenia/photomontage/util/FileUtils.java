package com.vallenia.photomontage.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Resolves picked Uris to file paths.
 */
public class FileUtils {

    /**
     * The file path behind a picked Uri: the path of a file:// Uri, or the DATA column a
     * content:// Uri resolves to. Null when nothing is found.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            // Only the DATA column is requested. A provider without it gives null or throws, and
            // either way the result is null.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    // Closed in finally, so the early return does not leak the cursor.
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }
}
