/*
 * Reads repeated appRef string elements from XML and converts them into an AppRefs object.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import refs.AppRefs;

@Root(strict = false)
public class AppRefsType {

    /**
     * With inline = true the appRef entries sit directly inside the enclosing element, with no
     * wrapper. Because the list is not required, it keeps its empty default when no entries are
     * present.
     */
    @ElementList(entry = "appRef", required = false, inline = true, empty = false)
    protected List<String> appRefs = new ArrayList<>();

    /**
     * appRef values
     */
    public List<String> getAppRefs() {
        return appRefs;
    }

    /**
     * appRef values
     */
    public void setAppRefs(List<String> appRefs) {
        this.appRefs = appRefs;
    }

    /**
     * Returns AppRefs object
     * 
     * @return AppRefs object
     */
    public AppRefs toAppRefs() {
        // ConfigurationType calls this on a fresh instance when no appRefs element was read.
        AppRefs appRefsObject = new AppRefs();
        appRefsObject.setAppRefs(this.appRefs);
        return appRefsObject;
    }
}
