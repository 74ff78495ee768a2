/*
 * Maps a signature column definition from XML and produces its settings map. The map holds the
 * replicate flag, the remote-confirmation flag and the maximum number of items. Both flags fall
 * back to false when their elements are absent, while maxItems is passed through unchanged and may
 * be null.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SignatureColumnType extends DefaultColumnType {

    /**
     * No range is checked here; an absent element leaves it null, and null is written to the
     * settings as is.
     */
    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    @Element(name = "remoteConfirmationEnabled", required = false)
    protected Boolean remoteConfirmationEnabled;

    @Element(name = "replicate", required = false)
    protected Boolean replicate;

    public SignatureColumnType() {
        super("signature");
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent applicationContent) {
        Map<String, Object> result = new HashMap<>();

        // Both flags go through the is* getters, so a missing element becomes false rather than
        // null in the map.
        result.put("replicate", this.isReplicate());
        result.put("remoteConfirmationEnabled", this.isRemoteConfirmationEnabled());
        result.put("maxItems", this.getMaxItems());

        return result;
    }

    public boolean isRemoteConfirmationEnabled() {
        return Boolean.TRUE.equals(remoteConfirmationEnabled);
    }

    public boolean isReplicate() {
        return Boolean.TRUE.equals(replicate);
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public void setRemoteConfirmationEnabled(boolean remoteConfirmationEnabled) {
        this.remoteConfirmationEnabled = remoteConfirmationEnabled;
    }

    public void setReplicate(boolean replicate) {
        this.replicate = replicate;
    }
}
