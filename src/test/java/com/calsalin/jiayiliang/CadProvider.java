package com.calsalin.jiayiliang;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A file manager's provider, for the tests and the example: content://cad.files/NAME shows NAME as
 * its display name and serves the file given for it.
 */
public class CadProvider extends ContentProvider {
    public static final String AUTHORITY = "cad.files";
    /**
     * Shared by all Uris, and set again by each serve.
     */
    private static File served;

    /** Serves file under the display name and answers its Uri. */
    public static Uri serve(String displayName, File file) {
        served = file;
        Robolectric.setupContentProvider(CadProvider.class, AUTHORITY);
        return Uri.parse("content://" + AUTHORITY + "/" + displayName);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[]{uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The Uri and mode are not checked; every open reads the last served file.
        return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY);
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
