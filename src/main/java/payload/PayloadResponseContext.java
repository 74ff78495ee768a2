package payload;

/**
 * Outcome reported to a device in the "errorCode" of its payload response, and stored by name as
 * the device's last error.
 */
public enum PayloadResponseContext {
    OK,
    BLOCKED
}
