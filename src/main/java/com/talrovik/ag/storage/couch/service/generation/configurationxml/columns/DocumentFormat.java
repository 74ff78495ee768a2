package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import java.util.Collections;
import java.util.List;

import enums.EnumValue;
import enums.EnumValues;

/**
 * Enumeration of values, merging file format and MIME type in one.
 * 
 */
public enum DocumentFormat implements EnumValue
{
    /**
     * Each constant pairs the MIME type stored in the database with one file extension.
     * Declaration order decides how DocumentColumnType orders stored formats, so reordering
     * changes that output.
     */
    PDF("application/pdf", Collections.singletonList("pdf")),
    XLS("application/vnd.ms-excel", Collections.singletonList("xls")),
    CSV("text/csv", Collections.singletonList("csv")),
    DOC("application/msword", Collections.singletonList("doc")),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Collections.singletonList("xlsx")),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", Collections.singletonList("docx")),
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", Collections.singletonList("pptx")),
    PPT("application/vnd.ms-powerpoint", Collections.singletonList("ppt")),
    XML("text/xml", Collections.singletonList("xml")),
    EML("message/rfc822", Collections.singletonList("eml")),
    BZ("application/x-bzip", Collections.singletonList("bz")),
    BZ2("application/x-bzip2", Collections.singletonList("bz2")),
    GZ("application/x-gzip", Collections.singletonList("gz")),
    ZIP("application/zip", Collections.singletonList("zip")),
    TXT("text/plain", Collections.singletonList("txt")),
    JSON("text/json", Collections.singletonList("json"));

    /** MIME type value */
    private final String value;

    /** base file name extensions */
    private List<String> extensions;

    /**
     * Constructs enumeration element and initialize fields with specified values.
     * 
     * @param value
     *            MIME type value
     */
    DocumentFormat(String value, List<String> extensions)
    {
        this.value = value;
        // Every list passed here comes from Collections.singletonList, so it is immutable.
        this.extensions = extensions;
    }

    /**
     * Converts value to instance of enumeration.
     * 
     * @param value
     *            MIME type value
     * @return matching instance of enumeration
     */
    public static DocumentFormat fromValue(String value)
    {
        // Looks up by MIME value, so stored values must match the strings above exactly, not the
        // constant names.
        return EnumValues.find(DocumentFormat.class, value, true);
    }

    public List<String> extensions()
    {
        // This returns the shared immutable list, so callers cannot add to it.
        return extensions;
    }

    /** {@inheritDoc} */
    @Override
    public String value()
    {
        return value;
    }
}
