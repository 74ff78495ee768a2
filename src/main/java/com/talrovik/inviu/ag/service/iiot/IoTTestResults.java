/*
 * Wraps a key/value record of device test results and answers the DeviceTestResults getters, each
 * reading one fixed key. Values are written only by private setters, which the copy constructors
 * call to fill a fresh HashMap from any DeviceTestResults. The three-argument constructor copies
 * first and then replaces the pcb type and mass production batch entries with id/value pointers
 * built from Option objects. The serial number is stored as a value-param map under "DSN", not as
 * a plain string.
 */
package com.talrovik.inviu.ag.service.iiot;

import app.columns.ColumnDefinitions;
import app.option.Option;
import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IoTTestResults extends DataRecord implements DeviceTestResults {
    
    private void setDeviceId(String deviceId) {
        this.nonNullPut("testResults_deviceId", deviceId);
    }
    
    private void setDeviceSerial(String deviceSerial) {
        // The serial is wrapped by ColumnDefinitions.valueParam, and getDeviceSerial reads it back
        // from that map's "value" entry, so the two must keep the same layout.
        this.nonNullPut("DSN", ColumnDefinitions.valueParam(deviceSerial));
    }

    private void setEid(String eid) {
        this.nonNullPut("testResults_eid", eid);
    }

    private void setIccid(String iccid) {
        this.nonNullPut("testResults_iccid", iccid);
    }

    private void setImei(String imei) {
        this.nonNullPut("testResults_imei", imei);
    }

    private void setJigTimeStamp(long jigTimeStamp) {
        this.nonNullPut("testResults_jigTimeStamp", jigTimeStamp);
    }

    private void setMassProdBatch(String massProdBatch) {
        this.nonNullPut("testResults_massProdBatch", massProdBatch);
    }

    private void setMassProdBatchPointer(Option o) {
        // Writes the same key as setMassProdBatch, so whichever setter runs last decides whether
        // the entry holds a string or a pointer.
        this.nonNullPut("testResults_massProdBatch", ColumnDefinitions.idValueParam(o.getId(), o.getValue()));
    }

    private void setPcbType(String pcbType) {
        this.nonNullPut("testResults_pcbType", pcbType);
    }

    private void setPcbTypePointer(Option pcbType) {
        // Shares the "testResults_pcbType" key with setPcbType in the same way; the later call
        // replaces the earlier one.
        this.nonNullPut("testResults_pcbType", ColumnDefinitions.idValueParam(pcbType.getId(), pcbType.getValue()));
    }

    private void setServerTimeStamp(long serverTimeStamp) {
        this.nonNullPut("testResults_serverTimeStamp", serverTimeStamp);
    }

    private void setSimProviderName(String simProviderName) {
        this.nonNullPut("testResults_simProviderName", simProviderName);
    }

    private void setSource(String source) {
        this.nonNullPut("testResults_source", source);
    }

    public List<Map<String, Object>> getAttachment() {
        // Reads attachments from "testResults_binary", a key that no setter or constructor here
        // writes.
        return super.getAttachment("testResults_binary");
    }

    @Override
    public String getDeviceId() {
        return super.getNonNullableString("testResults_deviceId");
    }

    @Override
    public String getDeviceSerial() {
        // Expects the map layout written by setDeviceSerial; the cast assumes the "value" entry is
        // a String.
        return (String) super.getAsMap("DSN").get("value");
    }

    @Override
    public String getEid() {
        return super.getNullableString("testResults_eid");
    }

    @Override
    public String getIccid() {
        return super.getNullableString("testResults_iccid");
    }

    @Override
    public String getImei() {
        return super.getNullableString("testResults_imei");
    }

    @Override
    public long getJigTimeStamp() {
        return super.getAsLong("testResults_jigTimeStamp");
    }

    @Override
    public String getMassProdBatch() {
        // Returns null when nothing is stored; a pointer gives only its value, without its id, and
        // a plain string (as the copy constructor stores it) is returned as is.
        return getRow().get("testResults_massProdBatch") == null ? null : super.getAsString("testResults_massProdBatch");
    }

    public Option getMassProdBatchPointer() {
        // The key holds a pointer only when it was written by setMassProdBatchPointer or loaded
        // that way; after the one-argument copy constructor it holds a plain string.
        return new Option(super.getPointer("testResults_massProdBatch"));
    }

    @Override
    public String getPcbType() {
        // Returns null when nothing is stored; a pointer gives only its value, without its id, and
        // a plain string (as the copy constructor stores it) is returned as is.
        return getRow().get("testResults_pcbType") == null ? null : super.getAsString("testResults_pcbType");
    }

    public Option getPcbTypePointer() {
        // As with the batch pointer, this key holds a pointer only after setPcbTypePointer or a
        // record loaded in that form.
        return new Option(super.getPointer("testResults_pcbType"));
    }

    @Override
    public long getServerTimeStamp() {
        return super.getAsLong("testResults_serverTimeStamp");
    }

    @Override
    public String getSimProviderName() {
        return super.getNullableString("testResults_simProviderName");
    }

    @Override
    public String getSource() {
        return super.getNonNullableString("testResults_source");
    }

    
    /**
     * copy constructor:
     * <br>does not copy the attachment to the new entity.
     */
    public IoTTestResults(DeviceTestResults model) {
        // Starts from a new empty HashMap, so the copy gets its own record rather than the
        // model's.
        this(new  HashMap<String, Object>());
    
            this.setDeviceId(model.getDeviceId());
            this.setDeviceSerial(model.getDeviceSerial());
            this.setSource(model.getSource());
            this.setMassProdBatch(model.getMassProdBatch());
            this.setPcbType(model.getPcbType());
            // The two timestamps are primitive longs, so these calls always pass a value, unlike
            // the String fields, which may be null.
            this.setJigTimeStamp(model.getJigTimeStamp());
            this.setServerTimeStamp(model.getServerTimeStamp());
            this.setImei(model.getImei());
            this.setIccid(model.getIccid());
            this.setSimProviderName(model.getSimProviderName());
            this.setEid(model.getEid());
    }


    /**
     * Copies {@code model} and stores the given pcb type and mass production batch as pointers.
     */
    public IoTTestResults(DeviceTestResults model, Option pcbType, Option massProdBatch) {
        // Order matters: the copy first stores plain strings under the pcb type and batch keys,
        // and the pointer setters below then overwrite them.
        this(model);
        this.setMassProdBatchPointer(massProdBatch);
        this.setPcbTypePointer(pcbType);
    }

    public IoTTestResults(Map<String, Object> record) {
        super(record);
    }

}
