package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.obrolio.android.btlocationservice.BTBroadcastReceiver;

import app.service.ServiceBase;
import app.service.ServiceResult;

import java.util.LinkedHashMap;
import java.util.Map;

import fingerprint.LevelDistance;

/**
 * Compares a stored Bluetooth fingerprint with a scan, the scan as the Bluetooth field shows it:
 * one device a line, "name;address;rssi". As a service it runs discoveries and delivers the devices
 * of each as a BtFingerprintSet.
 */
public final class BtMatcher extends ServiceBase {

    private boolean enabled;
    private BTBroadcastReceiver receiver;

    public BtMatcher(Context context, String serviceCode) {
        super(context, serviceCode);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Starts discovering when enabled. */
    public void start() {
        if (enabled) {
            start2();
        }
    }

    /** Whether Bluetooth is switched on. */
    public boolean isServiceActive() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Each finished discovery is delivered; the next one starts at once. */
    @Override
    @SuppressWarnings("MissingPermission")
    public void onStart() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        receiver = new BTBroadcastReceiver() {
            @Override
            protected void onDiscoveryFinished(BtFingerprintSet foundDevices) {
                deliverResult(new ServiceResult(foundDevices == null ? new BtFingerprintSet() : foundDevices));
                if (isRunning()) {
                    adapter.startDiscovery();
                }
            }
        };
        getContext().registerReceiver(receiver, receiver.buildIntentFilter());
        adapter.startDiscovery();
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void onStop() {
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
        }
    }

    /** The scan's level by device address; lines that do not read are skipped. */
    public static Map<String, Integer> toSamples(CharSequence scan) {
        return LevelDistance.samples(scan, tokens -> tokens[1].trim());
    }

    public static int matchDistance(BtFingerprintSet fingerprints, Map<String, Integer> samples) {
        Map<String, Integer> stored = new LinkedHashMap<>();
        for (BtFingerprint fingerprint : fingerprints) {
            stored.put(fingerprint.address, fingerprint.level);
        }
        return LevelDistance.between(stored, samples);
    }
}
