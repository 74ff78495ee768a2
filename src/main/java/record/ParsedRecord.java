package record;

/**
 * An NDEF record read as text: a text record's text, a URI record's URI, or "" for records
 * without either.
 */
public class ParsedRecord {

    private final String content;

    public ParsedRecord(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
