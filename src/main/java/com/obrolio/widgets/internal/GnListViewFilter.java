/*
 * Filters a list view's rows by a constraint string made of bracketed terms, for either a
 * GnListViewAdapter or a GnTableView. performFiltering splits the constraint into LwFilter terms
 * through parseFilters and deserializeFilter. For each term it classifies the value with
 * parseFilterValue, collects the matching row indices with filterRowByFilter and folds them into
 * one sorted index set with chainFilters, where AND terms intersect and OR terms unite. The
 * surviving indices pick rows from the original DtRows into a new result, which publishResults
 * hands to the adapter. Per-pass state lives in fields: the parsed terms, the current value type,
 * the result rows and the first-AND flag. So parseFilterValue must run for a term before
 * filterRowByFilter reads its type.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.view.View;
import android.widget.Filter;

import app.resources.ResourceManager;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnTableView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;

import app.diagnostics.DateFormatter;
import app.diagnostics.DialogHelper;
import app.diagnostics.LayoutUtils;
import app.diagnostics.RowHelper;
import app.diagnostics.TagUtils;

public class GnListViewFilter extends Filter
{
    /**
     * Source rows supplied at construction. Every row index produced by filtering is a position in
     * this list, and no filtering pass replaces it.
     */
    private DtRows originalRows;
    /**
     * Result of the latest non-null pass, rebuilt from scratch in performFiltering and handed out
     * through FilterResults.values.
     */
    private DtRows filteredRows;
    private Context context;
    private View holderView;
    /**
     * Terms parsed from the latest constraint, in the order they appear; chaining is applied left
     * to right in that order.
     */
    private ArrayList<LwFilter> filters;
    /**
     * Expected to be a GnListViewAdapter or a GnTableView; publishResults does nothing for any
     * other type.
     */
    private Object lvAdapter;
    // This field distinguishes first time of filtering, between the others.
    private boolean isDataAddedOnce = false;
    /**
     * Type of the term being processed, set by parseFilterValue just before filterRowByFilter
     * switches on it.
     */
    private ValueType filterValueType;
    /**
     * Types of the two bounds of a "min::max" value, set by the recursive calls in
     * parseFilterValue.
     */
    private ValueType rangeMinBoundType;
    private ValueType rangeMaxBoundType;
    private int orientation;

    /**
     * One filter term: an optional chain type (AND or OR), the value to compare with, the
     * comparator token and the column whose cells are compared.
     */
    class LwFilter
    {
        private String chainType;

        public String getChainType()
        {
            return chainType;
        }

        public String getComparator()
        {
            return comparator;
        }

        private String comparator;

        public String getValue()
        {
            return value;
        }

        private String value;

        public String getColumnId()
        {
            return columnId;
        }

        private String columnId;

        public LwFilter(String chainType, String value, String comparator, String columnId)
        {
            this.chainType = chainType;
            this.value = value;
            this.columnId = columnId;
            this.comparator = comparator;
        }

        public LwFilter(String value, String comparator, String columnId)
        {
            this.value = value;
            this.columnId = columnId;
            this.comparator = comparator;
        }

        /**
         * Used by parseFilters, which fills the fields through deserializeFilter.
         */
        public LwFilter()
        {

        }

        public void setChainType(String chainType)
        {
            this.chainType = chainType;
        }

        public void setColumnId(String columnId)
        {
            this.columnId = columnId;
        }

        public void setComparator(String comparator)
        {
            this.comparator = comparator;
        }

        public void setValue(String value)
        {
            this.value = value;
        }

        /**
         * Reads text of the form "[chain]|[value]|[comparator]|[column]" or
         * "[value]|[comparator]|[column]". An unknown chain type or comparator shows a warning and
         * leaves that field null. chainFilters then treats the chain as AND, and a VALUE or WIDGET
         * term with a null comparator matches no row.
         */
        public boolean deserializeFilter(String filter)
        {
            String[] filterAttributes;
            if (filter.startsWith("["))
            {
                filter = filter.substring(1);
            }

            if(filter.endsWith("]"))
            {
                filter = filter.substring(0, filter.length() - 1);
            }

            // Example: "OR]|[abc]|[LIKE]|[name" splits into OR, abc, LIKE and name. Any count
            // other than four is read as the three-part form, which needs at least three pieces.
            ArrayList<String> attList = new ArrayList<String>(Arrays.asList(filter.split("\\]\\|\\[")));

            // Four attributes mean the filter starts with its chain type (AND or OR)
            if (attList.size() == 4)
            {
                // Firstly, we check if the chain type exists
                if(FilterChainType.containsType(attList.get(0)))
                {
                    this.setChainType(attList.get(0));
                }
                else
                {
                    DialogHelper.INSTANCE.showSimpleDialog(
                            DialogHelper.DialogType.WARNING,
                            ResourceManager.getInstance().getString("@string/$msgBoxErrorTitle"),
                            ResourceManager.getInstance().getString("@string/$msgBoxGnListViewErrorBadFilterAtt") + attList.get(0)
                    );
                }

                this.setValue(attList.get(1));

                if(ValueComparator.containsValue(attList.get(2)))
                {
                    this.setComparator(attList.get(2));
                }
                else
                {
                    DialogHelper.INSTANCE.showSimpleDialog(
                            DialogHelper.DialogType.WARNING,
                            ResourceManager.getInstance().getString("@string/$msgBoxErrorTitle"),
                            ResourceManager.getInstance().getString("@string/$msgBoxGnListViewErrorBadFilterAtt") + attList.get(2)
                    );
                }

                this.setColumnId(attList.get(3));
            }
            else
            {
                this.setValue(attList.get(0));

                if(ValueComparator.containsValue(attList.get(1)))
                {
                    this.setComparator(attList.get(1));
                }
                else
                {
                    DialogHelper.INSTANCE.showSimpleDialog(
                            DialogHelper.DialogType.WARNING,
                            ResourceManager.getInstance().getString("@string/$msgBoxErrorTitle"),
                            ResourceManager.getInstance().getString("@string/$msgBoxGnListViewErrorBadFilterAtt") + attList.get(0)
                    );
                }

                this.setColumnId(attList.get(2));
            }

            // Gives false in every case; parseFilters does not read the result.
            return false;
        }
    }

    /**
     * Kind of a term's value, chosen from its text by parseFilterValue.
     */
    private enum ValueType
    {
        VALUE,
        RANGE,
        WIDGET,
        KEYWORD
    };

    /**
     * rows become originalRows and are filtered by position; the type of lvAdapter decides how
     * publishResults delivers the result.
     */
    public GnListViewFilter(Context context, View holderView, Object lvAdapter, DtRows rows, int orientation)
    {
        this.context = context;
        this.originalRows = rows;
        this.lvAdapter = lvAdapter;
        this.holderView = holderView;
        this.orientation = orientation;
    }

    /**
     * Indices are gathered in TreeSets, so the result keeps the rows' original order without
     * duplicates, whatever the order of the terms.
     */
    @Override
    protected FilterResults performFiltering(CharSequence constraint)
    {
        FilterResults filterResults = new FilterResults();

        // A null constraint returns originalRows itself with its size as count, without parsing or
        // touching the stored state.
        if(constraint == null)
        {
            filterResults.count = this.originalRows.getRows().size();
            filterResults.values = this.originalRows;

            return filterResults;
        }

        this.parseFilters((String) constraint);

        // Get the rows #rows for current filtering
        DtRows filteredRows = this.originalRows;

        // A fresh result and a cleared first-AND flag for each pass, so rows and flag state from
        // an earlier constraint never carry over.
        this.filteredRows = new DtRows();
        this.isDataAddedOnce = false;

        // Running result of chainFilters, holding row indices in ascending order.
        TreeSet<Integer> unionRows = new TreeSet<Integer>();

        for(LwFilter filter : filters)
        {
            // Each term is matched against the full original row list, not against the rows kept
            // by earlier terms; combining happens only in chainFilters.
            this.filterValueType = this.parseFilterValue(filter.getValue());
            TreeSet<Integer> currentRows = this.filterRowByFilter(filter, filteredRows.getRows().size());
            unionRows = this.chainFilters(filter, currentRows, unionRows);
        }

        if(unionRows.size() > 0)
        {
            for(Integer order : unionRows)
            {
                // -1 is the marker a WIDGET term returns when its widget has no value; it is
                // skipped here, so it never selects a row.
                if(order > -1)
                {
                    this.filteredRows.getRows().add(this.originalRows.getRows().get(order));
                }
            }
        }

        filterResults.count = this.filteredRows.getRows().size();
        filterResults.values = this.filteredRows;

        return filterResults;
    }

    /**
     * Text containing "::" is RANGE, and this check comes first, so "@+id/a::@+id/b" is RANGE with
     * both bounds recorded as WIDGET. Otherwise a "@+id/" prefix means WIDGET, a "#" prefix
     * KEYWORD and anything else VALUE. For example, "#today" is KEYWORD and "42" is VALUE.
     */
    private ValueType parseFilterValue(String filterValue)
    {
        if(filterValue.contains("::"))
        {
            ValueType valueType = ValueType.RANGE;
            String[] ranges = filterValue.split("::");

            if(ranges.length > 0)
            {
                rangeMinBoundType = this.parseFilterValue(ranges[0]);
            }
            if(ranges.length > 1)
            {
                rangeMaxBoundType = this.parseFilterValue(ranges[1]);
            }

            return valueType;
        }
        else
        {
            if(filterValue.startsWith("@+id/"))
            {
                return ValueType.WIDGET;
            }
            else if(filterValue.startsWith("#"))
            {
                return ValueType.KEYWORD;
            }
            else
            {
                return ValueType.VALUE;
            }
        }
    }

    // The widget's value as getViewData read it, as text (null when it has none)
    private String getWidgetValue(View widget, Object refinedObject)
    {
        return refinedObject == null ? null : refinedObject.toString();
    }

    /**
     * Returns the indices, among the first rowSize rows of originalRows, whose cell in the term's
     * column satisfies the term. Rows whose cell is null are skipped.
     */
    private TreeSet<Integer> filterRowByFilter(LwFilter filter, int rowSize)
    {
        String temp;
        TreeSet<Integer> innerUnionRows = new TreeSet<Integer>();
        GnValue obj;

        if(this.filterValueType == null)
        {
            DialogHelper.INSTANCE.showSimpleDialog(
                    DialogHelper.DialogType.WARNING,
                    ResourceManager.getInstance().getString("@string/$msgBoxErrorTitle"),
                    ResourceManager.getInstance().getString("@string/$msgBoxGnListViewErrorFilterValueType") +
                            TagUtils.getTagAttribute("android:id", this.holderView.getTag())
            );

            return null;
        }

        switch(this.filterValueType)
        {
            case VALUE:
                for(int i = 0; i < rowSize; i++)
                {
                    obj = RowHelper.getValueAt(i, this.originalRows, filter.getColumnId());

                    if(obj == null)
                    {
                        continue;
                    }

                    // Text, pointer and lookup cells compare by their string form; other types
                    // fall back to String.valueOf of the GnValue.
                    switch(obj.getDataType())
                    {
                        case TEXT:
                            temp = obj.getValue(DtText.class).getText();
                            break;
                        case POINTER:
                            temp = obj.getValue(DtPointer.class).getValueAsString();
                            break;
                        case LOOKUP:
                            temp = obj.getValue(DtLookup.class).getValueAsString();
                            break;
                        default:
                            temp = String.valueOf(obj);
                            break;
                    }

                    if(temp == null)
                    {
                        continue;
                    }

                    // The term value is the left operand and the cell the right.
                    // "[10]|[>]|[price]" keeps a row whose price is 7, since 10 > 7, and drops one
                    // whose price is 12.
                    if(this.isComparisonStatmentTrue(filter.getValue(), filter.getComparator(), temp))
                    {
                        if(!innerUnionRows.contains(i))
                        {
                            innerUnionRows.add(i);
                        }
                    }
                }
                break;
            // RANGE terms select no rows; only their bound types are recorded by parseFilterValue.
            case RANGE:
                break;
            // The term value names a widget inside holderView. The widget's selected value, as
            // text, becomes the left operand for every row.
            case WIDGET:
                View widgetView = LayoutUtils.findViewByName(this.holderView, filter.getValue());
                temp = this.getWidgetValue(widgetView, LayoutUtils.getViewData(widgetView, LayoutUtils.DataScope.SELECTED));

                // A widget with no value, or one whose value prints as "null", gives no row
                // comparison at all.
                if(temp != null && !temp.equals("null"))
                {
                    for(int i = 0; i < rowSize; i++)
                    {
                        if(i < rowSize)
                        {
                            obj = RowHelper.getValueAt(i, this.originalRows, filter.getColumnId());
                        }
                        else
                        {
                            obj = null;
                        }

                        if(obj == null)
                        {
                            continue;
                        }

                        String rowText;
                        // Unlike VALUE terms, pointer cells compare by their id text and lookup
                        // cells by their reference text.
                        switch(obj.getDataType())
                        {
                            case TEXT:
                                rowText = obj.getValue(DtText.class).getText();
                                break;
                            case POINTER:
                                rowText = obj.getValue(DtPointer.class).getId().getText();
                                break;
                            case LOOKUP:
                                rowText = obj.getValue(DtLookup.class).getReference().getText();
                                break;
                            default:
                                rowText = String.valueOf(obj);
                                break;
                        }

                        if(this.isComparisonStatmentTrue(temp, filter.getComparator(), rowText))
                        {
                            if(!innerUnionRows.contains(i))
                            {
                                innerUnionRows.add(i);
                            }
                        }
                    }
                }
                else
                {
                    // Returns only the -1 marker, which performFiltering drops when it builds the
                    // result rows.
                    innerUnionRows.add(-1);

                    return innerUnionRows;
                }
                break;
            // Keyword terms ignore the comparator; keyWordFiltering decides each row from the
            // keyword and the cell.
            case KEYWORD:
                for (int i = 0; i < rowSize; i++)
                {
                    obj = RowHelper.getValueAt(i, this.originalRows, filter.getColumnId());

                    if(obj == null)
                    {
                        continue;
                    }

                    if(this.keyWordFiltering(filter.getValue(), obj))
                    {
                        if(!innerUnionRows.contains(i))
                        {
                            innerUnionRows.add(i);
                        }
                    }
                }
                break;
        }

        return innerUnionRows;
    }

    /**
     * Only TODAY is handled. It is true when the cell's date falls on the current day according to
     * DateFormatter.isSameDay; every other path gives false.
     */
    private boolean keyWordFiltering(String comparison, GnValue val)
    {
        if(comparison == null || val == null)
        {
            return false;
        }

        // Every "#" is removed, not just the leading one, and the remaining text must match a
        // keyword's value exactly.
        comparison = comparison.replace("#", "");

        Calendar calendarFormat;
        switch(KeyWords.getEnumByValue(comparison))
        {
            case TODAY:
                calendarFormat = Calendar.getInstance();

                switch(val.getDataType())
                {
                    // Date cells are read through their DtDate value, turned into text and parsed
                    // as epoch milliseconds for java.util.Date.
                    case DATE:
                        if(DateFormatter.isSameDay(calendarFormat.getTime(),
                                new Date(Long.parseLong(String.valueOf(val.getValue(DtDate.class).getDate()))
                                )))
                        {
                            return true;
                        }
                        break;
                    case DATETIME:
                        if(DateFormatter.isSameDay(calendarFormat.getTime(),
                                new Date(Long.parseLong(String.valueOf(val.getValue(DtDateTime.class).getDateTime()))
                                )))
                        {
                            return true;
                        }
                        break;
                    // Other types are parsed from String.valueOf of the GnValue, so that text must
                    // be a whole number of milliseconds.
                    default:
                        if(DateFormatter.isSameDay(calendarFormat.getTime(),
                                new Date(Long.parseLong(String.valueOf(val)))))
                        {
                            return true;
                        }
                        break;
                }

                break;
            default:
                return false;
        }

        return false;
    }

    /**
     * The first argument is the term or widget value, and the third is the row text. A null on
     * either side gives false with no dialog. A comparator string matching no ValueComparator,
     * including null, gives false with no dialog. Known comparators other than
     * the four handled cases show a warning and give false.
     */
    private boolean isComparisonStatmentTrue(String comparisonObject, String equationComparator, String comparator)
    {
        if(comparisonObject != null && comparator != null)
        {
            // Tokens match exactly and case-sensitively, so "like" is not LIKE.
            ValueComparator valueComparator = ValueComparator.getEnumByValue(equationComparator);
            if(valueComparator == null)
            {
                return false;
            }

            switch(valueComparator)
            {
                // Both sides are lowercased, so "ABC" = "abc" is true, while with c= it is false.
                case EQUALS:
                    if(comparisonObject.toLowerCase().equals(comparator.toLowerCase()))
                    {
                        return true;
                    }
                    break;
                case CASE_EQUALS:
                    if(comparisonObject.equals(comparator))
                    {
                        return true;
                    }
                    break;
                case GREATER_THAN:
                    // Applies only when both sides parse as doubles: "10" > "9.5" is true, and
                    // non-numeric text on either side never matches.
                    if(this.isNumeric(comparisonObject) && this.isNumeric(comparator))
                    {
                        if(Double.valueOf(comparisonObject) > Double.valueOf(comparator))
                        {
                            return true;
                        }
                    }
                    break;
                case LIKE:
                    // True when the row text contains the term text, case-sensitively. Term "ab"
                    // matches "cabin" but not "CABIN", and an empty term matches every non-null
                    // row.
                    if(comparator.indexOf(comparisonObject) != -1)
                    {
                        return true;
                    }
                    break;
                default:
                    DialogHelper.INSTANCE.showSimpleDialog(
                            DialogHelper.DialogType.WARNING,
                            ResourceManager.getInstance().getString("@string/$msgBoxErrorTitle"),
                            ResourceManager.getInstance().getString("@string/$msgBoxGnListViewErrorFilterUnknownComparator") +
                            equationComparator
                    );
                    break;
            }
        }

        return false;
    }

    /**
     * Returns, in a new sorted set, the elements of col1 that are also in col2. Each shared
     * element is removed from col2 along the way, so col2 must be modifiable and no longer needed;
     * chainFilters passes the current term's set.
     */
    public static <T> TreeSet<T> intersect(Collection<? extends T> col1, Collection<? extends T> col2)
    {
        TreeSet<T> intersection = new TreeSet<T>();
        for (T t: col1)
        {
            if (col2.remove(t))
            {
                intersection.add(t);
            }
        }
        return intersection;
    }

    /**
     * Folds one term's matches into the running result and returns the set to use from then on.
     * For AND after the first term, that is a new set rather than totalUnion.
     */
    private TreeSet<Integer> chainFilters(LwFilter currentChain, TreeSet<Integer> currentUnion, TreeSet<Integer> totalUnion)
    {
        // The default chain
        if(currentChain.getChainType() == null)
        {
            // Covers three-part terms and terms whose chain type failed validation; the default is
            // written back into the term.
            currentChain.setChainType(FilterChainType.AND.getValue());
        }

        // valueOf looks up by constant name, which equals each constant's value here.
        FilterChainType chainType = FilterChainType.valueOf(currentChain.getChainType());

        switch(chainType)
        {
            case AND:
                // The first AND term seeds the result instead of intersecting with the empty start
                // set. With {1,3} then {3,5} under AND, the result is {3}. The flag stops a later
                // term from reseeding after an earlier one matched nothing: {} then {2,4} gives
                // {}, not {2,4}.
                if (totalUnion.size() == 0 && !isDataAddedOnce)
                {
                    totalUnion.addAll(currentUnion);
                    isDataAddedOnce = true;

                    return totalUnion;
                }
                else
                {
                    // Keep only the rows existing in the main Union
                    return this.intersect(totalUnion, currentUnion);
                }
            // OR adds the term's rows, so {1,3} then OR {3,5} gives {1,3,5}. It also sets the
            // flag, so a following AND intersects instead of seeding.
            case OR:
                totalUnion.addAll(currentUnion);
                isDataAddedOnce = true;
                break;
            default:
                // Nothing has to be checked
                break;
        }

        return totalUnion;
    };

    /**
     * True when Double.parseDouble accepts the text, which includes forms such as "-2.5", "1e3"
     * and "NaN".
     */
    private boolean isNumeric(String str)
    {
        try
        {
            Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * Terms are split on "],[". For example, "[a]|[=]|[c],[b]|[LIKE]|[d]" becomes "[a]|[=]|[c" and
     * "b]|[LIKE]|[d]", and deserializeFilter strips the leftover bracket from each. Parsed terms
     * replace any earlier ones in this.filters.
     */
    private void parseFilters(String filters)
    {
        this.filters = new ArrayList<LwFilter>();

        // Filters are always enclosed in "[]"
        // We cannot simply break by "][" because we might have an Or/And definition etc
        // so, "],[" is our key
        ArrayList<String> filterList = new ArrayList<String>(Arrays.asList(filters.split("\\],\\[")));
        LwFilter lvFilter;

        for(String filterDefinition : filterList)
        {
            lvFilter = new LwFilter();
            lvFilter.deserializeFilter(filterDefinition);
            this.filters.add(lvFilter);
        }
    }

    /**
     * Receives the output of performFiltering and pushes it to the adapter. In both branches a
     * GnTableView gets the rows through setData and rebuilds them from getData.
     */
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
        // An empty result still replaces the list adapter's rows, and the adapter is then told its
        // data set is invalid.
        if(results.count == 0)
        {
            if(this.lvAdapter instanceof GnListViewAdapter)
            {
                ((GnListViewAdapter)this.lvAdapter).setAdapterDataRows((DtRows)results.values, GnLwSort.SortOrder.REGULAR.getValue());
                ((GnListViewAdapter)this.lvAdapter).notifyDataSetInvalidated();
            }
            else if(this.lvAdapter instanceof GnTableView)
            {
                ((GnTableView)this.lvAdapter).setData((DtRows)results.values);
                ((GnTableView)this.lvAdapter).createRows(((GnTableView)this.lvAdapter).getData());
            }
        }
        else
        {
            // A non-empty result marks the list adapter as filtered before its rows are replaced.
            // This includes a null constraint over non-empty original rows.
            if(this.lvAdapter instanceof GnListViewAdapter)
            {
                ((GnListViewAdapter) this.lvAdapter).isFiltered = true;
                ((GnListViewAdapter)this.lvAdapter).setAdapterDataRows((DtRows)results.values, GnLwSort.SortOrder.REGULAR.getValue());
            }
            else if(this.lvAdapter instanceof GnTableView)
            {
                ((GnTableView)this.lvAdapter).setData((DtRows)results.values);
                ((GnTableView)this.lvAdapter).createRows(((GnTableView)this.lvAdapter).getData());
            }
        }

    }

    /**
     * Casts the stored context, so the filter must have been created with a LayoutActivity; any
     * other Context throws ClassCastException.
     */
    LayoutActivity getLytActivity()
    {
        return (LayoutActivity)this.context;
    }

    /**
     * Comparator tokens accepted in a term. isComparisonStatmentTrue evaluates EQUALS,
     * CASE_EQUALS, GREATER_THAN and LIKE and warns on the other known tokens.
     */
    private enum ValueComparator
    {
        EQUALS("="), // Case insensitive
        CASE_EQUALS("c="), // Case sensitive
        GREATER_THAN(">"), // for numeric values
        SMALLER_THAN("<"),
        GREATER_OR_EQUAL(">="),
        SMALLER_OR_EQUAL("<="),
        NOT_EQUALS("!"),
        CASE_NOT_EQUALS("c!"),
        BETWEEN("-"),
        LIKE("LIKE");

        private final String value;

        private ValueComparator(String value)
        {
            this.value = value;
        }

        /**
         * Linear scan with an exact, case-sensitive match; null or unknown text gives null.
         */
        public static ValueComparator getEnumByValue(String value)
        {
            for(ValueComparator valueComparator : ValueComparator.values())
            {
                if(valueComparator.getValue().equals(value))
                    return valueComparator;
            }
            return null;
        }

        public static boolean containsValue(String value){
            return getEnumByValue(value)!=null;
        }

        public String getValue()
        {
            return this.value;
        }
    }

    /**
     * Chain types allowed as the first part of a four-part term.
     */
    private enum FilterChainType
    {
        AND("AND"),
        OR("OR");

        private final String value;

        private FilterChainType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return this.value;
        }

        public static boolean containsType(String type)
        {
            return getEnumByValue(type) != null;
        }

        public static FilterChainType getEnumByValue(String value)
        {
            for(FilterChainType filterType : FilterChainType.values())
            {
                if(filterType.getValue().equals(value))
                {
                    return filterType;
                }
            }
            return null;
        }
    }

    /**
     * Keywords usable after "#" in a term value; lookup uses the value without "#".
     */
    private enum KeyWords
    {
        TODAY("today");

        private final String value;

        private KeyWords(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return this.value;
        }

        public static boolean containsKeyword(String keyword)
        {
            return getEnumByValue(keyword) != null;
        }

        public static KeyWords getEnumByValue(String value)
        {
            for(KeyWords keyword : KeyWords.values())
            {
                if(keyword.getValue().equals(value))
                {
                    return keyword;
                }
            }
            return null;
        }
    }
}
