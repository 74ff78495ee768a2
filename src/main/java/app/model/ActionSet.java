package app.model;

import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

/**
 * One parsed action. Inside a forEach over a widget's rows it also knows the row index, the
 * column and the widget whose rows are walked.
 */
public class ActionSet {

    private Integer forEachIndex;
    private String forEachColumn;
    private GnWidgetDataChanges forEachTarget;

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
