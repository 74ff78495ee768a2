/*
 * Turns a widget's attribute map and class name into a Column definition. createColumn takes the
 * column name from the data field attribute, then derives a data type id from the class name and a
 * few attributes, then builds settings that depend on that type id. Most attributes are read first
 * under a "gn:" key and then under an "ek:" key when the first is missing or empty. A class name
 * that is not in the supported set, or a media action type that is not recognised, ends in an
 * IllegalStateException.
 */
package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.RefTableType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import app.columns.ColumnDefinitions;

/**
 * Builds {@link Column Column(s)} from {@link Widget Widget(s)}, using metadata from the latter.
 */
public class ColumnFactory {

    /**
     * Holds the 14 class names accepted by getDataTypeDefinitionId; each has its own branch there,
     * so a name added here also needs a branch or it will reach the exception at the end.
     */
    private static final Set<String> supportedClassNames = new HashSet<>(Arrays.asList(new String[]{"DatePicker",
            "TimePicker", "GnEditText", "EditText", "LinedEditText", "GnCheckBox", "GnDropDown", "GnDropDownSelection",
            "GnCaptureSignature", "GnCaptureSignatureEmbedded", "GnMediaAction", "GnPhoneNumber", "GnEmail",
            "GnDateTimePicker"}));

    /**
     * Not instantiable - use the static factory method.
     */
    private ColumnFactory() {
    }

    /**
     * Creates column based on widget. If the gn:data_field attribute is empty, the ek:data_field
     * attribute is used instead.
     *
     * @param widget metadata container
     *
     * @return constructed column
     */
    public static Column createColumn(Widget widget) {
        // The name may be null when neither data field attribute is set; it is used unchanged as
        // the first two Column constructor arguments.
        String colName = getColumnName(widget);
        // The type id has to be computed first, because getSettings chooses its entries by it.
        String dataTypeDefinitionId = getDataTypeDefinitionId(widget);
        Map<String, Object> settings = getSettings(widget, dataTypeDefinitionId);
        Column column = new Column(colName, colName, dataTypeDefinitionId, settings);
        return column;
    }

