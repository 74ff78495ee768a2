/*
 * Shows a vertical list with one inflated XML row layout per entry of an audio media list or a
 * DtRows table, and keeps the widgets in each row in step with the data. setData clears the list,
 * optionally sorts and filters, then builds rows through createRows and createRow. createRow picks
 * an even or odd layout, fills widgets by their id and records keyed rows in rowReferences.
 * Afterwards, updateData refreshes changed keyed rows and appends unseen ones without rebuilding,
 * and getData can read widget values back into the table. Sorting and filter settings come from
 * invokeObrolioMethod and setupWidget, so both must run before setData for them to apply.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import app.model.ActionSet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.RowDisplayOptions;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.configuration.GnCollectionWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.GnListViewFilter;
import com.obrolio.widgets.internal.GnLwSort;

import app.action.ActionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import logging.Logger;

import org.jetbrains.annotations.NotNull;

import app.resources.ResourceManager;

import app.diagnostics.LayoutUtils;
import app.diagnostics.TagUtils;

public class ExpandedListAdapter extends LinearLayout implements GnWidgetLifeCycle, GnWidgetDataChanges, Filterable, GnCollectionWidgetDataChanges, GnWidgetUIChanges {

	/**
	 * Tag attribute names; the delete-row ones hold action definitions wrapped in ActionSet and
	 * run through the global ActionHandler, and the row XML ones name the layouts inflated per
	 * row.
	 */
	public static final String ATTRIB_MEDIA_ON_DELETE_ROW = "gn:act_setOnDeleteRowClick";
	public static final String ATTRIB_MEDIA_AFTER_DELETE_ROW = "gn:act_setAfterRowDeleted";
	public static final String ATTRIB_COLUMN_SORT_ORDER = "gn:sortOrder";
	public static final String ATTRIB_KEY_COLUMN = "gn:keyColumn";
	public static final String ATTRIB_COLUMN_SORTING ="gn:sortColumn";
	public static final String ATTRIB_ROW_XML_DEFINITION = "gn:rowXmlDefinition";
	public static final String ATTRIB_ROW_XML_DEFINITION_ODD = "gn:rowXmlDefinitionOdd";
	public static final String ATTRIB_ROW_XML_DEFINITION_EVEN = "gn:rowXmlDefinitionEven";
	private static String ATTRIB_DATA_FILTERS = "gn:data_filters";
	protected GnValue data;
	protected DataType dataType;
	protected String rowXmlDefinition;
	protected String rowXmlDefinitionOdd;
	protected String rowXmlDefinitionEven;

	public static final String TAG = ExpandedListAdapter.class.getName();
	private LayoutXmlInflater parser;
	/**
	 * Maps a row's key column value, as text, to that row's root view; filled only for ROWS data
	 * in createRow, and used by updateData to find existing rows.
	 */
	HashMap<String, ViewGroup> rowReferences;
	private String keyColumn = null;
	private String xmlSortingColumn;
	private String xmlFilters;
	private String xmlSortOrder = GnLwSort.SortOrder.REGULAR.getValue();

	private ActionHandler globalEventHandler = null;
	/**
	 * Carries the index chosen in removeRow over to resumeRowDeletion, which may run later once
	 * active sessions are cleared.
	 */
	int lastRowIndexForDelete;

	/**
	 * Snapshot of the full row list taken by the first getFilter call after setData; setData
	 * resets it to null.
	 */
	DtRows originaltableRows;

	/**
	 * Cached XML content of the last loaded row layout, reused by createRow when no even or odd
	 * definition is set.
	 */
	String rowXml = null;

	/**
	 * Enabled state of child views recorded by disableWidget and read back by enableWidget.
	 */
	HashMap<View, Boolean> hmOriginalChildrenState = new HashMap<View, Boolean>();



	/**
	 * The context is cast to Activity for the inflater, so constructing this with any other
	 * Context throws ClassCastException.
	 */
	public ExpandedListAdapter(Context context) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		parser = new LayoutXmlInflater((Activity) context, null);
	}

	/**
	 * Walks the view tree depth first and copies each data widget's current value into dtRow under
	 * its id with the "@+id/" prefix removed. For example, "@+id/title" becomes key "title". A
	 * data widget's own children are not visited, and widgets without an id are skipped.
	 */
	private void collectRowData(ViewGroup root, DtRow dtRow) {


		for (int i = 0; i < root.getChildCount(); i++) {

			if (root.getChildAt(i) instanceof GnWidgetDataChanges) {

				String widgetId = TagUtils.getAttribute("android:id", root.getChildAt(i).getTag());

				if (widgetId != null) {

					dtRow.put(widgetId.replace("@+id/", ""), ((GnWidgetDataChanges) root.getChildAt(i)).getData());
				}

			} else if (root.getChildAt(i) instanceof ViewGroup) {
				collectRowData((ViewGroup) root.getChildAt(i), dtRow);
			}
		}
	}

	private void createRow(int rowIndex, Object rowData) {

		if (rowReferences == null) {
			rowReferences = new HashMap<>();
			rowReferences = new HashMap<>();
		}

		// An index of -1 appends a row, taking the count of keyed rows as its index; that count
		// drives only the even or odd layout choice.
		if (rowIndex == -1) {
			rowIndex = rowReferences.size();
		}

		String rowXml = rowXmlDefinition;
		// Index 0 is even, so row 0 uses rowXmlDefinitionEven when it is set and falls back to
		// rowXmlDefinition when it is not.
		if (rowIndex % 2 == 0) {
			if (rowXmlDefinitionEven != null) {
				rowXml = rowXmlDefinitionEven;
			}

		} else {
			if (rowXmlDefinitionOdd != null) {
				rowXml = rowXmlDefinitionOdd;
			}
		}

		long timeNow = System.currentTimeMillis();

		// The XML is reloaded whenever even or odd definitions exist, because the cached content
		// may belong to the other parity; otherwise one load serves every row.
		if (this.rowXml == null || rowXmlDefinitionEven != null || rowXmlDefinitionOdd != null) {

			this.rowXml = ResourceManager.getInstance().loadXml(rowXml);
			LayoutUtils.preloadStyles(this.rowXml);
		}

		Logger.log(Logger.LogCategory.SPEED, TAG, "createRow parsing END: " + (System.currentTimeMillis() - timeNow));


		View rowLayoutRes = parser.inflateLayout(rowXml, this.rowXml);

		// Listeners are told about the row before its widgets are filled and before it is added to
		// this layout.
		dispatchGnTableViewEventsListeners(rowIndex, rowLayoutRes, rowData);

		if (rowLayoutRes != null) {

			if (dataType == DataType.ROWS) {

				ViewGroup rowRootView = (ViewGroup) rowLayoutRes;


				// A row root without a tag has no widget actions to set up, so setupWidgets and
				// the onRowCreated event are skipped for it.
				if (rowRootView.getTag() != null) {
					globalEventHandler.setupWidgets(rowRootView);
				}

				DtRow dtRow = (DtRow) rowData;

				HashMap<String, GnWidgetDataChanges> widgetMap = new HashMap<String, GnWidgetDataChanges>();

				fillRowDataRecursive(rowRootView, dtRow, widgetMap);

				// A NUMBER key becomes String.valueOf of the number and a TEXT key becomes its
				// text. For any other key type, the view is stored under a null key.
				if (dtRow.get(keyColumn) != null) {

					String keyValue = null;
					if (dtRow.get(keyColumn).getDataType() == DataType.NUMBER) {
						keyValue = String.valueOf(dtRow.get(keyColumn).getValue(DtNumber.class).getNumber());
					} else if (dtRow.get(keyColumn).getDataType() == DataType.TEXT) {
						keyValue = dtRow.get(keyColumn).getValue(DtText.class).getText();
					}


					this.rowReferences.put(keyValue, rowRootView);
				}

				if (rowRootView.getTag() != null) {
					globalEventHandler.executeActionsForWidgets(rowRootView, "gn:event_onRowCreated", null);
				}

			}

			// The row keeps the width and height declared by its own layout; this needs the
			// inflated root to carry LayoutParams.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rowLayoutRes.getLayoutParams().width, rowLayoutRes.getLayoutParams().height);
			addView(rowLayoutRes, params);

		}
	}

	/**
	 * Recursive function for filling data from DtRow to Layout
	 */
	private HashMap<String, GnWidgetDataChanges> fillRowDataRecursive(ViewGroup rootView, DtRow dtRow, HashMap<String, GnWidgetDataChanges> widgetMap) {

		for (int i = 0; i < rootView.getChildCount(); i++) {

			View comp = rootView.getChildAt(i);

			if (comp instanceof GnWidgetDataChanges) {

				GnWidgetDataChanges widget = (GnWidgetDataChanges) comp;

				// The field name is the part after the slash, so "@+id/price" reads dtRow's
				// "price" and "@+id/rowId" reads "_id". A missing field passes null to setData.
				// The returned widgetMap is the one passed in, unchanged.
				String widgetId = TagUtils.getAttribute("android:id", ((View) widget).getTag());

				if (widgetId == null) {
					continue;
				}

				String fieldName = widgetId.split("/")[1];

				if (fieldName.equals("rowId")) {
					fieldName = "_id";
				}
				widget.setData(dtRow.get(fieldName));

			} else if (comp instanceof ViewGroup) {
				fillRowDataRecursive(((ViewGroup) comp), dtRow, widgetMap);
			}
		}

		return widgetMap;
	}

	private boolean isGnValueChanged(GnValue gnValueA, GnValue gnValueB) {

		int hashA;
		int hashB;
		try {
			hashA = ObrolioLauncherApplication.objectMapper.writeValueAsString(gnValueA).hashCode();
			hashB = ObrolioLauncherApplication.objectMapper.writeValueAsString(gnValueA).hashCode();

			return hashA == hashB;
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true on the first widget whose shown value differs from the row's field, comparing
	 * both as strings rendered with showRows set to "true". A null on just one side counts as a
	 * change. If rendering throws, the stack trace is printed and that widget counts as unchanged.
	 */
	private boolean isRowChanged(ViewGroup rootView, DtRow dtRow, HashMap<String, GnWidgetDataChanges> widgetMap) {

		for (int i = 0; i < rootView.getChildCount(); i++) {

			View comp = rootView.getChildAt(i);

			if (comp instanceof GnWidgetDataChanges) {

				GnWidgetDataChanges widget = (GnWidgetDataChanges) comp;

				String widgetId = TagUtils.getAttribute("android:id", ((View) widget).getTag());

				if (widgetId == null) {
					continue;
				}

				String fieldName = widgetId.split("/")[1];

				if (fieldName.equals("rowId")) {
					fieldName = "_id";
				}
				GnValue gnValue = dtRow.get(fieldName);

				try {
					Map map = new HashMap<>();
					map.put("showRows", "true");

					String widgetStringValue = widget.getData().toString(new RowDisplayOptions(map));
					String gnValueStringValue;
					if (gnValue != null) {
						gnValueStringValue = gnValue.toString(new RowDisplayOptions(map));
					}
					else {
						gnValueStringValue = null;
					}

					if ((widgetStringValue == null && gnValueStringValue != null) || (widgetStringValue != null && gnValueStringValue == null)) {
						return true;
					}
					else if (widgetStringValue != null && gnValueStringValue != null) {
						if (!widgetStringValue.equals(gnValueStringValue)) {
							return true;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} else if (comp instanceof ViewGroup) {
				if (isRowChanged(((ViewGroup) comp), dtRow, widgetMap)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void disableWidget() {
		hmOriginalChildrenState.clear();
		LayoutUtils.disableViews(this, hmOriginalChildrenState);
	}

	/**
	 * Runs the on-delete-row action if one is declared, then stores the index. With active action
	 * sessions, those sessions are cleared and the removal itself is left to a later
	 * resumeRowDeletion call; otherwise the row is removed right away.
	 */
	public void removeRow(int index) {

		if (TagUtils.hasAttribute(ExpandedListAdapter.ATTRIB_MEDIA_ON_DELETE_ROW, this.getTag())) {

			ActionSet onDeleteRowClickActionSet = new ActionSet(
					ExpandedListAdapter.ATTRIB_MEDIA_ON_DELETE_ROW,
					TagUtils.getAttribute(ExpandedListAdapter.ATTRIB_MEDIA_ON_DELETE_ROW, this.getTag())
			);
			globalEventHandler.executeAction(onDeleteRowClickActionSet, this);

		}
		lastRowIndexForDelete = index;

		if (globalEventHandler.hasActiveSessions()) {
			globalEventHandler.clearActive();
		} else {
			resumeRowDeletion();
		}
	}

	public void resumeRowDeletion(){
		int index = lastRowIndexForDelete;

		// A stale or out-of-range index is logged rather than thrown, so a repeated delete does
		// not crash.
		try {
			this.removeViewAt(index);
		} catch (Exception ex) {
			Logger.log(Logger.LogCategory.EXCEPTION, ExpandedListAdapter.TAG, "No index to delete.");
		}

		if (data != null) {
			switch (data.getDataType()) {
				// For audio data the media address at the same index is removed, so the list
				// entries stay aligned with the child views.
				case AUDIO -> {
					DtMedia audio = data.getValue(DtMedia.class);
					try {
						audio.getMediaAddress().remove(index);
					} catch (Exception ex) {
						Logger.log(
								Logger.LogCategory.EXCEPTION,
								ExpandedListAdapter.TAG,
								"Too many clicks skipping removal of wrong index."
						);
					}
				}
			}

			if (TagUtils.hasAttribute(ExpandedListAdapter.ATTRIB_MEDIA_AFTER_DELETE_ROW, this.getTag())) {

				ActionSet onRowDeleted = new ActionSet(
						ExpandedListAdapter.ATTRIB_MEDIA_AFTER_DELETE_ROW,
						TagUtils.getAttribute(ExpandedListAdapter.ATTRIB_MEDIA_AFTER_DELETE_ROW, this.getTag())
				);

				ExpandedListAdapter listAdapter = this;
				// The after-delete action is posted on the main thread 100 ms later rather than
				// run inline.
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					globalEventHandler.executeAction(onRowDeleted, listAdapter);
				}, 100);
			}
		}
	}

	@Override
	public void enableWidget() {
		LayoutUtils.restoreViews(this, hmOriginalChildrenState);
	}

	@Override
	public GnValue getData() {
		if (dataType == null) {
			Logger.log(Logger.LogCategory.GNVALUE, TAG, "Exception! Missing declaration of gn:dataType on widget.(id: " + TagUtils.getAttribute("android:id", this.getTag()) + ")");
			return null;
		}

		switch (dataType) {

			case AUDIO:

				if (data != null) {
					return ValueConverter.convert(DataType.AUDIO, data).getValue(DtAudio.class);
				}
				break;

			case ROWS:
				// A GnTableView with a key column returns data rebuilt from the current widget
				// values; any other ROWS list returns the stored data as is.
				if (this instanceof GnTableView && this.keyColumn != null) {
					return prepareGnTableViewData();
				}
				else if (data != null) {
					return this.data;
				}
				break;

			default:
				break;
		}

		return null;
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	/**
	 * The first call after setData snapshots the row references. Each later call refills data's rows from that
	 * snapshot, so every filter starts from the full set and not from the previous result. Returns
	 * null when there is no data.
	 */
	@Override
	public Filter getFilter() {

		if(data == null){
			return null;
		}

		// Only the list is copied; the DtRow objects themselves are shared between data and the
		// snapshot.
		if(originaltableRows == null){

			originaltableRows = new DtRows();

			for(DtRow row : data.getValue(DtRows.class).getRows()){
				originaltableRows.getRows().add(row);
			}
		}
		else{
			if(data != null) {
				data.getValue(DtRows.class).getRows().clear();
			}
			if(originaltableRows != null) {
				for(DtRow row : originaltableRows.getRows()) {
					data.getValue(DtRows.class).getRows().add(row);
				}
			}
		}

		return new GnListViewFilter(StorageHandler.getInstance().getContext(), this, this, data.getValue(DtRows.class), 0);
	}

	public ActionHandler getGlobalEventHandler() {
		return globalEventHandler;
	}

	@Override
	public boolean invokeObrolioMethod(String method, View view, String param1, String param2, LayoutXmlInflater gnInflater) {
		// Dispatches on the attribute name in param1 and returns true when it was handled. Row XML
		// definitions take param2 as a plain String, while sort column and order are read from
		// this widget's tag instead of param2.
		switch (param1) {

			case ATTRIB_ROW_XML_DEFINITION:
				this.rowXmlDefinition = new SpannableStringBuilder(param2).toString();
				return true;

			case ATTRIB_ROW_XML_DEFINITION_ODD:
				this.rowXmlDefinitionOdd = new SpannableStringBuilder(param2).toString();
				return true;

			case ATTRIB_ROW_XML_DEFINITION_EVEN:
				this.rowXmlDefinitionEven = new SpannableStringBuilder(param2).toString();
				return true;

			case ATTRIB_COLUMN_SORTING:
				this.xmlSortingColumn = TagUtils.getAttribute(ATTRIB_COLUMN_SORTING, this.getTag());
				return true;

			case ATTRIB_COLUMN_SORT_ORDER:
				this.xmlSortOrder = TagUtils.getAttribute(ATTRIB_COLUMN_SORT_ORDER, this.getTag());
				return true;

			case ATTRIB_KEY_COLUMN:
				this.keyColumn = param2;
				return true;
		}

		return false;
	}

	@Override
	public void onSetTagComplete(Object rootLayout) {
		this.dataType = TagUtils.getDataType(this, DataType.AUDIO);

	}

	@Override
	public boolean setData(GnValue data) {

		// Every call resets the views, the data and the filter snapshot, so a null argument leaves
		// an empty list and returns false.
		this.removeAllViews();
		this.data = null;
		this.originaltableRows = null;

		if (data == null) {
			return false;
		}

		this.data = data;

		// Sorting happens in place on the given DtRows before any rows are built.
		if (xmlSortingColumn != null) {
			this.data = sortInternal(xmlSortOrder, xmlSortingColumn);
		}

		// With filters configured, rows are not built here and getFilter starts from the freshly
		// set data.
		if(xmlFilters  != null){
				getFilter().filter(xmlFilters);
		}
		else {
			long timeNow = System.currentTimeMillis();
			createRows(this.data);
			Logger.log(Logger.LogCategory.SPEED, TAG, "setData " + "createRow END: " + (System.currentTimeMillis() - timeNow));
		}
		return true;
	}


	@Override
	public void setGlobalEventHandlerReference(ActionHandler globalEventHandler) {
		this.globalEventHandler = globalEventHandler;
	}

	@Override
	public boolean addData(GnValue value) {
		return false;
	}

	@Override
	public void backLoad() {

	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public void removeWidget() {

	}

	@Override
	public void setupWidget() {

		// Filters must be read here before setData, which decides on their presence whether to
		// filter or to build rows directly.
		xmlFilters = TagUtils.getAttribute(ATTRIB_DATA_FILTERS, this.getTag());
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public void onAllMethodsInvoked(View rootLayout) {

	}

	/**
	 * setData re-sorts by the configured sort column when one is set, so in that case the
	 * configured order replaces this one.
	 */
	public void sortData(String sortOrder, String sortColumn) {
		GnValue sorted = sortInternal(sortOrder, sortColumn);

		setData(sorted);
	}

	/**
	 * Sorts data's rows in place and returns that same object. The first row that has sortColumn
	 * picks the method: a NUMBER value gives a numeric sort, any other type a text sort. For
	 * example, rows with age 3 and age 1 sort numerically on "age". If no row has the column, a
	 * text sort is used.
	 */
	public GnValue sortInternal(String sortOrder, String sortColumn) {
		if(data == null) {
			return null;
		}
		DtRows tableRows = data.getValue(DtRows.class);

		GnLwSort sort = new GnLwSort();

		if (tableRows != null && tableRows.getRows().size() > 0) {
			for (DtRow row : tableRows.getRows()) {

				if (row.containsKey(sortColumn)) {

					if(row.get(sortColumn).getDataType() == DataType.NUMBER){
						sort.sortRowsByNumber(tableRows, GnLwSort.SortOrder.getEnumByValue(sortOrder), sortColumn);
					}
					else{
						sort.sortRowsByTextColumn(tableRows, GnLwSort.SortOrder.getEnumByValue(sortOrder), sortColumn);
					}
					return tableRows;
				}
			}
		}

		sort.sortRowsByTextColumn(tableRows, GnLwSort.SortOrder.getEnumByValue(sortOrder), sortColumn);

		return tableRows;
	}

	public void createRows(GnValue data) {

		// Each element gets its position as index, so layouts alternate even, odd, even, and so
		// on. Data types other than AUDIO and ROWS build no rows.
		switch (data.getDataType()) {
			case AUDIO -> {

				int i = 0;
				DtAudio dtObject = data.getValue(DtAudio.class);

				for (MediaAddress mediaAddress : dtObject.getMediaAddress()) {
					createRow(i, mediaAddress);
					i++;
				}
			}

			case ROWS -> {
				int i = 0;

				DtRows rows = data.getValue(DtRows.class);

				for (DtRow row : rows.getRows()) {
					createRow(i, row);
					i++;
				}
			}
		}
	}

	/**
	 * Reads every child row's widget values into a new DtRow. An empty row list takes the
	 * collected row as is. Otherwise the values are copied into every existing row whose key
	 * column matches, where both keys are null or equal as strings. The stored data object is
	 * updated and returned.
	 */
	private GnValue prepareGnTableViewData() {

		if (this.data == null) {
			this.data = new DtRows();
		}

		DtRows dtOut = data.getValue(DtRows.class);

		for (int i = 0; i < getChildCount(); i++) {
			DtRow row = new DtRow();
			collectRowData((ViewGroup) getChildAt(i), row);

			if (dtOut.getRows().size() == 0) {
				dtOut.addRow(row);
			}
			else {
				for (DtRow originalRow : dtOut.getRows()) {
					if ( ( originalRow.get(keyColumn) == null && row.get(keyColumn) == null) ||

							(originalRow.get(keyColumn) != null && row.get(keyColumn) != null &&

							originalRow.get(keyColumn).toString().equals(row.get(keyColumn).toString()))) {

						for (String key : row.keySet()) {
							originalRow.put(key, row.get(key));
						}
					}
				}

			}
		}

		return data;
	}

	@Override
	public void updateData(@NotNull GnValue data) {

		if (data != null && this.data.getValue(DtRows.class).getRows() != null) {

			if (this.data instanceof DtRows) {
				// The incoming value is cloned so later changes made by the caller do not reach
				// the displayed data.
				this.data = data.clone();

				if (this.rowReferences != null) {

					// For each keyed view, finds the new row with the same key and refills it only
					// when isRowChanged reports a difference, then fires onRowUpdated. Each new
					// row's key must be TEXT or NUMBER; any other type never matches.
					for(Map.Entry<String, ViewGroup> oldRow :  this.rowReferences.entrySet()) {

						for(DtRow newRow : this.data.getValue(DtRows.class).getRows()){

							boolean isEqual = false;
							GnValue keyValueGn = newRow.get(this.keyColumn);

							if (keyValueGn.getDataType() == DataType.TEXT) {
								isEqual = keyValueGn.getValue(DtText.class).getText().equals(oldRow.getKey());

							} else if (keyValueGn.getDataType() == DataType.NUMBER) {
								isEqual = keyValueGn.getValue(DtNumber.class).getNumber().toString().equals(oldRow.getKey());
							}

							if (isEqual) {
								if (isRowChanged(oldRow.getValue(), newRow, null)) {
									fillRowDataRecursive(oldRow.getValue(), newRow, null);
									if (oldRow.getValue().getTag() != null) {
										this.globalEventHandler.executeActionsForWidgets(oldRow.getValue(), "gn:event_onRowUpdated", null);
									}
								}

								break;
							}
						}
					}

					// New rows whose key matches no existing view are appended with createRow(-1).
					// Views whose key is missing from the new data stay in place.
					for(DtRow newRow : this.data.getValue(DtRows.class).getRows()) {
						boolean isNewRow = false;
						for (Map.Entry<String, ViewGroup> oldRow : this.rowReferences.entrySet()) {

							GnValue keyValueGn = newRow.get(this.keyColumn);

							if (keyValueGn.getDataType() == DataType.TEXT) {
								isNewRow = keyValueGn.getValue(DtText.class).getText().equals(oldRow.getKey());
							} else if (keyValueGn.getDataType() == DataType.NUMBER) {
								isNewRow = String.valueOf(keyValueGn.getValue(DtNumber.class).getNumber()).equals(oldRow.getKey());
							}

							if (isNewRow) {
								break;
							}
						}
						if (!isNewRow) {
							createRow(-1, newRow);
						}
					}
				}
				else{

					// Row references null meaning it has not been created yet, create all entries.

					int i = 0;
					for (DtRow row : this.data.getValue(DtRows.class).getRows()) {
						createRow(i, row);
						i++;
					}
				}
			}
		}
	}

	/**
	 * Listeners told by createRow about each created row; add ignores null and duplicates.
	 */
	private List<GnTableViewEvents> gnTableViewRecievers = new ArrayList<>();
	public void addGnTableViewEventsListener(GnTableViewEvents listener) {
		if (listener != null) {
			if (gnTableViewRecievers.contains(listener) == false) {
				gnTableViewRecievers.add(listener);
			}
		}
	}
	public void clearGnTableViewEventsListeners() {
		gnTableViewRecievers.clear();
	}
	public interface GnTableViewEvents {
		void onRowCreated(int rowId, View row, Object data);
	}
	public void dispatchGnTableViewEventsListeners(int rowId, View row, Object data) {

		// Iterates over a copy, so a listener may add or remove listeners during its callback.
		for (GnTableViewEvents obb : new ArrayList<>(gnTableViewRecievers)) {
			obb.onRowCreated(rowId, row, data);
		}
	}
	public void removeGnTableViewEventsListener(GnTableViewEvents listener) {
		if (listener != null) {
			if (gnTableViewRecievers.contains(listener)) {
				// Every entry equal to the listener is removed, not just the first.
				for (Iterator<GnTableViewEvents> iterator = gnTableViewRecievers.iterator(); iterator.hasNext(); ) {
					if (iterator.next().equals(listener)) {
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * Click handler that passes a fixed row index to a RemoveRowClickListener. It drops clicks
	 * that come within one second of the last accepted one.
	 */
	public class RemoveRowClick implements View.OnClickListener {

		RemoveRowClickListener doubleClickListener;

		int index;

		RemoveRowClick(RemoveRowClickListener doubleClickListener, int index) {
			this.index = index;
			this.doubleClickListener = doubleClickListener;
		}

		/**
		 * Kept per handler instance, so the one-second guard applies to each row's handler
		 * separately; elapsedRealtime is used because it is not changed when the wall clock is
		 * adjusted.
		 */
		long lastClickTime = 0;

		@Override
		public void onClick(View v) {
			// Ignore repeated clicks within one second
			if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
				return;
			}
			lastClickTime = SystemClock.elapsedRealtime();

			doubleClickListener.onRemoveRowClick(index);
		}
	}

	public interface RemoveRowClickListener {
		void onRemoveRowClick(int index);
	}
}
