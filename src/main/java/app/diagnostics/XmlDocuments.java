package app.diagnostics;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;

import files.AppStorage;
import files.FileExporter;
import logging.HeapDumpHelper;
import logging.Logger;

/** Opens the app's XML files for the parsers, and moves files between content URIs, bitmaps and disk. */
public final class XmlDocuments {

    private static final String TAG = "XmlDocuments";

    private XmlDocuments() {
    }

    /**
     * The file read into memory as an input source (so no file stays open), or null when the
     * path is null or the file cannot be read.
     */
    public static InputSource openInputSource(String path) {
        if (path == null) {
            return null;
        }
        try {
            return new InputSource(new ByteArrayInputStream(FileUtils.readFileToByteArray(new File(path))));
        } catch (IOException e) {
            Logger.error(TAG, "cannot read " + path + ": " + e);
            return null;
        }
    }

    /**
     * A file path for the URI: a file URI's own path, the media store's path of a content URI,
     * or else a copy of the content in the cache folder. Null when the content cannot be read.
     */
    public static String resolveUriPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).canRead()) {
                    return cursor.getString(data);
                }
                int displayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                name = displayName >= 0 ? FilenameUtils.getName(cursor.getString(displayName)) : null;
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "cannot query " + uri + ": " + e);
        }
        File copy = new File(context.getCacheDir(), name != null ? name : "content_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            IOUtils.copy(in, out);
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "cannot copy " + uri + ": " + e);
            return null;
        }
    }

    public static String resolvePath(Context context, Uri uri) {
        return resolveUriPath(context, uri);
    }

    /** Writes the bitmap to the path, as PNG for a ".png" name and JPEG otherwise. */
    public static void saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        boolean png = FilenameUtils.getExtension(path).toLowerCase(Locale.ROOT).equals("png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Logger.error(TAG, "cannot save " + path + ": " + e);
        }
    }

    /** The log lines kept so far, written to a file in the storage folder; null when none are kept. */
    public static File getLogDumpFile() {
        String text = HeapDumpHelper.getLogText();
        if (text.isEmpty()) {
            return null;
        }
        File dump = AppStorage.INSTANCE.getStorageDirectory().child("logDump.txt");
        FileExporter.INSTANCE.writeText(dump, text);
        return dump;
    }
}
