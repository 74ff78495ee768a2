/*
 * Describes a counter column by its start value, step and alignment, each defaulting when absent.
 * These become the column settings and a Column that is forced unique and not required. It extends
 * BaseColumnType directly.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class CounterColumnType extends BaseColumnType {
    
    @Element(name = "delta", required = false)
    protected Integer delta;

    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;

    @Element(name = "initial", required = false)
    protected Integer initial;

    public CounterColumnType() {
        super("counter");
    }

    public Integer getDelta() {
        return ObjectUtils.defaultIfNull(delta, 1);
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return ObjectUtils.defaultIfNull(horizontalAlignment, HorizontalAlignment.LEFT);
    }

    public Integer getInitial() {
        return ObjectUtils.defaultIfNull(initial, 1);
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> map = new HashMap<>();

        // No value is ever null here: an empty element yields LEFT's alignment value, initial 1
        // and delta 1.
        map.put("horizontalAlignment", getHorizontalAlignment().value());
        map.put("initial", getInitial());
        map.put("delta", getDelta());

        return map;
    }

    public void setDelta(Integer delta) {
        this.delta = delta;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setInitial(Integer initial) {
        this.initial = initial;
    }

    @Override
    public Column toColumn(ApplicationContent content) {
        // The base builds id, type, settings, visibility and name first. Setting the two flags
        // afterwards makes them take these values whatever the constructor set.
        Column column = super.toColumn(content);

        column.setRequired(false);
        column.setUnique(true);

        return column;
    }
}
