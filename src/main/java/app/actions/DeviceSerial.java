/*
 * Obtains, caches and validates the device serial, and asks a remote service for a new one.
 * getSerial looks in a static in-memory cache, then the default preferences, then the serial file
 * in app storage, and on releases before API 30 in a file copied from an older external location.
 * Whatever it finds is written back to the file and then checked by isValidSerial, and an invalid
 * result clears the cache, the preference and the file together. setSerial and saveSerialToFile
 * share that static cache. The instance side builds a service request keyed by getDeviceUuid and
 * passes a valid reply to the listener on the main thread.
 */
package app.actions;

import android.media.MediaDrm;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

import callbacks.AsyncResponse;
import app.diagnostics.PrefsHelper;
import files.AppDirectory;
import files.AppStorage;
import files.FileExporter;
import logging.Logger;
import async.SerialFetcher;

public class DeviceSerial {
    private static final String logTag = "d5.u";

    /**
     * Receives the serial from onSerialReceived; it is set once by the constructor.
     */
    private AsyncResponse listener;

    /**
     * Process-wide cache of the serial; the empty string means none is known yet, so the next
     * getSerial call searches again.
     */
    private static String serialNumber = "";

    public DeviceSerial(AsyncResponse listener) {
        this.listener = listener;
    }

    /**
     * Copies the file at the fixed external-storage path to toFile, then deletes the source.
     * Returns true only if the source existed and the copy did not throw; the result of delete is
     * ignored.
     */
    private static boolean copyLegacySerialFile(File toFile) {
        // move the legacy serial file to the given location
        try {
            File tmpFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.android.contacts/contactsinfo.cts");
            if (tmpFile.exists()) {
                try {

                    FileUtils.copyFile(tmpFile, toFile);
                    tmpFile.delete();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getSerial() {
        boolean serialReadFromFile = false;

        // Only an empty cache starts the search; a filled cache goes straight to saving and
        // validation.
        if (serialNumber.equals("")) {
            if (!PrefsHelper.getDefaultString("PREF_SERIAL_IMEI", "").equals("")) {
                serialNumber = PrefsHelper.getDefaultString("PREF_SERIAL_IMEI", "");
            } else {
                AppDirectory filePath = AppStorage.INSTANCE.getFiles().getFile("obrolioSerial.obrolio");

                if (filePath.exists()) {
                    // readSerialFromFile also stores the text in preferences, so the lookup after
                    // a later cache reset finds it there.
                    serialNumber = readSerialFromFile(filePath);
                    serialReadFromFile = true;
                } else {
                    filePath = AppStorage.INSTANCE.getFiles().getFallbackFile("obrolioSerial.obrolio");

                    // From API 30 the legacy copy is skipped, and the empty cache is returned
                    // without saving or validation.
                    if (Build.VERSION.SDK_INT >= 30) {
                        return serialNumber;
                    }

                    // The legacy file is copied into the fallback location and read from there;
                    // the step below then saves it to the output file.
                    boolean copyResult = copyLegacySerialFile(filePath);
                    if (copyResult){
                        serialNumber = readSerialFromFile(filePath);
                    }
                }
            }
        }

        // persist the serial to the file unless it was just read from there
        if (!serialNumber.equals("") && !serialReadFromFile) {
            // The flag is set only when the file was read during this call, so a call that finds
            // the cache already filled writes the file again.
            saveSerialToFile(serialNumber);
        }

        // An invalid value, including the empty string when nothing was found, wipes the file, the
        // preference and the cache, so the next call starts over.
        if (!isValidSerial(serialNumber)) {
            File file = AppStorage.INSTANCE.getFiles().getFile("obrolioSerial.obrolio");

            if (file != null) {
                if (file.exists()) {
                    file.delete();
                }
            }

            PrefsHelper.removeDefault("PREF_SERIAL_IMEI");
            serialNumber = "";
        }

        return serialNumber;
    }

    /**
     * Copies the file text into the PREF_SERIAL_IMEI preference (null text becomes empty) and
     * returns the preference. A missing file therefore returns whatever the preference already
     * holds, and any exception returns the empty string.
     */
    private static String readSerialFromFile(AppDirectory filePath) {
        try {
            if (filePath.exists()) {
                String text = FileExporter.INSTANCE.readText(filePath);
                PrefsHelper.putDefaultString("PREF_SERIAL_IMEI", text != null ? text : "");
            } else {
                Logger.log(Logger.LogCategory.EXCEPTION, logTag, "getAcmeSerialFromFile(): File " + filePath.getName() + " not found!");
            }
            return PrefsHelper.getDefaultString("PREF_SERIAL_IMEI", "");
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static UUID getDeviceUuid() {
        try {
            UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

            MediaDrm widevineDrm;

            widevineDrm = new MediaDrm(WIDEVINE_UUID);

            byte[] widevineId;
            try {
                widevineId = widevineDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            } finally {
                widevineDrm.release();
            }
            // nameUUIDFromBytes hashes the id into a version 3 UUID, so each call on the same
            // device gives the same value.
            UUID id = UUID.nameUUIDFromBytes(widevineId);

            Logger.log(Logger.LogCategory.INFO, logTag, "UUID generated from MediaDrm: " + id);

            return id;
        } catch (Exception ex) {
            // The fallback is random, so it differs on every failing call.
            UUID id = UUID.randomUUID();

            Logger.log(Logger.LogCategory.INFO, logTag, "UUID generated random: " + id);

            ex.printStackTrace();

            return id;
        }
    }

    /**
     * Accepts only a non-null string of exactly 15 characters that starts with "273". For example,
     * "273" followed by twelve digits passes, while a 14-character value or null fails and is
     * logged.
     */
    public static boolean isValidSerial(String serial) {
        boolean result = false;

        if (serial != null) {
            if (serial.length() == 15 && serial.startsWith("273")) {
                result = true;
            }
        }

        if (!result) {
            Logger.log(Logger.LogCategory.EXCEPTION, logTag, "Invalid acme serial: " + serial);
        }

        return result;
    }

    /**
     * Sets the cache, the preference and the file in one step, without validating id.
     */
    public static void setSerial(String id) {
        serialNumber = id;

        PrefsHelper.putDefaultString("PREF_SERIAL_IMEI", id);

        saveSerialToFile(serialNumber);
    }

    /**
     * Also overwrites the cache.
     */
    private static void saveSerialToFile(String content) {
        try {
            serialNumber = content;

            // Write failures are only printed; the cache keeps the new value even if the file was
            // not written.
            File file = AppStorage.INSTANCE.getFiles().getOutputFile("obrolioSerial.obrolio");

            FileExporter.INSTANCE.writeText(file, serialNumber);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void requestSerialFromService() {
        // The device UUID is sent as the imei parameter. PREF_KEY_SERIAL_SERVICE, the service's base URL, ends with "/".
        new SerialFetcher(PrefsHelper.getDefaultString("PREF_KEY_SERIAL_SERVICE", "https://serial.acme.example/") + "mm/imei/create?res=text" +
                "&unittype=uuiddj" +
                "&os=aos" +
                "&imei=" + DeviceSerial.getDeviceUuid().toString() +
                "&domain=globex" +
                "&app=YOUR_APP_ID", this).fetchSerial();
    }

    /**
     * An invalid reply is only logged. A valid one is wrapped in a Bundle under ASYNC_SERIAL and
     * handed to the listener; this method does not store the serial itself.
     */
    public void onSerialReceived(String serial) {
        if (!isValidSerial(serial)) {
            Logger.log(Logger.LogCategory.SERVICE, logTag, "Invalid serial number returned from acme imei service: " + serial);
        } else {
            final Bundle bundle = new Bundle();
            bundle.putString("ASYNC_SERIAL", serial);

            // Posting to the main looper runs the listener on the UI thread, whichever thread
            // delivered the reply.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.processFinish(bundle);
                }
            });
        }
    }
}
