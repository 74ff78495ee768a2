/*
 * Stores holiday settings as a document: the table and column that hold holidays, plus two string
 * lists, holidaysPath and path. All four are plain fields with getters and setters and no
 * defaults, so any that is unset stays null.
 */
package com.talrovik.ag.storage.api.entity;

import java.util.List;

/**
 * Holidays configuration.
 */
public class Holidays extends DbDocument {

  private String holidaysColumn;
  private List<String> holidaysPath;
  private String holidaysTable;
  private List<String> path;

  public String getHolidaysColumn() {
    return holidaysColumn;
  }

  public List<String> getHolidaysPath() {
    return holidaysPath;
  }

  public String getHolidaysTable() {
    return holidaysTable;
  }

  public List<String> getPath() {
    return path;
  }

  public void setHolidaysColumn(final String vlHolidaysColumn) {
    this.holidaysColumn = vlHolidaysColumn;
  }

  public void setHolidaysPath(final List<String> holidaysPath) {
    this.holidaysPath = holidaysPath;
  }

  public void setHolidaysTable(final String vlHolidaysTable) {
    this.holidaysTable = vlHolidaysTable;
  }

  public void setPath(final List<String> path) {
    this.path = path;
  }
}
