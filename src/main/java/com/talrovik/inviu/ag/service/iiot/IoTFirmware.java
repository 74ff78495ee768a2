/*
 * Wraps a firmware row under fixed firmware_ keys and exposes it through the Firmware interface.
 * Two constructors copy an existing Firmware and a device-type Option into a new row; the
 * three-argument one also stores a compatible configuration schema. The row constructor wraps data
 * that already exists, and getAttachment reads the binary from the firmware_binary attachments.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import app.option.Option;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IoTFirmware extends DataRecord implements Firmware {

    public IoTFirmware(final Firmware firmware, final Option deviceType) {
        this(new HashMap<>());

        setCodename(firmware.getCodename());
        setType(deviceType.getData());
        // The firmware's release time is stored as its version; getTimeOfRelease reads it back
        // from the same key.
        setVersion(firmware.getTimeOfRelease());
        setReleaseNote(firmware.getReleaseNote());
        setComments(firmware.getComments());


    }

    public IoTFirmware(final Firmware firmware, final Option deviceType, final Option compatibleCfgFileSchema) {
        this(firmware, deviceType);
        // Runs the two-argument constructor first, then adds the schema's data map.
        setCompatibleCfgSchema(compatibleCfgFileSchema.getData());

    }

    public IoTFirmware(final Map<String, Object> row) {
        super(row);
    }

    private void setCodename(final String codename) {
        super.nonNullPut("firmware_codename", codename);
    }

    private void setComments(final String comments) {
        super.nonNullPut("firmware_comments", comments);
    }

    private void setCompatibleCfgSchema(final Map<String, Object> compatibleCfgSchema) {
        super.nonNullPut("firmware_cfg_file_schema", compatibleCfgSchema);
    }

    private void setReleaseNote(final String releaseNote) {
        super.nonNullPut("firmware_release_note", releaseNote);
    }

    private void setType(final Map<String, Object> deviceType) {
        super.nonNullPut("firmware_type", deviceType);
    }

    private void setVersion(final Long version) {
        super.nonNullPut("firmware_time_of_release", version);
    }

    public List<Map<String, Object>> getAttachment() {
        return super.getAttachment("firmware_binary");
    }

    @Override
    public String getCodename() {
        // Text fields are read with getNonNullableString, while getType returns null explicitly
        // when no type map is stored.
        return super.getNonNullableString("firmware_codename");
    }

    @Override
    public String getComments() {
        return super.getNonNullableString("firmware_comments");
    }

    @Override
    public String getReleaseNote() {
        return super.getNonNullableString("firmware_release_note");
    }

    @Override
    public Long getTimeOfRelease() {
        return super.getAsLong("firmware_time_of_release");
    }

    @Override
    public String getType() {
        if (super.getAsMap("firmware_type") == null)
            return null;
        // The stored type is the data map taken from the device-type Option, so wrapping it in a
        // new Option gives back its value; getTypePointer returns the raw map instead.
        return new Option(getAsMap("firmware_type")).getValue();
    }

    public Map<String, Object> getTypePointer() {
        return super.getAsMap("firmware_type");
    }

}
