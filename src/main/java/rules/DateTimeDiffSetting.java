package rules;

import java.util.Collections;
import java.util.List;

import app.columns.definition.Field;
import app.columns.rules.BaseSetting;

/**
 * Names the column a duration is measured from or to; that column must be of one of the given data
 * types. Always single-valued.
 */
public class DateTimeDiffSetting extends BaseSetting {

    private final List<String> typeIds;

    public DateTimeDiffSetting(List<String> typeIds, String name, boolean required, Field parameter) {
        super(name, required, false, Collections.singletonList(parameter));
        this.typeIds = typeIds;
    }

    @Override
    public String getSettingName() {
        return "dateTimeDiff";
    }

    public List<String> getTypeIds() {
        return typeIds;
    }
}
