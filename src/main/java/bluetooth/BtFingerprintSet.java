package bluetooth;

import java.util.ArrayList;

/** The Bluetooth devices of one place. */
public class BtFingerprintSet extends ArrayList<BtFingerprint> {
}
