/*
 * Typed view over a map describing a device's MIME attachment, using fixed column keys for type,
 * reserved value, size, Base64 data and device identifiers. fromFile fills a binary record from a
 * file on disk. BinaryMimeType lists the picture types, each tied to a PictureFormat value.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.PictureFormat;
import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.columns.ColumnDefinitions;

import enums.EnumValue;

import enums.EnumValues;

public class IoTMimeData extends DataRecord {

    private final static Logger log = LoggerFactory.getLogger(IoTMimeData.class);

    public IoTMimeData() {
        super(new HashMap<String, Object>());
    }

    public static IoTMimeData fromFile(String mimeType, File file) {
        // Builds the IoTMimeDataBinary subtype even though the declared return type is
        // IoTMimeData.
        IoTMimeData imd = new IoTMimeDataBinary();
        imd.setMimeType(mimeType);
        imd.setReserved(0);
        // The size is the raw file length in bytes, not the length of the Base64 text: a 3000-byte
        // file stores 3000, while its encoded data is 4000 characters.
        imd.setDataSize(file.length());
        try (FileInputStream fis = new FileInputStream(file)) {
            // Reads as many bytes as the stream reports available and stores them Base64-encoded,
            // which gives ASCII text for the data column.
            byte[] fileContent = IOUtils.readFully(fis, fis.available());
            String data = new String(Base64.encodeBase64(fileContent));
            imd.setData(data);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return imd;
    }

    public String getData() {
        return super.getNullableString("mimeData_mimeData");
    }

    public Long getDataSize() {
        return super.getAsLong("mimeData_mimeDataSizeBytes");
    }

    public String getMimeType() {
        return super.getNonNullableString("mimeData_mimeDataType");
    }

    public Long getReserved() {
        return super.getAsLong("mimeData_mimeReserved");
    }

    public String getSerialNumber() {
        return super.getNonNullableString("DSN");
    }

    public void setData(Object data) {
        super.nonNullPut("mimeData_mimeData", data);
    }

    public void setDataSize(Long dataSize) {
        super.nonNullPut("mimeData_mimeDataSizeBytes", dataSize);
    }

    public void setMimeType(String mimeType) {
        super.nonNullPut("mimeData_mimeDataType", mimeType);
    }

    public void setReserved(Integer reserved) {
        super.nonNullPut("mimeData_mimeReserved", reserved);
    }

    public void setSerialNumber(String techDataDSN) {
        // The serial is stored wrapped by ColumnDefinitions.valueParam rather than as the bare
        // string, as is the binary record id below.
        super.nonNullPut("DSN", ColumnDefinitions.valueParam(techDataDSN));
    }

    public void setTechDataBinaryRecordId(BigInteger found) {
        super.nonNullPut("mimeData_binaryRecordId", ColumnDefinitions.valueParam(found));
    }

    public void setTechDataRTC(Long found) {
        super.nonNullPut("RCT", found);
    }

    /**
     * Each constant takes its value from the matching PictureFormat, and fromValue looks up a
     * constant by that value through EnumValues.
     */
    public static enum BinaryMimeType implements EnumValue {
        JPEG(PictureFormat.JPEG.value()),
        PNG(PictureFormat.PNG.value());

        private final String value;

        BinaryMimeType(String value) {
            this.value = value;
        }

        public static BinaryMimeType fromValue(String value) {
            return EnumValues.find(BinaryMimeType.class, value, true);
        }

        public String value() {
            return this.value;
        }
    }

    public static class IoTMimeDataBinary extends IoTMimeData {

    }

}
