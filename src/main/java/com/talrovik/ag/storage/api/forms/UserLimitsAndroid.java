/*
 * Jackson bean for upload limits: one account-wide free-byte count, then for each of picture,
 * audio, video and document an enabled flag, a per-file maximum and a remaining free-byte count.
 * Unknown keys are ignored. All fields are primitives, so a key absent from the JSON reads as
 * false or 0. A missing limit therefore looks like uploads disabled with zero bytes free. Nothing
 * here compares sizes; callers combine the fields themselves.
 */
package com.talrovik.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The user's upload limits, in bytes: free space on the account and, per media type, whether
 * uploads are enabled, the largest file and the free space left.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLimitsAndroid {

    /**
     * Sizes are long, so a value such as 5,000,000,000 bytes, which is above Integer.MAX_VALUE
     * (2,147,483,647), still fits.
     */
    private long accountFreeBytes;
    /**
     * Each type's flag is independent of its sizes. A disabled type can still carry nonzero
     * limits, and the size getters do not consult the flag.
     */
    private boolean pictureUploadEnabled;
    private long maxSizePerPicture;
    private long freeBytesPerPicture;
    private boolean audioUploadEnabled;
    private long maxSizePerAudio;
    private long freeBytesPerAudio;
    private boolean videoUploadEnabled;
    private long maxSizePerVideo;
    private long freeBytesPerVideo;
    private boolean documentUploadEnabled;
    private long maxSizePerDocument;
    private long freeBytesPerDocument;

    public long getAccountFreeBytes() {
        return accountFreeBytes;
    }

    public long getFreeBytesPerAudio() {
        return freeBytesPerAudio;
    }

    public long getFreeBytesPerDocument() {
        return freeBytesPerDocument;
    }

    public long getFreeBytesPerPicture() {
        return freeBytesPerPicture;
    }

    public long getFreeBytesPerVideo() {
        return freeBytesPerVideo;
    }

    public long getMaxSizePerAudio() {
        return maxSizePerAudio;
    }

    public long getMaxSizePerDocument() {
        return maxSizePerDocument;
    }

    public long getMaxSizePerPicture() {
        return maxSizePerPicture;
    }

    public long getMaxSizePerVideo() {
        return maxSizePerVideo;
    }

    public boolean isAudioUploadEnabled() {
        return audioUploadEnabled;
    }

    public boolean isDocumentUploadEnabled() {
        return documentUploadEnabled;
    }

    public boolean isPictureUploadEnabled() {
        return pictureUploadEnabled;
    }

    public boolean isVideoUploadEnabled() {
        return videoUploadEnabled;
    }

    /**
     * Setters store values as given; negative numbers are not rejected.
     */
    public void setAccountFreeBytes(final long accountFreeBytes) {
        this.accountFreeBytes = accountFreeBytes;
    }

    public void setAudioUploadEnabled(final boolean audioUploadEnabled) {
        this.audioUploadEnabled = audioUploadEnabled;
    }

    public void setDocumentUploadEnabled(final boolean documentUploadEnabled) {
        this.documentUploadEnabled = documentUploadEnabled;
    }

    public void setFreeBytesPerAudio(final long freeBytesPerAudio) {
        this.freeBytesPerAudio = freeBytesPerAudio;
    }

    public void setFreeBytesPerDocument(final long freeBytesPerDocument) {
        this.freeBytesPerDocument = freeBytesPerDocument;
    }

    public void setFreeBytesPerPicture(final long freeBytesPerPicture) {
        this.freeBytesPerPicture = freeBytesPerPicture;
    }

    public void setFreeBytesPerVideo(final long freeBytesPerVideo) {
        this.freeBytesPerVideo = freeBytesPerVideo;
    }

    public void setMaxSizePerAudio(final long maxSizePerAudio) {
        this.maxSizePerAudio = maxSizePerAudio;
    }

    public void setMaxSizePerDocument(final long maxSizePerDocument) {
        this.maxSizePerDocument = maxSizePerDocument;
    }

    public void setMaxSizePerPicture(final long maxSizePerPicture) {
        this.maxSizePerPicture = maxSizePerPicture;
    }

    public void setMaxSizePerVideo(final long maxSizePerVideo) {
        this.maxSizePerVideo = maxSizePerVideo;
    }

    public void setPictureUploadEnabled(final boolean pictureUploadEnabled) {
        this.pictureUploadEnabled = pictureUploadEnabled;
    }

    public void setVideoUploadEnabled(final boolean videoUploadEnabled) {
        this.videoUploadEnabled = videoUploadEnabled;
    }
}
