package record;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A URI record: the first payload byte abbreviates the URI's beginning (NFC Forum URI record
 * type definition), the rest is the URI's remainder.
 */
public class UriRecord extends ParsedRecord {

    public static final Map<Byte, String> PREFIX_MAP;

    static {
        String[] prefixes = {"", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
                "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://", "ftp://",
                "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:", "sips:", "tftp:",
                "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://", "file://", "urn:epc:id:",
                "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:", "urn:nfc:"};
        Map<Byte, String> map = new HashMap<>();
        for (int i = 0; i < prefixes.length; i++) {
            map.put((byte) i, prefixes[i]);
        }
        PREFIX_MAP = Collections.unmodifiableMap(map);
    }

    public UriRecord(String uri) {
        super(uri);
    }
}
