/*
 * Wraps an Android AutoCompleteTextView and a clear button in a FrameLayout to make a suggestion
 * field, configured by attributes kept in the view's tag. Attributes arrive through
 * invokeObrolioMethod. onSetTagComplete then builds the child views and the focus and typing
 * listeners, and setupWidget attaches the touch, item-click and clear handlers. setData turns a
 * value or local resources into a sorted DropdownData list inside a new adapter. Choosing an entry
 * stores selectedData, locks the field and shows the clear button. getData turns that selection
 * back into a typed value.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;

import logging.Logger;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnSelectionWidget;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.AutoCompleteArrayAdapter;
import com.obrolio.widgets.internal.GnLwSort;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import app.action.ActionHandler;
import app.action.ActionParser;
import app.action.ExpressionEvaluator;
import app.model.ActionList;
import app.model.ActionSet;
import app.diagnostics.DialogHelper;
import app.diagnostics.LayoutUtils;
import app.diagnostics.NumberUtils;
import app.diagnostics.TagUtils;
import utils.ResourceParser;
import app.resources.ResourceManager;
import app.validation.ValidationRunner;

import files.AppDirectory;
import files.AppStorage;

/**
 * Expects its tag to be a HashMap of attribute names to string values, read through TagUtils; most
 * behaviour is chosen from "gn:s_sourceType" and "gn:dataType" at the moment a method runs, not
 * cached.
 */
public class GnAutoCompleteTextView extends FrameLayout implements GnWidgetLifeCycle, GnWidgetDataChanges, GnSelectionWidget, GnLanguageChange, GnWidgetUIChanges, GnWidgetValidation {
    /**
     * checkCustomLayout reads this attribute as the file name of an XML layout.
     * invokeObrolioMethod only acknowledges it.
     */
    public static final String CUSTOM_XML_LAYOUT = "gn:s_customLayoutXml";
    private static String TAG = GnAutoCompleteTextView.class.getCanonicalName();
    /**
     * Compared with each custom-layout subview's "android:id" after "@+id/" is stripped, to pick
     * out the text field and the clear button.
     */
    public static final String AUTO_COMPLETE_TEXT_VIEW = "autoCompleteTextView";
    public static final String CLEAR_BUTTON = "clearButton";

    /**
     * Held as a LayoutActivity so getCurrentLayout can reach its pager and the inflaters get an
     * activity context.
     */
    private LayoutActivity context;

    private Button clearButton;
    private AutoCompleteTextView autoCompleteTextView;
    /**
     * Set from "gn:autoCapitalize"; if still false, checkTypingTimeAction reads "autoCapitalize"
     * from common.xml. First-letter capitalising is only installed when no typing interval is
     * configured.
     */
    public boolean isAutoCapitalize = false;
    /**
     * list with the data shown within the auto complete text view.
     * */
    protected List<DropdownData> data;
    /**
     * Null means nothing is chosen and the field can be typed in; non-null means the field was
     * disabled at selection time. getData converts this entry.
     */
    private DropdownData selectedData;
    /**
     * When true, setSelectedItem(GnValue) skips the onSelectedItem event; a touch-up in
     * DefaultOnTouchListener sets it back to false.
     */
    boolean disableItemSelectEventState;
    /**
     * Replaced by a new adapter on every non-null setDropdownData; setSelectedItem and the
     * item-click listener read entries from it.
     */
    AutoCompleteArrayAdapter<DropdownData> autoCompleteArrayAdapter;
    ActionHandler globalEvent;
    /**
     * Created only when a typing interval is set; one handler serves every keystroke so pending
     * end actions can be cancelled.
     */
    RefreshHandler rhTypingEnd;

    /**
     * Pattern given to NumberUtils.formatNumber for numeric entries; changes apply only to entries
     * formatted afterwards.
     */
    String decimalFormat = "0.00";

    /**
     * Characters needed before suggestions appear. It is handed to setThreshold in setupWidget and
     * compared with the text length on touch, so it must be set before setupWidget runs.
     */
    int completionThreshold = 1;
    /**
     * Split on commas without trimming, so each name must equal a row key exactly; "name,color"
     * makes setData join two columns per row.
     */
    private String[] displayColumns = null;
    private String displayColumnsSeparator = " ";

    /**
     * REGULAR sorts ascending, REVERSE descending and UNSORTED keeps the given order; it is
     * applied inside setDropdownData.
     */
    private GnLwSort.SortOrder sortOrder = GnLwSort.SortOrder.REGULAR;

    /**
     * Paddings of the text field captured after inflation; paddingRight also holds the right
     * padding while the clear button is hidden.
     */
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    /**
     * Resource keys resolved by checkHint through ResourceManager; the no-data hint applies only
     * when the list is null or empty and free text is not allowed.
     */
    private String noDataResourceId = "@string/$dropdownGnAutoCompleteNoDataHint";
    private String hintResourceId = "@string/$dropdownGnAutoCompleteSelectHint";

    /*
     *  gn:typingTimeInterval: the waiting time between typing and firing "gn:act_setOnTypingEnd" functionality
     */
    private Long typingTimeInterval = null;

    /*
     *  gn:act_setOnTypingEnd: action executed when typing ends
     */
    private String onTypingEndAction = null;

    /*
     *  gn:triggerOnTypingEndEmptyItem: whether the typing end action also fires for an empty text
     */
    private boolean triggerOnTypingEndEmptyItem = true;

    /**
     * Read from "gn:act_setOnTypingStart". The flag below keeps the action to once per typing
     * burst and is reset after the end action runs.
     */
    private String onTypingStartAction = null;
    private boolean typingStartActionExecuted = false;
    /**
     * Cleared when the field gains focus and readable through isDisableFocusTrigger; this class
     * never sets it to true itself.
     */
    private boolean isDisableFocusTrigger = false;
    /**
     * Lets typed text stand as the value. On focus loss the text is matched through
     * setSelectedItem, getData returns it as text when nothing is selected, the hint stays on the
     * select text, and touches open the list even with no data.
     */
    private boolean isAllowNonSelectedItems = false;

    /**
     * Optional resource key overriding the default message of displayEmptyMessage.
     */
    private static final String ATT_DIALOG_NO_DATA = "gn:dialogNoData";

    /**
     * Null until setupWidget assigns the definitions parsed from the tag.
     */
    List<ValidationDefinition> validationDefinitions = null;

    /**
     * Used for "gn:textColor"; autoCompleteTextView must already exist.
     */
    public void setTextColor(int color) {
        autoCompleteTextView.setTextColor(color);
    }

    /*
     * Maximum length constraint in TextView
     */
    static final int MAX_LENGTH = 100000;

    /**
     * The context must be a LayoutActivity, or the cast throws ClassCastException. Child views are
     * created later by onSetTagComplete, so nothing touching autoCompleteTextView may run before
     * it.
     */
    public GnAutoCompleteTextView(Context context, int layoutResource) {
        super((LayoutActivity) context);
        this.context = (LayoutActivity) context;
    }

    /**
     * Drops the list but leaves the current adapter attached; the hint then switches to the
     * no-data text unless free text is allowed.
     */
    public void clearData() {
        data = null;
        autoCompleteTextView.setCursorVisible(false);
        checkHint();
    }

