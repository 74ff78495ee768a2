/*
 * Handles uncaught exceptions by saving a log file, opening an error screen with the stack trace
 * and then ending the process. It also offers two ways to pass a report on: composing an email
 * with zipped log and preference dumps attached, or storing the same report in the local email
 * database. Both routes write the current log text and the preference dump to timestamped files in
 * app storage and zip each one. The HTML body shared by both routes comes from buildReportBody,
 * built from preferences, device build fields and the HTML stack trace.
 */
package app.diagnostics;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.ExceptionActivity;
import com.obrolio.storage.StorageHandler;

import app.actions.DeviceSerial;
import app.backup.EmailMessage;
import app.backup.EmailRepository;
import app.resources.ResourceManager;
import logging.HeapDumpHelper;
import logging.Logger;
import files.AppStorage;
import files.FileExporter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.zeroturnaround.zip.ZipUtil;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "r5.o";

    /**
     * Used directly as the email intent's recipients, and joined with commas for the database
     * copy.
     */
    public static final String[] RECIPIENTS = new String[]{
            "bugreports@tracker.example"
    };

    /**
     * The subject is the given stacktrace text and the body is the HTML report. Any failure while
     * writing files or starting the activity is printed and swallowed, so no email screen appears.
     */
    public static void sendLogsByEmail(String stacktrace, String logCatStacktrace) {
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

            emailIntent.setType("text/html");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, stacktrace);
            emailIntent.putExtra(Intent.EXTRA_TEXT, buildReportHtml(logCatStacktrace));
            // NEW_TASK is needed to start an activity from a context that is not an activity.
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            emailIntent.putExtra(Intent.EXTRA_EMAIL, RECIPIENTS);

            // One timestamp prefixes all four file names, so a call at 1000 ms writes
            // 1000_obrolio_log.log and its zip 1000_obrolio_log.log.zip, plus the matching params
            // pair.
            long timeStamp = System.currentTimeMillis();

            String logFileName = timeStamp + "_obrolio_log.log";
            String logZipFileName = timeStamp + "_obrolio_log.log" + ".zip";
            String propsFileName = timeStamp + "_obrolio_params.txt";
            String propsZipFileName = timeStamp + "_obrolio_params.txt" + ".zip";

            // Each plain file is written first and then packed as the only entry of its zip; only
            // the zips are attached.
            FileExporter.instance.writeText(AppStorage.instance.getStorageDirectory().child(logFileName), HeapDumpHelper.getLogText());

            ZipUtil.packEntry(AppStorage.instance.getStorageDirectory().resolve(logFileName),
                    AppStorage.instance.getStorageDirectory().child(logZipFileName));

            FileExporter.instance.writeText(AppStorage.instance.getStorageDirectory().child(propsFileName),
                    PrefsHelper.buildParamsDump(StorageHandler.getInstance().getContext(), false));

            ZipUtil.packEntry(AppStorage.instance.getStorageDirectory().resolve(propsFileName),
                    AppStorage.instance.getStorageDirectory().child(propsZipFileName));

            ArrayList<String> fileList = new ArrayList<String>();
            {
                fileList.add(AppStorage.instance.getStorageDirectory().resolve(logZipFileName).getPath());
                fileList.add(AppStorage.instance.getStorageDirectory().resolve(propsZipFileName).getPath());

                ArrayList<Uri> uri = new ArrayList<Uri>();

                for (String file : fileList) {
                    File fileIn = new File(file);
                    // Zips that were not created are left out, so no URI points at a missing file.
                    if (fileIn.exists()) {
                        Uri u = FileExporter.instance.toUri(ObrolioLauncherApplication.instance.getApplicationContext(), fileIn);
                        uri.add(u);
                    }
                }

                // EXTRA_STREAM is set only when at least one zip exists, so an empty attachment
                // list is never added.
                if (uri.size() > 0) {
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
                }
            }

            StorageHandler.getInstance().getContext().startActivity(emailIntent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    // Builds the HTML bug report: ticket fields, app and device information, then the stack trace.
    private static String buildReportBody(String logCatStacktrace) {
        // Lines are joined with <br> tags because the result is either parsed by Html.fromHtml for
        // the email or stored unchanged in the database.
        String htmlReport = "";

        String appName;
        {
            appName = PrefsHelper.getDefaultString("aa", "");
        }

        String userName = PrefsHelper.getDefaultString("lastLoggedUser", "");
        String serial = DeviceSerial.getSerial();

        // The creation time is formatted in UTC as day, abbreviated month, year and 24-hour time,
        // so reports from devices in different zones compare directly.
        String dateReport = DateFormatter.format(new Date().getTime(), "dd MMM yyyy HH:mm:ss", null, TimeZone.getTimeZone("UTC"));

        String category = "none";
        String relatedDeveloper = "Sam Sample";
        String assignee = "sam.sample@mail.example";

        int estimatedTime = 4;
        String status = "IW:estimation required";

        // These ticket fields are fixed text; only the sections below vary with the device and
        // user.
        htmlReport += "category: " + category + "<br>";
        htmlReport += "related developer: " + relatedDeveloper + "<br>";
        htmlReport += "Assignee: " + assignee + "<br>";
        htmlReport += "Estimated time: " + estimatedTime + "<br>";
        htmlReport += "Status: " + status + "<br>";
        htmlReport += "<br><br>";


        // The subject line is resolved through ResourceManager by its resource key.
        String bugSubject = ResourceManager.getInstance().getString("@string/$emailBugReportErrorSubject");

        htmlReport += "<b>" + bugSubject + "</b><br>";
        htmlReport += "Report created: " + dateReport + "<br><br>";
        htmlReport += "<b>" + "Application: " + StorageHandler.getInstance().getContext().getString(R.string.appName) + "</b><br>";
        htmlReport += "<b>" + "Application version: " + "126110908" + "</b><br>";
        htmlReport += "<b>" + "Server: " + "release" + "</b><br>";
        htmlReport += "<b>" + "Obrolio app: " + appName + "</b><br>";
        htmlReport += "<b>" + "User: " + userName + "</b><br>";
        htmlReport += "<b>" + "Serial: " + serial + "</b><br>";
        htmlReport += "<br>";
        htmlReport += "<b>" + "Device information" + "</b><br>";
        /* Device */
        htmlReport += "Device: " + Build.DEVICE + "<br>";
        /* Manufacturer */
        htmlReport += "Manufacturer: " + Build.MANUFACTURER + "<br>";
        /* Model */
        htmlReport += "Model: " + Build.MODEL + "<br>";
        /* Product */
        htmlReport += "Product name: " + Build.PRODUCT + "<br>";
        /* SDK version */
        htmlReport += "Android version: " + Build.VERSION.RELEASE + "<br>";
        htmlReport += "<br>";

        htmlReport += "<b> Stack trace: " + "</b><br>";
        // Appended unchanged, so its line breaks must already be HTML tags, like the <br /> form
        // that uncaughtException produces.
        htmlReport += logCatStacktrace;

        return htmlReport;
    }

    private static Spanned buildReportHtml(String logCatStacktrace) {
        // Html.fromHtml turns the tag markup into styled text for the email body extra.
        return Html.fromHtml(buildReportBody(logCatStacktrace));
    }

    /**
     * Keeps the storage directory at no more than nine entries by deleting the oldest by
     * last-modified time, then writes the current log text to a file named bugReport followed by
     * the epoch millis. Example: with 12 entries, the three oldest are deleted, leaving 9, and the
     * new report makes 10.
     */
    private void pruneAndSaveReport() {
        try {
            File localDir = AppStorage.instance.getStorageDirectory();
            if (localDir.exists()) {
                File[] files = localDir.listFiles();

                while (files.length > 9) {
                    // The array is re-sorted on each pass because it is listed again after every
                    // deletion.
                    Arrays.sort(files, new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            try {
                                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                            } catch (Exception e) {
                                e.printStackTrace();
                                return 0;
                            }
                        }
                    });

                    File firstFile = files[0];
                    // An entry that can't be written or deleted stops the pruning, which keeps the
                    // loop from spinning on the same oldest file.
                    if (firstFile.canWrite() && firstFile.delete()) files = localDir.listFiles();
                    else break;
                }
            }

            String fileName = "bugReport" + new Date().getTime();
            File excFile = AppStorage.instance.getStorageDirectory().child(fileName);

            String result = HeapDumpHelper.getLogText();
            // A null log text means no report file is written.
            if (result != null)
                FileExporter.instance.writeText(excFile, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same timestamped zips as sendLogsByEmail and queues them with the report in
     * EmailRepository instead of opening an email app. It has no catch, so file or zip failures
     * reach the caller.
     */
    public static void saveReportToDatabase(String stacktrace, String logCatStacktrace) {
        // Insertion order keeps the log zip before the params zip; each entry is keyed by file
        // name, with the full path as its value.
        Map<String, String> filePaths = new LinkedHashMap<String, String>();

        long timeStamp = System.currentTimeMillis();

        String logFileName = timeStamp + "_obrolio_log.log";
        String logZipFileName = timeStamp + "_obrolio_log.log" + ".zip";
        String propsFileName = timeStamp + "_obrolio_params.txt";
        String propsZipFileName = timeStamp + "_obrolio_params.txt" + ".zip";

        FileExporter.instance.writeText(AppStorage.instance.getStorageDirectory().child(logFileName), HeapDumpHelper.getLogText());

        ZipUtil.packEntry(AppStorage.instance.getStorageDirectory().resolve(logFileName),
                AppStorage.instance.getStorageDirectory().child(logZipFileName));

        FileExporter.instance.writeText(AppStorage.instance.getStorageDirectory().child(propsFileName),
                PrefsHelper.buildParamsDump(StorageHandler.getInstance().getContext(), false));

        ZipUtil.packEntry(AppStorage.instance.getStorageDirectory().resolve(propsFileName),
                AppStorage.instance.getStorageDirectory().child(propsZipFileName));


        filePaths.put(logZipFileName, AppStorage.instance.getStorageDirectory().resolve(logZipFileName).getPath());
        filePaths.put(propsZipFileName, AppStorage.instance.getStorageDirectory().resolve(propsZipFileName).getPath());

        StringBuilder recepients = new StringBuilder();

        // Each recipient is followed by a comma, and the substring below drops the last one: a
        // single recipient a gives "a," and then "a".
        for (int i = 0; i < RECIPIENTS.length; i++) {
            recepients.append(RECIPIENTS[i]).append(",");
        }


        // Null, not an empty string, when no user has logged in.
        String loggedUser = PrefsHelper.getDefaultString("lastLoggedUser", null);

        long saved = EmailRepository.saveEmail(stacktrace, buildReportBody(logCatStacktrace), recepients.toString().substring(0, recepients.toString().length() - 1), "", "", filePaths, loggedUser, EmailMessage.defaultStatus);

        // A return of -1 from saveEmail is logged as failure; any other value is logged as saved.
        if (saved != -1) {
            Logger.log(Logger.LogCategory.CONNECTION, TAG, "bugReport saved to email database");
        } else {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "bugReport not saved to email database!");
        }
    }


    /**
     * Runs on the crashing thread: it saves a log file, hands both forms of the stack trace to
     * ExceptionActivity and exits the process.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        // The finalizer watchdog timeout is ignored instead of being reported as a crash.
        if (thread != null && thread.getName() != null && thread.getName().equals("FinalizerWatchdogDaemon") && t instanceof TimeoutException) {
            return;
        }

        try {
            Throwable error = t;
            // Uses an exact class match, so subclasses of OutOfMemoryError produce no heap dump.
            // Dump failures are printed and the report continues.
            if (error.getClass().equals(OutOfMemoryError.class)) {
                HeapDumpHelper.dumpHeap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saved before the activity starts, so a copy of the log exists even if the error screen
        // never shows.
        pruneAndSaveReport();

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        t.printStackTrace(printWriter);
        String stacktrace = result.toString();
        // CRLF or LF line ends become <br /> for HTML display, while the raw text keeps them.
        String logCatStack = result.toString().replaceAll("(\r\n|\n)", "<br />");

        printWriter.close();

        Intent exceptionActivityIntent = new Intent(StorageHandler.getInstance().getContext(), ExceptionActivity.class);
        // The HTML form goes under bugReportStackTrace and the raw text under bugReportLogCat; any
        // reader must use the keys this way.
        exceptionActivityIntent.putExtra("bugReportStackTrace", logCatStack);
        exceptionActivityIntent.putExtra("bugReportLogCat", stacktrace);
        exceptionActivityIntent.putExtra("beforeCrashObrolioAppId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        exceptionActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK allows the start from a non-activity context, and CLEAR_TOP removes activities
        // above an existing ExceptionActivity in that task.
        exceptionActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Logger.log(Logger.LogCategory.EXCEPTION, TAG, "!" + "EXCEPTION ACTIVITY STARTED" + "!");

        StorageHandler.getInstance().getContext().startActivity(exceptionActivityIntent);

        // Ends the process right after the activity is requested, so the crashed process does not
        // keep running.
        System.exit(0);

    }

}
