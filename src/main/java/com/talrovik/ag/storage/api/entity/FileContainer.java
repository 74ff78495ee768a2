/*
 * Document for a stored file, holding its owning entry, company, column type, file name, thumbnail
 * id and a timestamp, with attachments kept in the inherited map. getAttachmentsSize totals the
 * content lengths of those attachments, and getType fixes the document type to "file".
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.collections4.MapUtils;

public class FileContainer extends AbstractAgDocument {

  public static final String COLUMN_TYPE = "columnType";
  /**
   * The company and replicateFile JSON names start with '$', unlike the other properties, so raw
   * JSON must use "$company" and "$replicateFile".
   */
  public static final String COMPANY = "$company";
  public static final String FILE_OWNER = "fileOwner";
  public static final String TYPE = "file";

  /**
   * Column type of the file.
   */
  @JsonProperty(COLUMN_TYPE)
  private String columnType;

  /**
   * Field contains company.
   */
  @JsonProperty(COMPANY)
  private String company;

  private String fileName;

  /**
   * This field contains reference to entry which fileContainer belongs to.
   */
  @JsonProperty(FILE_OWNER)
  private FileOwner fileOwner;

  private boolean ignoreSize;

  /**
   * Field contains setting if replication for fileContainer should be done.
   */
  @Deprecated
  @JsonProperty("$replicateFile")
  private boolean replicateFile;

  private String thumbnailId;

  private long timestamp = 0;

  public FileContainer() {
    super();
  }

  @JsonIgnore
  public long getAttachmentsSize() {
    long totalSize = 0;
    for (Attachment att : MapUtils.emptyIfNull(getAttachments()).values()) {
      totalSize += att.getContentLength();
    }
    return totalSize;
  }

  public String getColumnType() {
    return columnType;
  }

  public String getCompany() {
    return company;
  }

  public String getFileName() {
    return fileName;
  }

  public FileOwner getFileOwner() {
    return fileOwner;
  }

  public String getThumbnailId() {
    return this.thumbnailId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  public boolean isIgnoreSize() {
    return this.ignoreSize;
  }

  public boolean isReplicateFile() {
    return replicateFile;
  }

  @Override
  public void setAnonymous(final String fieldName, final Object value) {
    super.setAnonymous(fieldName, value);
  }

  public void setColumnType(final String vlColumnType) {
    this.columnType = vlColumnType;
  }

  public void setCompany(final String vlCompany) {
    this.company = vlCompany;
  }

  public void setFileName(final String fileName) {
    this.fileName = fileName;
  }

  public void setFileOwner(final FileOwner vlFileOwner) {
    this.fileOwner = vlFileOwner;
  }

  public void setIgnoreSize(final boolean vlIgnoreSize) {
    this.ignoreSize = vlIgnoreSize;
  }

  public void setReplicateFile(final boolean replicateFile) {
    this.replicateFile = replicateFile;
  }

  public void setThumbnailId(final String vlThumbnailID) {
    this.thumbnailId = vlThumbnailID;
  }

  public void setTimestamp(final long vlTimestamp) {
    this.timestamp = vlTimestamp;
  }

  @Override
  public String toString() {
    // Shows thumbnailId, company, fileOwner and attachments. fileName, columnType and timestamp do
    // not appear.
    return "FileContainer{"
            + "thumbnailId='"
            + thumbnailId + '\''
            + ", company='"
            + company + '\''
            + ", fileOwner="
            + fileOwner
            + ", attachments="
            + this.getAttachments()
            + '}';
  }
}
