package com.obrolio.entities;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The styles file of an app: a resources element holding style elements.
 */
@Root(name = "resources", strict = false)
public class GnStyleResources {

    @ElementList(entry = "style", inline = true, required = false)
    private List<GnStyle> styles = new ArrayList<>();

    /**
     * Returns the style with the given name, or null when there is none.
     */
    public GnStyle getGnStyleByName(String name) {
        if (styles == null) {
            return null;
        }
        for (GnStyle style : styles) {
            if (style.getName().equals(name)) {
                return style;
            }
        }
        return null;
    }
}
