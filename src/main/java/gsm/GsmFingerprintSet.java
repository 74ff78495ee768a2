package gsm;

import java.util.ArrayList;

/** The cells of one place. */
public class GsmFingerprintSet extends ArrayList<GsmFingerprint> {
}
