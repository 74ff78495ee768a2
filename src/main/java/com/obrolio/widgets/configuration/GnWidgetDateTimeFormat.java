package com.obrolio.widgets.configuration;

/**
 * A widget showing a time whose display pattern can be changed.
 */
public interface GnWidgetDateTimeFormat {

    void setDateTimeFormat(String format);
}
