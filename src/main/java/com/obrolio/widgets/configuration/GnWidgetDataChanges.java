package com.obrolio.widgets.configuration;

import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

/**
 * A widget that shows a value and gives it back: actions, backup and validators read and write
 * widgets through it.
 */
public interface GnWidgetDataChanges {

    boolean addData(GnValue value);

    DataType getDataType();

    boolean setData(GnValue value);

    GnValue getData();
}
