/*
 * Shows table rows as a two-level expandable list: each group header is a distinct value of one
 * column, and its children are the distinct values of a second column among the rows in that
 * group. The grouping column is set through invokeObrolioMethod with "gn:groupByColumn". The
 * displayed column is re-read from the tag attribute gn:data_columns_id each time setData or
 * clearData runs. setData folds the rows into the result map, then prepareListData copies that map
 * into header and child lists and installs a fresh ExpandableListAdapter, so every data change
 * replaces the adapter rather than updating the old one.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import logging.Logger;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.ExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.diagnostics.TagUtils;

import app.action.ActionHandler;

public class GnExpandableListView extends ExpandableListView implements GnWidgetLifeCycle, GnWidgetDataChanges {
    private static String TAG = GnExpandableListView.class.getName();
    Context context;
    /**
     * Maps each group value to the set of displayed values seen for it. setData and clearData
     * rebuild it from scratch, and it must be non-null before prepareListData runs.
     */
    HashMap<String, HashSet<String>> result;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    ExpandableListAdapter listAdapter;

    /**
     * These names are compared with each row's keys. A null name matches no key, so if
     * groupByColumnName was never set, every row lands under the null group.
     */
    String groupByColumnName;
    String displayedColumnName;

    public GnExpandableListView(Context context) {
        super(context);
        this.context = context;
    }

    public GnExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    //prepare List Data
    private boolean prepareListData() {
        // Header order follows the HashMap's key iteration, so groups do not appear in row order
        // and their order is not guaranteed. Each child list copies a HashSet, so children have no
        // guaranteed order either. The method always returns true, which setData passes on as its
        // own result.
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<String, List<String>>();

        for (String key : result.keySet()) {
            listDataHeader.add(key);
            List<String> list = new ArrayList<>();
            for (String property : result.get(key))
                list.add(property);
            listDataChild.put(key, list);
        }

        listAdapter = new ExpandableListAdapter(context, listDataHeader, listDataChild);
        this.setAdapter(listAdapter);
        return true;
    }

    @Override
    public void onSetTagComplete(Object messageObject) {

    }

    @Override
    public void setupWidget() {

    }

    /**
     * Empties the list by installing an adapter over an empty map. It refreshes
     * displayedColumnName from the tag first, so the setting stays current even before rows
     * arrive.
     */
    public void clearData() {
        if (TagUtils.getAttribute("gn:data_columns_id", getTag()) != null)
            displayedColumnName = TagUtils.getAttribute("gn:data_columns_id", getTag());
        result = new HashMap<>();
        prepareListData();
    }

    @Override
    public DataType getDataType() {
        return null;
    }

    @Override
    public GnValue getData() {
        return null;
    }

    @Override
    public boolean setData(GnValue value) {
        if (value == null)
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getAttribute("android:id", getTag()) + ", type: NULL): NULL");
        else
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getAttribute("android:id", getTag()) + ", type: " + value.getDataType() + "): "
                    + value.toString());
        // The value is cast directly, so it is expected to be a DtRows or null; null leaves result
        // empty and shows an empty list.
        DtRows dtRows = (DtRows) value;
        GnValue columnData;

        if (TagUtils.getAttribute("gn:data_columns_id", getTag()) != null)
            displayedColumnName = TagUtils.getAttribute("gn:data_columns_id", getTag());

        result = new HashMap<>();
        if (dtRows != null) {
            for (DtRow row : dtRows.getRows()) {
                // fav holds the row's group value and columnD its displayed value. Either stays
                // null when the row lacks that column, and null is accepted both as a HashMap key
                // and as a HashSet element.
                String fav = null, columnD = null;

                for (Map.Entry<String, GnValue> item : row.entrySet()) {
                    columnData = item.getValue();
                    // The group-by and displayed columns are checked separately, so one column can
                    // fill both the group key and the child value.
                    if (item.getKey().equals(groupByColumnName)) {
                        if (columnData instanceof DtPointer)
                            fav = ((DtPointer) columnData).getValueAsString();
                        else
                            fav = columnData.toString();
                    }
                    if (item.getKey().equals(displayedColumnName)) {
                        if (columnData instanceof DtPointer)
                            columnD = ((DtPointer) columnData).getValueAsString();
                        else
                            columnD = columnData.toString();
                    }
                }

                // Rows are merged by group and repeated values dropped by the set. For example,
                // rows (city=A, name=x), (city=A, name=y), (city=A, name=x), grouped by city and
                // displaying name, give one header A with the children x and y.
                if (result.get(fav) == null)
                    result.put(fav, new HashSet<String>());
                result.get(fav).add(columnD);
            }
        }
        return prepareListData();
    }

    @Override
    public boolean addData(GnValue value) {
        return false;
    }

    @Override
    public void backLoad() {

    }

    @Override
    public void removeWidget() {

    }

    /**
     * Returns true only for a handled method name, so the caller can tell whether this widget
     * consumed the attribute.
     */
    @Override
    public boolean invokeObrolioMethod(String methodNameSpace, View targetWidget, String methodName, String methodArgument, LayoutXmlInflater attributeValueResolver) {

        switch (methodName) {
            case "gn:groupByColumn":
                groupByColumnName = methodArgument;
                break;

            default:
                return false;
        }
        return true;
    }

    @Override
    public void onAllMethodsInvoked(View targetWidget) {

    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler actHandler) {

    }
}
