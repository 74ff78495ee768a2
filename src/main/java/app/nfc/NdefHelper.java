/*
 * Reads and writes the NDEF message on the tag that an NFC intent carries. Each helper takes the
 * tag from the intent extras, connects for one read or one write, and closes it again. So
 * writeBusyMark and writeText read the tag first, then connect a second time to write. Both
 * rebuild the whole message, because a write replaces every record. Reads report failure as null
 * or false; writes report it as a ReadResult.
 */
package app.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nfc.ReadResult;
import nfc.WriteMode;

/**
 * NDEF access to the tag of an NFC intent: its text (the first text record), writing text, and the
 * busy mark, an external record that tells other readers the tag is in use.
 */
public final class NdefHelper {

    /**
     * Joined with BUSY_TYPE as "domain:type", this is the external record type that isBusyRecord
     * compares byte for byte, so changing either one stops old marks from being recognized.
     */
    static final String BUSY_DOMAIN = "obrolio.com";
    static final String BUSY_TYPE = "busy";

    private NdefHelper() {
    }

    private static Tag tag(Intent intent) {
        return intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    }

    /** Whether the intent's tag holds NDEF data. */
    public static boolean isNdef(Intent intent) throws IOException {
        Tag tag = tag(intent);
        return tag != null && Ndef.get(tag) != null;
    }

    private static NdefMessage readMessage(Intent intent) throws IOException {
        Tag tag = tag(intent);
        Ndef ndef = tag == null ? null : Ndef.get(tag);
        // This is null both when there is no tag and when the tag lacks NDEF; records() then
        // treats the tag as empty, not as unreadable.
        if (ndef == null) {
            return null;
        }
        try {
            ndef.connect();
            return ndef.getNdefMessage();
        } catch (Exception e) {
            // Wrapping every failure as an IOException lets records() return null, its signal that
            // the tag could not be read.
            throw new IOException(e);
        } finally {
            ndef.close();
        }
    }

    private static ReadResult writeMessage(Intent intent, NdefMessage message) {
        Tag tag = tag(intent);
        Ndef ndef = tag == null ? null : Ndef.get(tag);
        if (ndef == null) {
            return ReadResult.NOT_NDEF;
        }
        try {
            ndef.connect();
            // The read-only check runs before the size check, so a locked tag reports READ_ONLY
            // even when the message is also too large.
            if (!ndef.isWritable()) {
                return ReadResult.READ_ONLY;
            }
            if (message.getByteArrayLength() > ndef.getMaxSize()) {
                return ReadResult.TOO_LARGE;
            }
            ndef.writeNdefMessage(message);
            return ReadResult.SUCCESS;
        } catch (Exception e) {
            // This also covers a failed connect and any exception from writeNdefMessage.
            return ReadResult.WRITE_FAILED;
        } finally {
            try {
                ndef.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static boolean isBusyRecord(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE
                && Arrays.equals(record.getType(), (BUSY_DOMAIN + ":" + BUSY_TYPE).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Null means the read failed; an empty list means the tag was read but holds no message.
     */
    private static List<NdefRecord> records(Intent intent) {
        List<NdefRecord> records = new ArrayList<>();
        try {
            NdefMessage message = readMessage(intent);
            if (message != null) {
                records.addAll(Arrays.asList(message.getRecords()));
            }
        } catch (IOException e) {
            return null;
        }
        return records;
    }

    public static boolean hasBusyMark(Intent intent) {
        List<NdefRecord> records = records(intent);
        if (records == null) {
            return false;
        }
        for (NdefRecord record : records) {
            if (isBusyRecord(record)) {
                return true;
            }
        }
        return false;
    }

    /** Adds (SET) or drops (REMOVE) the busy mark, keeping the tag's other records. */
    public static ReadResult writeBusyMark(Intent intent, WriteMode mode) {
        List<NdefRecord> existing = records(intent);
        // A failed read stops the write, so records that could not be read are never replaced by
        // the mark alone.
        if (existing == null) {
            return ReadResult.WRITE_FAILED;
        }
        // Every busy record is dropped first. SET then leaves exactly one mark even if the tag
        // held duplicates, and REMOVE drops them all.
        List<NdefRecord> kept = new ArrayList<>();
        for (NdefRecord record : existing) {
            if (!isBusyRecord(record)) {
                kept.add(record);
            }
        }
        if (mode == WriteMode.SET) {
            kept.add(NdefRecord.createExternal(BUSY_DOMAIN, BUSY_TYPE, new byte[0]));
        }
        if (kept.isEmpty()) {
            // An NdefMessage needs at least one record, so removing the only mark writes a single
            // empty record.
            kept.add(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null));
        }
        return writeMessage(intent, new NdefMessage(kept.toArray(new NdefRecord[0])));
    }

    /** The text of the tag's first text record, or null when it has none. */
    public static String readText(Intent intent) throws IOException {
        NdefMessage message = readMessage(intent);
        if (message == null) {
            return null;
        }
        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                byte[] payload = record.getPayload();
                // In the status byte, the low six bits give the language code length and the top
                // bit selects UTF-16. For example, 0x02 followed by "en" means the text starts at
                // byte 3 and is UTF-8.
                int languageLength = payload[0] & 0x3F;
                boolean utf16 = (payload[0] & 0x80) != 0;
                return new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
                        utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Writes text as the tag's text record, keeping a busy mark it has. */
    public static ReadResult writeText(Intent intent, String text) {
        // The text record is written first. Every other record, except a busy mark, is dropped.
        List<NdefRecord> records = new ArrayList<>();
        records.add(NdefRecord.createTextRecord(null, text));
        // This reads the tag before the write. If that read fails, the mark is treated as absent
        // and is lost.
        if (hasBusyMark(intent)) {
            records.add(NdefRecord.createExternal(BUSY_DOMAIN, BUSY_TYPE, new byte[0]));
        }
        return writeMessage(intent, new NdefMessage(records.toArray(new NdefRecord[0])));
    }
}
