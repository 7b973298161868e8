/*
 * Serves PNG images from the clipboard cache directory as read-only content URIs, so other apps
 * can read what PngClipboard.copy put on the clipboard. Every read path goes through image(),
 * which accepts only a content URI on this package's ".clipboard" authority that names one
 * existing UUID-named PNG directly inside that directory. getType and query turn a rejected URI
 * into null, openFile lets the FileNotFoundException through, and insert, update and delete always
 * throw.
 */
package org.dornebex.clipboard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ClipboardImageProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    private File image(Uri uri) throws FileNotFoundException {
        // Exactly one path segment and no query or fragment are allowed, so the URI maps to a
        // single bare file name with nothing attached.
        if (!"content".equals(uri.getScheme()) || !(getContext().getPackageName() + ".clipboard").equals(uri.getAuthority()) || uri.getPathSegments().size() != 1 || uri.getQuery()!=null || uri.getFragment()!=null) throw new FileNotFoundException("图片地址无效。");
        // The pattern only admits lowercase UUID names ending in .png, which is the form
        // UUID.randomUUID().toString() produces in PngClipboard.render.
        String name = uri.getPathSegments().get(0); if (!name.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.png")) throw new FileNotFoundException("图片地址无效。");
        File dir = PngClipboard.directory(getContext()); File file = new File(dir, name);
        // The canonical-parent check refuses any name whose resolved path lands outside the cache
        // directory. A missing file means the entry was already pruned. An IOException from
        // canonicalisation is rethrown as FileNotFoundException, so callers see one failure type.
        try { if (!file.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile()) || !file.isFile()) throw new FileNotFoundException("剪贴板图片已过期，请重新复制。"); } catch (IOException ex) { throw new FileNotFoundException(ex.getMessage()); }
        return file;
    }
    /**
     * A type is reported only while the URI resolves to an existing file, so an expired image
     * yields null rather than image/png.
     */
    @Override public String getType(Uri uri) { try { image(uri); return "image/png"; } catch (FileNotFoundException ignored) { return null; } }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted, and other modes fail before the file is looked up.
        if (!"r".equals(mode)) throw new FileNotFoundException("图片仅供读取。");
        return ParcelFileDescriptor.open(image(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        // A null projection means the display-name and size columns. Any other requested column
        // gets null. An invalid or expired URI returns null instead of a cursor, and the display
        // name is fixed by package name rather than taken from the UUID file name.
        try { File file = image(uri); String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}; MatrixCursor cursor = new MatrixCursor(columns, 1); Object[] row = new Object[columns.length];
            for (int i=0;i<columns.length;i++) row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? ("org.dornebex.yilin".equals(getContext().getPackageName()) ? "合八字.png" : "易学配卦.png") : OpenableColumns.SIZE.equals(columns[i]) ? file.length() : null; cursor.addRow(row); return cursor; } catch (FileNotFoundException e) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("只读图片"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("只读图片"); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("只读图片"); }
}
