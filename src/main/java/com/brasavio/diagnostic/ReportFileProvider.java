/*
 * Serves report files read-only through a content URI whose last path segment names the file.
 * query and openFile both resolve that name with resolveReportFile, which looks in a reports
 * folder under the external app files directory first, then under the internal one. query returns
 * the file's name and size, and openFile returns a read-only descriptor. Insert, delete and update
 * all throw.
 */
package com.brasavio.diagnostic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public final class ReportFileProvider extends ContentProvider {
    static final String AUTHORITY = "com.brasavio.service.diagnostic.reports";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as plain text, even one that resolves to no file.
        return "text/plain";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = resolveReportFile(uri);
        // An unknown or rejected name yields a null cursor rather than an exception.
        if (file == null || !file.isFile()) return null;
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode containing w, such as "w", "rw" or "wt", is refused before the file is looked
        // up.
        if (mode != null && mode.indexOf('w') >= 0) {
            throw new FileNotFoundException("Read-only report provider");
        }
        File file = resolveReportFile(uri);
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("Report not found");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only report provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only report provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only report provider");
    }

    private File resolveReportFile(Uri uri) {
        String name = uri == null ? null : uri.getLastPathSegment();
        // A missing or empty segment, or one containing a forward or back slash, gives null.
        if (name == null || name.length() == 0 || name.contains("/") || name.contains("\\")) {
            return null;
        }
        Context context = getContext();
        if (context == null) return null;
        File file = null;
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            file = new File(new File(external, "reports"), name);
        }
        // Falls back to the internal folder when external storage is unavailable or lacks the
        // file. If neither has it, the external path or null comes back, so callers must check
        // isFile themselves.
        if (file == null || !file.isFile()) {
            File internal = new File(new File(context.getFilesDir(), "reports"), name);
            return internal.isFile() ? internal : file;
        }
        return file;
    }
}
