package com.obrolio.widgets.configuration;

import com.obrolio.storage.GnValue;

/**
 * A widget with a selected item whose item-select event can be held back while it is set in code.
 */
public interface GnSelectionWidget {

    boolean setSelectedItem(int position);

    boolean setSelectedItem(GnValue value);

    boolean isDisableItemSelectEventState();

    void setDisableItemSelectEventState(boolean state);
}
