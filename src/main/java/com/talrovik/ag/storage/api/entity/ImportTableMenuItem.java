package com.talrovik.ag.storage.api.entity;

/**
 * Menu item that imports table data from a file (type "importMenu").
 */
public class ImportTableMenuItem extends TableDataMenuItem {
}
