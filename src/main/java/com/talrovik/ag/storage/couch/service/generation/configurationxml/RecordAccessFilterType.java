package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.Attribute;

/**
 * The attributes the three record access filters share: the action and predicate (i18n keys, too)
 * and whether the main user's own records are filtered.
 */
public abstract class RecordAccessFilterType {

    @Attribute(name = "mainUserRecordsFiltered", required = false)
    protected boolean mainUserRecordsFiltered;

    @Attribute(name = "action", required = false)
    protected String action;

    @Attribute(name = "predicate", required = false)
    protected String predicate;
}
