package com.obrolio.widgets.configuration;

/**
 * A widget whose named events can be switched off and on again.
 */
public interface GnWidgetEvents {

    void setEventEnabled(String eventName);

    void setEventDisabled(String eventName);
}
