package com.obrolio.widgets.configuration;

/**
 * A widget that can be put back to its initial state.
 */
public interface GnResetWidget {

    void resetWidget();
}