    /**
     * Returns the field to its editable state; setData, setSelectedItem(-1) and the clear button
     * all start from here.
     */
    public void clearSelection() {
        selectedData = null;
        autoCompleteTextView.setText("");
        autoCompleteTextView.setEnabled(true);
        autoCompleteTextView.setCursorVisible(true);
        hideClearButton();
    }

    /**
     * Lowers the frame's opacity and disables both children through ViewUtils; enableWidget
     * reverses both steps.
     */
    @Override
    public void disableWidget() {
        this.setAlpha(0.38f);
        ViewUtils.Companion.disableWidget(autoCompleteTextView);
        ViewUtils.Companion.disableWidget(clearButton);
    }

    @Override
    public void enableWidget() {
        this.setAlpha(1.0f);
        ViewUtils.Companion.enableWidget(autoCompleteTextView);
        ViewUtils.Companion.enableWidget(clearButton);
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return autoCompleteTextView;
    }

    /**
     * Builds the value from selectedData in one of three ways: database source with iBeacon type,
     * non-database source, or everything else (a null source type included). With no selection the
     * result is null, except that the last branch returns the typed text when free text is
     * allowed.
     */
    @Override
    public GnValue getData() {
        GnValue returnValue = null;
        String sourceType = TagUtils.getValue("gn:s_sourceType", getTag());
        String dataType = TagUtils.getValue("gn:dataType", getTag());

        // Returns a DtIBeacon only when the selected entry carries a table id; otherwise control
        // falls to the final null log and return.
        if (sourceType != null && dataType != null && sourceType.equals(GnDropDown.SOURCE_TYPE_DB) && dataType.equals(DataType.IBEACON.getValue())) {
            DropdownData dropdownData = new DropdownData();
            dropdownData = selectedData;
            if (dropdownData != null && dropdownData.getTable() != null) {
                returnValue = new DtIBeacon(dropdownData.getValue().toString());
                Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getValue("android:id", getTag()) + ", type: " + returnValue.getDataType() + "): " + returnValue.toString());
                return returnValue;
            }
        } else if (sourceType != null && !sourceType.equals(GnDropDown.SOURCE_TYPE_DB)) {
            if (dataType != null && dataType.equals(DataType.ENUM.getValue())) {
                returnValue = selectedData != null ? (DtEnum) selectedData.getValue() : null;
            } else if (dataType != null && dataType.equals(DataType.STATUS.getValue())) {
                DropdownData dropDownData = new DropdownData();
                dropDownData = selectedData;
                if (dropDownData != null) {
                    // && binds tighter than ||, so the status is true when the key text is "true"
                    // or the value reads "yes"; any other selection gives false.
                    if (dropDownData.getKey() != null && dropDownData.getKey().getText().equals("true") || "yes".equals(String.valueOf(dropDownData.getValue()))) {
                        returnValue = new DtStatus(true);
                    } else
                        returnValue = new DtStatus(false);
                }
            } else if (dataType != null && dataType.equals(DataType.NUMBER.getValue())) {
                DropdownData dropDownData = new DropdownData();
                dropDownData = selectedData;
                if (dropDownData != null) {
                    // The comma is swapped for a dot before parsing, so "3,5" gives 3.5; text that
                    // is not numeric throws NumberFormatException.
                    DtNumber dtNumber = new DtNumber(Double.parseDouble(dropDownData.getValue().toString().replace(",", ".")));
                    returnValue = dtNumber;
                    dtNumber.setFormat(decimalFormat);
                }
            } else {
                DropdownData dropDownData = new DropdownData();
                dropDownData = selectedData;
                if (dropDownData != null) {
                    // Any other data type returns the displayed value as text.
                    returnValue = new DtText(dropDownData.getValue().toString());
                }
            }

            if (returnValue != null) {
                Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getValue("android:id", getTag()) + ", type: " + returnValue.getDataType() + "): " + returnValue.toString());
                return returnValue;
            }
        } else {
            // Database source of any non-iBeacon type, or no source type at all.
            if (dataType != null && dataType.equals(DataType.ENUM.getValue())) {
                returnValue = selectedData != null ? (DtEnum) selectedData.getValue() : null;
            } else if (dataType != null && dataType.equals(DataType.NUMBER.getValue())) {
                DropdownData dropDownData = selectedData;
                if (dropDownData != null) {
                    // A key whose text is "null" marks a blank choice: the entry's value is set to
                    // null, so no number is returned. The entry itself is changed, and so is its
                    // copy in the adapter.
                    if (getSelectedData().getKey() != null && getSelectedData().getKey().getText().equals("null")) {
                        dropDownData.setValue(null);
                    }
                    if (dropDownData.getValue() != null) {
                        returnValue = new DtNumber(Double.parseDouble(dropDownData.getValue().toString().replace(",", ".")));
                    }
                }
            } else {
                // Pointer results carry the row key as id and the shown text as value, and return
                // early with their own log.
                DropdownData dropDownData = selectedData;
                if (dropDownData != null) {
                    DtPointer dtPointer = new DtPointer();
                    dtPointer.setId(dropDownData.getKey());
                    dtPointer.setValue(dropDownData.getValue());

                    Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getValue("android:id", getTag()) + ", type: " + dtPointer.getDataType() + "): " + dtPointer.toString());

                    return dtPointer;
                } else if (isAllowNonSelectedItems)
                    returnValue = new DtText(autoCompleteTextView.getText().toString());
            }
        }

        // One log line per call, whether a value or null is returned.
        if (returnValue != null) {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getValue("android:id", getTag()) + ", type: " + returnValue.getDataType() + "): " + returnValue);
        } else
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getValue("android:id", getTag()) + ", type: NULL): NULL");

        return returnValue;
    }

    /**
     * Falls back to TEXT when the tag names no data type.
     */
    @Override
    public DataType getDataType() {
        return TagUtils.getDataType(this, DataType.TEXT);
    }

    public List<DropdownData> getDropdownData() {
        return data;
    }

    public DropdownData getSelectedData() {
        return selectedData;
    }

    public GnLwSort.SortOrder getSortOrder() {
        return sortOrder;
    }

    @Override
    @NotNull
    public List<ValidationDefinition> getValidationDefinitions() {
        return validationDefinitions;
    }

    /**
     * Returns true for keys this widget handles or acknowledges and false for the rest. Keys that
     * only break are read from the tag later, by onSetTagComplete, setupWidget or
     * checkCustomLayout.
     */
    @Override
    public boolean invokeObrolioMethod(String layoutName, View view, String gnMethod, String value, LayoutXmlInflater inflater) {
        boolean result = true;
        switch (gnMethod) {
            case "gn:event_onSelectedItem":
            case "gn:event_onClearedItem":
            case "gn:s_sourceType":
            case ATT_DIALOG_NO_DATA:
                break;
            case "gn:autoCapitalize":
                // checkTypingTimeAction needs autoCompleteTextView in place and adds a new text
                // listener each time it runs.
                isAutoCapitalize = Boolean.parseBoolean(value);
                checkTypingTimeAction();
                break;
            case "gn:noData": {
                this.noDataResourceId = value;
                break;
            }
            case "gn:s_sortOrder":
                sets_sortOrder(new SpannableStringBuilder(value));
                break;
            case "gn:s_decimalFormat":
                sets_DecimalFormat(new SpannableStringBuilder(value));
                break;
            case "gn:completionThreshold":
                // Integer.parseInt throws NumberFormatException on non-numeric text.
                this.completionThreshold = Integer.parseInt(value);
                break;
            case "gn:s_hint":
                this.hintResourceId = value;
                result = true;
                break;
            case "gn:displayColumns":
                SpannableStringBuilder builder = new SpannableStringBuilder(value);
                // For example "name,color" yields {"name", "color"}; a trailing comma adds
                // nothing, because String.split drops trailing empty strings.
                displayColumns = builder.toString().split(",");
                break;
            case "gn:displayColumnsSeparator":
                SpannableStringBuilder builderSeparator = new SpannableStringBuilder(value);
                displayColumnsSeparator = builderSeparator.toString();
                break;
            case CUSTOM_XML_LAYOUT:
                break;
            case "gn:typingTimeInterval":
                break;
            case "gn:triggerOnTypingEndEmptyItem":
                break;
            case "gn:allowNonSelectedItems":
                this.isAllowNonSelectedItems = Boolean.parseBoolean(value);
                break;
            case "gn:singleLine":
                setSingleLine(Boolean.parseBoolean(value));
                break;
            case "gn:textColor":
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a known colour name and
                // throws IllegalArgumentException otherwise.
                int color = Color.parseColor(value);
                setTextColor(color);
                break;
            default:
                result = false;
        }
        return result;
    }

    public boolean isDisableFocusTrigger() {
        return isDisableFocusTrigger;
    }

    @Override
    public boolean isDisableItemSelectEventState() {
        return disableItemSelectEventState;
    }

    /**
     * Only a null list counts as no data; an empty list returns false.
     */
    public boolean isNoDataStored() {
        return (data == null);
    }

    /**
     * After all attributes are applied the list is reset, so the no-data hint shows until setData
     * supplies entries.
     */
    @Override
    public void onAllMethodsInvoked(View view) {
        clearData();
    }

    /**
     * Clears any error text, refreshes numeric entries and the selection for the new locale, then
     * recomputes the hint; for other data types only the error and hint change.
     */
    @Override
    public void onLanguageChange() {
        autoCompleteTextView.setError(null);
        HashMap attributes = (HashMap) getTag();
        String hint = (String) attributes.get("gn:s_hint");

        DataType dataType = (TagUtils.getValue("gn:dataType", attributes) != null ? DataType.getDataTypeByValue(TagUtils.getValue("gn:dataType", attributes)) : null);

        // Entries built from string resources are re-read in the new language. Other numeric
        // entries are formatted again with decimalFormat and the locale's decimal separator.
        if (dataType == DataType.NUMBER) {
            if (data != null && data.size() > 0) {
                for (DropdownData drop : data) {
                    if (drop.getStringResourceId() != null) {
                        drop.setValue(
                                new DtText(ResourceManager.getInstance().getString(drop.getStringResourceId())));
                    } else {
                        if (dataType == DataType.NUMBER && NumberUtils.isDecimal(drop.getValue().toString().replace(",", "."))) {
                            drop.setValue(new DtText(StorageHandler.getInstance().localizeDecimal(NumberUtils.formatNumber(decimalFormat, drop.getValue().toString()))));
                        }
                    }
                }
            }

            // The selection is formatted again and shown; dismissDropDown closes any list that
            // setText's filtering may open.
            if (selectedData != null) {
                if (NumberUtils.isDecimal(selectedData.getValue().toString().replace(",", "."))) {
                    selectedData.setValue(new DtText(StorageHandler.getInstance().localizeDecimal(NumberUtils.formatNumber(decimalFormat, selectedData.getValue().toString()))));
                }

                autoCompleteTextView.setText(Html.fromHtml(selectedData.getValue().toString()));
                autoCompleteTextView.dismissDropDown();
            }
        }
        checkHint();
    }

    /**
     * Builds the child views before anything else, because every later step uses
     * autoCompleteTextView and clearButton.
     */
    @Override
    public void onSetTagComplete(Object o) {
        setContentView(R.layout.widget_en_autocompletetextview);

        // On focus loss the text is trimmed. With free text allowed and text left, it is matched
        // against the entries by value or key, ignoring case; if nothing matches, no selection is
        // made. Gaining focus clears the disable-focus flag.
        autoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    getAutoCompleteTextView().setText(getAutoCompleteTextView().getText().toString().trim());
                    if (autoCompleteTextView.length() > 0 && isAllowNonSelectedItems) {
                        DtText dtText = new DtText(autoCompleteTextView.getText().toString());
                        GnAutoCompleteTextView.this.setSelectedItem(dtText);
                    }
                } else if (isDisableFocusTrigger) {
                    setDisableFocusTrigger(false);
                }
            }
        });
        // Long.parseLong throws NumberFormatException when the interval is not a whole number.
        String typingTimeIntervalString = TagUtils.getValue("gn:typingTimeInterval", getTag());
        if (typingTimeIntervalString != null)
            typingTimeInterval = Long.parseLong(typingTimeIntervalString);
        String triggerEmptyItemString = TagUtils.getValue("gn:triggerOnTypingEndEmptyItem", getTag());
        if (triggerEmptyItemString != null)
            triggerOnTypingEndEmptyItem = Boolean.parseBoolean(triggerEmptyItemString);
        onTypingStartAction = TagUtils.getValue("gn:act_setOnTypingStart", getTag());
        onTypingEndAction = TagUtils.getValue("gn:act_setOnTypingEnd", getTag());

        // Must follow the attribute reads above, since it decides from typingTimeInterval which
        // text listener to install.
        checkTypingTimeAction();

        restorePaddings();

    }
    // -----------------------------Setters--------------------------------------------

    public void setCompletionThreshold(SpannableStringBuilder completionThreshold) {
        // A null argument leaves the threshold unchanged; non-numeric text throws
        // NumberFormatException.
        if (completionThreshold != null) {
            this.completionThreshold = Integer.parseInt(completionThreshold.toString());
        }
    }

    /**
     * checkCustomLayout is tried first, even without a custom attribute, because it also looks for
     * a default XML file in app storage. Only when that yields no view is the compiled
     * layoutResource inflated.
     */
    public void setContentView(int layoutResource) {
        View doc = checkCustomLayout();
        if (doc != null) {
            addView(doc, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            autoCompleteTextView.setSingleLine(false);
            return;
        }

        // Default path: inflate the resource, find both children by resource id, cap the input
        // length and store paddings.
        LayoutInflater inflater = LayoutInflater.from(context);
        addView(inflater.inflate(layoutResource, null), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);

        autoCompleteTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                GnAutoCompleteTextView.MAX_LENGTH)});

        // Paddings are stored before hideClearButton, so restorePaddings later has real values to
        // apply.
        savePaddings();

        clearButton = (Button) findViewById(R.id.clearButton);
        hideClearButton();

        autoCompleteTextView.setSingleLine(false);
    }

    /**
     * Rebuilds the suggestion list from the source attributes and returns whether a list was
     * built. Any earlier selection is cleared first, even when this call then fails.
     */
    @Override
    public boolean setData(GnValue value) {
        clearSelection();

        if (value == null)
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getValue("android:id", getTag()) + ", type: NULL): NULL");
        else
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getValue("android:id", getTag()) + ", type: " + value.getDataType() + "): " + value.toString());

        List<DropdownData> dropList = new ArrayList<DropdownData>();
        String source = TagUtils.getValue("gn:s_sourceType", getTag());
        if (source != null && !source.equals(GnDropDown.SOURCE_TYPE_DB)) {

            // A local resource key takes priority over the given value. Ids and values are read at
            // the same index, so both arrays must be the same length. Each entry gets an empty key
            // and keeps its resource id, so onLanguageChange can reload it.
            String localKey = TagUtils.getValue("gn:data_source_key_local", getTag());
            if (localKey != null) {
                String[] localArrayIds = ResourceManager.getInstance().getResourceIds(localKey);
                String[] localArray = ResourceManager.getInstance().getResourceValues(localKey);

                for (int i = 0; i < localArray.length; i++) {
                    DropdownData drop = new DropdownData(new DtText(""), new DtText(localArray[i]));
                    drop.setStringResourceId(localArrayIds[i]);
                    dropList.add(drop);
                }
                setDropdownData(dropList);
                return true;
            } else if (value != null) {
                // Each row becomes one entry, taken from the column named by the value's column
                // id.
                List<DropdownData> returnList = new ArrayList<DropdownData>();
                List<DtRow> rows = value.getValue(DtRows.class).getRows();
                for (DtRow row : rows) {
                    DropdownData data = getValueForDropdown(value.getColumn_Id(), row);
                    returnList.add(data);
                }
                setDropdownData(returnList);
                return true;
            } else {
                setDropdownData(dropList);
                return false;
            }
        } else {
            if (value != null) {
                switch (value.getDataType()) {
                    // Without displayColumns one column per row is shown. With them, each listed
                    // column's text is joined with the separator: name "Box" and color "red" with
                    // " - " give "Box - red". Key and table come from the first column.
                    case ROWS: {
                        List<DropdownData> returnList = new ArrayList<DropdownData>();
                        List<DtRow> rows = value.getValue(DtRows.class).getRows();
                        for (DtRow row : rows) {
                            if (displayColumns == null) {
                                DropdownData data = getValueForDropdown(value.getColumn_Id(), row);
                                returnList.add(data);
                            } else {
                                DropdownData returnDropData = null;
                                for (String displayColumn : displayColumns) {
                                    DropdownData data = getValueForDropdown(displayColumn, row);
                                    if (data != null) {
                                        if (returnDropData == null) {
                                            returnDropData = data;
                                        } else {
                                            DtText text = new DtText(returnDropData.getValue() + displayColumnsSeparator + data.getValue());
                                            returnDropData.setValue(text);
                                        }
                                    } else {
                                        // A missing or null column shows a warning and stops at
                                        // once, leaving the previous list and adapter in place.
                                        DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, ResourceManager.getInstance().getString("@string/$msgBoxErrorTitle"),
                                                ResourceManager.getInstance().getString("@string/$msgBoxWidgetDropdownNoColumnDb") + displayColumn);
                                        return false;
                                    }
                                }
                                returnList.add(returnDropData);
                            }
                        }
                        setDropdownData(returnList);
                        return true;
                    }
                    // Each GnValue is converted directly, with no column name.
                    case ROWSCOLUMN: {
                        List<DropdownData> returnList = new ArrayList<DropdownData>();
                        List<GnValue> rows = value.getValue(DtRowsColumn.class).getRowsColumn();
                        for (GnValue row : rows) {
                            DropdownData data = getValueForDropdown(null, row);
                            returnList.add(data);
                        }
                        setDropdownData(returnList);
                        return true;
                    }
                }
            }
        }
        // Null values and unsupported value types end with an empty list and still return true.
        setDropdownData(dropList);
        return true;
    }

    /**
     * Reformats entries whose text is a decimal, and only when the data type is NUMBER; data must
     * be non-null, which setDropdownData guarantees before calling it.
     */
    protected void setDecimalFormat() {
        DataType dataType = (TagUtils.getValue("gn:dataType", getTag()) != null ? DataType.getDataTypeByValue(TagUtils.getValue("gn:dataType", getTag())) : null);

        if (dataType != null) {
            for (DropdownData dropdownData : data) {
                if (NumberUtils.isDecimal(dropdownData.getValue().toString())) {
                    switch (dataType) {
                        case NUMBER:
                            dropdownData.setValue(new DtText(StorageHandler.getInstance().localizeDecimal(NumberUtils.formatNumber(decimalFormat, dropdownData.getValue().toString()))));
                            break;
                    }
                }
            }
        }
    }

    public void setDisableFocusTrigger(boolean disableFocusTrigger) {
        isDisableFocusTrigger = disableFocusTrigger;
    }

    @Override
    public void setDisableItemSelectEventState(boolean disableOnItemSelectEvent) {
        this.disableItemSelectEventState = disableOnItemSelectEvent;
    }

    /**
     * Sorts the caller's list in place, then stores that same list as data.
     */
    public void setDropdownData(List<DropdownData> dropdownData) {
        String dataType = TagUtils.getValue("gn:dataType", getTag());
        // Numeric sorting parses every entry, so one non-numeric value throws
        // NumberFormatException.
        if (dataType != null && dataType.equals("number")) {
            sortLocalNumericData(dropdownData, getSortOrder());
        } else {
            sortLocalStringData(dropdownData, getSortOrder());
        }

        data = dropdownData;

        // A null list leaves the previously attached adapter in place; only the data field and
        // the hint change. An empty list replaces the old suggestions with none.
        if (dropdownData != null) {
            // verify for numbers
            setDecimalFormat();
            // A fresh adapter per list, so matching starts over on the new entries.
            autoCompleteArrayAdapter = new AutoCompleteArrayAdapter<>(context, R.layout.spinner_dropdown_item, dropdownData);
            autoCompleteTextView.setAdapter(autoCompleteArrayAdapter);
        }
        checkHint();
    }

    /**
     * The text field follows the enabled flag only while nothing is selected, so a chosen entry
     * stays locked; the clear button always follows.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (selectedData == null) {
            autoCompleteTextView.setEnabled(enabled);
        }

        clearButton.setEnabled(enabled);
    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler globalEvent) {
        this.globalEvent = globalEvent;
    }

    /**
     * Unlike choosing from the list, this path fires no onSelectedItem event.
     */
    @Override
    public boolean setSelectedItem(int pos) {
        // -1 means no selection: the field is cleared and true is returned.
        if (pos == -1) {
            clearSelection();
            return true;
        }

        // Selects the item at pos and locks the field, as picking it from the list does.
        if (autoCompleteArrayAdapter != null && pos < autoCompleteArrayAdapter.getCount()) {
            selectedData = autoCompleteArrayAdapter.getItem(pos);
            autoCompleteTextView.setText(selectedData.getValue().toString());
            autoCompleteTextView.setEnabled(false);
            showClearButton();
            autoCompleteTextView.setError(null);
            return true;
        }
        return false;
    }

    @Override
    public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> validationDefinitions) {
        this.validationDefinitions = validationDefinitions;
    }

    /**
     * A null argument keeps the current pattern.
     */
    public void sets_DecimalFormat(SpannableStringBuilder dropdata) {
        if (dropdata != null)
            decimalFormat = dropdata.toString();
    }

    /**
     * Parses the text as HTML and shows the plain result as the hint; the argument must not be
     * null.
     */
    public void sets_Hint(SpannableStringBuilder noDataText) {
        String source = Html.fromHtml(noDataText.toString()).toString();
        autoCompleteTextView.setHint(source);
    }

    /**
     * A null argument keeps the current order; the new order applies from the next
     * setDropdownData.
     */
    public void sets_sortOrder(SpannableStringBuilder dropdata) {
        if (dropdata != null)
            sortOrder = GnLwSort.SortOrder.getEnumByValue(dropdata.toString());
    }

    /**
     * Must run after onSetTagComplete, since it wires listeners onto the child views created
     * there.
     */
    @Override
    public void setupWidget() {
        checkHint();
        // Validation rules are parsed from the string form of the tag map.
        setValidationDefinitions((ArrayList<ValidationDefinition>) ValidationRunner.parseDefinitions(getTag().toString()));

        // The touch listener opens the list or shows the empty message on finger-up.
        autoCompleteTextView.setOnTouchListener(new DefaultOnTouchListener());

        // Selects the clicked entry and locks the field. This event fires even when
        // disableItemSelectEventState is set.
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedData = autoCompleteArrayAdapter.getItem(position);

                // Enum values are shown by the label stored for the current locale code.
                if (selectedData.getValue() instanceof DtEnum) {
                    DtEnum dataEnum = (DtEnum) selectedData.getValue();
                    autoCompleteTextView.setText((CharSequence) dataEnum.getEnumList().get(ObrolioLauncherApplication.getLocaleCode()));
                } else {
                    autoCompleteTextView.setText(selectedData.getValue().toString());
                }
                autoCompleteTextView.setEnabled(false);

                //globalEvent
                if (globalEvent != null && TagUtils.hasValue("gn:event_onSelectedItem", getTag())) {
                    // run the selection event on the main thread
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Posting to the main looper makes the event actions run on the main
                            // thread after the click handling has finished, not inside it.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // register this widget with the layout helper before running the event
                                    ExpressionEvaluator helper = globalEvent.getLayoutHelper();
                                    helper.registerWidget(GnAutoCompleteTextView.this, TagUtils.getValue("android:id", getTag()));

                                    ActionList list = ActionParser.parse(TagUtils.getValue("gn:event_onSelectedItem", getTag()), null, null, null);
                                    globalEvent.executeActions(list, GnAutoCompleteTextView.this);
                                }
                            });
                        }
                    }).start();
                }

                // reveal the clear button
                showClearButton();
            }
        });

        // Clearing is synchronous: the selection resets, focus returns to the field, then
        // onClearedItem actions run.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                autoCompleteTextView.requestFocus();
                //globalEvent
                if (globalEvent != null && TagUtils.hasValue("gn:event_onClearedItem", getTag())) {
                    ActionList list = ActionParser.parse(TagUtils.getValue("gn:event_onClearedItem", getTag()), new ActionSet(null, null), null, null);
                    globalEvent.executeActions(list, GnAutoCompleteTextView.this);
                }
            }
        });

        // Uses whatever threshold was set before this call; later changes do not reach the text
        // view.
        autoCompleteTextView.setThreshold(completionThreshold);

        // load the local data
        if (GnDropDown.SOURCE_TYPE_LOCAL.equals(TagUtils.getValue("gn:s_sourceType", getTag()))) {
            setData(null);
        }
    }

    /**
     * Finds the entry matching the value and selects it as a click would, firing onSelectedItem
     * unless disabled. Returns false, keeping the old selection, when the value is null, no
     * adapter exists, nothing matches or the type is not handled.
     */
    @Override
    public boolean setSelectedItem(GnValue value) {
        if (value == null) {
            autoCompleteTextView.setSelection(0); // reset the spinner text before set data from value is really setting behavior because if both spinner contain a value at the position 0 it is also selected
            return false;
        }
        if (autoCompleteArrayAdapter == null) {
            return false;
        }

        switch (value.getDataType()) {
            case TEXT:
                // TEXT matches either the shown value or the key, ignoring case; the first match
                // in the original list wins.
                for (int i = 0; i < autoCompleteArrayAdapter.getOriginalCount(); i++) {
                    DropdownData originalDropData = autoCompleteArrayAdapter.getOriginalItem(i);
                    if ((originalDropData.getValue() != null && originalDropData.getValue().toString().toUpperCase().equals(value.getValue(DtText.class).getText().toUpperCase()))
                            || (originalDropData.getKey() != null && originalDropData.getKey().getText().toUpperCase().equals(value.getValue(DtText.class).getText().toUpperCase()))) {
                        selectedData = autoCompleteArrayAdapter.getOriginalItem(i);
                        autoCompleteTextView.setText(selectedData.getValue().toString());
                        autoCompleteTextView.setEnabled(false);

                        // setText can start filtering and open the list; it is closed straight
                        // away.
                        autoCompleteTextView.dismissDropDown();

                        //globalEvent
                        if (!isDisableItemSelectEventState() && globalEvent != null && TagUtils.hasValue("gn:event_onSelectedItem", getTag())) {
                            ActionList list = ActionParser.parse(TagUtils.getValue("gn:event_onSelectedItem", getTag()), new ActionSet(null, null), null, null);
                            globalEvent.executeActions(list, GnAutoCompleteTextView.this);
                        }

                        // reveal the clear button
                        showClearButton();

                        autoCompleteTextView.setError(null);

                        return true;
                    }
                }
                break;
            // Entries that are null or not decimals are skipped.
            case NUMBER:
                for (int i = 0; i < autoCompleteArrayAdapter.getOriginalCount(); i++) {
                    DropdownData originalDropData = autoCompleteArrayAdapter.getOriginalItem(i);
                    if (originalDropData.getValue() == null)
                        continue;
                    String originalValueString = originalDropData.getValue().toString().replace(",", ".");
                    // Comma becomes dot before comparing doubles exactly, so an entry "2,50"
                    // matches DtNumber 2.5.
                    if (NumberUtils.isDecimal(originalValueString) && Double.valueOf(originalValueString) == value.getValue(DtNumber.class).getNumber().doubleValue()) {
                        selectedData = autoCompleteArrayAdapter.getOriginalItem(i);
                        autoCompleteTextView.setText(Html.fromHtml(selectedData.getValue().toString()));
                        autoCompleteTextView.setEnabled(false);

                        autoCompleteTextView.dismissDropDown();

                        //globalEvent
                        if (!isDisableItemSelectEventState() && globalEvent != null && TagUtils.hasValue("gn:event_onSelectedItem", getTag())) {
                            ActionList list = ActionParser.parse(TagUtils.getValue("gn:event_onSelectedItem", getTag()), new ActionSet(null, null), null, null);
                            globalEvent.executeActions(list, GnAutoCompleteTextView.this);
                        }

                        // reveal the clear button
                        showClearButton();

                        autoCompleteTextView.setError(null);

                        return true;
                    }
                }
                break;
            // Compares each entry's text with the enum's label for the current locale; unlike TEXT
            // and NUMBER, it does not clear the error text.
            case ENUM:
                for (int i = 0; i < autoCompleteArrayAdapter.getOriginalCount(); i++) {
                    DropdownData originalDropData = autoCompleteArrayAdapter.getOriginalItem(i);
                    if (originalDropData.getValue() == null)
                        continue;
                    String originalValueString = originalDropData.getValue().toString().replace(",", ".");

                    if (originalValueString.equals(value.getValue(DtEnum.class).getCurrentLocalizedValue())) {
                        selectedData = autoCompleteArrayAdapter.getOriginalItem(i);
                        autoCompleteTextView.setText(Html.fromHtml(selectedData.getValue().toString()));
                        autoCompleteTextView.setEnabled(false);

                        autoCompleteTextView.dismissDropDown();

                        //globalEvent
                        if (!isDisableItemSelectEventState() && globalEvent != null && TagUtils.hasValue("gn:event_onSelectedItem", getTag())) {
                            ActionList list = ActionParser.parse(TagUtils.getValue("gn:event_onSelectedItem", getTag()), new ActionSet(null, null), null, null);
                            globalEvent.executeActions(list, GnAutoCompleteTextView.this);
                        }

                        // reveal the clear button
                        showClearButton();

                        return true;
                    }
                }
                break;
            // POINTER and LOOKUP scan getCount/getItem rather than the original-list accessors
            // above, and compare each entry's text with the value's string form.
            case POINTER:
                for (int i = 0; i < autoCompleteArrayAdapter.getCount(); i++) {
                    DropdownData originalDropData = autoCompleteArrayAdapter.getItem(i);
                    if (originalDropData.getValue() == null)
                        continue;
                    String originalValueString = originalDropData.getValue().toString().replace(",", ".");

                    if (originalValueString.equals(value.getValue(DtPointer.class).getValueAsString())) {
                        selectedData = autoCompleteArrayAdapter.getItem(i);
                        autoCompleteTextView.setText(Html.fromHtml(selectedData.getValue().toString()));
                        autoCompleteTextView.setEnabled(false);

                        autoCompleteTextView.dismissDropDown();

                        //globalEvent
                        if (!isDisableItemSelectEventState() && globalEvent != null && TagUtils.hasValue("gn:event_onSelectedItem", getTag())) {
                            ActionList list = ActionParser.parse(TagUtils.getValue("gn:event_onSelectedItem", getTag()), new ActionSet(null, null), null, null);
                            globalEvent.executeActions(list, GnAutoCompleteTextView.this);
                        }

                        // reveal the clear button
                        showClearButton();

                        return true;
                    }
                }
                break;
            case LOOKUP:
                for (int i = 0; i < autoCompleteArrayAdapter.getCount(); i++) {
                    DropdownData originalDropData = autoCompleteArrayAdapter.getItem(i);
                    if (originalDropData.getValue() == null)
                        continue;
                    String originalValueString = originalDropData.getValue().toString().replace(",", ".");

                    if (originalValueString.equals(value.getValue(DtLookup.class).getValueAsString())) {
                        selectedData = autoCompleteArrayAdapter.getItem(i);
                        autoCompleteTextView.setText(Html.fromHtml(selectedData.getValue().toString()));
                        autoCompleteTextView.setEnabled(false);

                        autoCompleteTextView.dismissDropDown();

                        //globalEvent
                        if (!isDisableItemSelectEventState() && globalEvent != null && TagUtils.hasValue("gn:event_onSelectedItem", getTag())) {
                            ActionList list = ActionParser.parse(TagUtils.getValue("gn:event_onSelectedItem", getTag()), new ActionSet(null, null), null, null);
                            globalEvent.executeActions(list, GnAutoCompleteTextView.this);
                        }

                        // reveal the clear button
                        showClearButton();

                        return true;
                    }
                }
                break;
            default:
                break;
        }

        // Reached when no entry matched or the type is not handled.
        return false;
    }

    /**
     * Returns the inflated XML layout, or null when the app directory is absent, the file exists
     * in neither directory, it cannot be read, or inflation fails. As a side effect it assigns the
     * text field and clear button when subviews carry their ids.
     */
    private View checkCustomLayout() {
        String xmlLayout;
        String defaultLayout = "widget_en_autocompletetextview.xml";
        // The custom file name comes from the attribute; otherwise the default layout file name is
        // used.
        if (TagUtils.hasValue(CUSTOM_XML_LAYOUT, getTag())) {
            xmlLayout = TagUtils.getValue(CUSTOM_XML_LAYOUT, getTag());
        } else {
            xmlLayout = defaultLayout;
        }

        AppStorage as = AppStorage.INSTANCE;
        AppDirectory appDir = as.getAppDirectory();
        if (appDir.exists()) {
            // The file is looked up in the current app directory first, then in the "$defaultApp"
            // directory; missing from both, it is logged and null returned.
            if (!appDir.getFile(xmlLayout).exists()) {
                ObrolioApp app = new ObrolioApp("$defaultApp");
                AppDirectory appDefaultDir = as.getAppDirectoryFor(app);
                if (!appDefaultDir.getFile(xmlLayout).exists()) {
                    Logger.log(Logger.LogCategory.EXCEPTION, TAG, "File " + xmlLayout + " doesn't exist!!!");
                    return null;
                }
            }

            // Styles named in the XML are preloaded before the layout is inflated from the same
            // content.
            String xmlContent = ResourceManager.getInstance().readLayout(xmlLayout);
            if (xmlContent != null) {
                LayoutUtils.preloadStyles(xmlContent);
                LayoutXmlInflater inflater = new LayoutXmlInflater(context);
                View layout = inflater.inflateLayout(xmlLayout, xmlContent);
                if (layout != null) {
                    Hashtable<String, Integer> ids = inflater.getIds();

                    List<View> views = new ArrayList<>();
                    // collect all subviews
                    List<View> result = LayoutUtils.collectSubtree((ViewGroup) layout, views);

                    // Each subview's XML id is mapped through the inflater's id table to the
                    // generated int id, then looked up in the layout.
                    for (View subview : result) {
                        if (subview.getTag() != null && TagUtils.hasValue("android:id", subview.getTag())) {
                            String id = TagUtils.getValue("android:id", subview.getTag()).replace("@+id/", "");
                            if (ids.containsKey(id)) {
                                View view = layout.findViewById(ids.get(id));
                                if (view != null) {
                                    if (id.equals(AUTO_COMPLETE_TEXT_VIEW)) {
                                        autoCompleteTextView = (AutoCompleteTextView) view;
                                        autoCompleteTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                                                GnAutoCompleteTextView.MAX_LENGTH)});
                                        savePaddings();
                                    } else if (id.equals(CLEAR_BUTTON)) {
                                        clearButton = (Button) view;
                                        hideClearButton();
                                        // getIntrinsicHeight of -1 means the background has no
                                        // intrinsic size, so the default clear drawable is used
                                        // instead.
                                        if (clearButton.getBackground().getIntrinsicHeight() == -1) clearButton.setBackgroundResource(R.drawable.clear_auto_complete_text_view);
                                    }
                                }
                            }
                        }
                    }

                    // The layout is returned even if neither child was found by its id.
                    return layout;
                }
            }
        }

        return null;
    }

    /**
     * Free text allowed: always the select hint. Otherwise a null or empty list gives the no-data
     * hint and a list with entries the select hint.
     */
    private void checkHint() {
        if (isAllowNonSelectedItems) {
            sets_Hint(new SpannableStringBuilder(Html.fromHtml(ResourceManager.getInstance().getString(hintResourceId))));
        } else {
            if (data == null || data.size() <= 0) {
                sets_Hint(new SpannableStringBuilder(Html.fromHtml(ResourceManager.getInstance().getString(noDataResourceId))));
            } else {
                sets_Hint(new SpannableStringBuilder(Html.fromHtml(ResourceManager.getInstance().getString(hintResourceId))));
            }
        }
    }

    /**
     * Installs at most one text listener per call: a typing-timer watcher when an interval is set,
     * otherwise a first-letter capitaliser if auto-capitalising is on.
     */
    private void checkTypingTimeAction() {
        // A false attribute value still lets the shared config turn capitalising on.
        if (!isAutoCapitalize) {
            isAutoCapitalize = Boolean.parseBoolean(ResourceParser.readValue(AppStorage.INSTANCE.getConfigDirectory().getFile("common.xml"), "autoCapitalize"));
        }
        if (typingTimeInterval != null) {
            rhTypingEnd = new RefreshHandler();
            autoCompleteTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Reacts only while the field is focused, so programmatic setText calls made
                    // without focus start no timer. Empty text counts only when
                    // triggerOnTypingEndEmptyItem is true.
                    if (autoCompleteTextView.isFocused()
                            && (triggerOnTypingEndEmptyItem || (s.toString().length() > 0))) {
                        if (!typingStartActionExecuted && onTypingStartAction != null && !onTypingStartAction.equals(""))
                            executeTypingStartAction();
                        // Each change restarts the timer. With 500 ms and keystrokes at 0, 200 and
                        // 400 ms, the end action runs near 900 ms.
                        rhTypingEnd.sleep(typingTimeInterval);
                    }
                }
            });
        }else if(isAutoCapitalize){
            // Replacing inside afterTextChanged calls the watcher again. That pass finds an
            // uppercase first letter and stops, so "apple" becomes "Apple".
            autoCompleteTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(s.length() > 0){
                        CharSequence firstLetter = s.subSequence(0,1);
                        if(!firstLetter.toString().equals(firstLetter.toString().toUpperCase())){
                            s.replace(0,1,firstLetter.toString().toUpperCase());
                        }
                    }
                }
            });
        }
    }

    /**
     * Uses the widget's own resource key when "gn:dialogNoData" is set, otherwise the default
     * message.
     */
    private void displayEmptyMessage() {
        if (!TagUtils.hasValue(ATT_DIALOG_NO_DATA, getTag()))
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$autoCompleteDialogNoData"));
        else
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString(TagUtils.getValue(ATT_DIALOG_NO_DATA, getTag())));
    }

    /**
     * Needs globalEvent set through setGlobalEventHandlerReference before typing begins.
     */
    private void executeTypingStartAction() {
        // The flag is set before the action runs, so text changes made by the action do not start
        // it again.
        typingStartActionExecuted = true;
        ActionSet actionSet = new ActionSet();
        actionSet.setEventName("gn:act_setOnTypingStart");
        actionSet.setAction(onTypingStartAction);
        globalEvent.executeAction(actionSet, GnAutoCompleteTextView.this);
    }

    /**
     * Returns the id of the pager's current view, or -1 if anything throws, which is also
     * RefreshHandler's starting value.
     */
    private int getCurrentLayout() {
        try {
            context.getPager(0);
            return context.pager.getCurrentView().getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns null when the column is absent or its value is null.
     */
    private DropdownData getValueForDropdown(String column, DtRow row) {
        Map.Entry<String, GnValue> v = null;
        if (column != null) {
            Iterator<Map.Entry<String, GnValue>> it = row.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, GnValue> entry = it.next();
                if (entry.getKey().equals(column)) {
                    v = entry;
                    break;
                }
            }
        } else {
            // With no column, the row's first entry in its iteration order is used; an empty row
            // makes next() throw NoSuchElementException.
            v = row.entrySet().iterator().next();
        }

        if (v != null) {
            GnValue value = v.getValue();
            if (value != null) {
                return getValueForDropdown(column, value);
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Turns one cell into an entry whose key is the containing row id and whose table is the
     * cell's table id, with a value shaped by its type. Unsupported types show a warning naming
     * the column and return null.
     */
    private DropdownData getValueForDropdown(String column, GnValue gnValue) {
        DropdownData data = new DropdownData();

        data.setKey(new DtText(gnValue.getContainingRow_Id()));
        data.setTable(gnValue.getTable_Id());

        switch (gnValue.getDataType()) {
            // HTML is reduced to plain text, so "<b>Box</b>" is shown as "Box".
            case TEXT: {
                DtText dtText = gnValue.getValue(DtText.class);
                Spanned span = Html.fromHtml(dtText.getText());
                String asNormalText = span.toString();
                data.setValue(new DtText(asNormalText));
                break;
            }
            // Numbers are stored already formatted with decimalFormat and the locale's separator,
            // as text.
            case NUMBER: {
                DtNumber dtNumber = gnValue.getValue(DtNumber.class);
                String formattedValue = StorageHandler.getInstance().localizeDecimal(NumberUtils.formatNumber(decimalFormat, dtNumber.toString()));
                data.setValue(new DtText(formattedValue));
                break;
            }
            // The pointer's own id becomes the key when the row id text is null.
            case POINTER:
                if (data.getKey() == null || data.getKey().getText() == null) {
                    DtPointer dtText = gnValue.getValue(DtPointer.class);
                    data.setKey(dtText.getId());
                }
                DtPointer dtPointer = gnValue.getValue(DtPointer.class);
                data.setValue(dtPointer.getValue());
                break;
            case LOOKUP: {
                if (data.getKey() == null) {
                    DtLookup dtLookup = gnValue.getValue(DtLookup.class);
                    data.setKey(dtLookup.getReference());
                }
                DtLookup dtLookup = gnValue.getValue(DtLookup.class);
                data.setValue(dtLookup.getValue());
                break;
            }
            case IBEACON: {
                DtIBeacon dtIBeacon = gnValue.getValue(DtIBeacon.class);
                data.setValue(new DtIBeacon(dtIBeacon.getIBeacon()));
                break;
            }
            // Only the first address is shown; an empty address list throws
            // IndexOutOfBoundsException.
            case EMAIL: {
                DtEmail dtEmail = gnValue.getValue(DtEmail.class);
                data.setValue(new DtText(dtEmail.getEmails().get(0).getEmail()));
                break;
            }
            // Kept as DtEnum so the click handler can show the label for the current locale.
            case ENUM: {
                DtEnum dtEnum = gnValue.getValue(DtEnum.class);
                data.setValue(dtEnum);
                break;
            }
            default:
                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, ResourceManager.getInstance().getString("@string/$msgBoxErrorTitle"),
                        ResourceManager.getInstance().getString("@string/$msgBoxWidgetDropdownInvalidDisplayColumn") + column);
                return null;
        }

        return data;
    }

    /**
     * Acts only when the button is visible, so repeated calls do not overwrite the stored right
     * padding.
     */
    private void hideClearButton() {
        if (clearButton.getVisibility() == View.VISIBLE) {
            clearButton.setVisibility(GONE);
            // The current right padding is kept for showClearButton. The right padding is then set
            // equal to the left, so text can use the space the button occupied.
            paddingRight = autoCompleteTextView.getPaddingRight();
            autoCompleteTextView.setPadding(autoCompleteTextView.getPaddingLeft(), autoCompleteTextView.getPaddingTop(), autoCompleteTextView.getPaddingLeft(), autoCompleteTextView.getPaddingBottom());
        }
    }

    /**
     * Applies the stored paddings; while the button is hidden the right side gets the left
     * padding, matching hideClearButton.
     */
    private void restorePaddings() {
        if (clearButton.getVisibility() == View.VISIBLE) {
            autoCompleteTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        } else {
            autoCompleteTextView.setPadding(paddingLeft, paddingTop, paddingLeft, paddingBottom);
        }
    }

    /**
     * Reads all four paddings from the current text field; it must run after autoCompleteTextView
     * is assigned.
     */
    private void savePaddings() {
        paddingLeft = autoCompleteTextView.getPaddingLeft();
        paddingTop = autoCompleteTextView.getPaddingTop();
        paddingRight = autoCompleteTextView.getPaddingRight();
        paddingBottom = autoCompleteTextView.getPaddingBottom();
    }

    private void setSingleLine (boolean singleLine){
        autoCompleteTextView.setSingleLine(singleLine);
    }

    /**
     * Puts the stored right padding back so text does not run under the button.
     */
    private void showClearButton() {
        clearButton.setVisibility(View.VISIBLE);
        autoCompleteTextView.setPadding(autoCompleteTextView.getPaddingLeft(), autoCompleteTextView.getPaddingTop(), paddingRight, autoCompleteTextView.getPaddingBottom());
    }

    /**
     * Null, empty or UNSORTED lists are left alone. Otherwise entries are compared as numbers, so
     * REGULAR puts "9,5" before "10", whereas string order would put "10" first.
     */
    public static void sortLocalNumericData(List<DropdownData> dropdownData, GnLwSort.SortOrder sortOrder) {
        if (sortOrder == GnLwSort.SortOrder.UNSORTED || dropdownData == null || dropdownData.size() <= 0)
            return;

        Collections.sort(dropdownData, new Comparator<DropdownData>() {
            @Override
            public int compare(DropdownData data1, DropdownData data2) {
                // Comma is replaced by dot first; non-numeric text throws NumberFormatException
                // from the sort.
                Double item1 = Double.parseDouble(data1.getValue().toString().replace(",", "."));
                Double item2 = Double.parseDouble(data2.getValue().toString().replace(",", "."));

                if (sortOrder.equals(GnLwSort.SortOrder.REGULAR))
                    return item1.compareTo(item2);
                else if (sortOrder.equals(GnLwSort.SortOrder.REVERSE))
                    return item2.compareTo(item1);

                return 1;
            }
        });
    }

    /**
     * Null, empty or UNSORTED lists are left alone; a null entry compares as greater.
     */
    public static void sortLocalStringData(List<DropdownData> dropdownData, GnLwSort.SortOrder sortOrder) {
        if (sortOrder == GnLwSort.SortOrder.UNSORTED || dropdownData == null || dropdownData.size() <= 0)
            return;

        Collections.sort(dropdownData, new Comparator<DropdownData>() {
            @Override
            public int compare(DropdownData data1, DropdownData data2) {
                if (data1 == null || data2 == null)
                    return 1;
                // String.compareTo is case-sensitive, so "Zeta" sorts before "apple".
                String item1 = data1.getValue().toString();
                String item2 = data2.getValue().toString();

                if (sortOrder.equals(GnLwSort.SortOrder.REGULAR))
                    return item1.compareTo(item2);
                else if (sortOrder.equals(GnLwSort.SortOrder.REVERSE))
                    return item2.compareTo(item1);

                return 1;
            }
        });
    }

    /**
     * Always returns false and leaves the list unchanged.
     */
    @Override
    public boolean addData(GnValue value) {
        return false;
    }

    @Override
    public void backLoad() {
    }

    /**
     * The whole frame is the view validation acts on.
     */
    @Override
    @NotNull
    public View getValidatedView() {
        return this;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public void removeWidget() {
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    // -----------------------------handler classes-------------------------------------------
    class DefaultOnTouchListener implements OnTouchListener {

        /**
         * Acts only when the field is enabled and takes focus. On finger-up it re-enables
         * selection events, then shows the empty message or opens the list. With threshold 1 and
         * an empty field the list stays closed.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (autoCompleteTextView.isEnabled() && autoCompleteTextView.requestFocus()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    GnAutoCompleteTextView.this.setDisableItemSelectEventState(false);

                    if (data == null && !isAllowNonSelectedItems) {
                        displayEmptyMessage();
                    } else {
                        if (completionThreshold <= autoCompleteTextView.length())
                            autoCompleteTextView.showDropDown();
                        autoCompleteTextView.setCursorVisible(true);
                    }
                }
            }
            // Returning false lets the text view handle the touch as well, such as placing the
            // cursor.
            return false;
        }
    }

    /**
     * Debounces typing: its no-argument Handler constructor binds to the looper of the thread that
     * creates it, and only one end message waits at a time.
     */
    class RefreshHandler extends Handler {
        int layoutAtStartOfSleep = -1;

        @Override
        public void handleMessage(Message msg) {
            // The end action runs only if the pager still shows the same view as when the timer
            // started, so leaving the page cancels it.
            if (getCurrentLayout() == layoutAtStartOfSleep) {
                ActionSet actionSet = new ActionSet();

                actionSet.setEventName("gn:act_setOnTypingEnd");
                actionSet.setAction(onTypingEndAction);
                globalEvent.executeAction(actionSet, GnAutoCompleteTextView.this);
                // Resetting the flag lets the next burst of typing run the start action again.
                typingStartActionExecuted = false;
            }
        }

        /**
         * Notes the current page, drops any waiting end message and schedules a new one after
         * delayMillis.
         */
        public void sleep(long delayMillis) {
            layoutAtStartOfSleep = getCurrentLayout();
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

}
