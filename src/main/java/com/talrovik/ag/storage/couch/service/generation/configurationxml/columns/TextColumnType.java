/*
 * Maps a text column definition from XML and builds its settings map. Flags default to false and
 * alignment to LEFT when absent. The pattern and its error message are trimmed, and the error
 * message is resolved through the ApplicationContent passed to getSettings. Empty value lists
 * become null, unique-inside entries go to the inherited addUniqueInside, and metadata is stored
 * as the TextMetadata object itself.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class TextColumnType extends DefaultColumnType {

    @Element(name = "displaySeparateLinesWithPipe", required = false)
    protected Boolean displaySeparateLinesWithPipe;

    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;

    /**
     * Read from the XML element "len" and written back under the settings key "len"; only the Java
     * name differs.
     */
    @Element(name = "len", required = false)
    protected Integer maxLength;
    /**
     * Nested element; getSettings stores the object itself, not a string, and null when absent.
     */
    @Element(name = "metadata", required = false)
    private TextMetadata metadata;

    @Element(name = "multiline", required = false)
    protected Boolean multiline;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "pattern", required = false)
    protected PatternFormat pattern;

    @Element(name = "preset", required = false)
    private String preset;

    @Element(name = "flavour", required = false)
    private String textFlavour;

    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    @ElementList(entry = "value", name = "valuesList", required = false)
    protected List<String> valuesList;

    public TextColumnType() {
        super("text");
    }

    public HorizontalAlignment getHorizontalAlignment() {
        // A missing alignment means LEFT, so getSettings can call value() without a null check.
        return ObjectUtils.defaultIfNull(horizontalAlignment, HorizontalAlignment.LEFT);
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public TextMetadata getMetadata() {
        return metadata;
    }

    public PatternFormat getPattern() {
        return pattern;
    }

    public String getPreset() {
        return preset;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent applicationContent) {
        Map<String, Object> result = new HashMap<>();

        result.put("len", this.getMaxLength());
        result.put("multiline", this.isMultiline());
        result.put("displaySeparateLinesWithPipe", this.isDisplaySeparateLinesWithPipe());
        result.put("horizontalAlignment", this.getHorizontalAlignment().value());
        // Read once into a local so the pattern value and its error message come from the same
        // object.
        PatternFormat pattern1 = this.getPattern();
        // The pattern text is trimmed and blank becomes null: "  abc " gives "abc", and "   "
        // gives null. A missing pattern also gives null.
        result.put("pattern", pattern1 != null ? StringUtils.trimToNull(pattern1.getValue()) : null);
        // The trimmed error message is used as the lookup key in applicationContent. The lookup
        // happens only when a pattern exists and its message is non-blank; otherwise patternErrors
        // is null.
        result.put("patternErrors", pattern1 != null && StringUtils.trimToNull(pattern1.getErrorMessage()) != null
                ? applicationContent.getI18nResourceValues(StringUtils.trimToNull(pattern1.getErrorMessage())) : null);
        // Empty or null lists are written as null.
        result.put("valuesList", CollectionUtils.isNotEmpty(getValuesList()) ? getValuesList() : null);
        result.put("notEditable", this.isNotEditable());
        // Called with the map being built and the raw list, which may be null.
        addUniqueInside(result, this.getUniqueInsideList());
        result.put("preset", this.getPreset());
        result.put("textFlavour", this.getTextFlavour());
        result.put("metadata", this.getMetadata());

        return result;
    }

    public String getTextFlavour() {
        return textFlavour;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public List<String> getValuesList() {
        return valuesList;
    }

    public boolean isDisplaySeparateLinesWithPipe() {
        // Null (element absent) counts as false, as do multiline and notEditable below.
        return Boolean.TRUE.equals(displaySeparateLinesWithPipe);
    }

    public boolean isMultiline() {
        return Boolean.TRUE.equals(multiline);
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setDisplaySeparateLinesWithPipe(boolean displaySeparateLinesWithPipe) {
        this.displaySeparateLinesWithPipe = displaySeparateLinesWithPipe;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public void setMetadata(TextMetadata metadata) {
        this.metadata = metadata;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public void setPattern(PatternFormat pattern) {
        this.pattern = pattern;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    public void setTextFlavour(String textFlavour) {
        this.textFlavour = textFlavour;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

    public void setValuesList(List<String> valuesList) {
        this.valuesList = valuesList;
    }
}
