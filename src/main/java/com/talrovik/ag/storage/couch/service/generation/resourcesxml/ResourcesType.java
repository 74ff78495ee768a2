/*
 * Binds the resources root of a strings.xml with Simple XML, ignoring unknown content because
 * strict is false.
 */
package com.talrovik.ag.storage.couch.service.generation.resourcesxml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * An app's values(-ll)/strings.xml: its named strings.
 */
@Root(name = "resources", strict = false)
public class ResourcesType {

    /**
     * Inline means each string element sits directly under resources rather than inside a wrapper
     * element.
     */
    @ElementList(entry = "string", inline = true, required = false)
    private List<StringType> strings = new ArrayList<>();

    public List<StringType> getStrings() {
        return strings;
    }
}
