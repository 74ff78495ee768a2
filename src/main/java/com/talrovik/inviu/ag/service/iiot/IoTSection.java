/*
 * Wraps a stored section row as a map-backed record. In JSON it shows the section name and the
 * facility's display value as sectionName and facilityName, and it hides the raw facility map.
 * getName returns the section name as the grouping name.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IoTSection extends DataRecord implements Grouping {

    public final static String section_name = "section_name";
    public final static String section_comment = "section_comment";
    public final static String section_facilityName = "section_facilityName";

    public IoTSection(Map<String, Object> row) {
        super(row);
    }

    /**
     * The facility is stored as a whole map under one column, and getFacilityName later reads its
     * "value" entry.
     */
    public void setFacility(Map<String, Object> facility) {
        getRow().put(section_facilityName, facility);
    }

    @JsonIgnore
    public Map<String, Object> getFacility() {
        return super.getAsMap(section_facilityName);
    }

    /**
     * Objects.toString turns a missing "value" entry into the text "null" instead of returning
     * null.
     */
    @JsonProperty("facilityName")
    public String getFacilityName() {
        return Objects.toString(getFacility().get("value"));
    }

    @Override
    @JsonIgnore
    public String getName() {
        return getSectionName();
    }

    @JsonProperty("sectionName")
    public String getSectionName() {
        return super.getAsString(section_name);
    }

    public void setSectionName(String name) {
        super.nonNullPut(section_name,
                name);
    }
}
