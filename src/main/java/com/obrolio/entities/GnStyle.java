/*
 * Maps an XML style element for Simple XML. Name and the optional parent are attributes, and each
 * item child becomes a map entry keyed by its name attribute, with its text as the value. appId is
 * not mapped and must be set in code.
 */
package com.obrolio.entities;

import java.util.HashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(name = "style")
public class GnStyle {

    @Attribute
    private String name;
    @Attribute(required=false)
    private String parent;
    @ElementMap(entry = "item", key = "name", attribute = true, inline = true, required = false)
    private HashMap<String, String> attributeValues;
    private String appId;

    public String getAppId() {
        return appId;
    };

    public HashMap<String, String> getAttributeValues() {
        return attributeValues;
    }

    public int getAttributeValuesSize() {
        // A style with no item children leaves the map null, so this reports 0 instead of failing.
        if(this.attributeValues == null){
            return 0;
        }
        return this.attributeValues.entrySet().size();
    };

    public String getName() {
        return name;
    };

    public String getParent() {
        return parent;
    };

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setName(String name) {
        this.name = name;
    };

    public void setParent(String parent) {
        this.parent = parent;
    }

}
