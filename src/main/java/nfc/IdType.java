package nfc;

/**
 * What a tag gives a widget: its id, or the text embedded in it.
 */
public enum IdType {
    TAGID, EMBEDDED
}
