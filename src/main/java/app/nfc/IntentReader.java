package app.nfc;

import android.content.Intent;

/**
 * The content an NFC intent carries itself, outside the tag's records: its data URI.
 */
final class IntentReader {

    private IntentReader() {
    }

    /** The intent's data URI, or null when it has none. */
    static String readContent(Intent intent) {
        return intent == null ? null : intent.getDataString();
    }
}
