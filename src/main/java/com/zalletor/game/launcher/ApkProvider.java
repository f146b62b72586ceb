/*
 * Serves one fixed file, apk/update.apk under the app's external files directory, as read-only
 * content for any URI it receives. openFile opens that file read-only, query describes it in a
 * one-row cursor, and getType reports the Android package-archive MIME type. The URI is never
 * inspected, so every path resolves to the same file. Insert, delete and update always throw.
 */
package com.zalletor.game.launcher;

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
 * İndirilen APK dosyasını içerik URI'si üzerinden salt okunur olarak sunar.
 */
public final class ApkProvider extends ContentProvider {

    /**
     * The path is rebuilt on every call, so each open or query sees the file as it is at that
     * moment, including one written after onCreate.
     */
    private File apkDosyasi() {
        return new File(getContext().getExternalFilesDir(null), "apk/update.apk");
    }

    @Override
    public boolean onCreate() {
        // No setup is done here because the path is computed per request.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dosya = apkDosyasi();
        // A missing file fails with FileNotFoundException instead of returning null. The mode
        // argument is ignored, so even a "w" request gets a read-only descriptor.
        if (!dosya.exists()) throw new FileNotFoundException(dosya.getAbsolutePath());
        return ParcelFileDescriptor.open(dosya, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Projeksiyon verilmezse dosya adı ve boyutu kolonları döner; bilinmeyen kolonlar null olur. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File dosya = apkDosyasi();
        String[] kolonlar = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] degerler = new Object[kolonlar.length];
        // Each requested column is filled by name. For example, the projection {"_display_name",
        // "x"} yields the row {"update.apk", null}. If the file does not exist, File.length()
        // gives 0, so the size column reads 0 while the name is still update.apk.
        for (int i = 0; i < kolonlar.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(kolonlar[i])) {
                degerler[i] = dosya.getName();
            } else if (OpenableColumns.SIZE.equals(kolonlar[i])) {
                degerler[i] = dosya.length();
            } else {
                degerler[i] = null;
            }
        }
        MatrixCursor cursor = new MatrixCursor(kolonlar, 1);
        cursor.addRow(degerler);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    /** Salt okunur: dosyaya yazma API'si açılmaz. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("ApkProvider salt okunur");
    }

    @Override
    public int delete(Uri uri, String sel, String[] args) {
        throw new UnsupportedOperationException("ApkProvider salt okunur");
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel, String[] args) {
        throw new UnsupportedOperationException("ApkProvider salt okunur");
    }
}
