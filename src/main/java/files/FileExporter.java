package files;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import logging.HeapDumpHelper;
import logging.Logger;

/** Reads and writes the text files of the app storage, and packs and shares logs and exports. */
public class FileExporter {

    public static final FileExporter INSTANCE = new FileExporter();
    public static final FileExporter instance = INSTANCE;
    /** Keeps the log lines while developer mode is on, for log dumps and crash reports. */
    public static final DeveloperLogger developerLogger = new DeveloperLogger();

    private static final String TAG = "FileExporter";

    FileExporter() {
    }

    public static class DeveloperLogger {
        public void start() {
            HeapDumpHelper.start();
        }
    }

    /** The file's text (UTF-8), or null when it is missing or unreadable. */
    public String readFileContent(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error(TAG, "cannot read " + file + ": " + e);
            return null;
        }
    }

    public String readText(File file) {
        return readFileContent(file);
    }

    /** Replaces the file's text, creating its folder when missing. */
    public void writeText(File file, String text) {
        try {
            FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error(TAG, "cannot write " + file + ": " + e);
        }
    }

    /** Adds the text at the end of the file, followed by a line break when newLine is set. */
    public void appendText(File file, String text, boolean newLine) {
        try {
            FileUtils.writeStringToFile(file, newLine ? text + System.lineSeparator() : text, StandardCharsets.UTF_8, true);
        } catch (IOException e) {
            Logger.error(TAG, "cannot append to " + file + ": " + e);
        }
    }

    /**
     * The extension (with its dot) of the first file in the folder whose name without extension
     * is the given name, for example ".png" for "logo"; null when there is none.
     */
    public String findSuffix(String directory, String name) {
        String[] entries = new File(directory).list();
        if (entries == null) {
            return null;
        }
        Arrays.sort(entries);
        for (String entry : entries) {
            if (FilenameUtils.getBaseName(entry).equals(name)) {
                String extension = FilenameUtils.getExtension(entry);
                return extension.isEmpty() ? "" : "." + extension;
            }
        }
        return null;
    }

    /** The path when it names an existing file of the given media kind ("image", ...), else null. */
    public String buildImagePath(String path, String kind) {
        File file = new File(path);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                FilenameUtils.getExtension(path).toLowerCase(Locale.ROOT));
        return file.isFile() && type != null && type.startsWith(kind + "/") ? path : null;
    }

    /** A content URI through which another app may read the file (the app's FileProvider). */
    public Uri toUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public Uri toContentUri(Context context, File file) {
        return toUri(context, file);
    }

    /**
     * Packs the logs into a zip in the given exports folder: the log lines kept so far and the
     * files of the storage folder above it (crash reports, log files). Returns the zip.
     */
    public File packageLogs(File exportDirectory) {
        File storageDirectory = exportDirectory.getAbsoluteFile().getParentFile();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        File zip = new File(exportDirectory, "logs_" + stamp + ".zip");
        exportDirectory.mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("log.txt"));
            out.write(HeapDumpHelper.getLogText().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            File[] files = storageDirectory == null ? null : storageDirectory.listFiles(File::isFile);
            if (files != null) {
                for (File file : files) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    try (InputStream in = new FileInputStream(file)) {
                        IOUtils.copy(in, out);
                    }
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, "cannot pack the logs into " + zip + ": " + e);
        }
        return zip;
    }

    /**
     * A text report of the files under the folder, down to the given depth: one line per file
     * with its path below the folder, its size and when it was last changed.
     */
    public static String export(File root, int depth) {
        StringBuilder report = new StringBuilder();
        list(root, "", depth, report);
        return report.toString();
    }

    private static void list(File directory, String prefix, int depth, StringBuilder report) {
        File[] files = directory.listFiles();
        if (files == null || depth < 1) {
            return;
        }
        Arrays.sort(files);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        for (File file : files) {
            String path = prefix + file.getName();
            if (file.isDirectory()) {
                report.append(path).append("/\n");
                list(file, path + "/", depth - 1, report);
            } else {
                report.append(path).append('\t').append(file.length()).append('\t')
                        .append(format.format(new Date(file.lastModified()))).append('\n');
            }
        }
    }

    /** The newest file in the folder, or null when it holds none. */
    public static File resolveExport(File directory) {
        File[] files = directory == null ? null : directory.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        return Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).get();
    }
}
