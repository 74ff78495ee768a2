/*
 * Gives a plugin element read from XML the fixed subtype "scheduled" through getSubType.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import org.simpleframework.xml.Root;

/** Plugin run on a schedule */
@Root(strict = false)
public class ScheduledPluginType extends BasePluginType {

    @Override
    public String getSubType() {
        return "scheduled";
    }
}
