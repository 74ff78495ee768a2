/*
 * Calls TagReader.readTag with an NDEF-discovered action, an NDEF message and an intent carrying
 * the tag's id bytes. It checks the joined record content and the hexadecimal tag id, with and
 * without skipping the content.
 */
package app.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nfc.NfcServiceData;

@RunWith(RobolectricTestRunner.class)
public class TagReaderTest {

    private static Intent tagIntent() {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // The bytes 0x04, 0xA2 and 0x1F are formatted as uppercase hex with no separators, giving
        // "04A21F".
        intent.putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x04, (byte) 0xA2, 0x1F});
        return intent;
    }

    @Test
    public void readTagJoinsTheRecordsTextsAndFormatsTheId() {
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "Gate 7"),
                NdefRecord.createUri("https://example.org/door"));

        // The last argument false asks for the records to be read. The second argument is left
        // null.
        NfcServiceData data = TagReader.readTag(NfcAdapter.ACTION_NDEF_DISCOVERED, null,
                new Parcelable[] {message}, tagIntent(), false);

        // The text record gives its text and the URI record gives its URI, joined in message order
        // with ", ".
        assertEquals("Gate 7, https://example.org/door", data.getContent());
        assertEquals("04A21F", data.getTagId());
    }

    @Test
    public void skipReadLeavesTheContentToBeReadLater() {
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "Gate 7"));

        // With skipRead set to true, no content is read and it stays null, but the id is still
        // formatted.
        NfcServiceData data = TagReader.readTag(NfcAdapter.ACTION_NDEF_DISCOVERED, null,
                new Parcelable[] {message}, tagIntent(), true);

        assertNull(data.getContent());
        assertEquals("04A21F", data.getTagId());
    }
}
