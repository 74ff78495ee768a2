package wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import app.service.ServiceBase;
import app.service.ServiceResult;

import java.util.LinkedHashMap;
import java.util.Map;

import fingerprint.LevelDistance;

/**
 * Compares a stored Wi-Fi fingerprint with a scan, the scan as the Wi-Fi field shows it: one access
 * point a line, "ssid;bssid;level". As a service it scans the access points around and delivers
 * them as a WifiFingerprintSet.
 */
public final class WifiMatcher extends ServiceBase {

    private boolean enabled;
    private BroadcastReceiver receiver;

    public WifiMatcher(Context context, String serviceCode) {
        super(context, serviceCode);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Starts scanning when enabled. */
    public void start() {
        if (enabled) {
            start2();
        }
    }

    /** Whether Wi-Fi is switched on. */
    public boolean isServiceActive() {
        WifiManager wifiManager = wifiManager();
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    private WifiManager wifiManager() {
        return (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Each finished scan is delivered; the next one is asked for at once. */
    @Override
    public void onStart() {
        final WifiManager wifiManager = wifiManager();
        if (wifiManager == null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WifiFingerprintSet set = new WifiFingerprintSet();
                for (ScanResult scanResult : wifiManager.getScanResults()) {
                    WifiFingerprint fingerprint = new WifiFingerprint();
                    fingerprint.ssid = scanResult.SSID;
                    fingerprint.bssid = scanResult.BSSID;
                    fingerprint.level = scanResult.level;
                    set.add(fingerprint);
                }
                deliverResult(new ServiceResult(set));
                if (isRunning()) {
                    wifiManager.startScan();
                }
            }
        };
        getContext().registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    @Override
    public void onStop() {
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /** The scan's level by BSSID; lines that do not read are skipped. */
    public static Map<String, Integer> toSamples(CharSequence scan) {
        return LevelDistance.samples(scan, tokens -> tokens[1].trim());
    }

    public static int matchDistance(WifiFingerprintSet fingerprints, Map<String, Integer> samples) {
        Map<String, Integer> stored = new LinkedHashMap<>();
        for (WifiFingerprint fingerprint : fingerprints) {
            stored.put(fingerprint.bssid, fingerprint.level);
        }
        return LevelDistance.between(stored, samples);
    }
}
