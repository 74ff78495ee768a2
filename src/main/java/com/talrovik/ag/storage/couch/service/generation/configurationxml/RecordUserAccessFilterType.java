/*
 * Converts an XML record filter element that matches records by a discriminator attribute into a
 * RecordUserAccessFilter entity. toFilter copies the inherited mainUserRecordsFiltered, action and
 * predicate values plus the discriminator. It builds the localized name from the i18n values of
 * action, predicate and discriminator.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.filter.RecordUserAccessFilter;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** XML class for RecordUserAccessFilter record access filtering */
@Root(strict = false)
public class RecordUserAccessFilterType extends RecordAccessFilterType {

    @Attribute(name = "discriminator", required = true)
    private String discriminator;

    public String getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }

    public RecordUserAccessFilter toFilter(ApplicationContent applicationContent) {
        RecordUserAccessFilter recordUserAccessFilter = new RecordUserAccessFilter();

        recordUserAccessFilter.setMainUserRecordsFiltered(mainUserRecordsFiltered);
        recordUserAccessFilter.setAction(action);
        Map<String, String> actionMap = applicationContent.getI18nResourceValues(action);
        recordUserAccessFilter.setPredicate(predicate);
        Map<String, String> predicateMap = applicationContent.getI18nResourceValues(predicate);
        recordUserAccessFilter.setDiscriminator(discriminator);
        Map<String, String> discriminatorMap = applicationContent.getI18nResourceValues(discriminator);
        // Later maps overwrite earlier ones on duplicate keys, so the discriminator's value wins
        // over predicate and action for a shared key.
        HashMap<String, String> merged = new HashMap<>();
        merged.putAll(actionMap);
        merged.putAll(predicateMap);
        merged.putAll(discriminatorMap);
        recordUserAccessFilter.setNameI18n(merged);

        return recordUserAccessFilter;
    }
}
