/*
 * Implements a spinner widget whose item list comes either from local sources (string arrays,
 * variables, enum column settings, the frequency list or iBeacon rows) or from database rows, and
 * which maps the chosen item back to a typed GnValue. setData builds a list of DropdownData, sorts
 * it and puts a zero item first when enabled, then hands it to setDropdownData, which formats
 * numbers and installs a DropDownAdapter over that same list. getData and setSelectedItem convert
 * between the selected position and typed values, choosing a branch from the gn:s_sourceType and
 * gn:dataType attributes read from the view tag on each call. Attributes are applied one at a time
 * through invokeObrolioMethod, and setupWidget then installs validation, the prompt, a touch guard
 * for empty lists and the no-data placeholder.
 */
package com.obrolio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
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
import com.obrolio.widgets.configuration.GnWidgetEvents;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.configuration.IDropDownAdapter;
import com.obrolio.widgets.internal.GnLwSort;
import com.obrolio.widgets.internal.ViewUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import app.action.ActionHandler;
import app.action.WidgetListeners;
import app.backup.BackupManager;
import app.diagnostics.DialogHelper;
import app.diagnostics.NumberUtils;
import app.diagnostics.TagUtils;
import app.model.ActionSet;
import logging.Logger;
import app.resources.ResourceManager;
import app.resources.ResourceUtils;
import app.validation.ValidationRunner;

