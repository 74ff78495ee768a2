package com.obrolio.widgets.configuration;

/**
 * A widget that lays itself out again when the screen orientation changes.
 */
public interface GnWidgetOrientationChange {

    void onOrientationChange();
}
