/*
 * Groups are the header texts in list order, and each group's children are the list the map holds
 * for that header's text, so equal headers share one child list. Both the list and the map are
 * kept as given, not copied. Ids are positions, and hasStableIds reports false. Group rows and
 * child rows are each one TextView filled through textView.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Two-level list of GnExpandableListView: one group per header text, its children the texts listed
 * for it; both shown in the platform's simple expandable-list item layouts.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter
{
    private final Context context;
    private final List<String> headers;
    private final HashMap<String, List<String>> children;

    public ExpandableListAdapter(Context context, List<String> headers, HashMap<String, List<String>> children)
    {
        this.context = context;
        this.headers = headers;
        this.children = children;
    }

    @Override
    public int getGroupCount() { return headers.size(); }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        List<String> list = children.get(headers.get(groupPosition));
        // A header with no entry in the map has zero children.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getGroup(int groupPosition) { return headers.get(groupPosition); }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Assumes the map holds a list for this header.
        return children.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) { return groupPosition; }

    /**
     * Child ids restart at 0 in each group, so they repeat across groups.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) { return childPosition; }

    @Override
    public boolean hasStableIds() { return false; }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        return textView(convertView, parent, android.R.layout.simple_expandable_list_item_1, (String) getGroup(groupPosition));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        return textView(convertView, parent, android.R.layout.simple_list_item_1, (String) getChild(groupPosition, childPosition));
    }

    private View textView(View convertView, ViewGroup parent, int layout, String text)
    {
        // A recycled view is reused as it is, and only its text is replaced.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(text);
        return view;
    }

    /**
     * Every child can be selected.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }
}