public class GnDropDown extends AppCompatSpinner implements GnWidgetLifeCycle, GnWidgetDataChanges, GnSelectionWidget, GnLanguageChange, GnWidgetUIChanges,
		GnWidgetValidation, GnWidgetEvents {
	/**
	 * Compared against the gn:s_sourceType tag attribute; in both getData and setData a missing
	 * attribute or SOURCE_TYPE_DB takes the row path, and any other value takes the local path.
	 */
	public static  String SOURCE_TYPE_DB = "database";
	public static String SOURCE_TYPE_LOCAL = "local";
	public static String SOURCE_TYPE_VAR = "variable";
	/**
	 * Keys of storageConfigurationMap; sets_sourceType only accepts these two texts, so
	 * SOURCE_TYPE_LOCAL or SOURCE_TYPE_VAR leave sourceType unchanged.
	 */
	private static String DATABASE = "database";
	private static String RESOURCES = "resources";
	/**
	 * Numeric codes stored in sourceType by sets_sourceType; the field defaults to 0, which equals
	 * SOURCE_VAL_RES.
	 */
	public static Integer SOURCE_VAL_RES = 0;
	public static Integer SOURCE_VAL_DB = 1;
	/**
	 * Resource id whose text labels the zero item; the adapter also resolves it to recognise and
	 * label row 0 in the drop-down list.
	 */
	public String zeroItemResourceId = "@string/$dropDownZeroItem";
	/**
	 * Stays null until setupSelectedItemText fills in the default, unless sets_SelectedItemText
	 * sets it first.
	 */
	String selectedItemResourceId = null;
	/**
	 * Set by performClick and cleared by performClosedEvent; onWindowFocusChanged reads it to tell
	 * a closing popup from other focus changes.
	 */
	private boolean mSpinnerOpened = false;
	/**
	 * Filled by storageConfiguration during init, which must run before sets_sourceType looks a
	 * text up in it.
	 */
	Map<String, Integer> storageConfigurationMap;
	int orientation;
	protected int sourceType;// values SOURCE_VAL_DB or SOURCE_VAL_RES
	protected Context context;
	private final static String TAG = GnDropDown.class.getName();
	private String resData;
	private String dataFilter;
	private String sortColumn;
	private String[] displayColumns = null;
	private String displayColumnsSeparator = " ";
	private String promptValue;
	/**
	 * Pattern given to NumberUtils.formatNumber by setDecimalFormat and onLanguageChange.
	 */
	private String decimalFormat = "0.00";
	/**
	 * When true, setData, both setSelectedItem overloads and clearDropdownData first close an open
	 * popup through hideDataPopup.
	 */
	public boolean isPopupHidingEnabled = true;
	/**
	 * When true, a placeholder with key text "null" sits at index 0, getData treats position 0 as
	 * no selection, and the touch guard counts a one-item list as empty.
	 */
	private boolean isZeroItemEnabled = true;
	private boolean isZeroItemEventEnabled;
	// resource id of text displayed when the spinner is empty
	private String spinnerNoDataResourceId = null;
	List<ValidationDefinition> validationDefinitions = null;
	/**
	 * Tag attribute naming the resource for the warning in displayEmptyMessage;
	 * invokeObrolioMethod only acknowledges it, because the message is read straight from the tag.
	 */
	final private static String ATT_DIALOG_NO_DATA = "gn:dialogNoData";
	private boolean wasWidthChanged = false;
	private boolean isSingleItemMode = false;
	/**
	 * Zero means the layout's own colour is kept by getView; validationError swaps between
	 * errorColor and originalColor, and setTextColor sets both textColor and originalColor.
	 */
	protected int textColor = 0;
	protected int originalColor = 0;
	protected int errorColor = Color.RED;
	protected float textSize = 0;
	/**
	 * UNSORTED skips sorting in both paths of setData; other orders go to GnLwSort or the two
	 * local sort helpers.
	 */
	private GnLwSort.SortOrder sortOrder = GnLwSort.SortOrder.REGULAR;
	private boolean olderThenApi16 = false;
	/**
	 * Set by setGlobalEventHandlerReference; onWindowFocusChanged calls it when the popup closes,
	 * so that method must have run before the first close.
	 */
	private ActionHandler glEvHandler;

	/**
	 * Reapplies the paddings captured by savePaddings when the widget was constructed, once the
	 * tag has been set.
	 */
	@Override
	public void onSetTagComplete(Object o) {
		restorePaddings();
	}

	/**
	 * Captured once in init and written back by restorePaddings.
	 */
	private int paddingLeft = 0, paddingTop = 0, paddingRight = 0, paddingBottom = 0;

	private void restorePaddings() {
		this.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	private void savePaddings() {
		paddingLeft = this.getPaddingLeft();
		paddingTop = this.getPaddingTop();
		paddingRight = this.getPaddingRight();
		paddingBottom = this.getPaddingBottom();
	}


	/**
	 * Installs a WidgetListeners.ItemSelectedListener bound to gn:act_setItemSelect;
	 * clearDropdownData, setData, setEventEnabled, setEventDisabled and onWindowFocusChanged cast
	 * getOnItemSelectedListener to that type, and the two event setters do so without a null
	 * check, so this must be called before them.
	 */
	@Override
	public void setGlobalEventHandlerReference(ActionHandler actionHandler) {
		this.glEvHandler = actionHandler;
		WidgetListeners widgetListeners = new WidgetListeners(actionHandler);
		this.setOnItemSelectedListener(widgetListeners.new ItemSelectedListener("gn:act_setItemSelect", "", new ValidationRunner(actionHandler)));
	}

	/**
	 * Returns whether the zero item is enabled on the given spinner.
	 *
	 * @param dropDown spinner
	 * @return true when the zero item is enabled
	 */
	static boolean isZeroItemEnabledOf(GnDropDown dropDown) {
		return dropDown.isZeroItemEnabled;
	}

	protected List<DropdownData> data;
	ArrayAdapter<DropdownData> spinnerAdapter;
	private ArrayList<DtFrequency.Frequencies> hiddenFrequencies;

	/**
	 * Auto selects the only item of the drop down: index 1 if the list holds the
	 * empty element and one item, index 0 if the list holds a single item.
	 *
	 * @param data dropdown list
	 */
	private void autoSelectFirstItemIfSetSizeOne(List<DropdownData> data) {
		// setSelectedItem posts the selection, so it applies after the adapter installed by
		// setDropdownData; with the zero item enabled a list of size 1 holds only the placeholder
		// and nothing is selected.
		if (data.size() == 2 && isZeroItemEnabled) {
			setSelectedItem(1);
		} else if (data.size() == 1) {
			setSelectedItem(0);
		}
	}

	/**
	 * Shows the no-data message of the given spinner.
	 */
	static void displayEmptyMessageOf(GnDropDown dropDown) {
		dropDown.displayEmptyMessage();
	}

	/**
	 * Uses the default no-data text unless the tag carries gn:dialogNoData, in which case that
	 * attribute's value is resolved as the resource id.
	 */
	private void displayEmptyMessage() {
		if (!TagUtils.hasAttribute(ATT_DIALOG_NO_DATA, this.getTag())) {
			DialogHelper.Notifier.showMessage(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$dropDownDialogNoData"));
		} else {
			DialogHelper.Notifier.showMessage(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString(TagUtils.getAttribute(ATT_DIALOG_NO_DATA, this.getTag())));
		}
	}

	/**
	 * Constructor used by JSON-driven creation; orientation is only stored and returned by
	 * getOrientation.
	 */
	public GnDropDown(@JsonProperty("context")Context context, @JsonProperty("orientation")int orientation) {
		super(context);
		this.context = context;
		this.orientation = orientation;
		init();
	}

	/**
	 * Constructor used for XML inflation; orientation keeps its default of 0.
	 */
	public GnDropDown(Context context, AttributeSet set) {
		super(context, set);
		this.context = context;
		init();
	}

	/**
	 * Builds one item from one row: the key defaults to the containing row id and the table to the
	 * value's table id, while POINTER and LOOKUP replace the key with their own id or reference.
	 * Returns null when the column is absent, its value is null, or its type is unsupported;
	 * setData then returns false and leaves the earlier list in place.
	 */
	private DropdownData getValueForDropdown(String columnId, DtRow row) {
		DropdownData selectedObject = new DropdownData();
		Map.Entry<String, GnValue> entry = null;

		if (columnId != null) {
			Set<Map.Entry<String, GnValue>> entrySet = row.entrySet();
			Iterator<Map.Entry<String, GnValue>> it = entrySet.iterator();

			// Each non-matching entry resets entry to null, so after the loop entry is non-null
			// only when the break found the column.
			while (it.hasNext()) {
				entry = it.next();
				if (entry.getKey().equals(columnId)) {
					break;
				}
				// no column with this id
				entry = null;
			}
		} else //Getting first value from map to work with no columns in gn:displayColumns
		{
			// With no column id the first entry of the row's map is used; Iterator.next throws
			// NoSuchElementException when the row is empty.
			entry = row.entrySet().iterator().next();
		}

		if (entry != null && entry.getValue() != null) {
			GnValue gnValue = entry.getValue();
			if (gnValue == null) {
				return null;
			}

			selectedObject.setKey(new DtText(gnValue.getContainingRow_Id()));
			selectedObject.setTable(gnValue.getTable_Id());

			switch (gnValue.getDataType()) {
				case NUMBER:
					selectedObject.setValue(gnValue.getValue(DtNumber.class));
					break;
				// For pointers, the item key is the referenced id rather than the row id, so
				// getData builds a DtPointer that points at the target.
				case POINTER:
					selectedObject.setKey(gnValue.getValue(DtPointer.class).getId());
					selectedObject.setValue(gnValue.getValue(DtPointer.class).getValue());
					break;
				case TEXT:
					selectedObject.setValue(gnValue.getValue(DtText.class));
					break;
				case ENUM:
					selectedObject.setValue((gnValue.getValue(DtEnum.class)));
					break;
				case LOOKUP:
					selectedObject.setKey(gnValue.getValue(DtLookup.class).getReference());
					selectedObject.setValue(gnValue.getValue(DtLookup.class).getValue());
					break;
				case IBEACON:
					selectedObject.setValue(gnValue.getValue(DtIBeacon.class));
					break;
				// The value is set only when the GnValue is itself a DtEmail, and only the first
				// address is shown; otherwise the item keeps an unset value.
				case EMAIL:
					if (gnValue instanceof DtEmail) {
						selectedObject.setValue(new DtText(gnValue.getValue(DtEmail.class).getEmails().get(0).getEmail()));
					}
					break;
				// Any other type shows a warning naming the column and returns null, which makes
				// setData stop.
				default:
					DialogHelper.Notifier.showMessage(DialogHelper.DialogType.WARNING, ResourceManager.getInstance().getString("@string/$msgBoxErrorTitle"),
							ResourceManager.getInstance().getString("@string/$msgBoxWidgetDropdownInvalidDisplayColumn") + entry.getKey());
					return null;
			}

			return selectedObject;
		} else {
			return null;
		}
	}

	/**
	 * storageConfiguration must run first because sets_sourceType reads the map it builds;
	 * savePaddings records the paddings that onSetTagComplete restores.
	 */
	private void init() {
		storageConfiguration();
		savePaddings();
	}

	private void setupSelectedItemText() {
		if (selectedItemResourceId == null) {
			selectedItemResourceId = "@string/$selectedItem";
		}
	}

	/**
	 * Each value's text has commas changed to dots and is parsed as a double, so "1,5" sorts as
	 * 1.5; a value that does not parse throws NumberFormatException. setData calls this before the
	 * zero item is added, so the placeholder text is never parsed.
	 */
	public static void sortLocalNumericData(List<DropdownData> data, final GnLwSort.SortOrder sortOrder) {
		if (data != null && data.size() > 0) {
			Collections.sort(data, new Comparator<DropdownData>() {
				@Override
				public int compare(DropdownData o1, DropdownData o2) {
					final Double str1 = Double.parseDouble(o1.getValue().toString().replace(",", "."));
					final Double str2 = Double.parseDouble(o2.getValue().toString().replace(",", "."));
					// Orders other than REGULAR and REVERSE make every comparison return 1, so the
					// sort gives no defined order.
					if (sortOrder.equals(GnLwSort.SortOrder.REGULAR)) {
						return str1.compareTo(str2);
					} else if (sortOrder.equals(GnLwSort.SortOrder.REVERSE)) {
						return str2.compareTo(str1);
					}
					return 1;

				}
			});
		}
	}

	/**
	 * Compares upper-cased texts, so "apple" and "Banana" compare as "APPLE" and "BANANA" and the
	 * order ignores case; orders other than REGULAR and REVERSE make every comparison return 1.
	 */
	public static void sortLocalStringData(List<DropdownData> data, final GnLwSort.SortOrder sortOrder) {
		if (data != null && data.size() > 0) {
			Collections.sort(data, new Comparator<DropdownData>() {
				@Override
				public int compare(DropdownData o1, DropdownData o2) {
					final String str1 = o1.getValue().toString().toUpperCase();
					final String str2 = o2.getValue().toString().toUpperCase();
					if (str1 != null && str2 != null) {
						if (sortOrder.equals(GnLwSort.SortOrder.REGULAR)) {
							return str1.compareTo(str2);
						} else if (sortOrder.equals(GnLwSort.SortOrder.REVERSE)) {
							return str2.compareTo(str1);
						}
					}
					return 1;

				}
			});
		}
	}

	/**
	 * Clear data, adapters and reinitialize spinner.
	 */
	public void clearDropdownData() {
		if (this.isPopupHidingEnabled) {
			hideDataPopup();
		}
		// Resets the listener's remembered position so the next selection is compared against
		// index 0.
		WidgetListeners.ItemSelectedListener itemSelectListener = (WidgetListeners.ItemSelectedListener) this.getOnItemSelectedListener();
		if(itemSelectListener != null){
			itemSelectListener.setSelectedPosition(0);
		}
		// Passing false selects index 0 without animating the change.
		this.setSelection(0, false);
		// The adapter was built on the same list object that data holds, so clearing it also
		// empties data, and setupSpinnerHint then sees an empty list and installs the no-data
		// placeholder.
		if (this.spinnerAdapter != null && this.spinnerAdapter.getCount() > 0) {
			// remove the old data from the adapter
			this.spinnerAdapter.clear();
			this.spinnerAdapter.notifyDataSetChanged();
		}
		setupSpinnerHint();
		// The placeholder list uses wrap_content height; restoreHeightToAttibuteValue restores the
		// attribute height once real data arrives.
		setEmptyDropdownHeight();
	}

	@Override
	public void disableWidget() {
		ViewUtils.Companion.disableWidget(this);
	}

	@Override
	public void enableWidget() {
		ViewUtils.Companion.enableWidget(this);
	}

	/**
	 * Converts the selected item into a GnValue. Position 0 with the zero item enabled yields
	 * null; otherwise the branch depends on the source type and gn:dataType attributes, and any
	 * branch that builds nothing returns null after logging.
	 */
	@Override
	public GnValue getData() {
		GnValue gnValue = null;
		// Both attributes are read from the tag on every call, so a tag change takes effect on the
		// next call without touching any field.
		final String sourceType = TagUtils.getAttribute("gn:s_sourceType", this.getTag());
		final String datatypeString = TagUtils.getAttribute("gn:dataType", this.getTag());

		// Position 0 is the placeholder when the zero item is enabled, so no selection is reported
		// before any type is checked.
		if (isZeroItemEnabled && this.getSelectedItemPosition() == 0) {
			Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", NULL");
			return null;
		}

		if (datatypeString == null) {
			Logger.log(Logger.LogCategory.GNVALUE, TAG,
					"Exception! Missing declaration of gn:dataType on widget." + "(id: " + TagUtils.getAttribute("android:id", this.getTag()) + ")");
		}

		// A database-sourced IBEACON widget rebuilds the beacon from the display text; with
		// nothing selected it falls through to the final log and returns null.
		if (sourceType != null && datatypeString != null && sourceType.equals(SOURCE_TYPE_DB) && datatypeString.equals(DataType.IBEACON.getValue())) {
			DropdownData dropdownData = this.getSelectedData();
			if (dropdownData != null) {
				gnValue = new DtIBeacon(dropdownData.getValue().toString());
				Logger.log(Logger.LogCategory.GNVALUE, TAG,
						"getData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: " + gnValue.getDataType() + "): "
								+ gnValue.toString());
				return gnValue;
			}
		} else if (sourceType == null || sourceType.equals(SOURCE_TYPE_DB)) {
			// Database rows, or no source type at all: ENUM returns the item's own value object,
			// TEXT wraps the display text, and any other type needs a key and yields a DtPointer
			// of key and value.
			DropdownData selectedObject = this.getSelectedData();

			if (datatypeString != null && datatypeString.equals(DataType.ENUM.getValue())) {
				gnValue = selectedObject.getValue();
			} else if (datatypeString != null && datatypeString.equals(DataType.TEXT.getValue())) {
				// The TEXT and ENUM branches do not return here; they reach the final log below
				// and return the value built.
				gnValue = new DtText();
				((DtText) gnValue).setText(selectedObject.getValue().toString());
			}  else if (selectedObject != null && selectedObject.getKey() != null) {
				gnValue = new DtPointer();
				((DtPointer) gnValue).setId(selectedObject.getKey());
				((DtPointer) gnValue).setValue(selectedObject.getValue());
				Logger.log(Logger.LogCategory.GNVALUE, TAG,
						"getData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: " + gnValue.getDataType() + "): "
								+ gnValue.toString());
				return gnValue;
			}
		} else {

			// Local sources: the branch follows gn:dataType, and the key text "null" marks the
			// placeholder added by setData.
			DropdownData value = this.getSelectedData();
			if (datatypeString != null && datatypeString.equals(DataType.ENUM.getValue())) {
				gnValue = value.getValue();
			} else if (datatypeString != null && datatypeString.equals(DataType.STATUS.getValue())) {
				if (value != null) {
					// The placeholder's value is blanked before the status test, so it reads as
					// false unless its key is "true".
					if (value.getKey() != null && value.getKey().getText().equals("null")) {
						value.setValue(new DtText(""));
					}

					// A key of "true" or a value of "yes" gives true; for example an item with key
					// "" and value "yes" gives DtStatus(true), and any other value gives false.
					if (value.getKey() != null && value.getKey().getText().equals("true")) {
						gnValue = new DtStatus(true);
					} else if ("yes".equals(String.valueOf(value.getValue()))) {
						gnValue = new DtStatus(true);
					} else {
						gnValue = new DtStatus(false);
					}
				}
			} else if (datatypeString != null && datatypeString.equals(DataType.NUMBER.getValue())) {
				// The placeholder's value is set to null so no number is built from its label
				// text.
				DropdownData dropdown = this.getSelectedData();
				if (dropdown != null) {
					if (dropdown.getKey() != null && dropdown.getKey().getText().equals("null")) {
						dropdown.setValue(null);
					}

					if (dropdown.getValue() != null && data != null && data.size() != 0) {
						// Commas become dots before parsing, so a displayed "2,50" is returned as
						// 2.5.
						double doubleValue = Double.parseDouble(dropdown.getValue().toString().replace(",", "."));
						gnValue = new DtNumber(doubleValue);
					}
				}

			} else if (datatypeString != null && datatypeString.equals(DataType.FREQUENCY.getValue())) {
				// Frequencies are returned by key, because setData stores the frequency value as
				// the key and the localized name as the display text.
				DropdownData dropdown = this.getSelectedData();
				if (dropdown != null) {
					if (dropdown.getKey() != null && dropdown.getKey().getText().equals("null")) {
						dropdown.setValue(new DtText(""));
					}

					String frequencyKey = dropdown.getKey().getText();
					gnValue = new DtFrequency(frequencyKey);
				}

			} else {

				// Remaining local types return the display text as DtText, and only when the list
				// itself is non-empty.
				DropdownData dropdown = this.getSelectedData();
				if (dropdown != null) {
					if (dropdown.getKey() != null && dropdown.getKey().getText().equals("null")) {
						dropdown.setValue(new DtText(""));
					}

					if (dropdown.getValue() != null && data != null && data.size() != 0) {
						gnValue = new DtText(dropdown.getValue().toString());
					}
				}
			}
			Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: " + (gnValue == null ? "NULL" : gnValue.getDataType()) + "): "
					+ gnValue);
			return gnValue;

		}
		Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: " + (gnValue == null ? "NULL" : gnValue.getDataType()) + "): "
				+ gnValue);
		return gnValue;
	}
	public String getDataFilters() {
		return this.dataFilter;
	}

	@Override
	public DataType getDataType() {
		// global datatype getter
		return TagUtils.getDataType(this, DataType.TEXT);
	}

	public String getDecimalFormat() {
		return this.decimalFormat;
	}

	public List<DropdownData> getDropdownData() {
		return this.data;
	}

	public int getOrientation() {
		return this.orientation;
	}

	/**
	 * Returns null when nothing is selected; the cast holds because every adapter this class
	 * installs holds DropdownData items.
	 */
	public DropdownData getSelectedData() {
		return (DropdownData) this.getSelectedItem();
	}

	// GETTERS
	public String getSortColumn() {
		return this.sortColumn;
	}

	public GnLwSort.SortOrder getSortOrder() {
		return this.sortOrder;
	}

	public int getSourceType() {
		return this.sourceType;
	}

	/**
	 * The cast holds for the DropDownAdapter installed by setDropdownData and setupSpinnerHint;
	 * the returned list is the adapter's backing list, not a copy.
	 */
	public List<DropdownData> getSpinnerAdapterData() {
		return ((IDropDownAdapter) this.spinnerAdapter).getData();

	}

	@NotNull
	@Override
	public View getValidatedView() {
		return this;
	}

	@Override
	@NotNull
	public List<ValidationDefinition> getValidationDefinitions() {
		return this.validationDefinitions;
	}

	public String getZeroItemResourceId() {
		return zeroItemResourceId;
	}

	public boolean hasBeenOpened() {
		return mSpinnerOpened;
	}

	/**
	 * Calls onDetachedFromWindow through reflection; in Spinner that method dismisses a showing
	 * popup, and the reflective call dispatches to the most derived override. Any reflection
	 * failure is printed and the popup stays as it was.
	 */
	public void hideDataPopup() {
		try {
			Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
			method.setAccessible(true);
			method.invoke(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies one layout attribute by name and returns true when it was handled; unknown
	 * properties return false so the caller can apply them elsewhere.
	 */
	@Override
	public boolean invokeObrolioMethod(String appId, View view, String property, String value, LayoutXmlInflater inflater) {
		switch (property) {
			case "gn:s_sourceType":
				this.sets_sourceType(new SpannableStringBuilder(value));
				break;
			case "gn:s_dataFilters":
				this.sets_dataFilters(new SpannableStringBuilder(value));
				break;
			case "gn:noData":
				this.setNoDataValue(value);
				break;
			case "gn:s_sortColumn":
				this.sets_sortColumn(new SpannableStringBuilder(value));
				break;
			case "gn:s_sortOrder":
				this.sets_sortOrder(new SpannableStringBuilder(value));
				break;
			case "gn:s_decimalFormat":
				this.sets_DecimalFormat(new SpannableStringBuilder(value));
				break;
			case "gn:displayColumnsSeparator":
				// Appended between the display column texts when setData joins several columns
				// into one item.
				this.displayColumnsSeparator = new SpannableStringBuilder(value).toString();
				break;
			case "gn:displayColumns":
				// Split on commas without trimming, so each name must equal a row key exactly for
				// getValueForDropdown to find it.
				this.displayColumns = new SpannableStringBuilder(value).toString().split(",");
				break;
			case "gn:s_title":
				// The value is resolved as a resource first and the raw value is used when that
				// yields null; either way it is parsed as HTML before becoming the prompt.
				String resourceId = ResourceManager.getInstance().resolveString(new ObrolioApp(appId), value);
				this.sets_title(new SpannableStringBuilder(resourceId == null ? Html.fromHtml(value) : Html
						.fromHtml(resourceId)));
				break;
			case "gn:s_ZeroItemText":
				this.sets_ZeroItemText(value);
				break;
			case "gn:s_SelectedItemText":
				this.sets_SelectedItemText(value);
				break;
			case "gn:isZeroItemEnabled":
				// Boolean.parseBoolean gives true only for "true" in any case; every other text
				// disables the zero item.
				this.isZeroItemEnabled = Boolean.parseBoolean(value);
				break;
			case "gn:closePopupAfterDataSetOrSelect":
				this.isPopupHidingEnabled = Boolean.parseBoolean(value);
				break;
			case "gn:zeroItemEventEnabled":
				this.setZeroItemEventEnabled(Boolean.parseBoolean(value));
				break;
			case "gn:singleItemMode":
				this.setSingleItemMode(Boolean.parseBoolean(value));
				break;
			case "gn:hideFrequencies":
				// Names are passed untrimmed to getFrequencyByName, and setData leaves out each
				// frequency in this list when it builds the frequency items.
				String[] frequencies = new SpannableStringBuilder(value).toString().split(",");
				for (String name : frequencies) {
					if (hiddenFrequencies == null) {
						hiddenFrequencies = new ArrayList<>();
					}
					hiddenFrequencies.add(DtFrequency.Frequencies.getFrequencyByName(name));
				}
				break;
			case "gn:textSize":
				this.setTextSize((Float) inflater.convertValue(view, property, value, float.class));
				break;
			case "gn:textColor":
				// Color.parseColor throws IllegalArgumentException for a colour text it does not
				// recognise.
				this.setTextColor(Color.parseColor(value));
				break;
			case "gn:textValidateErrorColor":
				this.errorColor = Color.parseColor(value);
				break;
			// Accepted so it counts as handled; displayEmptyMessage reads it from the tag when
			// needed.
			case ATT_DIALOG_NO_DATA:
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public boolean isDisableItemSelectEventState() {
		return disableItemSelectEventState;
	}

	public boolean isSingleItemMode() {
		return this.isSingleItemMode;
	}

	public boolean isZeroItemEnabled() {
		return this.isZeroItemEnabled;
	}

	public boolean isZeroItemEventEnabled() {
		return isZeroItemEventEnabled;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.sourceType == SOURCE_VAL_RES) {
			return;
		} else if (this.sourceType == SOURCE_VAL_DB) {
			return;
		}
	}

	/**
	 * Re-resolves every item that remembers a string resource id, such as zero items, array
	 * entries, frequencies and placeholders, then reformats plain decimal items of NUMBER widgets,
	 * refreshes the views and clears the error colour.
	 */
	@Override
	public void onLanguageChange() {
		// refresh the localized values of the items
		HashMap<String, String> tag = (HashMap<String, String>) this.getTag();
		// The tag is assumed to be a HashMap of attribute names to values, the same map TagUtils
		// reads elsewhere.
		DataType dataType = null;

		if (TagUtils.getAttribute("gn:dataType", tag) != null) {
			dataType = DataType.getDataTypeByValue(TagUtils.getAttribute("gn:dataType", tag));
		}

		List<DropdownData> dropdownData = getSpinnerAdapterData();
		if (dropdownData != null) {
			if (dropdownData.size() > 0) {
				for (DropdownData item : dropdownData) {
					if (item.getStringResourceId() != null) {
						item.setValue(new DtText(ResourceManager.getInstance().getString(item.getStringResourceId())));
					} else if (dataType == DataType.NUMBER && NumberUtils.isDecimal(item.getValue().toString().replace(",", "."))) {
						// Only NUMBER widgets whose item text parses as a decimal after
						// comma-to-dot are reformatted with decimalFormat and then localized.
						item.setValue(new DtText(StorageHandler.getInstance().localizeDecimal(
								NumberUtils.formatNumber(this.getDecimalFormat(), item.getValue().toString()))));
					}
				}
			}
		}

		((BaseAdapter) this.getAdapter()).notifyDataSetChanged();
		// Passing false restores originalColor only when the error colour is currently in use.
		validationError(false);
	}

	/**
	 * Focus returning to the window while hasBeenOpened is set is read as the popup having just
	 * closed; it then fires gn:event_afterDropdownClosed and, for GnDropDownSelection instances,
	 * gn:act_setItemSelect when the listener reports a change.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// just closed
		if (this.hasBeenOpened() && hasFocus) {
			if (TagUtils.hasAttribute("gn:event_afterDropdownClosed", this.getTag())) {
				String afterDropdownClosedAction = TagUtils.getAttribute("gn:event_afterDropdownClosed", this.getTag());
				ActionSet actionSet = new ActionSet();
				actionSet.setEventName("gn:event_afterDropdownClosed");
				actionSet.setActions(afterDropdownClosedAction);
				glEvHandler.executeAction(actionSet, this);
			}

			// The select action is only run here for GnDropDownSelection instances, and only when
			// the listener says the selection changed while the popup was open.
			if (TagUtils.hasAttribute("gn:act_setItemSelect", this.getTag()) && this instanceof GnDropDownSelection) {
				WidgetListeners.ItemSelectedListener listener2 = (WidgetListeners.ItemSelectedListener) this.getOnItemSelectedListener();
				if (listener2.hasSelectionChanged()) {
					String gnActSetItemSelect = TagUtils.getAttribute("gn:act_setItemSelect", this.getTag());
					ActionSet actionSet = new ActionSet();
					actionSet.setEventName("gn:act_setItemSelect");
					actionSet.setActions(gnActSetItemSelect);
					glEvHandler.executeAction(actionSet, this);
				}
			}

			// Clearing the flag stops later focus changes from firing the close actions again.
			performClosedEvent();
		}
	}

	/**
	 * Marks the popup as opened before the spinner opens it, so the next window focus gain can be
	 * read as its closing.
	 */
	@Override
	public boolean performClick() {
		mSpinnerOpened = true;
		return super.performClick();
	}

	public void performClosedEvent() {
		mSpinnerOpened = false;
	}

	private boolean validErrorSet = false;

	/**
	 * force the height to the attribute value (returns to the original value)
	 */
	public void restoreHeightToAttibuteValue() {
		// we need support also for static height
		String layoutHeight = TagUtils.getAttribute("android:layout_height", this.getTag());
		// A missing attribute leaves the current height unchanged; getLayoutParams must already be
		// set, meaning the view has been added to a parent.
		if (layoutHeight != null) {
			switch (layoutHeight) {
				case "wrap_content":
					this.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					break;
				case "match_parent":
				case "fill_parent":
					this.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					break;
				default:
					// Any other value is read as a plain number of dp and turned into pixels with
					// the display metrics, so "48" becomes 48 times the display density.
					int px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.valueOf(layoutHeight), this.context.getResources()
							.getDisplayMetrics()));
					this.getLayoutParams().height = px;
					break;

			}
		}
	}

	/**
	 * Set true by setDropdownData each time a non-empty list is installed and set false by the
	 * touch listener when a finger lifts; read through isDisableItemSelectEventState.
	 */
	boolean disableItemSelectEventState;

	/**
	 * Fills the dropdown from a GnValue. A tag source type other than database takes the local
	 * path, built from gn:data_source_key_local or the frequency list; otherwise rows from a
	 * DtRows value become items. Returns false when nothing could be built or a column fails, and
	 * in that case the earlier list stays in place.
	 */
	@Override
	public boolean setData(GnValue data) {
		int isChecked;
		final WidgetListeners.ItemSelectedListener itemSelectListener = (WidgetListeners.ItemSelectedListener) this.getOnItemSelectedListener();
		if (itemSelectListener != null) {
			// The listener's remembered position is reset before any new list is installed,
			// matching the selection the new adapter starts at.
			itemSelectListener.setSelectedPosition(0);
		}

		if (data == null) {
			Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: NULL): NULL");
		} else {
			Logger.log(Logger.LogCategory.GNVALUE, TAG,
					"setData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: " + data.getDataType() + "): " + data.toString());
		}

		if (this.isPopupHidingEnabled) {
			hideDataPopup();
		}
		// Collected first and installed only at the end, so an early false return never leaves a
		// half-built list on screen.
		List<DropdownData> dropdownData = new ArrayList<DropdownData>();
		if (TagUtils.getAttribute("gn:s_sourceType", this.getTag()) != null
				&& !TagUtils.getAttribute("gn:s_sourceType", this.getTag()).equals(SOURCE_TYPE_DB)) {
			// gn:source attribute, resources: @string/custom_dropdown,
			// @array/cardNumbers
			String source = TagUtils.getAttribute("gn:data_source_key_local", this.getTag());
			String datatypeString = TagUtils.getAttribute("gn:dataType", this.getTag());
			// With no local source and a type other than FREQUENCY, only a DtRows value is used,
			// and only its DtIBeacon cells; other input returns false. For example two rows with
			// one beacon each give two items, plus the zero item at index 0. This path skips
			// sorting.
			if (source == null && (datatypeString == null || !datatypeString.equals(DataType.FREQUENCY.getValue()))) {
				// without a local source only iBeacon rows can be shown
				if (data != null && data instanceof DtRows) {
					ArrayList<String> beacons = new ArrayList<>();
					for (Object row : ((DtRows) data).getRows()) {
						if (row instanceof DtRow) {
							for (GnValue rowValue : ((DtRow) row).values()) {
								if (rowValue instanceof DtIBeacon) {
									beacons.add(((DtIBeacon) rowValue).getIBeacon());
								}
							}
						}
					}
					String[] beaconArray = beacons.toArray(new String[beacons.size()]);
					for (isChecked = 0; isChecked < beaconArray.length; ++isChecked) {
						dropdownData.add(new DropdownData(new DtText(""), new DtText(beaconArray[isChecked])));
					}
					// Inserted at index 0 after the beacons, so the placeholder stays first.
					if (isZeroItemEnabled) {
						DropdownData dropdown = new DropdownData(new DtText("null"), new DtText(ResourceManager.getInstance().getString(this.getZeroItemResourceId())));
						dropdown.setStringResourceId(this.getZeroItemResourceId());
						dropdownData.add(0, dropdown);
					}
					this.setDropdownData(dropdownData);
					return true;
				}
				return false;
			}

			if (datatypeString != null && datatypeString.equals(DataType.ENUM.getValue())) {
				// The source must name a table and a column separated by a comma, for example
				// "orders,status"; without the comma split[1] throws
				// ArrayIndexOutOfBoundsException.
				String[] split = source.split(",");
				Table table = StorageHandler.getInstance().createTableAccessor(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).getTableByName(split[0]);
				if (table == null) {
					Logger.error(TAG, "Table " + split[0] + " does not exist!");
					return false;
				}

				// The column's "valuesList" setting maps each enum key to the map that
				// DtEnum.setEnumList takes.
				HashMap<String, HashMap<String, String>> enumListMap = (HashMap<String, HashMap<String, String>>) table.getColumnByName(split[1]).getSettings()
						.get("valuesList");

				// With no data every key of the settings becomes an item whose key text is the
				// enum key and whose value is a DtEnum for that key.
				if (data == null) {
					for (String key : enumListMap.keySet()) {

						DtEnum enumValue = new DtEnum();
						enumValue.setCurrentKey(key);
						enumValue.setEnumList(enumListMap.get(key));
						DropdownData dropdown = new DropdownData();
						dropdown.setKey(new DtText(key));
						dropdown.setValue(enumValue);
						dropdownData.add(dropdown);
					}
				} else {

					// With data only ENUM cells of the DtRowsColumn value are used; each item's
					// key is the data's column id and its value is the localized text, not the
					// DtEnum.
					for (GnValue rcdata : data.getValue(DtRowsColumn.class).getRowsColumn()) {
						if (rcdata.getDataType() == DataType.ENUM) {
							DtEnum enumValue = rcdata.getValue(DtEnum.class);
							enumValue.setEnumList(enumListMap.get(enumValue.getCurrentKey()));
							DropdownData dropdown = new DropdownData(new DtText(data.getColumn_Id()), new DtText(enumValue.getCurrentLocalizedValue()));
							dropdownData.add(dropdown);
						}
					}
				}
			} else if (datatypeString != null && datatypeString.equals(DataType.FREQUENCY.getValue())) {
				// Every frequency not listed by gn:hideFrequencies becomes an item keyed by its
				// value; the display resource id is kept so onLanguageChange can translate it
				// again.
				for (DtFrequency.Frequencies freq : DtFrequency.Frequencies.values()) {
					if ((hiddenFrequencies == null)
							|| ((hiddenFrequencies != null) && !hiddenFrequencies.contains(freq))) {
						DropdownData dropdown = new DropdownData(new DtText(freq.getValue()), new DtText(ResourceManager.getInstance()
								.getString(freq.getDisplayValue())));
						dropdown.setStringResourceId(freq.getDisplayValue());
						dropdownData.add(dropdown);
					}
				}
			} else {
				if (source.startsWith(ResourceUtils.ARRAY_PREFIX)) {
					String[] keys = ResourceManager.getInstance().getArrayKeys(source);
					String[] values = ResourceManager.getInstance().getArrayValues(source);

					// Keys are read at the same index as values, so the key array must be at least
					// as long as the values array; each key is stored as the item's resource id.
					for (isChecked = 0; isChecked < values.length; ++isChecked) {

						DropdownData dropdown = new DropdownData(new DtText(""), new DtText(values[isChecked]));
						dropdown.setStringResourceId(keys[isChecked]);
						dropdownData.add(dropdown);
					}
				} else if (source.startsWith(ResourceUtils.VARIABLE_PREFIX)) {
					// The variable must exist under the name left after the prefix is removed;
					// only ROWSCOLUMN variables add items, and null cells are skipped.
					Variable var = StorageHandler.getInstance().getVariables().get(source.trim().replace(ResourceUtils.VARIABLE_PREFIX, ""));
					if (var.getDataType() == DataType.ROWSCOLUMN) {
						for (GnValue rcdata : var.getData().getValue(DtRowsColumn.class).getRowsColumn()) {
							if (rcdata != null) {
								DropdownData dropdown = new DropdownData(new DtText(""), rcdata);
								dropdownData.add(dropdown);
							}
						}
					}
				}
			}

			// sorting
			if (this.getSortOrder() != GnLwSort.SortOrder.UNSORTED) {
				// Sorting runs before the zero item is inserted, so the placeholder stays at index
				// 0 and the numeric sort never parses its label.
				DataType type = null;
				if (TagUtils.getAttribute("gn:dataType", this.getTag()) != null) {
					type = (DataType.getDataTypeByValue(TagUtils.getAttribute("gn:dataType", this.getTag())));
				}

				if (type != null && type == DataType.NUMBER) {
					GnDropDown.sortLocalNumericData(dropdownData, this.getSortOrder());
				} else {
					GnDropDown.sortLocalStringData(dropdownData, this.getSortOrder());
				}
			}

			// add zero item
			if (isZeroItemEnabled) {
				// The zero item's key text "null" is what getData looks for to recognise the
				// placeholder.
				DropdownData dropdown = new DropdownData(new DtText("null"), new DtText(ResourceManager.getInstance().getString(this.getZeroItemResourceId())));
				dropdown.setStringResourceId(this.getZeroItemResourceId());
				dropdownData.add(0, dropdown);
			}
			this.setDropdownData(dropdownData);
			return true;
		}
		// Row path: when no sort column was set and exactly one display column is configured, that
		// column becomes the sort column.
		if (getSortColumn() == null && displayColumns != null) {
			if (displayColumns.length == 1) {
				sortColumn = displayColumns[0];
			}
		}
		if (data != null && getSortColumn() == null) {
			// A column id of null or "-" means no column was chosen, so the first key of the first
			// row becomes the sort column; an empty row list leaves it unset.
			if (data.getColumn_Id() == null || data.getColumn_Id().equals("-")) {
				// gets first column id from row
				if (data.getValue(DtRows.class).getRows().size() > 0) {
					// The sort column is then stored in the field and reused on every later
					// setData call, not recomputed.
					Set<Map.Entry<String, GnValue>> values = data.getValue(DtRows.class).getRows().get(0).entrySet();
					Map.Entry<String, GnValue> entry = values.iterator().next();
					sets_sortColumn(new SpannableStringBuilder(entry.getKey()));
				}
			} else {
				sets_sortColumn(new SpannableStringBuilder(data.getColumn_Id()));
			}
		}

		// sorting data
		if (data != null && getSortColumn() != null && getSortOrder() != GnLwSort.SortOrder.UNSORTED) {
			// Rows are sorted by the chosen column before conversion, so the item order follows
			// the sort.
			GnLwSort sorter = new GnLwSort();
			sorter.sortRowsByColumn(data.getValue(DtRows.class), getSortOrder(), this.getSortColumn());
		}

		// add zero item
		if (data != null && this.isZeroItemEnabled) {
			// Appended to the still-empty list, so the placeholder ends up at index 0 ahead of
			// every row.
			DropdownData dropdown = new DropdownData(new DtText("null"), new DtText(ResourceManager.getInstance().getString(this.getZeroItemResourceId())));
			dropdown.setStringResourceId(this.getZeroItemResourceId());
			dropdownData.add(dropdown);
		}

		if (data != null) {
			// Each row becomes exactly one item; when data is null the list stays empty and
			// setDropdownData keeps the existing adapter.
			for (DtRow row : data.getValue(DtRows.class).getRows()) {
				DropdownData dropdown;
				if (displayColumns == null) {
					// Without display columns the data's own column id is used, and a null id
					// falls back to the row's first entry.
					dropdown = getValueForDropdown(data.getColumn_Id(), row);
					if (dropdown == null) {
						return false;
					}
					dropdownData.add(dropdown);
				} else {
					dropdown = null;
					// Several display columns are joined with displayColumnsSeparator while the
					// key and table come from the first column; for example values "Red" and "XL"
					// with the default separator show as "Red XL".
					for (String displayColumn : displayColumns) {
						DropdownData value = getValueForDropdown(displayColumn, row);

						if (value == null) {
							DialogHelper.Notifier.showMessage(DialogHelper.DialogType.WARNING, ResourceManager.getInstance().getString("@string/$msgBoxErrorTitle"),
									ResourceManager.getInstance().getString("@string/$msgBoxWidgetDropdownNoColumnDb") + displayColumn);
							return false;
						} else {
							if (dropdown == null) {
								dropdown = value;
							} else {
								dropdown.setValue(new DtText(dropdown.getValue().toString() + displayColumnsSeparator + value.getValue().toString()));
							}
						}
					}
					dropdownData.add(dropdown);
				}
			}
		}
		// Installed only after every row converted; any failure above returned false first.
		this.setDropdownData(dropdownData);
		return true;
	}

	public void setDataLoad(boolean isDataLoad) {
		this.isDataLoad = isDataLoad;
	}

	/**
	 * Rewrites item values for display according to gn:dataType, skipping index 0 when the zero
	 * item is enabled; NUMBER items, POINTER items holding numbers and LOOKUP items become
	 * localized DtText, and other types stay as they are.
	 */
	protected void setDecimalFormat() {
		DataType datatype = null;

		if (TagUtils.getAttribute("gn:dataType", this.getTag()) != null) {
			datatype = (DataType.getDataTypeByValue(TagUtils.getAttribute("gn:dataType", this.getTag())));
		}
		if (datatype != null) {
			// The counter only marks the first pass so that the placeholder is skipped; it is not
			// advanced for later items.
			int i = 0;
			for (DropdownData val : data) {
				if (i == 0 && isZeroItemEnabled) {
					i++;
					continue;
				}
				if (val.getValue() != null) {
					switch (datatype) {
						case NUMBER:
							val.setValue(new DtText(StorageHandler.getInstance().localizeDecimal(NumberUtils.formatNumber(decimalFormat, val.getValue().toString()))));
							break;
						// Only pointers whose inner value is a DtNumber are replaced, and the item
						// then holds DtText instead of the pointer.
						case POINTER:
							if (val.getValue() instanceof DtPointer) {
								GnValue key = val.getValue();
								GnValue value = ((DtPointer) key).getValue();
								if (value instanceof DtNumber) {
									val.setValue(new DtText(StorageHandler.getInstance().localizeDecimal(
											NumberUtils.formatNumber(decimalFormat, ((DtPointer) key).getValue().getValue(DtNumber.class).toString()))));
								}
							}
							break;
						// When formatting yields null the item's text is kept, but it is still
						// wrapped as a new DtText.
						case LOOKUP:
							if (StorageHandler.getInstance().localizeDecimal(NumberUtils.formatNumber(decimalFormat, val.getValue().toString())) != null) {
								val.setValue(new DtText(StorageHandler.getInstance().localizeDecimal(NumberUtils.formatNumber(decimalFormat, val.getValue().toString()))));
							} else {
								val.setValue(new DtText(val.getValue().toString()));
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public void setDisableItemSelectEventState(boolean state) {
		this.disableItemSelectEventState = state;
	}

	/**
	 * Installs a list as the adapter's backing list. A null or empty list only resets the colour
	 * and height and stores the list, so the earlier adapter stays visible.
	 */
	public void setDropdownData(List<DropdownData> data) {
		// Clears any validation error colour, since the new items have not been validated.
		this.textColor = originalColor;
		// Undoes the wrap_content height set for the empty placeholder by setEmptyDropdownHeight.
		this.restoreHeightToAttibuteValue();
		this.data = data;
		if (this.data != null) {
			if (this.data.size() > 0) {
				// Formatting runs before the adapter is built, so the adapter's first views
				// already show the formatted text.
				this.setDecimalFormat();
				// Set before setAdapter, and cleared again only by the touch listener in
				// setupWidget.
				this.setDisableItemSelectEventState(true);
				// The adapter keeps the same list object as data, so later edits to items or the
				// list show up after notifyDataSetChanged.
				this.spinnerAdapter = new GnDropDown.DropDownAdapter(context, R.layout.spinner_item, data);
				this.spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
				this.setAdapter(this.spinnerAdapter);
				isDataLoad = true;

				// is setItemSelect action defined? if yes, don't select the first item
				if (!TagUtils.hasAttribute("gn:act_setItemSelect", getTag())) {
					// if gn:act_validate is set to RequiredValidator and act_setItemSelect is not defined, we will automatically select first item
					if (TagUtils.hasAttribute("gn:act_validate", this.getTag())
							&& TagUtils.getAttribute("gn:act_validate", this.getTag()).contains("RequiredValidator")) {
						// Auto-selection happens only when gn:act_validate names RequiredValidator
						// and no gn:act_setItemSelect action is defined.
						autoSelectFirstItemIfSetSizeOne(data);
					}
				}
			}
		}
	} // setDropdownData

	public void setEmptyDropdownHeight() {
		// the height can not be set to the parent, so wrap the content
		this.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		// The new height only takes effect on the next layout pass, which requestLayout schedules.
		this.requestLayout();
	}

	/**
	 * Only gn:act_setItemSelect is handled; other names are ignored, and the cast requires the
	 * listener from setGlobalEventHandlerReference.
	 */
	@Override
	public void setEventDisabled(String value) {

		switch (value) {
			case "gn:act_setItemSelect":
				((WidgetListeners.ItemSelectedListener) this.getOnItemSelectedListener()).setEventEnabled(false);
				break;
		}
	}

	@Override
	public void setEventEnabled(String value) {

		switch (value) {
			case "gn:act_setItemSelect":
				((WidgetListeners.ItemSelectedListener) this.getOnItemSelectedListener()).setEventEnabled(true);
				break;
		}
	}

	/**
	 * setupSpinnerHint reads this only when it runs while data is empty, so it must be set before
	 * setupWidget or before clearDropdownData to show up.
	 */
	public void setNoDataValue(String resource) {
		this.spinnerNoDataResourceId = resource;

	}

	@Override
	public boolean addData(GnValue data) {
		// nothing
		return false;
	}

	@Override
	public void backLoad() {
	}

	/**
	 * Returns true when the position is below the adapter's count; the selection itself is posted
	 * and applied later on the UI thread.
	 */
	@Override
	public boolean setSelectedItem(final int position) {

		if (this.isPopupHidingEnabled) {
			hideDataPopup();
		}
		if (this.spinnerAdapter != null && position < this.spinnerAdapter.getCount()) {
			// Posting lets the selection run after work already queued, such as the adapter just
			// set by setDropdownData.
			post(new Runnable() {
				@Override
				public void run() {
					setSelection(position);
					Logger.log(Logger.LogCategory.OTHER, TAG, "selected dropdown item at index(" + position + ") (id: "
							+ TagUtils.getAttribute("android:id", getTag()) + ")");
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Selects the first item matching the value by type, comparing display text or key without
	 * regard to case, and returns true only on a match. Null or empty values select index 0 and
	 * return false, and during BackupManager.restoring every selection is posted instead of
	 * applied at once.
	 */
	@Override
	public boolean setSelectedItem(final GnValue data) {
		if (this.isPopupHidingEnabled) {
			hideDataPopup();
		}
		if (data == null) {
			// Null selects index 0, the placeholder when the zero item is enabled, and still
			// returns false.
			if (BackupManager.restoring) {
				this.post(new Runnable() {

					@Override
					public void run() {
						setSelection(0);

					}
				});
			} else {
				this.setSelection(0);
			}
			return false;
		}
		// Checked after the null case, so a null value still resets the selection even when no
		// adapter exists.
		if (this.spinnerAdapter == null) {
			return false;
		}
		switch (data.getDataType()) {
			case TEXT:
				// An empty text selects index 0 and returns false.
				if (data.getValue(DtText.class).getText().equals("")) {
					if (BackupManager.restoring) {
						this.post(new Runnable() {

							@Override
							public void run() {
								setSelection(0);

							}
						});
					} else {
						this.setSelection(0);
					}
					break;
				}

				for (int i = 0; i < this.spinnerAdapter.getCount(); i++) {
					final DropdownData item = this.spinnerAdapter.getItem(i);

					// For GnDropDownSelection instances the text is a comma list: every item whose
					// value or key equals one untrimmed part, ignoring case, is checked, the
					// selection is left alone, and the method returns false.
					if (this instanceof GnDropDownSelection) {
						final String value = data.getValue(DtText.class).getText();
						String[] values = value.split(",");

						for (String value2 : values) {
							if (item == null) {
								continue;
							}

							if (item.getValue() != null &&
									((item.getValue().toString().equalsIgnoreCase(value2)) ||
											(item.getKey() != null && item.getKey().getText().equalsIgnoreCase(value2)))) {
								item.setChecked(true);
							}
						}
					} else {
						// getItem returns null for an index it cannot read, so such items are
						// skipped.
						if (item == null) {
							continue;
						}
						// Single selection matches on display text or key, ignoring case, so an
						// item shown as "Yes" with key "Y" matches both "yes" and "y".
						if (item.getValue() != null && data.getValue(DtText.class) != null &&
								((item.getValue() != null && item.getValue().toString().equalsIgnoreCase(data.getValue(DtText.class).getText())) ||
										(item.getKey() != null && item.getKey().getText() != null &&
												item.getKey().getText().equalsIgnoreCase(data.getValue(DtText.class).getText())) )) {
							if (BackupManager.restoring) {
								final int index = i;
								this.post(new Runnable() {

									@Override
									public void run() {
										setSelection(index);

									}
								});
							} else {
								this.setSelection(i);
							}
							return true;
						}
					}
				}
				break;
			// An empty current key selects index 0; otherwise an item matches when its value text
			// or key equals the enum key, ignoring case.
			case ENUM:
				DtEnum enumvalue = data.getValue(DtEnum.class);
				if (enumvalue.getCurrentKey().equals("")) {
					if (BackupManager.restoring) {
						this.post(new Runnable() {

							@Override
							public void run() {
								setSelection(0);

							}
						});
					} else {
						this.setSelection(0);
					}
					break;
				}
				for (int i = 0; i < this.spinnerAdapter.getCount(); i++) {

					final DropdownData item = this.spinnerAdapter.getItem(i);

					if ( ((item.getValue() != null && item.getValue().toString().equalsIgnoreCase(data.getValue(DtEnum.class).getCurrentKey())) ||
							(item.getKey() != null && item.getKey().getText().toUpperCase().equalsIgnoreCase(data.getValue(DtEnum.class).getCurrentKey())) )) {
						if (BackupManager.restoring) {
							final int index = i;
							this.post(new Runnable() {

								@Override
								public void run() {
									setSelection(index);

								}
							});
						} else {
							this.setSelection(i);
						}
						return true;
					}
				}
				break;
			// Item texts have commas changed to dots and are compared as doubles, so an item shown
			// as "2,50" matches DtNumber 2.5; items that are not decimals are skipped.
			case NUMBER:
				for (int i = 0; i < this.spinnerAdapter.getCount(); i++) {
					DropdownData item = this.spinnerAdapter.getItem(i);
					if (item.getValue() != null) {
						String tmp = item.getValue().toString().replace(",", ".");
						if (NumberUtils.isDecimal(tmp)) {
							double value1 = Double.valueOf(tmp).doubleValue();
							if (value1 == data.getValue(DtNumber.class).getNumber().doubleValue()) {
								if (BackupManager.restoring) {
									final int index = i;
									this.post(new Runnable() {

										@Override
										public void run() {
											setSelection(index);

										}
									});
								} else {
									this.setSelection(i);
								}
								return true;
							}
						}
					}
				}
				break;
			// A lookup matches on its value text or on its reference id against the item key.
			case LOOKUP:
				for (int i = 0; i < this.spinnerAdapter.getCount(); i++) {

					final DropdownData item = this.spinnerAdapter.getItem(i);

					if ( ((item.getValue() != null && item.getValue().toString().equalsIgnoreCase(data.getValue(DtLookup.class).getValueAsString())) ||
							(item.getKey() != null && item.getKey().getText().equalsIgnoreCase(data.getValue(DtLookup.class).getReference().getText())) )) {
						if (BackupManager.restoring) {
							final int index = i;
							this.post(new Runnable() {

								@Override
								public void run() {
									setSelection(index);

								}
							});
						} else {
							this.setSelection(i);
						}
						return true;
					}
				}
				break;
			// A pointer matches on its value text or on its id against the item key.
			case POINTER:
				for (int i = 0; i < this.spinnerAdapter.getCount(); i++) {
					final DropdownData item = this.spinnerAdapter.getItem(i);

					if ( ((item.getValue() != null && item.getValue().toString().equalsIgnoreCase(data.getValue(DtPointer.class).getValueAsString())) ||
							(item.getKey() != null && item.getKey().getText().equalsIgnoreCase(data.getValue(DtPointer.class).getId().getText())) )) {
						if (BackupManager.restoring) {
							final int index = i;
							this.post(new Runnable() {

								@Override
								public void run() {
									setSelection(index);

								}
							});
						} else {
							this.setSelection(i);
						}
						return true;
					}
				}
				break;
			// Frequencies match against the frequency value, which setData stores as each item's
			// key; an empty value selects index 0.
			case FREQUENCY:
				String freqId = data.getValue(DtFrequency.class).getFrequency().getValue();
				if (freqId.equals("")) {
					if (BackupManager.restoring) {
						this.post(new Runnable() {

							@Override
							public void run() {
								setSelection(0);

							}
						});
					} else {
						this.setSelection(0);
					}
					break;
				}
				for (int i = 0; i < this.spinnerAdapter.getCount(); i++) {

					final DropdownData item = this.spinnerAdapter.getItem(i);

					if ( ((item.getValue() != null && item.getValue().toString().equalsIgnoreCase(freqId)) ||
							(item.getKey() != null && item.getKey().getText().equalsIgnoreCase(freqId)) )) {
						if (BackupManager.restoring) {
							final int index = i;
							this.post(new Runnable() {

								@Override
								public void run() {
									setSelection(index);

								}
							});
						} else {
							this.setSelection(i);
						}
						return true;
					}
				}
				break;
			default:
				break;
		}
		// Reached when nothing matched or the value's type has no case above.
		return false;
	}

	/**
	 * Set by setDropdownData when a non-empty list is installed; setDataLoad lets callers reset
	 * it.
	 */
	protected boolean isDataLoad = false;

	public boolean isDataLoad() {
		return isDataLoad;
	}

	/**
	 * ArrayAdapter over the widget's list that also exposes the list through IDropDownAdapter,
	 * renders DtEnum items by their localized value and other items as HTML, and widens drop-down
	 * rows to the widest row seen. It reads textColor, textSize and zeroItemResourceId from the
	 * enclosing widget on every view.
	 */
	class DropDownAdapter extends ArrayAdapter<DropdownData>implements IDropDownAdapter {
		/**
		 * The same list object given to the ArrayAdapter constructor, so getCount, getItem and the
		 * base class see one list.
		 */
		private List<DropdownData> data;
		private Context context;
		/**
		 * Only grows; holds the widest laid-out drop-down row so far and is applied to every later
		 * row.
		 */
		int maxWidth = 0;

		public DropDownAdapter(final Context context, final int resource, final List<DropdownData> objects) {
			super(context, resource, objects);
			this.context = context;
			this.data = objects;
		}

		@Override
		public int getCount() {
			if (this.data != null) {
				return this.data.size();
			}
			return 0;
		}

		@Override
		public List<DropdownData> getData() {
			return this.data;
		}

		/**
		 * Builds a drop-down row. A recycled view is reused only when it still has a check mark,
		 * because the zero-item row has its check mark removed and must not be reused for other
		 * positions.
		 */
		@SuppressLint("NewApi")
		@Override
		public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null || ((CheckedTextView) convertView).getCheckMarkDrawable() == null) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.spinner_dropdown_item, null);
				((TextView) convertView).setSingleLine(false);
			}
			// Rows with a null value, or whose value compares equal to the empty text or to the
			// zero-item text, go to the else branch, where row 0 shows the zero-item label without
			// a check mark.
			if (this.data.get(position).getValue() != null && !this.data.get(position).getValue().equals("")
					&& !this.data.get(position).getValue().equals(ResourceManager.getInstance().getString(zeroItemResourceId))) {
				if (this.data.get(position).getValue() instanceof DtEnum) {
					DtEnum enumObject = (DtEnum) this.data.get(position).getValue();
					((TextView) convertView).setText(enumObject.getCurrentLocalizedValue());
				} else {
					String text;
					if (this.data.get(position).getValue() instanceof DtText && ((DtText) this.data.get(position).getValue()).getText() == null) {
						text = "";
					} else {
						// Values are rendered as HTML, so markup such as <b>A</b> shows as a bold
						// A; a DtText with null text shows as empty.
						text = this.data.get(position).getValue().toString();
					}

					((TextView) convertView).setText(Html.fromHtml(text));

				}
			} else if (convertView instanceof CheckedTextView && position == 0) {
				((TextView) convertView).setText(ResourceManager.getInstance().getString(zeroItemResourceId));
				((CheckedTextView) convertView).setCheckMarkDrawable(null);

			}

			// check max width
			if (convertView.getWidth() > 0 && convertView.getWidth() > this.maxWidth) {
				// getWidth is 0 until a row has been laid out, so the widest width is learned from
				// rows already shown and then forced onto later ones.
				this.maxWidth = convertView.getWidth();
			}

			if (this.maxWidth > 0) {
				((TextView) convertView).setWidth(this.maxWidth);
			}

			return convertView;
		}

		/**
		 * Returns null instead of throwing for a position outside the list; setSelectedItem skips
		 * such items in its TEXT branch.
		 */
		@Override
		public DropdownData getItem(final int position) {
			try {
				return this.data.get(position);
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Builds the view shown in the closed spinner; a failed inflation is printed and null is
		 * returned.
		 */
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				try {
					LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.spinner_item, parent, false);
					((TextView) convertView).setSingleLine(false);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			if (this.data != null && position < this.data.size()) {
				// Zero colour or size leaves the inflated layout's own style; validationError
				// changes textColor and refreshes so this picks up the error colour.
				if (textColor != 0) {
					((TextView) convertView).setTextColor(textColor);
				}
				if (textSize != 0) {
					((TextView) convertView).setTextSize(textSize);
				}

				if (this.data.get(position).getValue() != null) {

					// Enum items show their localized value and return early, so they skip the
					// HTML rendering below.
					if (this.data.get(position).getValue() instanceof DtEnum) {
						DtEnum enumObject = (DtEnum) this.data.get(position).getValue();

						((TextView) convertView).setText(enumObject.getCurrentLocalizedValue());

						return convertView;
					}
					String string = "";
					// When the value's text is null the zero-item label is shown instead; a null
					// value leaves the recycled view's text unchanged.
					if (this.data.get(position).getValue() != null && this.data.get(position).getValue().toString() != null) {
						string = this.data.get(position).getValue().toString();
					} else {
						string = ResourceManager.getInstance().getString(zeroItemResourceId);
					}
					((TextView) convertView).setText(Html.fromHtml(string));
				}
			}

			return convertView;
		}
	}

	/**
	 * Setting both fields lets validationError(false) and setDropdownData restore this colour
	 * after an error.
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		this.originalColor = textColor;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	/**
	 * Called once the tag is complete: parses validation rules from the tag text, selects index 0,
	 * sets the prompt, shrinks the empty spinner, installs the touch guard and the no-data
	 * placeholder, and supplies the default selected-item text.
	 */
	@Override
	public void setupWidget() {
		// The definitions are parsed from the tag's text form, so every attribute must already be
		// in the tag.
		this.setValidationDefinitions((ArrayList<ValidationDefinition>) ValidationRunner.parseDefinitions(this.getTag().toString()));
		this.setSelection(0, true);

		if (this.promptValue != null) {
			this.setPrompt(ResourceManager.getInstance().getString(promptValue));
		}

		this.setEmptyDropdownHeight();

		// The touch guard works on finger lift: it clears disableItemSelectEventState and, when
		// there is nothing to pick, shows the no-data warning.
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					// enabling the process allows the process to fire again after disabling at the end when dataset updated.
					setDisableItemSelectEventState(false);

					// Returning true consumes the touch, so the spinner never sees the click and
					// its popup does not open.
					if (GnDropDown.this.getAdapter() == null) {
						GnDropDown.displayEmptyMessageOf(GnDropDown.this);
						return true;
					}

					// With the zero item enabled, a count of 0 or 1 means only the placeholder or
					// the no-data row is present, so the warning replaces the popup.
					if (GnDropDown.this.getAdapter().getCount() <= 1 && GnDropDown.isZeroItemEnabledOf(GnDropDown.this)) {
						GnDropDown.displayEmptyMessageOf(GnDropDown.this);
						return true;
					}
				}
				return false;
			}
		});

		// show the no-data hint if the dropdown is empty
		this.setupSpinnerHint();
		// Runs last so the selected-item text falls back to its default only when no attribute set
		// it.
		this.setupSelectedItemText();

	}

	/**
	 * Rebuilds the text-to-code map on each call: "resources" maps to SOURCE_VAL_RES and
	 * "database" to SOURCE_VAL_DB.
	 */
	@Override
	public Map storageConfiguration() {
		this.storageConfigurationMap = new HashMap<String, Integer>();
		this.storageConfigurationMap.put(RESOURCES, SOURCE_VAL_RES);
		this.storageConfigurationMap.put(DATABASE, SOURCE_VAL_DB);
		return this.storageConfigurationMap;
	}

	/**
	 * This widget supplies no layout configuration.
	 */
	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public void onAllMethodsInvoked( View view ) {
	}

	@Override
	public void removeWidget() {
		
	}


	public void setSingleItemMode(boolean isSingleItemMode) {
		this.isSingleItemMode = isSingleItemMode;
	}

	@Override
	public void setValidationDefinitions(@NotNull final ArrayList<ValidationDefinition> validationDefinitions) {
		this.validationDefinitions = validationDefinitions;
	}

	public void setZeroItemEventEnabled(boolean isZeroItemEventEnabled) {
		this.isZeroItemEventEnabled = isZeroItemEventEnabled;
	}

	/**
	 * Passing true paints the text in errorColor; false restores originalColor, refreshing views
	 * only when the colour actually changes, since getView reads textColor on each redraw.
	 */
	public void validationError(boolean isError) {
		if (isError) {
			this.textColor = this.errorColor;
			if ((BaseAdapter) this.getAdapter() != null) {
				((BaseAdapter) this.getAdapter()).notifyDataSetChanged();
			}
		} else {
			if (this.textColor != this.originalColor) {
				this.textColor = this.originalColor;
				if ((BaseAdapter) this.getAdapter() != null) {
					((BaseAdapter) this.getAdapter()).notifyDataSetChanged();
				}
			}
		}
	}

	// setters called from xml attributes
	public void sets_DecimalFormat(SpannableStringBuilder decimalFormat) {
		// A null value keeps the current pattern, which starts as "0.00".
		if (decimalFormat != null) {
			this.decimalFormat = decimalFormat.toString();
		}
	}

	/**
	 * Read by setupSelectedItemText, which only fills in a default while this is still null.
	 */
	public void sets_SelectedItemText(String resourceId) {
		this.selectedItemResourceId = resourceId;
	}

	/**
	 * Affects items built after this call and the adapter's labelling of row 0; the texts of items
	 * already built stay as they are.
	 */
	public void sets_ZeroItemText(String zeroItemVal) {
		this.zeroItemResourceId = zeroItemVal;
	}


	/**
	 * The argument must be non-null, because toString is called on it directly.
	 */
	public void sets_data(SpannableStringBuilder data) {
		this.resData = data.toString();
	}

	/**
	 * A null value keeps the current filter, returned by getDataFilters.
	 */
	public void sets_dataFilters(SpannableStringBuilder filters) {
		if (filters != null) {
			this.dataFilter = filters.toString();
		}
	}

	/**
	 * Once set, setData keeps using this column and no longer derives one from the display columns
	 * or the data.
	 */
	public void sets_sortColumn(SpannableStringBuilder sortColumn) {
		if (sortColumn != null) {
			this.sortColumn = sortColumn.toString();
		}
	}

	/**
	 * The text is mapped through GnLwSort.SortOrder.getEnumByValue; a null value keeps the current
	 * order.
	 */
	public void sets_sortOrder(SpannableStringBuilder sortOrder) {
		if (sortOrder != null) {
			this.sortOrder = GnLwSort.SortOrder.getEnumByValue(sortOrder.toString());
		}
	}

	/**
	 * Texts missing from storageConfigurationMap leave sourceType unchanged; getData and setData
	 * read the tag attribute instead of this field.
	 */
	public void sets_sourceType(SpannableStringBuilder sourceType) {
		String sourceText = sourceType.toString();
		if (this.storageConfigurationMap.containsKey(sourceText)) {
			this.sourceType = this.storageConfigurationMap.get(sourceText);
		}
	}

	public void sets_title(SpannableStringBuilder title) {
		if (title != null) {
			this.promptValue = title.toString();
		}
	}

	/**
	 * With a null or empty list, installs a one-item adapter holding the no-data text with a null
	 * key and its resource id for onLanguageChange. data itself is left as it is, so later calls
	 * still see an empty list.
	 */
	public void setupSpinnerHint() {
		// if the drop down does not have any values, lets add the no values
		// message

		if (this.data != null && this.data.size() != 0) {
			return;
		} else {

			List<DropdownData> dp = new ArrayList<DropdownData>();

			// The default no-data text is used unless setNoDataValue supplied another resource id.
			if (this.spinnerNoDataResourceId == null) {
				DropdownData dropdown = new DropdownData(null, new DtText(ResourceManager.getInstance().getString("@string/$dropDownNoData")));
				dropdown.setStringResourceId("@string/$dropDownNoData");
				dp.add(dropdown);
			} else {
				DropdownData dropdown = new DropdownData(null, new DtText(ResourceManager.getInstance().getString(this.spinnerNoDataResourceId)));
				dropdown.setStringResourceId(this.spinnerNoDataResourceId);
				dp.add(dropdown);
			}

			// This adapter holds one row, so with the zero item enabled the touch guard in
			// setupWidget shows the warning instead of opening it.
			this.spinnerAdapter = new GnDropDown.DropDownAdapter(context, R.layout.spinner_item, dp);
			this.spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			this.setAdapter(this.spinnerAdapter);
		}
	}

}
