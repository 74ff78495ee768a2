/*
 * Converts an XML record filter element that restricts by role into a RecordRoleAccessFilter
 * entity. toFilter copies the inherited mainUserRecordsFiltered, action and predicate values and
 * this type's role list. It builds the localized name from the i18n values of action and predicate
 * only.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.filter.RecordRoleAccessFilter;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/** XML class for RecordRoleAccessFilter record access filtering */
@Root(strict = false)
public class RecordRoleAccessFilterType extends RecordAccessFilterType {

    /**
     * Starts as an empty list, so getRoles returns null only if setRoles was given null.
     */
    @ElementList(empty = false, name = "roles", entry = "role", required = true)
    protected List<String> roles = new ArrayList<>();

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public RecordRoleAccessFilter toFilter(ApplicationContent applicationContent) {
        RecordRoleAccessFilter recordRoleAccessFilter = new RecordRoleAccessFilter();

        recordRoleAccessFilter.setMainUserRecordsFiltered(mainUserRecordsFiltered);
        recordRoleAccessFilter.setAction(action);
        Map<String, String> actionMap = applicationContent.getI18nResourceValues(action);
        recordRoleAccessFilter.setPredicate(predicate);
        Map<String, String> predicateMap = applicationContent.getI18nResourceValues(predicate);
        // Predicate values overwrite action values on shared keys: action {k: "A"} and predicate
        // {k: "P"} give {k: "P"}.
        HashMap<String, String> merged = new HashMap<>();
        merged.putAll(actionMap);
        merged.putAll(predicateMap);
        recordRoleAccessFilter.setNameI18n(merged);
        // The entity receives this same list reference as passed to its setter.
        recordRoleAccessFilter.setRoles(roles);

        return recordRoleAccessFilter;
    }
}
