/*
 * Points at a media file, either by filesystem path or by a database entry plus file id, along
 * with its media type, duration, creation time and file info. The constructor fixes the source
 * type: the no-argument and path constructors give PATH, and the two two-argument constructors
 * give DATABASE. No setter changes it later.
 */
package com.obrolio.entities;

public class MediaAddress {

    public enum MediaSourceType{
        PATH,
        DATABASE
    }

    /**
     * Duration and creation time stay null until set.
     */
    private Long duration = null;
    private MediaSourceType sourceType;
    private String mediaAddress;
    private String dbEntryId;
    private MediaType mediaType;
    private Long timeOfCreation = null;
    private boolean isFileRenamed;
    private FileInfo fileInfo;

    public String getDbEntryId() {
        // An unset entry id reads as "1" rather than null.
        if (this.dbEntryId == null){
            return "1";
        } else {
            return this.dbEntryId;
        }
    }
    public Long getDuration() {
        return duration;
    }
    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public String getMediaAddress() {
        return mediaAddress;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public MediaSourceType getSourceType() {
        return sourceType;
    }

    public Long getTimeOfCreation() {
        return this.timeOfCreation;
    }

    public boolean isFileRenamed() {
        return isFileRenamed;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public void setFileRenamed(boolean isFileRenamed) {
        this.isFileRenamed = isFileRenamed;
    }

    public void setMediaAddress(String mediaAddress) {
        this.mediaAddress = mediaAddress;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }
    public void setTimeOfCreation(Long timeOfCreation) {
        this.timeOfCreation = timeOfCreation;
    }

    public MediaAddress(){
        this.sourceType = MediaSourceType.PATH;
        this.mediaAddress = null;
    }

    public MediaAddress(String path){
        this.sourceType = MediaSourceType.PATH;
        this.mediaAddress = path;
    }

    public MediaAddress(String dbEntryId, FileInfo fileInfo ){
        this.sourceType = MediaSourceType.DATABASE;
        // fileInfo must not be null here, since its id becomes the media address.
        this.mediaAddress = fileInfo.getId();
        this.dbEntryId = dbEntryId;
        this.fileInfo = fileInfo;
    }

    /**
     * The argument order is the reverse of the FileInfo constructor: the file id comes first and
     * the entry id second.
     */
    public MediaAddress(String fileUid, String dbEntryId){
        this.sourceType = MediaSourceType.DATABASE;
        this.mediaAddress = fileUid;
        this.dbEntryId = dbEntryId;
    }




}
