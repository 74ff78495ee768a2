package com.talrovik.ag.storage.couch.service.generation.converters;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads and writes an element's text as a date in one fixed pattern, in the JVM's default zone
 * (the column types move the fields to UTC afterwards). Empty text reads as null.
 */
abstract class PatternDateConverter implements Converter<Date> {

    private final String pattern;

    PatternDateConverter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public Date read(InputNode node) throws Exception {
        String text = node.getValue();
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    @Override
    public void write(OutputNode node, Date value) throws Exception {
        node.setValue(value == null ? null : new SimpleDateFormat(pattern).format(value));
    }
}
