/*
 * Abstract base for media values that keeps a list of MediaAddress entries and can turn the first
 * one into a Base64 string. Subclasses supply the JSON conversion. The base supplies the text
 * forms and the Base64 read, which chooses by the address's source type between a local file and
 * the storage file service of the running app.
 */
package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;

public abstract class DtMedia extends GnValue {

    

    /**
     * Starts empty. The list constructor and setMediaAddress replace it with the caller's list,
     * and toString checks the result for null before walking it.
     */
    private List<MediaAddress> mediaAddresses = new ArrayList<>();


    protected DtMedia() {

    }
    public abstract GnValue dtFromJsonString(String value) throws JsonProcessingException;

    public abstract String dtToJsonString() throws JsonProcessingException;


    /**
     * Only the first address is read. A PATH address is opened as a local file. Any other source
     * type is fetched by id from the storage file service for the current app id, using the file
     * info's id when there is one and the raw address string otherwise. Any failure is printed and
     * yields null, including an empty list, where get(0) throws.
     */
    public String convertImageToBase64String() {
        try {
            MediaAddress mediaAddress = mediaAddresses.get(0);
            if (mediaAddress.getSourceType()== MediaAddress.MediaSourceType.PATH) {
                String address = mediaAddress.getMediaAddress();
                try (FileInputStream imageStream = new FileInputStream(address)) {
                    byte[] imageBytes = IOUtils.toByteArray(imageStream);
                    return Base64.getEncoder().encodeToString(imageBytes);
                }
            } else {
                String fileId = (mediaAddress.getFileInfo()!=null)?mediaAddress.getFileInfo().getId():mediaAddress.getMediaAddress();

                try (InputStream imageStream = StorageHandler.getInstance().createFileService(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
                        .getFileById(fileId,fileId)) {
                    byte[] imageBytes = IOUtils.toByteArray(imageStream);
                    return Base64.getEncoder().encodeToString(imageBytes);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public DataType getDataType() {
        return null;
    }

    public List<MediaAddress> getMediaAddress() {

        return this.mediaAddresses;
    }

    public void setMediaAddress(List<MediaAddress> mediaAddress) {

        this.mediaAddresses = mediaAddress;
    }


    /**
     * Each address string is followed by a newline, so addresses "a" and "b" give "a", newline,
     * "b", newline, and a null list gives an empty string.
     */
    @Override
    public String toString() {
        String res = "";
        if(getMediaAddress() != null) {
            for (MediaAddress m : getMediaAddress()) {
                res += m.getMediaAddress() + "\n";
            }
        }

        return res;
    }



    @Override
    public String uniqueToString()
    {
        return mediaAddresses.toString();
    }

    protected DtMedia(List<MediaAddress> mediaAddress) {
        this.mediaAddresses = mediaAddress;

    }

    public GnValue clone() {
        return null;
    }



}
