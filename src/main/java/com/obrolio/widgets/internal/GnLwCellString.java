/*
 * A text cell that shows its value in the TextView tagged "tvDisplayView" inside the inflated
 * layout. The superclass constructor inflates the layout and fills the id table first.
 * bindExternalViews then finds the display view through that table, and setData and clearData
 * write to it only when it was found.
 */
package com.obrolio.widgets.internal;

import android.view.View;
import android.widget.TextView;

import com.obrolio.layout.LayoutXmlInflater;

import java.util.ArrayList;
import java.util.Hashtable;

import app.diagnostics.LayoutUtils;
import app.diagnostics.TagUtils;

public class GnLwCellString extends GnLwCell
{
    private String cellValue;
    private TextView tvDisplayView;

    public GnLwCellString(GnTableColumns tblColumns, GnTableColumn tblColumnData, LayoutXmlInflater parser,
            String lwId)
    {
        super(tblColumns, tblColumnData, parser, lwId);

        this.bindExternalViews();
    }

    /**
     * Walks the whole inflated subtree. A view counts when the android:id of its tag, minus
     * "@+id/", is a key of the id table; the view found by that key's numeric id becomes
     * tvDisplayView when the name is "tvDisplayView".
     */
    private void bindExternalViews()
    {
        Hashtable<String, Integer> allIds = this.getAllIds();
        ArrayList<View> allViews;
        String actualId;
        View existingView;

        allViews = (ArrayList<View>) LayoutUtils.collectSubtree(this, new ArrayList<View>());
        for(View view : allViews)
        {
            if(view.getTag() != null && TagUtils.hasTagAttribute("android:id", view.getTag()))
            {
                actualId = TagUtils.getTagAttribute("android:id", view.getTag());
                actualId = actualId.replace("@+id/", "");

                if(allIds.containsKey(actualId))
                {
                    existingView = this.findViewById(allIds.get(actualId));

                    if(existingView != null)
                    {
                        // Bind the template's display view by its id
                        if(actualId.equals("tvDisplayView"))
                        {
                            this.tvDisplayView = (TextView)existingView;
                        }
                    }
                }
            }
        }
    }

    public String getCellValue()
    {
        return this.cellValue;
    }

    /**
     * Only stores the value; unlike setData, it leaves the display view unchanged.
     */
    public void setCellValue(String cellValue)
    {
        this.cellValue = cellValue;
    }

    @Override
    public <T> void setData(T data)
    {
        super.setData(data);
        // Stores the value's toString, so an Integer 42 shows as "42"; null clears the shown text.
        this.cellValue = data == null ? null : data.toString();
        if (this.tvDisplayView != null)
        {
            this.tvDisplayView.setText(this.cellValue);
        }
    }

    @Override
    public void clearData()
    {
        super.clearData();

        // Clears the text only when a view tagged "tvDisplayView" has been bound. Otherwise this
        // field is null and nothing is shown to clear.
        if (this.tvDisplayView != null)
        {
            this.tvDisplayView.setText("");
        }
    }
}
