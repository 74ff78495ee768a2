package com.obrolio.widgets.configuration;

import com.obrolio.storage.GnValue;

/**
 * A widget showing a collection (list, table) that takes a changed collection value.
 */
public interface GnCollectionWidgetDataChanges {

    void updateData(GnValue data);
}
