/*
 * Watches the device's network state and publishes a text status report together with a connected
 * or disconnected verdict. An airplane-mode broadcast receiver and a ConnectivityManager network
 * callback both feed the one static DelayedCheckHandler, which debounces requests and runs
 * performCheck on a spawned thread, then schedules itself again every five minutes. performCheck
 * probes reachability with ping and TCP connects, builds a report that compares the current radio
 * states with a static snapshot from the previous report, and passes the result to
 * StatusPublisher. register starts the loop with an immediate check; unregister stops the shared
 * handler only when called on the instance that registered last.
 */
package com.obrolio.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.resources.ResourceManager;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage.StorageHandler;

import app.replication.ReplicatorRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import backup.StatusPublisher;
import backup.StatusUpdate;

import app.diagnostics.AppShortcuts;

import api.ApiPaths;

public class NetworkStatusChecker extends BroadcastReceiver {

    /**
     * Runs a full check on the caller's thread, so the caller is blocked while ping and socket
     * probes run, each socket probe taking up to 2 s. The handler calls this from a worker thread.
     */
    static void requestCheck(StatusUpdate.Trigger reason) {
        performCheck(reason);
    }


    /**
     * Shared by every instance, so all receivers and callbacks feed one debounce queue and one
     * five-minute cycle. Created with Handler's no-argument constructor, so it is bound to the
     * looper of the thread that first initializes this class.
     */
    static DelayedCheckHandler handler = new DelayedCheckHandler();

    static class DelayedCheckHandler extends Handler {
        /**
         * Set while a check is running. A message that arrives during that time is dropped rather
         * than queued, but the running check schedules the next periodic check when it ends.
         */
        volatile boolean busy = false;
        volatile boolean stopped = false;

