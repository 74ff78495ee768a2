/*
 * Describes a number column read from XML and flattens its options into a settings map in
 * getSettings. Most getters pass fields through unchanged. Horizontal alignment defaults to RIGHT,
 * and the flags natural, notEditable and notNegative read null as false. Several settings keys
 * differ from the element names: defaultValue is written as default, presentation as units, and
 * thousandsDelimeter as thousandsDelimiter.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Configuration POJO for column of type "number".
 *
 */
@Root(strict = false)
public class NumberColumnType extends DefaultColumnType {

    /**
     * decimalPlaces is passed through as given; this class does not check it for null or negative
     * values.
     */
    @Element(name = "decimalPlaces", required = false)
    protected Integer decimalPlaces;
    @Element(name = "defaultValue", required = false)
    protected Double defaultValue;
    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;
    @Element(name = "keepLeadingZeroes", required = false)
    private Integer keepLeadingZeroes;
    @Element(name = "maxValue", required = false)
    private Double maxValue;
    @Element(name = "minValue", required = false)
    private Double minValue;
    @Element(name = "natural", required = false)
    protected Boolean natural;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    /**
     * Deprecated. getSettings writes it only when the element was present, so absent XML leaves no
     * notNegative key at all, while numberSigns is always written.
     */
    @Deprecated
    @Element(name = "notNegative", required = false)
    protected Boolean notNegative;
    /**
     * Both lists stay null when their wrapping element is absent. The entry names give the XML tag
     * of each item inside the wrapper.
     */
    @ElementList(entry = "numberSign", name = "numberSigns", required = false)
    private List<NumberSign> numberSigns;
    @Element(name = "presentation", required = false)
    private NumericPresentation presentation;
    @Element(name = "preset", required = false)
    private Double preset;
    @Element(name = "thousandsDelimeter", required = false)
    private ThousandsDelimiter thousandsDelimeter;
    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;
    @ElementList(entry = "value", name = "valuesList", required = false)
    protected List<Double> valuesList;

    /**
     * Creates an instance of NumberColumnType
     */
    public NumberColumnType() {
        super("number");
    }

    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }

    public Double getDefaultValue() {
        return defaultValue;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        // A null alignment falls back to RIGHT, so getSettings can call value() on the result
        // without a null check.
        return ObjectUtils.defaultIfNull(horizontalAlignment, HorizontalAlignment.RIGHT);
    }

    public Integer getKeepLeadingZeroes() {
        return this.keepLeadingZeroes;
    }

    public Double getMaxValue() {
        return this.maxValue;
    }

    public Double getMinValue() {
        return this.minValue;
    }

    public List<NumberSign> getNumberSigns() {
        return this.numberSigns;
    }

    public NumericPresentation getPresentation() {
        return this.presentation;
    }

    public Double getPreset() {
        return this.preset;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent context) {
        Map<String, Object> settings = new HashMap<>();

        settings.put("decimalPlaces", this.getDecimalPlaces());
        settings.put("natural", this.isNatural());
        // Stores the enum's string value rather than the enum itself, unlike numberSigns,
        // presentation and thousandsDelimiter, which go in as objects.
        settings.put("horizontalAlignment", this.getHorizontalAlignment().value());
        settings.put("default", this.getDefaultValue());
        // An empty list and a null list both become null, so consumers see no valuesList instead
        // of an empty one. Example: [] becomes null, while [1.0, 2.5] is kept.
        settings.put("valuesList", CollectionUtils.isNotEmpty(this.getValuesList()) ? this.getValuesList() : null);
        settings.put("notEditable", this.isNotEditable());
        // Unique-inside references are added by the inherited addUniqueInside, which receives the
        // raw list, possibly null.
        addUniqueInside(settings, this.getUniqueInsideList());
        // Testing the raw field instead of isNotNegative keeps false and absent apart: false
        // writes false, and null writes nothing.
        if (this.notNegative != null) {
            settings.put("notNegative", this.notNegative);
        }
        settings.put("numberSigns", this.getNumberSigns());
        settings.put("units", this.getPresentation());
        settings.put("keepLeadingZeroes", this.getKeepLeadingZeroes());
        settings.put("thousandsDelimiter", this.getThousandsDelimeter());
        settings.put("preset", this.getPreset());
        settings.put("minValue", this.getMinValue());
        // The minimum and maximum go in as given. Nothing here checks that minValue does not
        // exceed maxValue or that preset lies between them.
        settings.put("maxValue", this.getMaxValue());

        return settings;
    }

    public ThousandsDelimiter getThousandsDelimeter() {
        return this.thousandsDelimeter;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return this.uniqueInsideList;
    }

    public List<Double> getValuesList() {
        return this.valuesList;
    }

    public boolean isNatural() {
        return Boolean.TRUE.equals(this.natural);
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(this.notEditable);
    }

    public boolean isNotNegative() {
        // getSettings does not use this; it reads the field directly so that null and false stay
        // distinct.
        return Boolean.TRUE.equals(this.notNegative);
    }

    public void setDecimalPlaces(Integer decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public void setDefaultValue(Double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setKeepLeadingZeroes(Integer keepLeadingZeroes) {
        this.keepLeadingZeroes = keepLeadingZeroes;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    public void setNatural(boolean natural) {
        this.natural = natural;
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public void setNotNegative(boolean notNegative) {
        this.notNegative = notNegative;
    }

    public void setNumberSigns(List<NumberSign> numberSigns) {
        this.numberSigns = numberSigns;
    }

    public void setPresentation(NumericPresentation presentation) {
        this.presentation = presentation;
    }

    public void setPreset(Double preset) {
        this.preset = preset;
    }

    public void setThousandsDelimeter(ThousandsDelimiter thousandsDelimeter) {
        this.thousandsDelimeter = thousandsDelimeter;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInside) {
        this.uniqueInsideList = uniqueInside;
    }

    public void setValuesList(List<Double> valuesList) {
        this.valuesList = valuesList;
    }
}
