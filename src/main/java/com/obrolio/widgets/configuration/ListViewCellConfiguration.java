package com.obrolio.widgets.configuration;

/**
 * A cell of a list view's header or row, known by its column id.
 */
public interface ListViewCellConfiguration {

    <T> void setData(T data);

    <T> T getData();

    void clearData();

    String getStringId();
}
