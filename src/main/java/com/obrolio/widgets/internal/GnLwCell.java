/*
 * Builds one list-view column cell as a FrameLayout holding a layout chosen by the column's data
 * type. The column-based constructor stores the column data and calls createView. createView gives
 * the cell an id from LayoutUtils.getOrAddId and, for "text" columns, inflates the string cell
 * layout and sizes the container from the column width. The layout comes from ResourceManager XML
 * through the LayoutXmlInflater when one is registered, otherwise from the packaged layout
 * resource. The data methods do nothing here; GnLwCellString overrides them.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.resources.ResourceManager;

import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.widgets.configuration.ListViewCellConfiguration;

import java.util.Hashtable;

import app.diagnostics.LayoutUtils;
import app.diagnostics.TagUtils;

public class GnLwCell extends FrameLayout implements ListViewCellConfiguration
{
    private GnTableColumns tblColumns;
    private static String CELL_TYPE_STRING = "widget_en_listview_column_string.xml";
    private GnTableColumn tblColumnData;
    private LayoutXmlInflater parser;
    private String lwId;
    private Hashtable<String, Integer> allIds;
    private Context context;

    /**
     * Leaves the column data unset and builds no content, so createView and getStringId need the
     * column-based constructor.
     */
    public GnLwCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * All fields are set before createView, which reads tblColumnData, tblColumns, parser and
     * lwId.
     */
    public GnLwCell(GnTableColumns tblColumns, GnTableColumn tblColumnData, LayoutXmlInflater parser, String lwId)
    {
        super(tblColumns.context);

        this.context = tblColumns.context;
        this.tblColumnData = tblColumnData;
        this.tblColumns = tblColumns;
        this.parser = parser;
        this.lwId = lwId;
        this.createView();
    }

    /**
     * Sizes this container from the column width before adding the view. With any other width type
     * and a width other than -1, no layout params are set on the container.
     */
    private void addViewToContainer(View view)
    {
        // A width of -1 keeps the size of the inflated view
        if(this.tblColumnData.getWidth() == -1)
        {
            this.setLayoutParams(new LinearLayout.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height));
        }
        // We have weight so we set the weight of the container
        else if(this.tblColumnData.getWidthType().equals(GnTableColumn.WidthType.WEIGHT))
        {
            this.setLayoutParams(new LinearLayout.LayoutParams(0, view.getLayoutParams().height, this.tblColumnData.getWidth()));
        }
        else if(this.tblColumnData.getWidthType().equals(GnTableColumn.WidthType.WIDTH))
        {
            // Calculate the pixels corresponding to the width value
            // and set the according width to it
            int widthInPixels = (int)LayoutUtils.dipToPx(this.context, String.valueOf(this.tblColumnData.getWidth()));
            this.setLayoutParams(new LinearLayout.LayoutParams(widthInPixels, view.getLayoutParams().height));
        }

        // Add the view to this container
        this.addView(view, view.getLayoutParams());
    }

    private String checkIfAlternativeNamedXmlExists(String xmlFileNameWithId)
    {
        return null;
    }

    /**
     * Returns the layout XML registered in ResourceManager under the layout name of viewId, or
     * null.
     */
    private String checkIfAlternativeXmlExists(String viewId)
    {
        String alternativeValue;
        String simpleViewId = TagUtils.toLayoutName(viewId);

        alternativeValue = ResourceManager.getInstance().getLayoutXml(simpleViewId);

        if(alternativeValue != null)
        {
            return alternativeValue;
        }

        return null;
    }

    /**
     * ResourceManager XML takes precedence over the packaged layout, and only the XML path updates
     * allIds.
     */
    private View parseXmlDefinition(String lwId, String viewId)
    {
        String vId;
        String xmlValue;
        View view;
        LayoutInflater inf;

        // The named alternative is looked up by the list view id combined with the view id
        vId = lwId + TagUtils.toIdSuffix(viewId);

        xmlValue = this.checkIfAlternativeNamedXmlExists(vId);
        if (xmlValue == null) xmlValue = this.checkIfAlternativeXmlExists(viewId);

        if(xmlValue != null)
        {
            LayoutUtils.preloadStyles(xmlValue);
            view = parser.inflateLayout(TagUtils.toLayoutName(viewId), xmlValue);

            // We only need allIds
            allIds = parser.getIds();
        }
        // Fall back to the packaged layout resource
        else if(TagUtils.toLayoutName(viewId) != null)
        {
            int value = this.context.getResources().getIdentifier(
                    TagUtils.toLayoutName(viewId), "layout", this.context.getPackageName()
            );

            inf = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing this as parent with attachToRoot false gives the view layout params from
            // this container without adding it, so addViewToContainer can read them and then add
            // it.
            view = inf.inflate(value, this, false);
        }
        else
        {
            view = null;
        }

        return view;
    }

    public void createView()
    {
        View cell = null;

        this.setId(LayoutUtils.getOrAddId(this.tblColumnData.getId(), this.tblColumns.allIds, true));

        // Only "text" columns get content; for any other data type the cell stays empty.
        if (this.tblColumnData.getDataType().equals("text"))
        {
            cell = parseXmlDefinition(this.lwId, CELL_TYPE_STRING);
            this.addViewToContainer(cell);
        }
    }

    @Override
    public <T> void setData(T data)
    {
    }

    @Override
    public <T> T getData()
    {
        return null;
    }

    @Override
    public void clearData()
    {
    }

    @Override
    public String getStringId()
    {
        return this.tblColumnData.getId();
    }

    /**
     * Null unless the layout was inflated from ResourceManager XML.
     */
    public Hashtable<String, Integer> getAllIds()
    {
        return this.allIds;
    }
}
