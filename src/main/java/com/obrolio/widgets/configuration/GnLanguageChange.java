package com.obrolio.widgets.configuration;

/**
 * A widget that translates its own texts again when the app language changes.
 */
public interface GnLanguageChange {

    void onLanguageChange();
}
