package com.obrolio.entities.datatypes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

/**
 * Holds one of a fixed set of recurrence frequencies, tagged FREQUENCY. Each constant pairs a
 * short value string with a display string reference. A frequency can be set directly or resolved
 * from its value string through getFrequencyByName. Copies are made through JSON.
 */
public class DtFrequency extends GnValue {

    Frequencies frequency;

    /**
     * Each constant carries a lower-camel value, such as "biWeekly", used for lookup, and a
     * display string kept as the literal given here.
     */
    public enum Frequencies {
        HOURLY("hourly", "@string/$dtFrequencyHourly"),
        DAILY("daily", "@string/$dtFrequencyDaily"),
        WEEKLY("weekly", "@string/$dtFrequencyWeekly"),
        BIWEEKLY("biWeekly", "@string/$dtFrequencyBiWeekly"),
        TRIWEEKLY("triWeekly", "@string/$dtFrequencyTriWeekly"),
        FOURWEEKLY("fourWeekly", "@string/$dtFrequencyFourWeekly"),
        MONTHLY("monthly", "@string/$dtFrequencyMontly"),
        QUARTERLY("quarterly", "@string/$dtFrequencyQuarterly"),
        HALFYEARLY("halfYearly", "@string/$dtFrequencyHalfYearly"),
        YEARLY("yearly", "@string/$dtFrequencyYearly"),
        BIYEARLY("biYearly", "@string/$dtFrequencyBiYearly"),
        THREEYEARLY("threeYearly", "@string/$dtFrequencyThreeYearly"),
        FOURYEARLY("fourYearly", "@string/$dtFrequencyFourYearly"),
        FIVEYEARLY("fiveYearly", "@string/$dtFrequencyFiveYearly");

        private String value;
        private String displayValue;

        Frequencies(String value, String display) {
            this.value = value;
            this.displayValue = display;
        }

        public String getValue() {
            return value;
        }

        public String getDisplayValue() {
            return this.displayValue;
        }

        /**
         * Scans all constants in declaration order and compares exactly and case-sensitively:
         * "weekly" gives WEEKLY, while "Weekly" or null gives null.
         */
        public static Frequencies getFrequencyByName(String n) {
            for (Frequencies frequency : Frequencies.values()) {
                if (frequency.getValue().equals(n)) {
                    return frequency;
                }
            }
            return null;
        }
    }

    public DtFrequency() {
    }

    @Override
    public String dtToJsonString() throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    @Override
    public DataType getDataType() {
        return DataType.FREQUENCY;
    }

    public Frequencies getFrequency() {
        return frequency;
    }

    public void setFrequency(Frequencies f) {
        frequency = f;
    }

    @Override
    public String toString() {
        try {
            if (frequency != null)
                return frequency.toString();
            else
                return "NULL";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String uniqueToString() {
        // Unlike toString, this has no null branch, so it requires a frequency to be set.
        return frequency.toString();
    }

    public DtFrequency(Frequencies f) {
        frequency = f;
    }

    public DtFrequency(String fStr) {
        // An unmatched string leaves the frequency null.
        frequency = Frequencies.getFrequencyByName(fStr);
    }

    @Override
    public GnValue clone() {
        try {
            // Copy by JSON round trip. Throws IllegalStateException if serialization fails.
            return dtFromJsonString(dtToJsonString());
        } catch (Exception e) {
            throw new IllegalStateException("Could not clone DtFrequency", e);
        }
    }

    @Override
    public DtFrequency dtFromJsonString(String jsonString) throws JsonProcessingException {
        return ObrolioLauncherApplication.objectMapper.readValue(jsonString, DtFrequency.class);
    }
}
