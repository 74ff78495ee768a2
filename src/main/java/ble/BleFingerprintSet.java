package ble;

import java.util.ArrayList;

/** The BLE devices of one place. */
public class BleFingerprintSet extends ArrayList<BleFingerprint> {
}
