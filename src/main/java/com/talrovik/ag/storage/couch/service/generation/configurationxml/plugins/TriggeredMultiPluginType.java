package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import org.simpleframework.xml.Root;

/** Plugin triggered by changes of several tables' records */
@Root(strict = false)
public class TriggeredMultiPluginType extends AbstractTriggeredPluginType {

    @Override
    public String getSubType() {
        return "triggeredMulti";
    }
}
