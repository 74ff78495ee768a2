package com.obrolio.widgets.configuration;

import com.obrolio.entities.DropdownData;

import java.util.List;

/**
 * The adapter of a drop-down widget, giving back the items it shows.
 */
public interface IDropDownAdapter {

    List<DropdownData> getData();
}
