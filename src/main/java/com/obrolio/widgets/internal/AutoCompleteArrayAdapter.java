/*
 * Keeps two lists: the original items, fixed at construction, and the shown items, which getCount
 * and getItem read. The filter matches each original item's String.valueOf text against what was
 * typed and replaces the shown list with the matches, so the item's toString decides whether it
 * matches. getOriginalCount and getOriginalItem still reach every item whatever the filter holds.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The items of a GnAutoCompleteTextView: all of them (the original items) and those whose text
 * contains what was typed, ignoring case (the shown items).
 */
public class AutoCompleteArrayAdapter<T> extends ArrayAdapter<T> {

    private final List<T> originalItems;
    private List<T> shownItems;

    public AutoCompleteArrayAdapter(Context context, int resource, List<T> items) {
        super(context, resource, new ArrayList<>(items));
        // A copy, so later changes to the caller's list don't change what can be matched.
        this.originalItems = new ArrayList<>(items);
        // Starts as the same list, so every item is shown before the first filtering.
        this.shownItems = originalItems;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public T getItem(int position) {
        return shownItems.get(position);
    }

    public int getOriginalCount() {
        return originalItems.size();
    }

    public T getOriginalItem(int position) {
        return originalItems.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<T> matches = new ArrayList<>();
                // A null or empty constraint becomes "", which every text contains, so all items
                // come back; Locale.ROOT keeps lowercasing the same on every device locale.
                String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                for (T item : originalItems) {
                    // The typed text can match anywhere, e.g. "ber" matches both "Berlin" and
                    // "Alberta".
                    if (String.valueOf(item).toLowerCase(Locale.ROOT).contains(typed)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches the shown list is empty and the adapter reports itself
                // invalidated instead of changed.
                shownItems = (List<T>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
