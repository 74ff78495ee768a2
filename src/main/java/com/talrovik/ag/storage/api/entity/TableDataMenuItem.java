/*
 * Abstract menu item that adds file type and upload type strings to the base item. Null values are
 * left out of the JSON, and no value is checked.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public abstract class TableDataMenuItem extends TableMenuItem {

    private String fileType;

    private String uploadType;

    public String getFileType() {
        return fileType;
    }

    public String getUploadType() {
        return uploadType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }
}
