package app.columns.rules;

import java.util.List;

import app.columns.definition.Field;

/**
 * A setting a data type offers its columns: its name (the key in a column's settings map), the
 * fields that make up its value, whether a column must give it a value and whether that value is a
 * list.
 */
public abstract class BaseSetting {

    private final String name;

    private boolean required;

    private final boolean multiValue;

    private final List<Field> parameters;

    private boolean visible;

    public BaseSetting(String name, boolean required, boolean multiValue, List<Field> parameters) {
        this.name = name;
        this.required = required;
        this.multiValue = multiValue;
        this.parameters = parameters;
    }

    /**
     * The kind of rule, e.g. "len" or "general"; several settings of a data type may share it.
     */
    public abstract String getSettingName();

    public String getName() {
        return name;
    }

    /**
     * The key the setting's value is stored under in a column's settings map, i.e. its name.
     */
    public String getKey() {
        return getName();
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public List<Field> getParameters() {
        return parameters;
    }

    public BaseSetting withVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name='" + name + "', required=" + required + ", multiValue=" + multiValue
                + ", visible=" + visible + ", parameters=" + getParameters() + "}";
    }
}
