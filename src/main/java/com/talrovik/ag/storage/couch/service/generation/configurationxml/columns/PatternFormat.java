package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A text column's pattern (a regular expression) and the i18n key of the message shown when a
 * value does not match it.
 */
@Root(strict = false)
public class PatternFormat {

    @Text(required = false)
    private String value;

    @Attribute(name = "errorMessage", required = false)
    private String errorMessage;

    public String getValue() {
        return value;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
