/*
 * Jackson bean listing the columns shown in a map marker's pop-up. Because of NON_NULL, a null
 * column list is left out of the written JSON rather than written as null.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The columns shown in a map marker's pop-up.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MapPopup {

    private List<MapPopupColumn> columns;

    public List<MapPopupColumn> getColumns() {
        return columns;
    }

    public void setColumns(final List<MapPopupColumn> columns) {
        this.columns = columns;
    }
}
