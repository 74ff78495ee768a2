/*
 * Abstract base for table menus that carry a required upload type and file type from XML;
 * subclasses call setTypeOnItem to copy both onto the TableDataMenuItem they build.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableDataMenuItem;

import org.simpleframework.xml.Attribute;

/** Table menu type - import/export */
public abstract class TableDataMenuType extends TableMenuType {

    @Attribute(name = "uploadType", required = true)
    private String uploadType;
    @Attribute(name = "fileType", required = true)
    private String fileType;

    public String getFileType() {
        return fileType;
    }

    public String getUploadType() {
        return uploadType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Reads through the getters rather than the fields, so a subclass overriding a getter changes
     * what is written to the item.
     */
    protected void setTypeOnItem(TableDataMenuItem tableDataMenuItem) {
        tableDataMenuItem.setUploadType(getUploadType());
        tableDataMenuItem.setFileType(getFileType());
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }
}
