/*
 * Contract for value kinds that expose a name and their data type definition.
 */
package com.talrovik.inviu.ag.service.iiot;

import app.columns.definition.DataTypeDefinition;

public interface ValueTypeEnum {

  public String getName();

  public DataTypeDefinition dataType();
}
