/*
 * Restricts file column values to extensions drawn from chosen groups. The setting value is a
 * collection of group keys, and extensionsMap expands each key into its extensions. isValid
 * accepts a map value that already carries an id and otherwise matches its filename against the
 * expanded extensions. getParameters offers the map's keys as a multiple select.
 */
package app.columns.rules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import app.columns.definition.Field;

public class FileExtensionSetting extends FieldSetting {

    private Map<String, List<String>> extensionsMap;

    public FileExtensionSetting(String name, boolean multiValue, Map<String, List<String>> extensionsMap, String parameterName, String path) {
        super(name, multiValue, false, null, Collections.singletonList(parameterName), path);
        this.extensionsMap = extensionsMap;
    }

    /**
     * Matching ignores case, and keys missing from extensionsMap are skipped. For example, if key
     * image maps to png and jpg, Photo.PNG lowercases to photo.png, ends with .png and returns
     * true.
     */
    private boolean matchesFileExtension(String fileName, Collection<String> value) {  
        for (String string : value) {
            if (extensionsMap.containsKey(string)) {
                for (String ext : extensionsMap.get(string)) {
                    if (fileName.toLowerCase().endsWith("." + ext.toLowerCase())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
    public FileExtensionSetting withExtensions(Collection extensions) {
        setRequired(true);
        setDefaultValue(extensions);
        return this;
    }

    @Override
    public List<Field> getParameters() {
        // Ignores the null parameter list passed to super and builds, on each call, one
        // multiple-select field named _root from the current map keys.
        return Collections.singletonList(Field.createMultipleSelect("_root", new ArrayList<String>(extensionsMap.keySet())));
    }

    @Override
    public String getSettingName() {
        return "fileExtension";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean isValid(Object value, Object settingValue) {
        if (!(settingValue instanceof Collection)) throw new IllegalArgumentException("settingValue is not a list");
        Collection<String> allowedExtensions = (Collection<String>) settingValue;

        if (!(value instanceof Map)) return false;
        Map<String, Object> values = (Map<String, Object>) value;

        // A value with a non-empty id is accepted without looking at the filename; without an id,
        // the filename must be a String to be checked at all.
        if (StringUtils.isNotEmpty((String) values.get("id"))) return true;
        if (!(values.get("filename") instanceof String)) return false;

        return matchesFileExtension((String) values.get("filename"), allowedExtensions);
    }

    @Override
    public String toString() {
        return "FileExtensionSetting{extensionsMap=" + extensionsMap + "}";
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        return false;
    }

}
