/*
 * Models a column that holds a list of text values, read by Simple XML, and exports its limits,
 * display flags, alignment, pattern and pattern error texts through getSettings. Missing booleans
 * read as false, and a missing alignment reads as LEFT. The pattern and its error message are
 * trimmed, and the error message is used as an i18n resource id looked up through
 * ApplicationContent.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * List of text column type.
 */
@Root(strict = false)
public class ListOfTextColumnType extends DefaultColumnType {

    @Element(required = false, name = "displaySeparateLinesWithPipe")
    protected Boolean displaySeparateLinesWithPipe;

    /**
     * May stay null when the element is absent; only the getter supplies the LEFT default.
     */
    @Element(required = false, name = "horizontalAlignment")
    protected HorizontalAlignment horizontalAlignment;

    @Element(required = false, name = "maxItems")
    protected Integer maxItems;

    /**
     * The XML element is "len" while the field is maxLength; getSettings writes it back under
     * "len".
     */
    @Element(required = false, name = "len")
    protected Integer maxLength;

    @Element(required = false, name = "multiline")
    protected Boolean multiline;

    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    @Element(required = false, name = "pattern")
    protected PatternFormat pattern;

    public ListOfTextColumnType() {
        super("listOfText");
    }

    /**
     * @return the horizontalAlignment
     */
    public HorizontalAlignment getHorizontalAlignment() {
        // Falls back to LEFT whenever the field is null, including after
        // setHorizontalAlignment(null), so getSettings can call value() without a null check.
        return ObjectUtils.defaultIfNull(this.horizontalAlignment, HorizontalAlignment.LEFT);
    }

    /**
     * @return the maxItems
     */
    public Integer getMaxItems() {
        return this.maxItems;
    }

    /**
     * @return the maxLength
     */
    public Integer getMaxLength() {
        return this.maxLength;
    }

    /**
     * @return the pattern
     */
    public PatternFormat getPattern() {
        return this.pattern;
    }

    @Override
    protected Map<String, Object> getSettings(final ApplicationContent applicationContent) {
        final Map<String, Object> settings = new HashMap<>();

        settings.put("maxItems", getMaxItems());
        settings.put("len", getMaxLength());
        settings.put("multiline", isMultiline());
        settings.put("displaySeparateLinesWithPipe", isDisplaySeparateLinesWithPipe());
        // Exports the enum's string form, for example "left" for LEFT, not the constant name.
        settings.put("horizontalAlignment", getHorizontalAlignment().value());

        final PatternFormat pattern = getPattern();
        // trimToNull turns a pattern value that is empty or only whitespace into null, so such a
        // pattern counts as no pattern.
        settings.put("pattern", (pattern != null ? StringUtils.trimToNull(pattern.getValue()) : null));
        // Error texts are looked up only when a pattern exists and its trimmed error message is
        // non-empty. The trimmed id is used for the lookup, so an error message of " err.x " is
        // looked up as "err.x". Otherwise the key holds null.
        settings.put(
                "patternErrors",
                ((pattern != null && StringUtils.trimToNull(pattern.getErrorMessage()) != null) ? applicationContent
                        .getI18nResourceValues(StringUtils.trimToNull(pattern.getErrorMessage())) : null));

        settings.put("notEditable", isNotEditable());

        return settings;
    }

    /**
     * @return the displaySeparateLinesWithPipe
     */
    public boolean isDisplaySeparateLinesWithPipe() {
        return Boolean.TRUE.equals(this.displaySeparateLinesWithPipe);
    }

    /**
     * @return multiline
     */
    public boolean isMultiline() {
        return Boolean.TRUE.equals(this.multiline);
    }

    /**
     * @return notEditable.
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(this.notEditable);
    }

    /**
     * @param horizontalAlignment
     *            the horizontalAlignment to set
     */
    public void setHorizontalAlignment(final HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * @param maxItems
     *            the maxItems to set
     */
    public void setMaxItems(final Integer maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * @param maxLength
     *            the maxLength to set
     */
    public void setMaxLength(final Integer maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * @param multiline
     *            the multiline to set
     */
    public void setMultiline(final boolean multiline) {
        this.multiline = multiline;
    }

    /**
     * @param notEditable
     *            the notEditable to set
     */
    public void setNotEditable(final boolean notEditable) {
        this.notEditable = notEditable;
    }

    /**
     * @param pattern
     *            the pattern to set
     */
    public void setPattern(final PatternFormat pattern) {
        this.pattern = pattern;
    }

    /**
     * @param displaySeparateLinesWithPipe
     *            the displaySeparateLinesWithPipe to set
     */
    public void setdisplaySeparateLinesWithPipe(final boolean displaySeparateLinesWithPipe) {
        // Takes a primitive, so the stored flag is never null after this call.
        this.displaySeparateLinesWithPipe = displaySeparateLinesWithPipe;
    }
}
