package app.model;

import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.Collection;

/**
 * One parsed action: its type (e.g. "gn:act_toLayoutClick") and its value. An if action also
 * holds its condition expression, condition actions and the two branches. Inside a forEach over a
 * widget's rows it also knows the row index, the column and the widget whose rows are walked.
 * Callers use several names for the type and the value; each pair below reads and writes the same
 * field.
 */
public class ActionSet {

    private String type;
    private String value;
    private ActionSet parent;
    private ActionList parentList;
    private String viewId;
    private String expression;
    private ActionList conditionActions;
    private ActionList trueActions;
    private ActionList falseActions;
    private ActionList subActions;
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

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return type;
    }

    public void setName(String name) {
        this.type = name;
    }

    public String getActionName() {
        return type;
    }

    public void setActionName(String name) {
        this.type = name;
    }

    public void setEventName(String name) {
        this.type = name;
    }

    public void setActionKey(String name) {
        this.type = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getActionValue() {
        return value;
    }

    public void setActionValue(String value) {
        this.value = value;
    }

    public void setParameter(String value) {
        this.value = value;
    }

    public void setParameters(String value) {
        this.value = value;
    }

    /** The value: YesNoDialog hands its callback script over under this name. */
    public void setActionSetName(String value) {
        this.value = value;
    }

    public String getActions() {
        return value;
    }

    public void setActions(String value) {
        this.value = value;
    }

    public String getAction() {
        return value;
    }

    public void setAction(String value) {
        this.value = value;
    }

    /** The action whose value this action was parsed from, or null for a root action. */
    public ActionSet getParent() {
        return parent;
    }

    public void setParent(ActionSet parent) {
        this.parent = parent;
    }

    public ActionList getParentList() {
        return parentList;
    }

    public void setParentList(ActionList parentList) {
        this.parentList = parentList;
    }

    /** The android:id of the widget the action was started from. */
    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public void setWidgetId(String viewId) {
        this.viewId = viewId;
    }

    /** The if condition as a letter expression for mXparser, e.g. "(a)&&(b||c)". */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The actions of an if condition, one per letter of the expression, in order. */
    public ActionList getConditions() {
        return conditionActions;
    }

    public ActionList getCondition() {
        return conditionActions;
    }

    public void setConditionActions(ActionList conditionActions) {
        this.conditionActions = conditionActions;
    }

    public ActionList getTrueActions() {
        return trueActions;
    }

    public ActionList getThenActions() {
        return trueActions;
    }

    public void setTrueActions(ActionList trueActions) {
        this.trueActions = trueActions;
    }

    public ActionList getFalseActions() {
        return falseActions;
    }

    public ActionList getElseActions() {
        return falseActions;
    }

    public void setFalseActions(ActionList falseActions) {
        this.falseActions = falseActions;
    }

    /** Actions parsed with this action as their shared parent; never null. */
    public ActionList getSubActions() {
        if (subActions == null) {
            subActions = new ActionList();
        }
        return subActions;
    }

    /** The sub-actions that wait to be run later (progress dialogs run them after a delay). */
    public Collection<ActionSet> getDelays() {
        return getSubActions();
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

    /** Type and value as written, e.g. "[gn:act_toast]|[ok]", for log entries. */
    public String getDescription() {
        return "[" + type + "]|[" + value + "]";
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
