package com.obrolio.widgets.internal;

/** A column to sort rows by and its order (a GnLwSort.SortOrder value: "regular", "reverse"), for GnLwSort.sortRowsByColumns. */
public class SortColumn
{
    private final String name;
    private final String order;

    public SortColumn(String name, String order)
    {
        this.name = name;
        this.order = order;
    }

    public String getName() { return name; }

    public String getOrder() { return order; }
}
