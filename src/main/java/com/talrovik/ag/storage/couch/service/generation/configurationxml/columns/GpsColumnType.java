/*
 * Models a GPS column read by Simple XML: current and preset coordinates, edit and resolve flags,
 * an optional target address column, and a timestamp parsed by DateTimeConverter. getSettings
 * exports the two flags as booleans and the preset coordinates as they are. It adds
 * targetAddressColumn only when one is configured. The latitude, longitude and timestamp fields
 * are reached only through their getters and setters.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.DateTimeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * Gps column type.
 */
@Root(strict = false)
public class GpsColumnType extends DefaultColumnType {

    @Element(required = false, name = "latitude")
    protected Double latitude;

    @Element(required = false, name = "longitude")
    protected Double longitude;

    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    /**
     * The XML element is presetGpsLatitude while the field is presetLatitude. getSettings writes
     * it back under the XML name, so the settings key matches the element name.
     */
    @Element(required = false, name = "presetGpsLatitude")
    protected Double presetLatitude;

    /**
     * Same naming split as the preset latitude: the element and settings key is
     * presetGpsLongitude.
     */
    @Element(required = false, name = "presetGpsLongitude")
    protected Double presetLongitude;

    @Element(required = false, name = "resolve")
    protected Boolean resolve;

    @Element(required = false, name = "targetAddressColumn")
    private String targetAddressColumn;

    /**
     * Parsed through DateTimeConverter rather than the default Simple XML handling, so the XML
     * text must be in the form that converter reads.
     */
    @Element(required = false, name = "timestamp")
    @Convert(DateTimeConverter.class)
    private Date timestamp;

    public GpsColumnType() {
        super("GPS");
    }

    /**
     * @return the latitude
     */
    public Double getLatitude() {
        return this.latitude;
    }

    /**
     * @return the longitude
     */
    public Double getLongitude() {
        return this.longitude;
    }

    /**
     * @return the presetLatitude
     */
    public Double getPresetLatitude() {
        return this.presetLatitude;
    }

    /**
     * @return the presetLongitude
     */
    public Double getPresetLongitude() {
        return this.presetLongitude;
    }

    @Override
    protected Map<String, Object> getSettings(final ApplicationContent applicationContent) {
        // Each call builds a fresh map, so callers may change it without affecting this column.
        final Map<String, Object> settings = new HashMap<>();

        settings.put("notEditable", isNotEditable());
        settings.put("resolve", isResolve());
        // The preset coordinates are put even when null, so their keys are always present,
        // possibly with a null value.
        settings.put("presetGpsLatitude", getPresetLatitude());
        settings.put("presetGpsLongitude", getPresetLongitude());

        // A local copy of the field, read once so the null check and the put see the same value.
        final String targetAddressColumn = getTargetAddressColumn();
        // Unlike the preset coordinates, the key is left out entirely when no target column is
        // configured, so readers must treat a missing key as absent.
        if (targetAddressColumn != null) {
            settings.put("targetAddressColumn", targetAddressColumn);
        }

        return settings;
    }

    public String getTargetAddressColumn() {
        return this.targetAddressColumn;
    }

    /**
     * @return the timestamp
     */
    public Date getTimestamp() {
        return this.timestamp;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(this.notEditable);
    }

    /**
     * @return the resolve
     */
    public Boolean isResolve() {
        // Returns a Boolean object, but the value is never null: null and FALSE both come out as
        // false.
        return Boolean.TRUE.equals(this.resolve);
    }

    /**
     * @param latitude
     *            the latitude to set
     */
    public void setLatitude(final Double latitude) {
        this.latitude = latitude;
    }

    /**
     * @param longitude
     *            the longitude to set
     */
    public void setLongitude(final Double longitude) {
        this.longitude = longitude;
    }

    /**
     * A primitive parameter, so this setter always stores a non-null value.
     */
    public void setNotEditable(final boolean notEditable) {
        this.notEditable = notEditable;
    }

    /**
     * @param presetLatitude
     *            the presetLatitude to set
     */
    public void setPresetLatitude(final Double presetLatitude) {
        this.presetLatitude = presetLatitude;
    }

    /**
     * @param presetLongitude
     *            the presetLongitude to set
     */
    public void setPresetLongitude(final Double presetLongitude) {
        this.presetLongitude = presetLongitude;
    }

    /**
     * @param resolve
     *            the resolve to set
     */
    public void setResolve(final Boolean resolve) {
        // Accepts null, which isResolve then reports as false.
        this.resolve = resolve;
    }

    public void setTargetAddressColumn(final String targetAddressColumn) {
        this.targetAddressColumn = targetAddressColumn;
    }

    /**
     * @param timestamp
     *            the timestamp to set
     */
    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }
}
