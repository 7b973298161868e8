/*
 * Writes a PNG to a uniquely named cache file and publishes it on the clipboard under the
 * authority that ClipboardImageProvider checks. Callers first call render with a Writer that
 * streams the image bytes, then pass the returned file to copy. copy places a content URI for the
 * file on the clipboard and then prunes older cached images.
 */
package org.dornebex.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.PersistableBundle;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

public final class PngClipboard {
    public interface Writer { void write(OutputStream output) throws Exception; }
    static File directory(Context context) { return new File(context.getCacheDir(), "clipboard-images"); }
    public static File render(Context context, Writer writer) throws Exception {
        File dir = directory(context);
        // mkdirs returns false when the directory already exists, so isDirectory is checked again
        // before failing.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) throw new IOException("无法创建图片缓存。");
        File target = new File(dir, UUID.randomUUID() + ".png");
        // Any failure, even an Error, deletes the partly written file and rethrows, so no
        // half-written PNG stays in the cache.
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) { writer.write(output); return target; }
        catch (Throwable error) { target.delete(); throw error; }
    }
    public static void copy(Context context, String label, File target) {
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(context.getPackageName() + ".clipboard").appendPath(target.getName()).build();
        ClipData clip = ClipData.newUri(context.getContentResolver(), label, uri);
        PersistableBundle extras = new PersistableBundle(); extras.putBoolean("android.content.extra.IS_SENSITIVE", true); clip.getDescription().setExtras(extras);
        ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
        // The filter matches the 36-character UUID names that render creates and leaves out the
        // file just published.
        File[] old = target.getParentFile().listFiles((parent, name) -> name.matches("[a-f0-9-]{36}\\.png") && !name.equals(target.getName()));
        if (old == null) return; Arrays.sort(old, Comparator.comparingLong(File::lastModified).reversed());
        // Files are sorted newest first. Every file from index 15 on is deleted, and so is any
        // file older than seven days (604,800,000 ms). With 20 old files, indexes 15 to 19 go
        // whatever their age.
        for (int i=0;i<old.length;i++) if (i>=15 || System.currentTimeMillis()-old[i].lastModified()>7L*24*60*60*1000) old[i].delete();
    }
}
