package nfc;

/**
 * The outcome of reading or writing a tag; its value is what a variable receives.
 */
public enum ReadResult {
    SUCCESS(0), READ_FAILED(1), WRITE_FAILED(2), NOT_NDEF(3), READ_ONLY(4), TOO_LARGE(5);

    private final int value;

    ReadResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