    /**
     * Retrieves column name from provided data field attribute of the Widget.
     *
     * @param widget standardized UI component
     *
     * @return Column name
     */
    private static String getColumnName(Widget widget) {
        // defaultIfEmpty treats null and "" alike, so gn:data_field="" with ek:data_field="age"
        // gives "age"; if both are missing the result is null.
        return StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:data_field"),
                widget.getAttributes().get("ek:data_field"));
    }

    /**
     * Determines column's data type id by merging data from indicative {@link Widget} fields
     * against hardcoded logics
     *
     * @param widget standardized UI component
     *
     * @return Column's data type id
     */
    private static String getDataTypeDefinitionId(Widget widget) {

        String className = widget.getClassName();

        // A DatePicker keeps whatever gn:dataType or ek:data_type says, unchecked, and only falls
        // back to "dateTime" when both are null; an empty ek:data_type is returned as "".
        if ("DatePicker".equals(className)) {
            String dataType = StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:dataType"), widget.getAttributes().get("ek:data_type"));
            return dataType == null ? "dateTime" : dataType;
        }

        if ("GnDateTimePicker".equals(className)) {
            return "dateTime";
        }
        if ("TimePicker".equals(className)) {
            return "dateTime";
        }
        if ("GnEmail".equals(className)) {
            return "email";
        }
        if ("GnPhoneNumber".equals(className)) {
            return "phoneNumbers";
        }
        if ("GnEditText".equals(className)) {

            // Source type is checked before data type, so "time" or "gps" wins whatever the data
            // type says.
            String sourceType = StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:s_sourceType"), widget.getAttributes().get("ek:s_sourceType"));
            String dataType = StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:dataType"), widget.getAttributes().get("ek:data_type"));
            if ("time".equals(sourceType)) {
                return "dateTime";
            }
            if ("gps".equals(sourceType)) {
                // A GPS field with showAddress "true" under either prefix is stored as text; any
                // other value, including "TRUE", gives "GPS".
                if ("true".equals(widget.getAttributes().get("gn:showAddress")) || "true".equals(widget.getAttributes().get("ek:showAddress"))) {
                    return "text";
                } else {
                    return "GPS";
                }
            }

            // The number, phone and email types apply only to source type "input"; for example
            // dataType "number" with sourceType "list" falls through to "text".
            if ("number".equals(dataType) && "input".equals(sourceType)) {
                return "number";
            }
            if (("phoneNumbers".equals(dataType) || "phone".equals(dataType)) && "input".equals(sourceType)) {
                return "phoneNumbers";
            }
            if ("email".equals(dataType) && "input".equals(sourceType)) {
                return "email";
            }
            return "text";
        }

        if ("EditText".equals(className)) {
            return "text";
        }
        if ("LinedEditText".equals(className)) {
            return "text";
        }
        if ("GnCheckBox".equals(className)) {
            return "status";
        }
        if ("GnDropDownSelection".equals(className)) {
            // Only the gn: prefixed data type is checked for "assignment", and that check comes
            // before the local/pointer choice.
            if ("assignment".equals(widget.getAttributes().get("gn:dataType"))) {
                return "assignment";
            }
            if ("local".equals(widget.getAttributes().get("gn:s_sourceType")) || "local".equals(widget.getAttributes().get("ek:s_sourceType"))) {
                return "text";
            } else {
                return "pointer";
            }
        }
        if ("GnDropDown".equals(className)) {
            // Any source type other than "local", including a missing one, makes the dropdown a
            // pointer to another table.
            if ("local".equals(widget.getAttributes().get("gn:s_sourceType")) || "local".equals(widget.getAttributes().get("ek:s_sourceType"))) {
                return "text";
            } else {
                return "pointer";
            }
        }

        if ("GnCaptureSignature".equals(className)) {
            return "signature";
        }
        if ("GnCaptureSignatureEmbedded".equals(className)) {
            return "signature";
        }
        // An action type that matches none of the cases below does not return here and falls
        // through to the exception.
        if ("GnMediaAction".equals(className)) {

            String actionType = StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:s_actionType"), widget.getAttributes().get("ek:s_actionType"));

            if ("audio".equals(actionType)) {
                return "audio";
            }
            if ("video".equals(actionType)) {
                return "video";
            }
            if ("photogallery".equals(actionType) || "gallery".equals(actionType) || "photo".equals(actionType)) {
                return "pictures";
            }
            if ("document".equals(actionType)) {
                return "documents";
            }
            if ("signature".equals(actionType)) {
                return "signature";
            }
        }

        throw new IllegalStateException("dataTypeDefinitionId cannot be recognized for widget: " + widget);
    }

    /**
     * Returns the shared set itself, so callers see every supported class name.
     */
    public static Set<String> getPossibleClassNames() {
        return supportedClassNames;
    }

    /**
     * Only the media, pointer, assignment and text types get entries; every other type gets an
     * empty, mutable map.
     */
    private static Map<String, Object> getSettings(Widget widget, String dataTypeDefinitionId) {
        Map<String, Object> settings = new HashMap<>();

        if (dataTypeDefinitionId.equals("pictures")) {

            settings.put("formats", ColumnDefinitions.imageMimeTypes());
            // replicate is true when either prefixed rep_attachment attribute equals "true" in any
            // case, e.g. "TRUE"; a missing attribute counts as false.
            settings.put("replicate", "true".equalsIgnoreCase(widget.getAttributes().get("gn:rep_attachment")) || "true".equalsIgnoreCase(widget.getAttributes().get("ek:rep_attachment")));
        } else if (dataTypeDefinitionId.equals("signature")) {
            settings.put("replicate", "true".equalsIgnoreCase(widget.getAttributes().get("gn:rep_attachment")) || "true".equalsIgnoreCase(widget.getAttributes().get("ek:rep_attachment")));
        } else if (dataTypeDefinitionId.equals("video")) {
            settings.put("formats", ColumnDefinitions.videoMimeTypes());
            settings.put("replicate", "true".equalsIgnoreCase(widget.getAttributes().get("gn:rep_attachment")) || "true".equalsIgnoreCase(widget.getAttributes().get("ek:rep_attachment")));
        } else if (dataTypeDefinitionId.equals("audio")) {
            settings.put("formats", ColumnDefinitions.audioMimeTypes());
            settings.put("replicate", "true".equalsIgnoreCase(widget.getAttributes().get("gn:rep_attachment")) || "true".equalsIgnoreCase(widget.getAttributes().get("ek:rep_attachment")));
        } else if (dataTypeDefinitionId.equals("documents")) {
            settings.put("replicate", "true".equalsIgnoreCase(widget.getAttributes().get("gn:rep_attachment")) || "true".equalsIgnoreCase(widget.getAttributes().get("ek:rep_attachment")));
        } else if (dataTypeDefinitionId.equals("pointer")) {

            // The reference names the source table, in the form RefTableType.APPLICATION gives it,
            // under "category" and the field to show under "item".
            Map<String, String> reference = new HashMap<>();
            reference.put("category", RefTableType.APPLICATION.formatTableToReference(StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:data_source_request"), widget.getAttributes().get("ek:data_source_request"))));
            reference.put("item", StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:data_source_field"), widget.getAttributes().get("ek:data_source_field")));

            settings.put("reference", reference);
            settings.put("filterOnParentSelection", Boolean.TRUE);

        } else if (dataTypeDefinitionId.equals("assignment")) {

            // Assignment settings use the same source attributes as a pointer, stored as tableId
            // and nameColumnField instead.
            settings.put("type", "other");
            settings.put("tableId", RefTableType.APPLICATION.formatTableToReference(StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:data_source_request"), widget.getAttributes().get("ek:data_source_request"))));
            settings.put("nameColumnField", StringUtils.defaultIfEmpty(widget.getAttributes().get("gn:data_source_field"), widget.getAttributes().get("ek:data_source_field")));
            settings.put("filterOnParentSelection", Boolean.TRUE);

        } else if (dataTypeDefinitionId.equals("text")) {
            // Of the three classes typed "text", only LinedEditText is marked multiline.
            if ("LinedEditText".equals(widget.getClassName())) {
                settings.put("multiline", Boolean.TRUE);
            }
        }
        return settings;
    }
}
