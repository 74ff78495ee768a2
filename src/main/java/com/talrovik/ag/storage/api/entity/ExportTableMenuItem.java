package com.talrovik.ag.storage.api.entity;

/**
 * Menu item that exports table data to a file (type "exportMenu").
 */
public class ExportTableMenuItem extends TableDataMenuItem {
}
