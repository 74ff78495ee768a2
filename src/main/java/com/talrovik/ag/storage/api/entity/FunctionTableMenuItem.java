/*
 * Table menu item that adds a function name and a plugin id to what TableMenuItem holds, each a
 * plain string with a getter and a setter.
 */
package com.talrovik.ag.storage.api.entity;

public class FunctionTableMenuItem extends TableMenuItem {

  private String function;
  private String pluginId;

  public String getFunction() {
    return this.function;
  }

  public String getPluginId() {
    return this.pluginId;
  }

  public void setFunction(final String vlFunction) {
    this.function = vlFunction;
  }

  public void setPluginId(final String vlPluginId) {
    this.pluginId = vlPluginId;

  }
}
