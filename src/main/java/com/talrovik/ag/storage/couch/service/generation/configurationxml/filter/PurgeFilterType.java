package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import org.simpleframework.xml.Root;

/** Filter that selects the records purged from a device */
@Root(strict = false)
public class PurgeFilterType extends BaseFilterType {

    @Override
    public String getSubType() {
        return "purgeFilter";
    }
}
