/*
 * Common base for plugin definitions read from the configuration XML and serialized by Jackson.
 * The "type" property selects ScheduledPluginType, TriggeredPluginType or TriggeredMultiPluginType
 * by name, and getSubType supplies that name. Arguments are kept as an ordered list of id/value
 * pairs. getArgumentsMap reads that list as a map, and replaceArgumentValue edits an argument in
 * place. Null fields are left out of the JSON.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Transient;

/**
 * Definition of plugin.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonSubTypes({ @JsonSubTypes.Type(name = "scheduled", value = ScheduledPluginType.class),
        @JsonSubTypes.Type(name = "triggered", value = TriggeredPluginType.class),
        @JsonSubTypes.Type(name = "triggeredMulti", value = TriggeredMultiPluginType.class) })
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = BasePluginType.PARAM_SUBTYPE, use = JsonTypeInfo.Id.NAME)
public abstract class BasePluginType {

    /**
     * internal property name with type of plugin.
     */
    public final static String PARAM_SUBTYPE = "type";

    @Attribute(name = "className", required = false)
    protected String className;

    @Attribute(name = "id", required = false)
    protected String id;

    // Starts as an empty list, so a plugin without an arguments element yields an empty map rather
    // than failing in getArgumentsMap.
    @ElementList(empty = false, entry = "argument", name = "arguments", required = false)
    protected List<PluginArgument> arguments = new ArrayList<PluginArgument>();

    // Without the attribute a plugin is visible (hidden false) and can be disabled (disableable
    // true).
    @Attribute(name = "hidden", required = false)
    private boolean hidden = false;

    @Attribute(name = "disableable", required = false)
    private boolean disableable = true;

    public List<PluginArgument> getArguments() {
        return arguments;
    }

    /**
     * Returns arguments as map.
     * 
     * @return plugin argument map.
     */
    public Map<String, String> getArgumentsMap() {
        // LinkedHashMap keeps the XML argument order. If an id repeats, the later value wins but
        // the key keeps its first position: (a=1),(b=2),(a=3) gives {a=3, b=2}.
        Map<String, String> map = new LinkedHashMap<String, String>();

        for (PluginArgument argument : arguments) {
            map.put(argument.getId(), argument.getValue());
        }
        return map;
    }

    public String getClassName() {
        return className;
    }

    public String getId() {
        return id;
    }

    public boolean isDisableable() {
        return disableable;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * replace the current value of the plugin argument.
     * 
     * @param id
     *            plugin parameter identification.
     * @param newValue
     *            the new value to set.
     */
    public void replaceArgumentValue(String id, String newValue) {
        // Only the first argument with a matching id changes, and an unknown id changes nothing.
        // Calling getId().equals requires every argument checked before the match to have a
        // non-null id.
        Optional<PluginArgument> valueToBeUpdated = arguments.stream().filter(pluginArgument -> pluginArgument.getId().equals(id)).findFirst();
        if (valueToBeUpdated.isPresent()) {
            final PluginArgument pluginArgument = valueToBeUpdated.get();
            pluginArgument.setValue(newValue);
        }
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setDisableable(boolean disableable) {
        this.disableable = disableable;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Transient
    @JsonProperty(BasePluginType.PARAM_SUBTYPE)
    public abstract String getSubType();

}
