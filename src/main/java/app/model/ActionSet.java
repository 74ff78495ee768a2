package app.model;

import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

/**
 * One parsed action. Inside a forEach over a widget's rows it also knows the row index, the
 * column and the widget whose rows are walked.
 */
public class ActionSet {

    private String type;
    private String value;
    private Integer forEachIndex;
    private String forEachColumn;
    private GnWidgetDataChanges forEachTarget;

    public ActionSet() {
    }

    /** An action of the given type (e.g. "gn:act_toLayoutClick") with its value. */
    public ActionSet(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setForEachIndex(Integer forEachIndex) {
        this.forEachIndex = forEachIndex;
    }

    public void setForEachColumn(String forEachColumn) {
        this.forEachColumn = forEachColumn;
    }

    public void setForEachTarget(GnWidgetDataChanges forEachTarget) {
        this.forEachTarget = forEachTarget;
    }

    /**
     * The value of the widget a forEach walks, or null outside a forEach.
     */
    public GnValue getTargetValue() {
        return forEachTarget == null ? null : forEachTarget.getData();
    }

    /**
     * The row a forEach is at, or -1 outside a forEach.
     */
    public int getRowIndex() {
        return forEachIndex == null ? -1 : forEachIndex;
    }

    public String getColumnName() {
        return forEachColumn;
    }
}
