package com.obrolio.widgets.configuration;

/**
 * A widget that disables and enables itself (LayoutUtils.disableViews/restoreViews).
 */
public interface GnWidgetUIChanges {

    void disableWidget();

    void enableWidget();
}
