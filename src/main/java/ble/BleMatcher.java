/*
 * Scans for BLE devices in timed rounds and compares a stored fingerprint set with scan text.
 * onStart schedules the optional timeout and runs the first round. Each round clears the map of
 * heard devices, starts the platform scan and posts roundEnd; the scan callback fills the map.
 * endRound stops the scan, filters by distance, delivers the set, then stops the service or posts
 * the next roundStart. All posting goes through one main-looper handler, and onStop removes every
 * pending runnable. The static toSamples and matchDistance turn scan text into levels and score
 * them against a stored set through LevelDistance.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.service.ServiceBase;
import app.service.ServiceResult;
import app.service.ServiceResultListener;

import java.util.LinkedHashMap;
import java.util.Map;

import fingerprint.LevelDistance;

/**
 * Compares a stored BLE fingerprint with a scan, the scan as the BLE field shows it: one device a
 * line, "name;address;rssi;txPower". A device heard weaker than its fingerprint's minConnectable
 * counts as not heard. As a service it scans in rounds of scanDuration milliseconds, delivering
 * the devices of each round as a BleFingerprintSet; rounds follow each other intervalMillis apart,
 * repeatCount times (0: until stopped), and the service stops after scanTimeout milliseconds when
 * one is set. Devices farther than maxDistance metres (when set) are left out.
 */
