package ble;

/**
 * One BLE device of a fingerprint: its address, name, signal level (dBm) and the weakest level at
 * which it counts as in range; from a scan also its transmit power and the advertisement read as a
 * beacon.
 */
public class BleFingerprint {
    public String address;
    public String name;
    public int level;
    public int minConnectable;
    public int txPower;
    public Beacon beacon;
}
