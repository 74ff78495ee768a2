package app.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NdefFormatable;

import nfc.ReadResult;

/**
 * Text for tags that carry no NDEF data yet: the text as one NDEF text record, and the formatting
 * of a blank tag with it.
 */
public final class IntentTextExtractor {

    private IntentTextExtractor() {
    }

    /** One NDEF text record holding text. */
    public static NdefMessage createNdefMessage(String text) {
        return new NdefMessage(NdefRecord.createTextRecord(null, text));
    }

    /** The bytes of the NDEF message holding text. */
    public static byte[] encode(String text) {
        return createNdefMessage(text).toByteArray();
    }

    /** Formats the intent's tag with the NDEF message in bytes. */
    public static ReadResult write(byte[] message, Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NdefFormatable formatable = tag == null ? null : NdefFormatable.get(tag);
        if (formatable == null) {
            return ReadResult.NOT_NDEF;
        }
        try {
            formatable.connect();
            formatable.format(new NdefMessage(message));
            return ReadResult.SUCCESS;
        } catch (Exception e) {
            return ReadResult.WRITE_FAILED;
        } finally {
            try {
                formatable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
