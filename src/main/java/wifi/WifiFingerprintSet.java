package wifi;

import java.util.ArrayList;

/** The access points of one place. */
public class WifiFingerprintSet extends ArrayList<WifiFingerprint> {
}
