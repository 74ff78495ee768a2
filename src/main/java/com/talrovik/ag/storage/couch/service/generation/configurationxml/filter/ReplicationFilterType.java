package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import org.simpleframework.xml.Root;

/** Filter that selects the records replicated to a device */
@Root(strict = false)
public class ReplicationFilterType extends BaseFilterType {

    @Override
    public String getSubType() {
        return "replicationFilter";
    }
}
