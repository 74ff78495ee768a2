package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.talrovik.inviu.ag.service.iiot.IoTFirmware;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.columns.ColumnDefinitions;
import app.option.Option;
import app.option.OptionSet;

/**
 * Defines the format of a wrapping data set for all the information necessary for IoT gateway solutions.
 */
public class Solution extends DataRecord {

    /** Keys that are not copied by {@link #cloneData()}. */
    private static final List<String> UnSet = Arrays.asList(new String[]{"solution_publicationStatus",
            "solution_publicationTs"});


    /**
     * Build a new instance of an IoT solution and load its data into record
     *
     * @param properties remote record data
     */
    public Solution(Map<String, Object> properties) {
        // Wraps existing data. Only the second constructor fills in the defaults for a new
        // solution.
        super(properties);
    }

    /**
     * Set the firmware MB descriptor
     *
     * @param firmware firmware
     */
    private void setFirmwareMB(IoTFirmware firmware) {
        // Pointer to the main board firmware, with its codename as display text; getFirmwareMB
        // reads it back.
        super.nonNullPut("solution_mbFirmware", ColumnDefinitions.idValueParam(firmware.getId(), firmware.getCodename()));
    }

    /**
     * Set the schemaVersion descriptor
     *
     * @param schemaVersion schemaVersion
     */
    private void setSchemaVersion(ConfigurationSchemaRF schemaVersion) {
        // The display text is the schema version number, so getSchemaVersion returns a pointer
        // that carries the number.
        super.nonNullPut("solution_version", ColumnDefinitions.idValueParam(schemaVersion.getId(), schemaVersion.getVersion()));
    }

    private void setStatus(boolean developmentVersion) {
        super.nonNullPut("solution_solutionStatus", developmentVersion);
    }

    /**
     * @return copy of the data without publication status and timestamp, marked as not published
     */
    @Override
    public Map<String, Object> cloneData() {
        // Publication status and timestamp are dropped before collecting. Collectors.toMap throws
        // NullPointerException if any remaining value is null.
        Map<String, Object> data =
                super.cloneData().entrySet().stream().filter(entry -> !UnSet.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        DataRecord immutableDataRecord = new DataRecord(data);
        immutableDataRecord.setAsEnum("solution_publicationStatus", PropertySolutionPublication.NotPublished);

        return data;
    }

    /**
     * @return Brief human readable definition of an IoT solution
     */
    public String getDescription() {
        return super.getNonNullableString("solution_description");
    }

    /**
     * @return firmware
     */
    public Map<String, Object> getFirmwareMB() {
        return super.getPointer("solution_mbFirmware");
    }

    public String getPublicationStatus() {
        // Read as a plain string of whatever setAsEnum stored.
        return super.getNullableString("solution_publicationStatus");
    }

    /**
     * @return schema version
     */
    public Map<String, Object> getSchemaVersion() {
        return super.getPointer("solution_version");
    }

    /**
     * @return the unique ID of a solution
     */
    public String getSolutionId() {
        return super.getNonNullableString("solution_solutionId");
    }

    /**
     * @return the solution name
     */
    public String getSolutionName() {
        return super.getNonNullableString("solution_solutionName");
    }

    /**
     * Set a brief human readable definition of an IoT solution
     *
     * @param description solution description
     */
    public void setDescription(String description) {
        super.nonNullPut("solution_description", description);
    }

    /**
     * Not supported; always throws.
     *
     * @param mainBoardTypes main board types
     */
    public void setMainBoardTypes(OptionSet mainBoardTypes) {
        throw new NullPointerException();
    }

    public void setOrderNumber(Option orderNumber) {
        // A null Option throws NullPointerException at getData().
        super.nullablePut("solution_orderNumber", orderNumber.getData());
    }

    /**
     * Not supported; always throws.
     *
     * @param peripherals peripherals
     */
    public void setPeripherals(OptionSet peripherals) {
        throw new NullPointerException();
    }

    /**
     * @param publicationStatus Access of this solution configuration in cloud
     */
    public void setPublicationStatus(PropertySolutionPublication publicationStatus) {
        // Written through setAsEnum, so it is read back as text by getPublicationStatus.
        super.setAsEnum("solution_publicationStatus", publicationStatus);
    }

    public void setSolutionId(String solutionId) {
        super.nonNullPut("solution_solutionId", solutionId);
    }

    public void setSolutionName(String solutionName) {
        super.nonNullPut("solution_solutionName", solutionName);
    }

    public void setSolutionType(Option solutionType) {
        // A null Option throws NullPointerException at getData().
        super.nullablePut("solution_solutionType", solutionType.getData());
    }

    /**
     * Create a new solution
     *
     * @param schema          IoT configuration scheme definition used
     * @param firmwareMB      Solution main board firmware
     * @param solutionName    IoT solution name
     * @param solutionVersion unique ID of the solution
     */
    public Solution(ConfigurationSchemaRF schema, IoTFirmware firmwareMB, String solutionName, String solutionVersion) {
        // Starts from an empty map. The solutionVersion argument becomes the solution ID.
        this(new HashMap<>());
        setSolutionId(solutionVersion);
        setSchemaVersion(schema);
        setFirmwareMB(firmwareMB);
        setSolutionName(solutionName);
        // Every new solution starts with status true and as NotPublished.
        setStatus(true);
        setPublicationStatus(PropertySolutionPublication.NotPublished);
    }

}
