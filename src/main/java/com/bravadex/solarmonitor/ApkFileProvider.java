package com.bravadex.solarmonitor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 將 cacheDir 中的更新 APK（SolarMonitor_update.apk）與分享用 PNG（SolarReport_share.png）
 * 透過 content:// 以唯讀方式提供給其他程式。
 */
public class ApkFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.bravadex.solarmonitor.apkprovider";
    private static final String APK_NAME = "SolarMonitor_update.apk";
    private static final String PNG_NAME = "SolarReport_share.png";

    /**
     * The last segment equals APK_NAME, so resolveFile and getType both pick the APK branch for
     * this URI.
     */
    public static Uri getUpdateApkUri() {
        return Uri.parse("content://" + AUTHORITY + "/" + APK_NAME);
    }

    /**
     * The last segment equals PNG_NAME, which is the only value that selects the PNG file and the
     * image/png type.
     */
    public static Uri getSharePngUri() {
        return Uri.parse("content://" + AUTHORITY + "/" + PNG_NAME);
    }

    private File resolveFile(Uri uri) {
        String last = uri == null ? "" : (uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment());
        return PNG_NAME.equals(last)
            ? new File(getContext().getCacheDir(), PNG_NAME)
            : new File(getContext().getCacheDir(), APK_NAME);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Uses the same segment test as resolveFile, so the reported type always matches the file
        // that openFile returns.
        String last = uri == null ? "" : (uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment());
        return PNG_NAME.equals(last) ? "image/png" : "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file = resolveFile(uri);
        // A null or empty projection gets the two OpenableColumns that callers usually ask for.
        if (projection == null || projection.length <= 0) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        // A requested column other than display name or size is left null in the single row.
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                // A missing file reports size 0 instead of failing, unlike openFile, which throws.
                row[i] = file.exists() ? file.length() : 0L;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = resolveFile(uri);
        if (!file.exists()) throw new FileNotFoundException("File not found: " + file.getAbsolutePath());
        // The descriptor is read-only whatever mode the caller passes.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * These writes are no-ops that report nothing inserted and zero rows changed.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] selectionArgs) { return 0; }
}
