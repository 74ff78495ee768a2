/*
 * Names the two table kinds a column reference can point at, and builds and parses the
 * "$"-separated reference strings. An application reference may carry an app id as
 * kind$appId$table; otherwise the form is kind$table.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.apache.commons.lang3.StringUtils;

import enums.EnumValue;
import enums.EnumValues;

public enum RefTableType implements EnumValue {

    /**
     * application
     */
    APPLICATION("application"),

    /**
     * system
     */
    SYSTEM("system");
    private final String value;

    private RefTableType(final String value) {
        this.value = value;
    }

    public static RefTableType fromValue(String value) {
        return EnumValues.find(RefTableType.class, value, true);
    }

    /**
     * Only a reference of three or more parts whose first part resolves to APPLICATION yields an
     * app id. "application$a1$orders" gives "a1", while "system$orders" and "application$orders"
     * give null.
     */
    public static String readAppId(String reference) {
        if (StringUtils.isEmpty(reference)) {
            return null;
        }
        String[] parts = reference.split("\\$");
        if (parts.length > 2 && APPLICATION == fromValue(parts[0])) {
            return parts[1];
        } else {
            return null;
        }
    }

    /**
     * Three-part application references yield the third part. Any other reference with at least
     * two parts yields the second part, whatever its kind: "application$a1$orders" and
     * "system$orders" both give "orders". A single part such as "orders" gives null.
     */
    public static String readTableName(String reference) {
        if (StringUtils.isEmpty(reference)) {
            return null;
        }
        String[] parts = reference.split("\\$");
        if (parts.length > 2 && APPLICATION == fromValue(parts[0])) {
            return parts[2];
        } else if (parts.length > 1) {
            return parts[1];
        } else {
            return null;
        }
    }

    public String formatTableToReference(String table, String appId) {
        return value + "$" + appId + "$" + table;
    }

    @Override
    public String value() {
        return value;
    }

    public String formatTableToReference(String table) {
        return value + "$" + table;
    }
}
