/*
 * Plain holder for one layout widget: its class name and its XML attributes, which the generator
 * reads through keys such as "gn:data_request" and "ek:data_field".
 */
package com.talrovik.ag.storage.couch.service.generation;

import java.util.Map;

public class Widget {
    private String className;

    /**
     * getAttributes returns this same map, which is null until it is set by the setter or the
     * two-argument constructor.
     */
    private Map<String, String> attributes;

    public Widget() {
	}
    
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getClassName() {
        return className;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    public String toString() {
        return "Widget{" +
                "className='" + className + '\'' +
                ", attributes=" + attributes +
                '}';
    }

    public Widget(String className, Map<String, String> attributes) {
        this.className = className;
        this.attributes = attributes;
    }
}
