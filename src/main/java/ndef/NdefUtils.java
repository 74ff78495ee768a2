package ndef;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import record.ParsedRecord;
import record.UriRecord;
import util.HexUtil;

/**
 * Reading NDEF messages from tags, their records as text, and tag ids as text.
 */
public final class NdefUtils {

    private NdefUtils() {
    }

    /** The NDEF message stored on tag; the tag is closed again afterwards. */
    public static NdefMessage readMessage(Tag tag) throws IOException, FormatException {
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            throw new IOException("tag holds no NDEF data");
        }
        try {
            ndef.connect();
            return ndef.getNdefMessage();
        } finally {
            ndef.close();
        }
    }

    public static List<ParsedRecord> parseMessage(NdefMessage message) {
        return parseRecords(message == null ? new NdefRecord[0] : message.getRecords());
    }

    /** Each record as text: text records give their text, URI records their URI, others "". */
    public static List<ParsedRecord> parseRecords(NdefRecord[] records) {
        List<ParsedRecord> parsed = new ArrayList<>();
        for (NdefRecord record : records) {
            byte[] payload = record.getPayload();
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
                    && payload != null && payload.length > 0) {
                int languageLength = payload[0] & 0x3F;
                boolean utf16 = (payload[0] & 0x80) != 0;
                parsed.add(new ParsedRecord(new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
                        utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8)));
            } else if (record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI
                    || (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI))) {
                android.net.Uri uri = record.toUri();
                parsed.add(new UriRecord(uri == null ? "" : uri.toString()));
            } else {
                parsed.add(new ParsedRecord(""));
            }
        }
        return parsed;
    }

    /** The id bytes as the reader delivers them, as hexadecimal text. */
    public static String formatRfid(byte[] id) {
        return HexUtil.toHex(id);
    }

    /** A vicinity tag's id, which readers deliver lowest byte first, written highest byte first. */
    public static String formatTagId(byte[] id) {
        byte[] reversed = new byte[id.length];
        for (int i = 0; i < id.length; i++) {
            reversed[i] = id[id.length - 1 - i];
        }
        return HexUtil.toHex(reversed);
    }
}
