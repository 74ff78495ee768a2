package nfc;

/**
 * How a scanned tag is acknowledged.
 */
public enum HapticMode {
    NONE, SOUND, VIBRATE
}
