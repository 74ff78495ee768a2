/*
 * Typed view over a raw row map that describes an item, reading each field by a fixed column key
 * through the DataRecord helpers. The NFC value doubles as the Grouping name, and the
 * item_sectionName map serves as its section. IoTItemEdit adds setters that write back into the
 * same row.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;
import java.util.Objects;

public class IoTItem extends DataRecord implements Grouping, Sectioned {

    public static final String item_comment = "item_comment";
    public static final String item_deviceAssignmentTime = "item_deviceAssignmentTime";
    public static final String item_NFC = "item_NFC";
    public static final String item_number = "item_number";
    public static final String item_sectionName = "item_sectionName";
    public static final String item_ssoUserName = "item_ssoUserName";

    /**
     * Key of the device serial number; unlike the item_ keys it is read straight from the row map.
     */
    public static final String tDSN = "tDSN";

    public IoTItem(Map<String, Object> row) {
        super(row);
    }

    public String getComments() {
        return getAsString(item_comment);
    }

    public Long getDeviceAssignmentTime() {
        return getAsLong(item_deviceAssignmentTime);
    }

    public String getDeviceSerialNumber() {
        // The null default makes a missing serial come back as null rather than as the text
        // "null".
        return Objects.toString(getRow().get(tDSN), null);
    }

    public String getItemNFC() {
        return getAsString(item_NFC);
    }

    public String getItemNumber() {
        return getAsString(item_number);
    }

    public String getNFC() {
        return getAsString(item_NFC);
    }

    @Override
    public String getName() {
        return getItemNFC();
    }

    @Override
    public Map<String, Object> getSection() {
        return getSectionName();
    }

    @Override
    public String getSectionId() {
        // The one-argument Objects.toString turns null into the text "null". An item with no
        // section, or a section map without an "id" entry, therefore yields "null" rather than
        // null, while a section {id=7} yields "7".
        return Objects.toString(getSection() == null ? null : getSection().get("id"));
    }

    public Map<String, Object> getSectionName() {
        return getAsMap(item_sectionName);
    }

    public Map<String, Object> getSsoUserName() {
        return getAsMap(item_ssoUserName);
    }

    @Override
    public DataRecord asRowFacade() {
        // The record is its own row facade, so callers get this same object back.
        return this;
    }

    public void setDeviceSerialNumber(String dsn) {
        nonNullPut(tDSN, dsn);
    }

    public static class IoTItemEdit extends IoTItem {

        public IoTItemEdit(Map<String, Object> row) {
            super(row);
        }

        public void setComments(String comment) {
            nonNullPut(item_comment, comment);
        }

        public void setDeviceAssignmentTime(Long deviceAssignmentTime) {
            nonNullPut(item_deviceAssignmentTime, deviceAssignmentTime);
        }

        @Override
        public void setDeviceSerialNumber(String dsn) {
            nonNullPut(tDSN, dsn);
        }

        public void setItemNumber(String number) {
            nonNullPut(item_number, number);
        }

        public void setNFC(String nfc) {
            nonNullPut(item_NFC, nfc);
        }

        public void setSectionName(Map<String, Object> section) {
            // Writes through getRow().put instead of nonNullPut, so the map is stored exactly as
            // passed.
            this.getRow().put(item_sectionName, section);
        }

        public void setSsoUserName(Map<String, Object> userNameData) {
            // Same direct row write as setSectionName.
            this.getRow().put(item_ssoUserName, userNameData);
        }
    }
}
