package com.calvinex.destressify.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * The file's text as UTF-8. With max above 0, longer text is cut to max characters and
     * ellipsis, when not null, is appended.
     */
    public static String readTextFile(File file, int max, String ellipsis) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            copy(in, buffer);
        } finally {
            in.close();
        }
        String text = buffer.toString("UTF-8");
        if (max > 0 && text.length() > max) {
            text = text.substring(0, max) + (ellipsis != null ? ellipsis : "");
        }
        return text;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The file behind a content URI, from the provider's data column; null when it has no row.
     */
    public static File getFile(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        try {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }
}