public final class BleMatcher extends ServiceBase {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean enabled;
    private long repeatCount;
    private long intervalMillis;
    private long maxDistance;
    /**
     * A round lasts 3000 ms unless setScanDuration is called before the round is posted.
     */
    private long scanDuration = 3000L;
    private long scanTimeout;
    /**
     * Counts finished rounds since the last onStart and is compared with repeatCount in endRound.
     */
    private long roundsDone;
    /**
     * Keyed by address, so a device reported many times in one round keeps only its latest
     * fingerprint, still in the order it was first heard.
     */
    private Map<String, BleFingerprint> heard = new LinkedHashMap<>();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            heard.put(result.getDevice().getAddress(), toFingerprint(result));
        }
    };

    /**
     * The runnables are kept as fields so onStop can remove exactly the instances that were
     * posted.
     */
    private final Runnable roundEnd = new Runnable() {
        @Override
        public void run() {
            endRound();
        }
    };

    private final Runnable roundStart = new Runnable() {
        @Override
        public void run() {
            startRound();
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    public BleMatcher(Context context, String serviceCode) {
        super(context, serviceCode);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setListener(ServiceResultListener listener) {
        addResultListener(listener);
    }

    public void setRepeatCount(long repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public void setMaxDistance(long maxDistance) {
        this.maxDistance = maxDistance;
    }

    public void setScanDuration(long scanDuration) {
        this.scanDuration = scanDuration;
    }

    public void setScanTimeout(long scanTimeout) {
        this.scanTimeout = scanTimeout;
    }

    /** Starts scanning when enabled. */
    public void start() {
        // While disabled, start does nothing and no round is ever scheduled.
        if (enabled) {
            start2();
        }
    }

    /** Whether Bluetooth is on and can scan for low-energy devices. */
    public boolean isServiceActive() {
        // Null when the device has no adapter, or when Bluetooth is off; the scanner is looked up
        // again on every call.
        return scanner() != null;
    }

    public boolean isBluetoothLeActive() {
        return isServiceActive();
    }

    private static BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    @SuppressWarnings("MissingPermission")
    private static BleFingerprint toFingerprint(android.bluetooth.le.ScanResult result) {
        BleFingerprint fingerprint = new BleFingerprint();
        fingerprint.address = result.getDevice().getAddress();
        fingerprint.level = result.getRssi();
        ScanRecord record = result.getScanRecord();
        String name = record == null ? null : record.getDeviceName();
        fingerprint.name = name == null ? "" : name;
        // Only the first manufacturer entry is read, which in a SparseArray is the one with the
        // lowest company id; without any entry, -1 and null go to Beacon.of.
        int companyId = -1;
        byte[] data = null;
        SparseArray<byte[]> manufacturerData = record == null ? null : record.getManufacturerSpecificData();
        if (manufacturerData != null && manufacturerData.size() > 0) {
            companyId = manufacturerData.keyAt(0);
            data = manufacturerData.valueAt(0);
        }
        fingerprint.beacon = Beacon.of(fingerprint.address, companyId, data,
                record == null ? Integer.MIN_VALUE : record.getTxPowerLevel(), result.getRssi());
        // The transmit power is taken from the beacon rather than straight from the scan record.
        fingerprint.txPower = fingerprint.beacon.getTxPower();
        return fingerprint;
    }

    @Override
    public void onStart() {
        // Resetting here makes repeatCount count the rounds of each start separately.
        roundsDone = 0;
        // A timeout of 0 or less sets no timer, so the service runs until repeatCount rounds are
        // done or it is stopped.
        if (scanTimeout > 0) {
            handler.postDelayed(timeout, scanTimeout);
        }
        startRound();
    }

    @SuppressWarnings("MissingPermission")
    private void startRound() {
        BluetoothLeScanner scanner = scanner();
        // With Bluetooth off, no roundEnd is posted, so the chain of rounds ends here while the
        // service itself is not stopped.
        if (scanner == null) {
            return;
        }
        // A new map per round means each delivered set holds only the devices of that round.
        heard = new LinkedHashMap<>();
        scanner.startScan(scanCallback);
        handler.postDelayed(roundEnd, scanDuration);
    }

    @SuppressWarnings("MissingPermission")
    private void endRound() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        BleFingerprintSet set = new BleFingerprintSet();
        for (BleFingerprint fingerprint : heard.values()) {
            // A maxDistance of 0 or less keeps every device; with maxDistance 5, a device whose
            // beacon distance is 7.2 is left out.
            if (maxDistance <= 0 || fingerprint.beacon.getDistance() <= maxDistance) {
                set.add(fingerprint);
            }
        }
        // The set is delivered even when it is empty.
        deliverResult(new ServiceResult(set));
        roundsDone++;
        // With repeatCount 3, the third endRound brings roundsDone to 3 and stops the service;
        // with 0, this branch never stops it.
        if (repeatCount > 0 && roundsDone >= repeatCount) {
            stop();
        } else if (isRunning()) {
            // The interval runs from the end of a round, so with a 3000 ms scan and intervalMillis
            // 2000, rounds start 5000 ms apart.
            handler.postDelayed(roundStart, intervalMillis);
        }
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void onStop() {
        // Removing all three runnables keeps a pending round, restart or timeout from firing after
        // the stop.
        handler.removeCallbacks(roundEnd);
        handler.removeCallbacks(roundStart);
        handler.removeCallbacks(timeout);
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /** The scan's level by device address; lines that do not read are skipped. */
    public static Map<String, Integer> toSamples(CharSequence scan) {
        // The address is the second ';' field of each line, at index 1.
        return LevelDistance.samples(scan, tokens -> tokens[1].trim());
    }

    /**
     * The samples are copied, so removing weak devices leaves the caller's map unchanged.
     */
    public static int matchDistance(BleFingerprintSet fingerprints, Map<String, Integer> samples) {
        Map<String, Integer> stored = new LinkedHashMap<>();
        Map<String, Integer> heard = new LinkedHashMap<>(samples);
        for (BleFingerprint fingerprint : fingerprints) {
            // When two fingerprints share an address, the later one's level is kept.
            stored.put(fingerprint.address, fingerprint.level);
            Integer level = heard.get(fingerprint.address);
            // A device heard weaker than its minConnectable counts as unheard: with minConnectable
            // -80, a sample of -85 is removed and one of -75 is kept.
            if (level != null && level < fingerprint.minConnectable) {
                heard.remove(fingerprint.address);
            }
        }
        return LevelDistance.between(stored, heard);
    }
}
