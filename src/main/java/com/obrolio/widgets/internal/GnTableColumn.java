package com.obrolio.widgets.internal;

/**
 * One column of a GnListView's header as GnTableColumns reads it from the list's tag: id, data type,
 * display name and width, a weight or a width in dp (-1 keeps the cell's own size).
 */
public class GnTableColumn
{
    public enum WidthType { WEIGHT, WIDTH }

    private String id;
    private String dataType;
    private String displayName;
    private float width = -1;
    private WidthType widthType;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getDataType() { return dataType; }

    public void setDataType(String dataType) { this.dataType = dataType; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public float getWidth() { return width; }

    public void setWidth(float width) { this.width = width; }

    public WidthType getWidthType() { return widthType; }

    public void setWidthType(WidthType widthType) { this.widthType = widthType; }
}
