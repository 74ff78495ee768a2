/*
 * Static helpers used around table generation: choosing which column setting fields to skip for a
 * data type, recognising real tables by their company value, three-way merging of resource string
 * maps, and rewriting table ids inside column settings. The methods share no state, and each works
 * only on its arguments.
 */
package com.talrovik.ag.storage.couch.service.generation;

import merging.MergeGuard;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import schema.PointerResolver;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import app.columns.ColumnDefinitions;

import app.columns.definition.DataTypeDefinition;

import app.columns.rules.FieldSetting;

public class TablesGeneratorUtil {
    /**
     * Returns true to ignore setting value or false otherwise.
     * 
     * @param dataTypeDefinition
     *            {@link DataTypeDefinition} instance
     * @param field
     *            {@link FieldSetting} instance
     * @return true to ignore setting value or false otherwise
     */
    public static boolean ignoreSettingValue(DataTypeDefinition dataTypeDefinition, FieldSetting field) {
        // Pointer, assignment and lookup types skip their "dataType" field, and counter types skip
        // "counterId"; every other type and field is kept. Pointer and assignment are checked by
        // id before the lookup test.
        if ("pointer".equals(dataTypeDefinition.getTypeId())) {
            if ("dataType".equals(field.getName())) {
                return true;
            }
        } else if ("assignment".equals(dataTypeDefinition.getTypeId())) {
            if ("dataType".equals(field.getName())) {
                return true;
            }
        } else if (ColumnDefinitions.isLookupType(dataTypeDefinition.getTypeId())) {
            if ("dataType".equals(field.getName())) {
                return true;
            }
        } else if ("counter".equals(dataTypeDefinition.getTypeId())) {
            if ("counterId".equals(field.getName())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isRealTable(Table table) {
        // A null company counts as empty and so is never real; only values starting with
        // "mainUser" qualify.
        return StringUtils.defaultString(table.getCompany()).startsWith("mainUser");
    }

    /**
     * Merges new and old resources into the original ones.
     * 
     * @return merged resources
     */
    public static Map<String, String> mergeResources(Map<String, String> originalResources, Map<String, String> oldResources, Map<String, String> newResources) {
        MergeGuard.verifyResources(originalResources, oldResources, newResources);
        // Works on a copy, so the caller's originalResources map is not written to, and null
        // inputs are treated as empty.
        Map<String, String> result = (originalResources != null) ? new HashMap<>(originalResources) : new HashMap<>();
        Map<String, String> oldResourcesLocal = MapUtils.emptyIfNull(oldResources);
        Map<String, String> newResourcesLocal = MapUtils.emptyIfNull(newResources);

        for (Map.Entry<String, String> newResource : newResourcesLocal.entrySet()) {
            String key = newResource.getKey();
            String originalResource = result.get(key);
            String oldResource = oldResourcesLocal.get(key);
            // Empty new values are turned into null so they count as absent below.
            String newResourceValue = StringUtils.defaultIfEmpty(newResource.getValue(), null);

            // A non-empty original that equals the new value is left alone; one that differs is
            // passed to MergeGuard.reportConflict.
            if (!StringUtils.isEmpty(originalResource)) {
                if (originalResource.equals(newResourceValue)) {
                    continue;
                }
                MergeGuard.reportConflict();
            }
            // A non-empty new value wins; otherwise the old value is used, and if both are empty
            // the key keeps whatever result already holds. Example: original {title:""}, old
            // {title:"Hi"} and new {title:""} give title "Hi".
            if (!StringUtils.isEmpty(newResourceValue)) {
                oldResource = newResourceValue;
            }
            if (!StringUtils.isEmpty(oldResource)) {
                result.put(key, oldResource);
            }
        }

        // resources present only in the old set are not merged back
        for (Map.Entry<String, String> oldResource : oldResourcesLocal.entrySet()) {
            String key = oldResource.getKey();
            String originalResource = result.get(key);
            String newResource = newResourcesLocal.get(key);
        }

        return result;
    }

    /**
     * Maps ids of tables for input columns.
     * 
     * @param cols
     *            {@link List} of {@link Column} instances
     * @param mapper
     *            {@link PointerResolver} instance
     */
    public static void populatePointerSettings(List<Column> cols, PointerResolver<String, String> mapper) {
        // Settings are changed in place on each column, and when the mapper returns null or empty
        // the existing id is kept. With a mapper that sends "t1" to "t9", a pointer column's
        // reference {category:"t1"} becomes {category:"t9"}.
        for (Column column : cols) {
            if (ColumnDefinitions.isPointer(column)) {
                Map<String, String> map = (Map<String, String>) column.getSettings().get("reference");
                String newId = mapper.apply(map.get("category"));
                if (StringUtils.isNotEmpty(newId)) {
                    map.put("category", newId);
                }
            } else if (ColumnDefinitions.isAssignment(column)) {
                // Assignment columns hold the table id directly in "tableId" rather than in a
                // reference map.
                String newId = mapper.apply((String) column.getSettings().get("tableId"));
                if (StringUtils.isNotEmpty(newId)) {
                    column.getSettings().put("tableId", newId);
                }
            } else if (ColumnDefinitions.isLookup(column)) {
                Map<String, String> map = (Map<String, String>) column.getSettings().get("reference");
                String newId = mapper.apply(map.get("category"));
                if (StringUtils.isNotEmpty(newId)) {
                    map.put("category", newId);
                }
            }
            // sizeIsEmpty treats a missing setting as empty, so columns without uniqueInside are
            // skipped; each listed item's category is remapped like the reference above.
            if (!CollectionUtils.sizeIsEmpty(column.getSettings().get("uniqueInside"))) {
                List<Map<String, String>> uiItems = (List<Map<String, String>>) column.getSettings().get("uniqueInside");
                for (Map<String, String> item : uiItems) {
                    String newId = mapper.apply(item.get("category"));
                    if (StringUtils.isNotEmpty(newId)) {
                        item.put("category", newId);
                    }
                }
            }
        }
    }

}
