package com.obrolio.widgets.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.ArrayList;
import java.util.List;

import app.action.ActionHandler;
import app.diagnostics.LayoutUtils;
import app.diagnostics.TagUtils;

/**
 * The rows of a GnListView: each DtRow is shown in the row XML (the odd/even one where given)
 * inflated through the list's LayoutXmlInflater; a widget of the row whose android:id names a
 * column gets that column's value. Without a complex cell layout the row container gets one text
 * cell per column. Filtering goes through GnListViewFilter over all rows set.
 */
public class GnListViewAdapter extends BaseAdapter implements Filterable
{
    private final Context context;
    private final GnListView<?> holder;
    private final GnTableColumns tblColumns;
    private final String lstId;
    private final String rowXml;
    private final String rowOddXml;
    private final String rowEvenXml;
    private final boolean hasFilters;
    private final int orientation;
    private final boolean complexCellLayout;
    private final ActionHandler glEvHandler;

    /** the rows shown (after filtering) */
    public DtRows tableRows;
    /** all rows set, the filter's source */
    private DtRows allRows;
    public boolean isFiltered = false;
    public boolean resizeActive = false;

    public GnListViewAdapter(Context context, GnListView<?> holder, GnTableColumns tblColumns, String lstId,
                             String rowXml, String rowOddXml, String rowEvenXml, boolean hasFilters,
                             int orientation, boolean complexCellLayout, ActionHandler glEvHandler)
    {
        this.context = context;
        this.holder = holder;
        this.tblColumns = tblColumns;
        this.lstId = lstId;
        this.rowXml = rowXml;
        this.rowOddXml = rowOddXml;
        this.rowEvenXml = rowEvenXml;
        this.hasFilters = hasFilters;
        this.orientation = orientation;
        this.complexCellLayout = complexCellLayout;
        this.glEvHandler = glEvHandler;
    }

    /** Sets the rows (appended to the present ones when keepAppending) and sorts them by rawSorting. */
    public void setAdapterData(DtRows rows, String rawSorting, String sortOrder, boolean keepAppending)
    {
        if (keepAppending && allRows != null && rows != null) {
            allRows.addRows(rows.getRows());
        } else {
            allRows = rows;
        }
        if (allRows != null && rawSorting != null && sortOrder != null) {
            new GnLwSort().sortRowsByColumn(allRows, GnLwSort.SortOrder.getEnumByValue(sortOrder), rawSorting);
        }
        isFiltered = false;
        tableRows = allRows;
        notifyDataSetChanged();
    }

    /** Sets the rows shown, as the filter gives them. */
    public void setAdapterDataRows(DtRows rows, String sortOrder)
    {
        tableRows = rows;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter()
    {
        return new GnListViewFilter(context, holder, this, allRows, orientation);
    }

    @Override
    public int getCount()
    {
        return tableRows == null ? 0 : tableRows.getRows().size();
    }

    @Override
    public Object getItem(int position)
    {
        return tableRows.getRows().get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    private String rowFileFor(int position)
    {
        String file = (position % 2 == 0) ? rowEvenXml : rowOddXml;
        return file != null ? file : rowXml;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DtRow row = (DtRow) getItem(position);
        View rowView = tblColumns.parseXmlDefinition(lstId, rowFileFor(position));
        if (rowView == null) {
            return new View(context);
        }
        if (!complexCellLayout && rowView instanceof ViewGroup) {
            tblColumns.addRowColumns((ViewGroup) rowView, lstId);
        }
        List<View> views = new ArrayList<>();
        views.add(rowView);
        if (rowView instanceof ViewGroup) {
            LayoutUtils.collectSubtree((ViewGroup) rowView, views);
        }
        for (View view : views) {
            String column = columnOf(view);
            if (column == null || !row.containsKey(column)) {
                continue;
            }
            GnValue value = row.get(column);
            if (view instanceof GnWidgetDataChanges) {
                ((GnWidgetDataChanges) view).setData(value);
            } else if (view instanceof GnLwCell) {
                ((GnLwCell) view).setData(value == null ? "" : value.toString());
            }
        }
        return rowView;
    }

    /** The column a row view shows: its android:id name, or the column id of a text cell. */
    private String columnOf(View view)
    {
        if (view instanceof GnLwCell) {
            return ((GnLwCell) view).getStringId();
        }
        if (view.getTag() != null && TagUtils.hasTagAttribute("android:id", view.getTag())) {
            String id = TagUtils.getTagAttribute("android:id", view.getTag());
            return id == null ? null : id.replace("@+id/", "").replace("@id/", "");
        }
        return null;
    }
}
