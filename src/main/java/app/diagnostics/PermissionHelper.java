/*
 * Loads a list of permission group names from a permissions.xml file, maps each known group to
 * Android permissions and a request code, and asks the system for whichever of those are not yet
 * granted. requestPermissions narrows the list through filterDeniedPermissions and isNotGranted,
 * using the context held by StorageHandler, which must be an Activity. onRequestPermissionsResult
 * reads the arrays of a permission result and, at the first denial, calls showPermissionRationale
 * to pick a warning dialog by permission and request code. That dialog depends on whether the
 * system still allows asking again. Static flags shared by every call keep most of the
 * manual-enable exit dialogs to a single showing while the class stays loaded.
 */
package app.diagnostics;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.diagnostics.DialogHelper.DialogType;
import app.resources.ResourceManager;
import files.AppStorage;

import com.obrolio.R;
import com.obrolio.entities.xml.GnPermission;
import com.obrolio.entities.xml.GnPermissions;
import com.obrolio.storage.StorageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public abstract class PermissionHelper {

    /**
     * Maps a group name from the config to the request code passed to the system. Every key in
     * permissionNames must also be here: checkConfiguredPermissions unboxes the looked-up value,
     * and a missing key gives null and a NullPointerException. For example, "Camera" gives 1023,
     * which showPermissionRationale treats as the required QR/barcode case.
     */
    private static final Map requestCodes;
    static {
        Map<String, Integer> map = new HashMap<>();
        map.put("Phone", 103);
        map.put("Camera", 1023);
        requestCodes = Collections.unmodifiableMap(map);
    }

    /**
     * Maps a group name to Android permission strings. The map is multi-valued, so one group could
     * ask for several permissions in a single system request; each group here holds one.
     */
    private static final MultiValuedMap permissionNames;
    static {
        MultiValuedMap<String, String> map = new ArrayListValuedHashMap<>();
        map.put("Phone", CALL_PHONE);
        map.put("Camera",  android.Manifest.permission.CAMERA);
        permissionNames = map;
    }

    /**
     * The once-only flags below are shared by all calls. Each is set after its manual-enable exit
     * dialog is shown and is never reset in this class, so a later denial of the same permission
     * shows no dialog.
     */
    private static boolean writeStorageWarned = false;
    private static boolean readPhoneStateWarned = false;
    private static boolean getAccountsWarned = false;
    private static boolean locationWarned = false;
    private static boolean phoneWarned = false;
    private static boolean qrBarcodeWarned = false;
    private static boolean notificationsWarned = false;
    private static boolean bluetoothWarned = false;

    /**
     * Walks the configured groups in file order and asks for each group's permissions that are not
     * yet granted. It returns true only if no request had to be issued. Unknown group names are
     * skipped, and so is everything when the file is missing or unreadable, which makes the result
     * true. Example: the config lists Phone and Camera, and only CALL_PHONE is granted. Phone
     * passes, Camera issues a request with code 1023, and the result is false.
     */
    public static boolean checkConfiguredPermissions() {
        GnPermissions permissionsObj = loadPermissionsConfig();

        // This list is reused for every group, so it is cleared at the top of each iteration to
        // keep the previous group's names out.
        Collection<String> permissionNames = new ArrayList<>();
        boolean granted = true;
        if (permissionsObj != null) {
            List<GnPermission> permissions = permissionsObj.getGnPermissionList();
            for (GnPermission permission : permissions) {
                permissionNames.clear();
                if (PermissionHelper.permissionNames.containsKey(permission.getValue()))
                    permissionNames.addAll(PermissionHelper.permissionNames.get(permission.getValue()));

                // A false return means a system request was just issued, not that the user
                // refused. The user's answer arrives later and asynchronously through the
                // permission result callback.
                if (!permissionNames.isEmpty() && !requestPermissions((int) requestCodes.get(permission.getValue()), permissionNames.toArray(new String[0]))) {
                    granted = false;
                    try {
                        // Blocks the calling thread for 500 ms after each request that was issued.
                        // An interruption is only printed, and the loop goes on.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return granted;
    }

    /**
     * Returns true when nothing is left to ask for. Otherwise it launches one system request for
     * the denied subset under the given code and returns false. Example: for [CALL_PHONE, CAMERA]
     * with CAMERA already granted, only CALL_PHONE is requested.
     */
    public static boolean requestPermissions(int requestCode, String[] permissions) {
        ArrayList<String> filteredPermissions = filterDeniedPermissions(permissions);
        if (filteredPermissions.size() > 0) {
            // The context held by StorageHandler must be an Activity here, otherwise the cast throws
            // ClassCastException.
            ActivityCompat.requestPermissions(
                    (Activity) (StorageHandler.getInstance().getContext()),
                    filteredPermissions.toArray(new String[0]),
                    requestCode);
            return false;
        }
        else
            return true;
    }

    private static GnPermissions loadPermissionsConfig() {
        // The file is read from the app storage directory on each call; nothing is cached.
        File permissionsFile = AppStorage.Companion.getDirectory().getFile("permissions.xml");

        GnPermissions permissions = null;
        // Simple XML parsing errors and I/O errors are caught and printed, so callers get null
        // both for an absent file and for a malformed one.
        try {
            if (permissionsFile.exists()) {
                Serializer serializer = new Persister();
                permissions = serializer.read(GnPermissions.class, permissionsFile);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  permissions;
    }

    /**
     * Keeps the input order and returns an empty list when everything is granted. It always checks
     * against the context held by StorageHandler.
     */
    public static ArrayList<String> filterDeniedPermissions(String[] permissions) {
        ArrayList<String> filteredPermissions = new ArrayList<>();
        // A null array throws NullPointerException in this loop; an empty array gives an empty
        // list.
        for (String currentPermission : permissions) {
            if (isNotGranted(StorageHandler.getInstance().getContext(), currentPermission))
                filteredPermissions.add(currentPermission);
        }
        return filteredPermissions;
    }

    public static boolean isNotGranted(Context context, String permission) {
        // The comparison is against PERMISSION_GRANTED, so any result other than granted counts as
        // not granted.
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    // Request codes: 102 photo, 104 audio, 105 video, 1022 QR/barcode, 1023 required QR/barcode
    private static void showPermissionRationale(int requestCode, String permission) {
        // Splits into two message sets. When the system says a rationale should be shown, meaning
        // the user denied earlier but can still be asked, explanatory dialogs appear. Otherwise
        // the manual-enable dialogs are used. That branch also runs for a permission that was
        // never requested, since the system returns false there too.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) StorageHandler.getInstance().getContext(), permission)) {
            switch (permission) {
                case CALL_PHONE: {
                    // No bundled fallback is applied here, unlike the location, bluetooth,
                    // phone-state, accounts and storage cases, which replace unresolved text with
                    // the app resource.
                    DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionPhone"));
                    break;
                }
                case ACCESS_FINE_LOCATION:
                case ACCESS_COARSE_LOCATION: {
                    String message = ResourceManager.getInstance().resolve("@string/$msgBoxPermissionLocation");
                    // Text that still starts with "@string/" after resolve is treated as
                    // unresolved, and the built-in string resource with the matching name is used
                    // instead.
                    if (message.startsWith("@string/"))
                        message = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionLocation);
                    DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, message);
                    break;
                }
                case BLUETOOTH_CONNECT:
                case BLUETOOTH_SCAN: {
                    // SDK_INT above R means Android 12 (API 31) and later, where BLUETOOTH_CONNECT
                    // and BLUETOOTH_SCAN are runtime permissions.
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
                        String message = ResourceManager.getInstance().resolve("@string/$msgBoxPermissionBluetooth");
                        if (message.startsWith("@string/"))
                            message = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionBluetooth);

                        DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, message);
                    }
                    else {
                        // Up to Android 11 the phone message is shown instead
                        DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionPhone"));
                    }
                    break;
                }
                case READ_PHONE_STATE: {
                    String message = ResourceManager.getInstance().resolve("@string/$msgBoxPermissionReadPhoneState");
                    if (message.startsWith("@string/"))
                        message = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionReadPhoneState);
                    DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, message);
                    break;
                }
                case GET_ACCOUNTS: {
                    String message = ResourceManager.getInstance().resolve("@string/$msgBoxPermissionGetAccounts");
                    if (message.startsWith("@string/"))
                        message = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionGetAccounts);
                    DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, message);
                    break;
                }
                case WRITE_EXTERNAL_STORAGE: {
                    String message = ResourceManager.getInstance().resolve("@string/$msgBoxPermissionWriteExternalStorage");
                    if (message.startsWith("@string/"))
                        message = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionWriteExternalStorage);
                    DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, message);
                    break;
                }
                case CAMERA: {
                    // The same CAMERA permission gets different text per request code. Only 1023
                    // uses the exit dialog; 102, 105 and 1022 use a simple dialog. Any other code,
                    // such as 103, shows nothing.
                    switch (requestCode) {
                        case 102: {
                            DialogHelper.INSTANCE.showSimpleDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionCameraPhoto"));
                            break;
                        }
                        case 105: {
                            DialogHelper.INSTANCE.showSimpleDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionCameraVideo"));
                            break;
                        }
                        case 1022: {
                            DialogHelper.INSTANCE.showSimpleDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionCameraQrBarcode"));
                            break;
                        }
                        case 1023: {
                            DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionCameraQrBarcodeRequired"));
                            break;
                        }
                    }
                    break;
                }
                case RECORD_AUDIO: {
                    // Only request codes 104 and 105 show a microphone message; any other code
                    // falls through to the break silently.
                    switch (requestCode) {
                        case 104: {
                            DialogHelper.INSTANCE.showSimpleDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionMicrophoneAudio"));
                            break;
                        }
                        case 105: {
                            DialogHelper.INSTANCE.showSimpleDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionMicrophoneVideo"));
                            break;
                        }
                    }
                    break;
                }
            }
        }
        else {
            // Each "enable manually" warning that exits is shown only once
            switch (permission) {
                case CALL_PHONE: {
                    // phoneWarned is also set by the bluetooth case on Android 11 and below, so
                    // one phone dialog covers both permissions.
                    if (!phoneWarned) {
                        DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnablePhone"));
                        phoneWarned = true;
                    }
                    break;
                }
                case ACCESS_FINE_LOCATION:
                case ACCESS_COARSE_LOCATION: {
                    // Fine and coarse location share locationWarned, so denying both shows one
                    // dialog.
                    if (locationWarned)
                        break;

                    String message = ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnableLocation");
                    if (message.startsWith("@string/"))
                        message = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableLocation);
                    DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, message);
                    locationWarned = true;
                    break;
                }
                case BLUETOOTH_CONNECT:
                case BLUETOOTH_SCAN: {
                    // On Android 12 and later bluetooth has its own flag. On Android 11 and below
                    // it reuses phoneWarned and the phone text, matching the rationale branch.
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
                        if (bluetoothWarned)
                            break;

                        String message = ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnableBluetooth");
                        if (message.startsWith("@string/"))
                            message = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableBluetooth);
                        DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, message);
                        bluetoothWarned = true;
                    }
                    else if (!phoneWarned) {
                        // Up to Android 11 the phone message is shown instead
                        DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnablePhone"));
                        phoneWarned = true;
                    }
                    break;
                }
                case POST_NOTIFICATIONS: {
                    if (notificationsWarned)
                        break;

                    String message = ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnablePostNotifications");
                    if (message.startsWith("@string/"))
                        message = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableGetAccounts);
                    DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, message);
                    notificationsWarned = true;
                    break;
                }
                case GET_ACCOUNTS: {
                    if (getAccountsWarned)
                        break;

                    String message = ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnableGetAccounts");
                    if (message.startsWith("@string/"))
                        message = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableGetAccounts);
                    DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, message);
                    getAccountsWarned = true;
                    break;
                }
                case WRITE_EXTERNAL_STORAGE: {
                    if (writeStorageWarned)
                        break;

                    String message = ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnableWriteExternalStorage");
                    if (message.startsWith("@string/"))
                        message = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableWriteExternalStorage);
                    DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, message);
                    writeStorageWarned = true;
                    break;
                }
                case READ_PHONE_STATE: {
                    if (readPhoneStateWarned)
                        break;

                    String message = ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnableReadPhoneState");
                    if (message.startsWith("@string/"))
                        message = StorageHandler.getInstance().getContext().getString(R.string.msgBoxPermissionManuallyEnableReadPhoneState);
                    DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, message);
                    readPhoneStateWarned = true;
                    break;
                }
                case CAMERA: {
                    switch (requestCode) {
                        case 102: {
                            DialogHelper.INSTANCE.showSimpleDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnableCameraPhoto"));
                            break;
                        }
                        case 105: {
                            DialogHelper.INSTANCE.showSimpleDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnableCameraVideo"));
                            break;
                        }
                        case 1022: {
                            DialogHelper.INSTANCE.showSimpleDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnableCameraQrBarcode"));
                            break;
                        }
                        case 1023: {
                            // Only the required QR/barcode exit dialog is limited to once. The
                            // simple dialogs for 102, 105 and 1022 reappear on every denial.
                            if (qrBarcodeWarned)
                                break;

                            DialogHelper.INSTANCE.showExitDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnableCameraQrBarcodeRequired"));
                            qrBarcodeWarned = true;
                            break;
                        }
                    }
                    break;
                }
                case RECORD_AUDIO: {
                    switch (requestCode) {
                        case 104: {
                            DialogHelper.INSTANCE.showSimpleDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnableMicrophoneAudio"));
                            break;
                        }
                        case 105: {
                            DialogHelper.INSTANCE.showSimpleDialog(DialogType.WARNING, null, ResourceManager.getInstance().resolve("@string/$msgBoxPermissionManuallyEnableMicrophoneVideo"));
                            break;
                        }
                    }
                    break;
                }
                default: {
                    // Permissions without a case here show the raw permission string in a simple
                    // dialog, with no flag, so it repeats on every denial.
                    DialogHelper.INSTANCE.showSimpleDialog(DialogType.WARNING, null, "Manually enable: " + permission);
                    break;
                }
            }
        }
    }

    public static boolean onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty permissions array, which Android delivers when the request is cancelled,
        // returns false without any dialog.
        if (permissions.length == 0) return false;
        // The loop stops at the first denial and shows a dialog for that permission only; later
        // denials in the same result get none. It indexes permissions with the grantResults
        // positions, so the two arrays are expected to line up. Example: permissions [CAMERA,
        // RECORD_AUDIO] with results [GRANTED, DENIED] and code 105 give the microphone video
        // dialog and return false.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                showPermissionRationale(requestCode, permissions[i]);
                return false;
            }
        }
        // Reached only when no entry equals PERMISSION_DENIED, so every reported result counted as
        // granted.
        return true;
    }


}
