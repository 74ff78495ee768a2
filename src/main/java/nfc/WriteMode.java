package nfc;

/**
 * Whether a tag's busy mark is set or removed.
 */
public enum WriteMode {
    SET, REMOVE
}
