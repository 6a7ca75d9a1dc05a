/*
 * Turns a content Uri into a file path by reading the MediaStore DATA column from the first row
 * the resolver returns, and closes the cursor in every case. If there is no cursor, no row or a
 * null value, it falls back to the Uri's own path, which may not be a real file.
 */
package com.fenveria.lovequiz.Helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FilePathUtils {
    /**
     * @param context The application's environment.
     * @param uri     The Uri to query.
     */
    public static String getFilePath(
            Context context,
            Uri uri
    ) {
        String filePath = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn,
                null, null, null);
        if (cursor != null) {
            try {
                // An empty result leaves filePath null, which leads to the fallback below.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        if (filePath == null) {
            filePath = uri.getPath();
        }
        return filePath;
    }
}