        /**
         * Clears any pending message (what 0) before posting, so a burst of events collapses into
         * one check. For example, onLost followed 1 s later by onAvailable gives a single check
         * about 3 s after onAvailable. A new request also replaces a pending five-minute TIME
         * message, and only the reason from the last call survives.
         */
        public void schedule(long delayMillis, StatusUpdate.Trigger reason) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0, reason), delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            // Checking stopped here, when the message is handled, also covers messages posted
            // before unregister, including the reschedule from a check that was still running.
            if (!busy && !stopped) {
                busy = true;
                final StatusUpdate.Trigger checkReason = (StatusUpdate.Trigger) msg.obj;
                Runnable backgroundThread = new Runnable() {
                    @Override
                    public void run() {
                        Runnable uiThread = new Runnable() {
                            @Override
                            public void run() {
                                // busy is cleared only after the check returns, and the next TIME
                                // check is queued only then. The five-minute period therefore
                                // counts from the end of each check, not from its start.
                                requestCheck(checkReason);
                                busy = false;
                                schedule(5 * 60 * 1000, StatusUpdate.Trigger.TIME);
                            }
                        };

                        new Thread(uiThread).start();
                    }
                };
                new Thread(backgroundThread).start();
            }
        }
    }


    /**
     * Snapshot of the states recorded by the last report. null means no report has run yet, so the
     * first report shows no "old -> new" transitions and hasStateChanged returns false.
     */
    static Boolean lastAirplaneMode = null;
    static Boolean lastMobileData = null;
    static Boolean lastMobileConnection = null;
    static Boolean lastWifiModule = null;
    static Boolean lastWifiConnection = null;
    static Boolean lastRoaming = null;
    static Boolean lastRoamingConnection = null;


    /**
     * Each line formats a resource template with the current state. If the snapshot holds a
     * different value, the line shows the transition instead: a WiFi module recorded as on and now
     * off reads active text, " -> ", then inactive text. The snapshot is overwritten at the end,
     * so the next report compares against this one.
     */
    static private String buildStatusReport(String connectionError) {
        String result = "";

        result += String.format(ResourceManager.getInstance().getString("@string/$networkStatusReportServerConnection"),
                (connectionError != null ? connectionError.toUpperCase() : ResourceManager.getInstance().getString("@string/$networkStatusActive")) + "\n");

        String status = isMobileDataEnabled() ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive");
        if (lastMobileData != null && lastMobileData != isMobileDataEnabled())
            status = (lastMobileData ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive")) + " -> " + status;
        result += String.format(ResourceManager.getInstance().getString("@string/$networkStatusReportMobileModule"), status + "\n");

        status = isMobileConnected() ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive");
        if (lastMobileConnection != null && lastMobileConnection != isMobileConnected())
            status = (lastMobileConnection ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive")) + " -> " + status;
        result += String.format(ResourceManager.getInstance().getString("@string/$networkStatusReportMobileConnection"), status + "\n");

        status = isWifiEnabled() ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive");
        if (lastWifiModule != null && lastWifiModule != isWifiEnabled())
            status = (lastWifiModule ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive")) + " -> " + status;
        result += String.format(ResourceManager.getInstance().getString("@string/$networkStatusReportWiFiModule"), status + "\n");

        status = isWifiConnected() ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive");
        if (lastWifiConnection != null && lastWifiConnection != isWifiConnected())
            status = (lastWifiConnection ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive")) + " -> " + status;
        result += String.format(ResourceManager.getInstance().getString("@string/$networkStatusReportWiFiConnection"), status + "\n");

        status = isRoaming() ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive");
        if (lastRoaming != null && lastRoaming != isRoaming())
            status = (lastRoaming ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive")) + " -> " + status;
        result += String.format(ResourceManager.getInstance().getString("@string/$networkStatusReportRoamingNetwork"), status + "\n");

        status = isDataRoamingEnabled() ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive");
        if (lastRoamingConnection != null && lastRoamingConnection != isDataRoamingEnabled())
            status = (lastRoamingConnection ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive")) + " -> " + status;
        result += String.format(ResourceManager.getInstance().getString("@string/$networkStatusReportRoamingNetworkConnection"), status + "\n");

        status = isAirplaneModeOn() ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive");
        if (lastAirplaneMode != null && lastAirplaneMode != isAirplaneModeOn())
            status = (lastAirplaneMode ? ResourceManager.getInstance().getString("@string/$networkStatusActive") : ResourceManager.getInstance().getString("@string/$networkStatusInActive")) + " -> " + status;
        result += String.format(ResourceManager.getInstance().getString("@string/$networkStatusReportAirplaneMode"), status + "\n");

        // SIM states that are not listed keep the default active text, just as SIM_STATE_READY
        // does.
        int simState = getSimState();
        String simState2 = ResourceManager.getInstance().getString("@string/$networkStatusActive");
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT: {
                simState2 = ResourceManager.getInstance().getString("@string/$networkStatusErrorSimMissing");
                break;
            }
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED: {
                simState2 = ResourceManager.getInstance().getString("@string/$networkStatusErrorSimNetworkLocked");
                break;
            }
            case TelephonyManager.SIM_STATE_PIN_REQUIRED: {
                simState2 = ResourceManager.getInstance().getString("@string/$networkStatusErrorSimPinRequired");
                break;
            }
            case TelephonyManager.SIM_STATE_PUK_REQUIRED: {
                simState2 = ResourceManager.getInstance().getString("@string/$networkStatusErrorSimPukRequired");
                break;
            }
            case TelephonyManager.SIM_STATE_READY: {
                break;
            }
            case TelephonyManager.SIM_STATE_PERM_DISABLED : {
                simState2 = ResourceManager.getInstance().getString("@string/$networkStatusErrorSimPermanentlyDisabled");
                break;
            }
            case TelephonyManager.SIM_STATE_CARD_IO_ERROR: {
                simState2 = ResourceManager.getInstance().getString("@string/$networkStatusErrorSimIoError");
                break;
            }
            case TelephonyManager.SIM_STATE_CARD_RESTRICTED: {
                simState2 = ResourceManager.getInstance().getString("@string/$networkStatusErrorSimRestricted");
                break;
            }
            case TelephonyManager.SIM_STATE_NOT_READY: {
                simState2 = ResourceManager.getInstance().getString("@string/$networkStatusErrorSimNotReady");
                break;
            }
            case TelephonyManager.SIM_STATE_UNKNOWN: {
                simState2 = ResourceManager.getInstance().getString("@string/$networkStatusErrorSimUnknownError");
                break;
            }

        }
        result += String.format(ResourceManager.getInstance().getString("@string/$networkStatusReportSimState"), simState2);

        // Updated only after every line is built. performCheck calls hasStateChanged before
        // calling this method, so that comparison still sees the previous snapshot.
        lastMobileData = isMobileDataEnabled();
        lastMobileConnection = isMobileConnected();
        lastWifiModule = isWifiEnabled();
        lastWifiConnection = isWifiConnected();
        lastAirplaneMode = isAirplaneModeOn();
        lastRoaming = isRoaming();
        lastRoamingConnection = isDataRoamingEnabled();

        return result;
    }


    private static void performCheck(StatusUpdate.Trigger reason) {
        try {
            // A change of airplane mode, mobile data setting or WiFi module since the last report
            // counts as a user action, whatever reason the caller passed.
            if (hasStateChanged()) reason = StatusUpdate.Trigger.USER;
            StatusUpdate.ConnectionState connected = isDisconnected() ? StatusUpdate.ConnectionState.DISCONNECTED : StatusUpdate.ConnectionState.CONNECTED;
            String connectionError = getConnectionError();
            // A probe failure forces DISCONNECTED even when the radio-state rules say the device
            // is connected.
            if (connected == StatusUpdate.ConnectionState.CONNECTED && connectionError != null) {
                connected = StatusUpdate.ConnectionState.DISCONNECTED;
            }
            String statusText = buildStatusReport(connectionError);

            StatusPublisher.publish(reason, statusText, connected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    static private int getSimState() {
        TelephonyManager telephonyManager = (TelephonyManager) ObrolioLauncherApplication.application.
                getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState();
    }


    private static String getConnectionError() {


        String apiDomain = ApiPaths.entries.get("release").getBaseUrl().split("//")[1].replace("/", "");
        if(!pingHost("www.google.com")) {
            return ResourceManager.getInstance().getString("@string/$networkStatusErrorGoogleInactive");
        } else {

            if (StorageHandler.getInstance().getContext() != null) {
                Object activity = StorageHandler.getInstance().getContext();
                if (activity instanceof LayoutActivity) {
                    LayoutActivity layoutActivity = (LayoutActivity) activity;
                    AgUserAndroid agUser = layoutActivity.getAgUser();
                    if(agUser != null) {
                        if(agUser.getReplicationDetails() != null) {
                            String url = agUser.getReplicationDetails().getUrl();
                            String[] urlTokens = url.split("/");
                            if (urlTokens != null) {
                                String[] hostPort = urlTokens[2].split(":");
                                String domain = hostPort[0];
                                int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : (url.toLowerCase().startsWith("https:") ? 443 : 80);
                                // A reachable port 80 is the fallback in both checks. If the ping
                                // fails, the server is reported as inactive only when port 80 is
                                // also closed. If the configured port is closed, the connection is
                                // reported as inactive only when port 80 is also closed.
                                if (!pingHost(domain)) {
                                    if (!isPortReachable(domain, 80)) {
                                        return String.format(ResourceManager.getInstance().getString("@string/$networkStatusErrorServerInactive"), domain);
                                    }
                                }
                                if (!isPortReachable(domain, port)) {
                                    if (!isPortReachable(domain, 80)) {
                                        return String.format(ResourceManager.getInstance().getString("@string/$networkStatusErrorConnectionInactive"), domain + ":" + port);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    private static boolean isAirplaneModeOn() {
        // Any nonzero value counts as on. 0 is the default when the setting is missing.
        return Settings.System.getInt(ObrolioLauncherApplication.application.
                getApplicationContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * True only while the active network is roaming and the DATA_ROAMING setting equals 1. Any
     * exception reads as false.
     */
    public static boolean isDataRoamingEnabled() {
        try {

            boolean roamingEnabled = false;
            if (isRoaming()) {
                roamingEnabled = Settings.Global.getInt(ObrolioLauncherApplication.application.getApplicationContext()
                        .getContentResolver(), Settings.Global.DATA_ROAMING, 0) == 1;
            }
            return roamingEnabled;

        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * Example of the rules: mobile data off with WiFi off, or with WiFi on but not connected,
     * means disconnected. WiFi connected, or mobile connected, means connected. With mobile data
     * on but no link yet, a SIM that is not ready, or roaming without data roaming, means
     * disconnected. Otherwise, such as a ready SIM and no roaming, it means connected.
     */
    private static boolean isDisconnected() {
        if (!isMobileDataEnabled() && !isWifiEnabled()) return true;
        else if (!isMobileDataEnabled() && isWifiEnabled() && !isWifiConnected()) return true;
        else if ((isWifiEnabled() && !(isWifiEnabled() && !isWifiConnected())) ||
                !isMobileDataEnabled() || isMobileConnected()) return false;
        else if (getSimState() != TelephonyManager.SIM_STATE_READY) return true;
        else if (isRoaming() && !isDataRoamingEnabled()) return true;

        return false;
    }


    /**
     * Reads the active network only, so it returns false while WiFi is the active network, even if
     * cellular is also up.
     */
    private static boolean isMobileConnected() {
        if (isMobileDataEnabled()) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    ObrolioLauncherApplication.application.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null
                    && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                    && activeNetworkInfo.isConnected())
                return true;
        }

        return false;
    }


    private static boolean isMobileDataEnabled() {
        // Reads the raw "mobile_data" global setting. Only the value 1 counts as enabled, and a
        // missing setting reads as 0.
        return Settings.Global.getInt(ObrolioLauncherApplication.application.getApplicationContext()
                .getContentResolver(), "mobile_data", 0) == 1;
    }

    /**
     * Sends one ping and blocks with no timeout until the process exits. Exit code 0 means
     * reachable. A failed exec or an interrupt prints the stack trace and counts as unreachable.
     */
    private static boolean pingHost(String host) {
        Runtime runtime = Runtime.getRuntime();
        try
        {
            Process  mIpAddrProcess = runtime.exec(new String[] {"/system/bin/ping", "-c", "1", host});
            int mExitValue = mIpAddrProcess.waitFor();
            if(mExitValue==0)
                return true;
            else
                return false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }


    /**
     * Uses the active network's roaming flag. With no active network it reports no roaming.
     */
    private static boolean isRoaming() {
            boolean roaming = false;
            ConnectivityManager cm = (ConnectivityManager) ObrolioLauncherApplication.application.
                    getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            if (info != null) {

                roaming = info.isRoaming();
            }
            return roaming;
    }


    /**
     * An unresolvable host also ends up here as an IOException and returns false. A closed or
     * filtered port fails after at most the 2000 ms connect timeout.
     */
    private static boolean isPortReachable(String url, int port) {
        try {
            InetSocketAddress sockaddr = new InetSocketAddress(url, port);
            Socket sock = new Socket();
            int timeoutMs = 2000;
            sock.connect(sockaddr, timeoutMs);
            sock.close();

            return true;
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Compares only airplane mode, mobile data setting and WiFi module. Connection and roaming
     * changes do not turn a check into a USER check.
     */
    private static boolean hasStateChanged() {
        boolean result = false;
        if ((lastAirplaneMode != null && lastAirplaneMode != isAirplaneModeOn()) ||
                (lastMobileData != null && lastMobileData != isMobileDataEnabled()) ||
        (lastWifiModule != null && lastWifiModule != isWifiEnabled()))
            result = true;

        return result;
    }

    private static boolean isWifiConnected() {
        ConnectivityManager cManager = (ConnectivityManager) ObrolioLauncherApplication.application.
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for the WiFi network type specifically, so the result does not depend on which
        // network is active.
        NetworkInfo nInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return nInfo.isConnected();
    }

    private static boolean isWifiEnabled() {
        WifiManager wMgr = (WifiManager) ObrolioLauncherApplication.application.getApplicationContext().
                                                                getSystemService(Context.WIFI_SERVICE);
        return wMgr.isWifiEnabled();
    }


    /**
     * Kept so unregister can pass the same callback object to unregisterNetworkCallback; it is
     * null when nothing is registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The instance that registered last. Only that instance may set the shared handler's stopped
     * flag.
     */
    private static NetworkStatusChecker active;

    private void registerNetworkCallback() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ObrolioLauncherApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // With both transport types added, the request matches a network that offers either
        // cellular or WiFi.
        connectivityManager.requestNetwork(builder.build(), networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(final Network network) {
                // Binding the process sends its new sockets, including those from isPortReachable,
                // over the network that just became available. onLost removes the binding again.
                connectivityManager.bindProcessToNetwork(network);
                handler.schedule(3000, StatusUpdate.Trigger.CONNECTIVITY_CHANGE);
                try {
                    // Failures while resetting replicators are ignored so they cannot stop the
                    // callback; the status check is already scheduled before this call.
                    ReplicatorRegistry.getInstance().resetIdleReplicators("network-callback-onAvailable");
                } catch (Exception e) {

                }
            }

            @Override
            public void onLosing(final Network network, int maxMsToLive) {
                handler.schedule(3000, StatusUpdate.Trigger.CONNECTIVITY_CHANGE);
            }

            @Override
            public void onLost(final Network network) {
                connectivityManager.bindProcessToNetwork(null);
                handler.schedule(3000, StatusUpdate.Trigger.CONNECTIVITY_CHANGE);
            }

            @Override
            public void onCapabilitiesChanged(final Network network, NetworkCapabilities networkCapabilities) {
                handler.schedule(3000, StatusUpdate.Trigger.CONNECTIVITY_CHANGE);
            }

            @Override
            public void onLinkPropertiesChanged(final Network network, LinkProperties linkProperties) {
                handler.schedule(3000, StatusUpdate.Trigger.CONNECTIVITY_CHANGE);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only airplane-mode changes are registered, and they go through the same 3 s debounce as
        // the network callbacks.
        handler.schedule(3000, StatusUpdate.Trigger.CONNECTIVITY_CHANGE);
    }


    public void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // From API 33 (TIRAMISU) on, runtime receivers must state whether they are exported, so
        // the flag form of registerReceiver is used there.
        if (AppShortcuts.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU))
            ObrolioLauncherApplication.application.getApplicationContext().registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED);
        else
            ObrolioLauncherApplication.application.getApplicationContext().registerReceiver(this, intentFilter);
        registerNetworkCallback();
        // Cleared before the schedule(0) below, so the first check is not dropped after an earlier
        // unregister stopped the handler.
        handler.stopped = false;
        active = this;
        handler.schedule(0, StatusUpdate.Trigger.TIME);
    }


    public void unregister() {
        try {
            // A stale instance cannot stop the loop that the active instance depends on. It still
            // clears pending messages, and a later event will post new ones.
            if (active == this) handler.stopped = true;
            handler.removeMessages(0);
            if (networkCallback != null) {
                ((ConnectivityManager) ObrolioLauncherApplication.application.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
            // Unregistering a receiver that was never registered throws. The catch prints the
            // stack trace and ends unregister; the callback has already been removed by then.
            ObrolioLauncherApplication.application.getApplicationContext().unregisterReceiver(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
