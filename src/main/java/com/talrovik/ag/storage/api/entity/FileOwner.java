/*
 * Points a file at the entry it belongs to by application, table, row and column field, and
 * FileContainer holds one as its fileOwner. Values come only from the four-argument constructor or
 * the setters, with no checks, so any of them may be null.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Class which contains references to the entry a file is connected to.
 */
public class FileOwner extends DbDocument {
  /**
   * These constants equal the JSON names on tableId and appId below, so keep them in step if
   * either field is renamed.
   */
  public static final String APP_ID = "appId";
  public static final String TABLE_ID = "tableId";

  /**
   * Referenced column field.
   */
  private String columnField;

  /**
   * Referenced entry id.
   */
  private String rowId;

  /**
   * Referenced table id.
   */
  @JsonProperty(TABLE_ID)
  private String tableId;

  /**
   * Referenced application id.
   */
  @JsonProperty(APP_ID)
  private String appId;

  public FileOwner() {
    super();
  }

  public FileOwner(final String vlColumnField, final String rowId, final String tableId, final String appId) {
    this.columnField = vlColumnField;
    this.rowId = rowId;
    this.tableId = tableId;
    this.appId = appId;
  }

  public String getAppId() {
    return appId;
  }

  public String getColumnField() {
    return columnField;
  }

  public String getRowId() {
    return rowId;
  }

  public String getTableId() {
    return tableId;
  }

  public void setAppId(final String appId) {
    this.appId = appId;
  }

  public void setColumnField(final String vlColumnField) {
    this.columnField = vlColumnField;
  }

  public void setRowId(final String vlEntryId) {
    this.rowId = vlEntryId;
  }

  public void setTableId(final String tableId) {
    this.tableId = tableId;
  }

  @Override
  public String toString() {
    // Lists all four references in field order.
    return "FileOwner{"
            + "columnField='"
            + columnField + '\''
            + ", rowId='"
            + rowId + '\''
            + ", tableId='"
            + tableId + '\''
            + ", appId='"
            + appId + '\''
            + '}';
  }
}
