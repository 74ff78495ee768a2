/*
 * Wraps a device model row, reading its comment, name, type and version from fixed keys, and can
 * snapshot them with the row id into an IoTDeviceModelMemento. The memento is a plain value object
 * whose ordering, equality and hash all rest on model version and type only, so it can be sorted
 * and used as a set or map key apart from the row.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.ComparatorUtils;

/**
 * IoT Device Model
 *
 */
public class IoTDeviceModel extends DataRecord {


  public static class IoTDeviceModelMemento implements Comparable<IoTDeviceModelMemento> {
    private static final Comparator<IoTDeviceModelMemento> byModelVersion = Comparator.nullsFirst(Comparator.comparing(IoTDeviceModelMemento::getModelVersion));
    private static final Comparator<IoTDeviceModelMemento> byModelType = Comparator.nullsFirst(Comparator.comparing(IoTDeviceModelMemento::getModelType));
    /**
     * Compares by version first and uses type only to break ties, so version "1" with type "b"
     * sorts before version "2" with type "a".
     */
    static final Comparator<IoTDeviceModelMemento> chanied = ComparatorUtils.chainedComparator(byModelVersion,byModelType);

    String rowId;
    String modelName;
    String modelVersion;
    String modelType;

    /**
     * Any instance of this class or a subclass counts as equal when compareTo gives 0, so rowId
     * and modelName are ignored: mementos ("r1","A","2","x") and ("r2","B","2","x") are equal.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj == null) return false;
      if (!IoTDeviceModelMemento.class.isAssignableFrom(obj.getClass()))
        return false;
      return this.compareTo((IoTDeviceModelMemento) obj) == 0;
    }

    public String getModelName() {
      return modelName;
    }

    public String getModelType() {
      return modelType;
    }

    public String getModelVersion() {
      return modelVersion;
    }

    public String getRowId() {
      return rowId;
    }

    // equality is by model version and type, so the hash is too
    @Override
    public int hashCode() {
      return Objects.hash(modelVersion, modelType);
    }

    public void setModelName(String modelName) {
      this.modelName = modelName;
    }

    public void setModelType(String modelType) {
      this.modelType = modelType;
    }

    public void setModelVersion(String modelVersion) {
      this.modelVersion = modelVersion;
    }

    public void setRowId(String rowId) {
      this.rowId = rowId;
    }

    public String toString() {
      return "IoTDeviceModel.IoTDeviceModelMemento(rowId=" + this.getRowId() + ", modelName=" + this.getModelName() + ", modelVersion=" + this.getModelVersion() + ", modelType=" + this.getModelType() + ")";
    }

    public IoTDeviceModelMemento() {}

    public IoTDeviceModelMemento(String rowId, String modelName, String modelVersion, String modelType) {
      this.rowId = rowId;
      this.modelName = modelName;
      this.modelVersion = modelVersion;
      this.modelType = modelType;
    }

    @Override
    public int compareTo(IoTDeviceModelMemento o) {
      return chanied.compare(this,o);
    }
  }

  public IoTDeviceModel() {
    super(new HashMap<>());
  }

  public IoTDeviceModel(Map<String, Object> a_map) {
    super(a_map);
  }

  /**
   * Get Model Comment
   */
  public String getComment() {
    return super.getNullableString("model_comments");
  }

  /**
   * These getters read keys named differently from the properties they return: name from
   * model_typeAndRev, type from model_compatibleFirmware and version from model_pcbDescription.
   */
  public String getModelName() {
    return super.getNonNullableString("model_typeAndRev");
  }

  public String getModelType() {
    return super.getNonNullableString("model_compatibleFirmware");
  }

  public String getModelVersion() {
    return super.getNonNullableString("model_pcbDescription");
  }

  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  public IoTDeviceModel.IoTDeviceModelMemento memento() {
    return new IoTDeviceModelMemento(getId(), getModelName(), getModelVersion(), getModelType());
  }


}
