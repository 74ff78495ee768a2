/*
 * Reads a main user's id and e-mail entries from a row map, treating the first e-mail entry as the
 * main one.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.List;
import java.util.Map;

public class IoTMainUser extends DataRecord {

    public IoTMainUser(Map<String, Object> row) {
        super(row);
    }

    public List<Map<String, Object>> getEmailList() {
        return super.getAssignment("customers_mainUserEmail");
    }

    public Map<String, Object> getMainUserEmail() {
        // Expects at least one entry; an empty list makes get(0) fail.
        return getEmailList().get(0);
    }

    public String getMainUserId() {
        return getAsString("customers_mainUserId");
    }
}
