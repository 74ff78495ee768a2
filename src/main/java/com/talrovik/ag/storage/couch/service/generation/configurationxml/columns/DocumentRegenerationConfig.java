/*
 * Holds three Boolean flags read from the docRegenFromUi, docRegenFromScheduledPlugin and
 * docRegenFromTriggeredPlugin elements. Lombok generates accessors, equals, hashCode, toString and
 * a three-argument constructor that takes the flags in field order.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Document regeneration config definition.
 * 
 */
@Data
@Root(strict = false)
@AllArgsConstructor
public class DocumentRegenerationConfig
{
    /**
     * All three elements are required, so Simple XML rejects a docRegen element that lacks any of
     * them.
     */
    @Element(name = "docRegenFromUi", required = true)
    private Boolean uiDocumentReGen;

    @Element(name = "docRegenFromScheduledPlugin", required = true)
    private Boolean scheduledPluginDocumentReGen;

    @Element(name = "docRegenFromTriggeredPlugin", required = true)
    private Boolean triggeredPluginDocumentReGen;

    public DocumentRegenerationConfig()
    {
        uiDocumentReGen = Boolean.FALSE;
        // The UI flag defaults to false and both plugin flags default to true.
        scheduledPluginDocumentReGen = triggeredPluginDocumentReGen = Boolean.TRUE;
    }
}
