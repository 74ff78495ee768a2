package app.diagnostics;

import utils.ResourceParser;
import android.os.Build;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.receivers.UpdateAppAlarmReceiver;
import com.obrolio.storage.StorageHandler;

import logging.Logger;

import app.actions.AgUserClient;
import app.actions.DeviceSerial;

import api.ApiPaths;

import java.util.ArrayList;

import app.backup.UserSession;
import app.backup.UserStore;

import files.AppStorage;

public abstract class AppUpdater {

    private static final String TAG = "r5.t1";

    /**
     * Replicate given application, if there's a newer version available
     */
    public static void replicateIfNewer(AgAppAndroid app) {
        // Apps with a SHAM version are never replicated; this returns before any storage access.
        if (app.getShamVersion() != null) {
            Logger.log(Logger.LogCategory.REPLICATION, TAG, "Update procedure for " + app.getName() + " is stopped because SHAM version is " + app.getShamVersion());
            return;
        }

        AppStorage appStorage = AppStorage.INSTANCE;
        // Only apps already present on the device are considered; missing apps are not fetched
        // here.
        if (appStorage.getAppDirectory(new ObrolioApp(app.getName())).exists()) {

            // returns version of application on the device right now
            String strDbVersion = ResourceParser.getValue(appStorage.getAppFiles(new ObrolioApp(app.getName())).loadXml("common.xml"), "app_version");
            // An empty app_version leaves 0, which blocks replication below. A non-numeric value
            // throws here, as this parse is not guarded.
            double dbVersion = 0;
            if (!strDbVersion.equals("")) {
                dbVersion = Double.parseDouble(strDbVersion);
            }

            // get app version
            double version = 0;
            // Parse failures are swallowed and leave 0, so the newer-version check cannot pass.
            try {
                if (app.getVersion() != null) {
                    version = Double.parseDouble(app.getVersion());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // check if synchronized app is newer then the one stored on the device
            if (dbVersion != 0 && version > dbVersion) {
                // replicate only newer versions
                Logger.log(Logger.LogCategory.REPLICATION, TAG, "Replicating " + app.getName());
                // Reached only when the local version is known and the server version is strictly
                // greater. Versions compare as doubles, so "1.10" (1.1) counts as older than
                // "1.9".
                StorageHandler.getInstance().getDataService().startConfigurationSetUpdatePull(app.getName());
            }
        }
    }

    /**
     * Fetch the user's app list from the server and replicate newer apps
     */
    public static void syncApps(SsoUser user) {
        // A null user or an empty ticket skips the whole sync.
        if (user != null && !user.getTicket().equals("")) {
            String ticket = user.getTicket();
            AgUserAndroid agUserAndroid = AgUserClient.fetchAgUserByTicket(ApiPaths.resolve("api/ag/user?launcherVersion=" + ConnectivityUtil.getLauncherVersion() + "&deviceSerialNumber=" + DeviceSerial.getSerial() + "&androidApiVersion=" + Build.VERSION.SDK_INT), ticket);
            // Set before replication starts, so the receiver holds the fetched user even if a
            // replication throws.
            UpdateAppAlarmReceiver.agUserAndroid = agUserAndroid;
            for (AgAppAndroid app : agUserAndroid.getApplications()) {
                replicateIfNewer(app);
            }
        }

    }

    /**
     * Find app from user's list of applications by name
     */
    public static AgAppAndroid findApplication(AgUserAndroid agUserAndroid, String appName) {
        // First exact, case-sensitive name match wins; null when none matches.
        AgAppAndroid result = null;
        for (AgAppAndroid app : agUserAndroid.getApplications()) {
            if (app.getName().equals(appName)) {
                result = app;
                break;
            }
        }
        return result;
    }

    /**
     * Build login data for all users stored on the current device
     *
     * @return list of user's loginData
     */
    public static ArrayList loadLoginData() {
        // One entry per stored user, in UserStore order; empty when no users are stored.
        ArrayList<LoginData> loginData = new ArrayList<LoginData>();
        for (UserSession user : UserStore.getUsers()) {
            LoginData data = new LoginData(user.getRefreshToken(), user.getEmail(), user.getDisplayName());
            loginData.add(data);
        }
        return loginData;
    }

}
