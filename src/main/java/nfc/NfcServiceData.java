package nfc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a scanned tag gave: its id, its embedded text (content) and, by section, the technical data
 * read from it (tech list, NDEF and memory facts, dumps).
 */
public class NfcServiceData {

    private String tagId;
    private String content;
    private String[] techList;
    private final Map<String, Map<String, String>> data = new LinkedHashMap<>();

    public NfcServiceData(String tagId, String content) {
        this.tagId = tagId;
        this.content = content;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** The text embedded in the tag. */
    public String getPayload() {
        return content;
    }

    public String getEmbeddedValue() {
        return content;
    }

    /** The value a tag stands for where no embedded text is asked for: its id. */
    public String getValueText() {
        return tagId;
    }

    public String[] getTechList() {
        return techList;
    }

    public void setTechList(String[] techList) {
        this.techList = techList;
    }

    public void put(String section, String key, String value) {
        Map<String, String> entries = data.get(section);
        if (entries == null) {
            entries = new LinkedHashMap<>();
            data.put(section, entries);
        }
        entries.put(key, value);
    }

    /** The value stored under key in section, or null. */
    public String get(String section, String key) {
        Map<String, String> entries = data.get(section);
        return entries == null ? null : entries.get(key);
    }

    /** The technical data by section. */
    public Map<String, Map<String, String>> getData() {
        return data;
    }
}
