/*
 * A list widget built on LinearLayout that inflates an inner list and a header from XML, builds a
 * column model and adapter from the view's tag attributes, and feeds rows of data into that
 * adapter. onSetTagComplete must run first, because it creates the parser that later steps use.
 * Then invokeObrolioMethod sets the attribute flags, and setupWidget calls loadXmlLayout to find
 * lstView and lstHeader, then initialize to create the adapter and attach it on the main looper.
 * setData and setRowData push rows into the adapter and re-apply sorting and filtering. When the
 * tag has a scroll-end action, an action fires each time scrolling reaches the last row.
 */
package com.obrolio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import logging.Logger;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.ListViewCellConfiguration;
import com.obrolio.widgets.internal.ExpandableHeightListView;
import com.obrolio.widgets.internal.GnListViewAdapter;
import com.obrolio.widgets.internal.GnLwSort;
import com.obrolio.widgets.internal.GnTableColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import app.diagnostics.DialogHelper;
import app.diagnostics.LayoutUtils;
import app.diagnostics.TagUtils;

import app.action.ActionHandler;

import app.action.ExpressionEvaluator;
import app.model.ActionSet;

import app.resources.ResourceManager;

/**
 * T is the static type of lstView; each use casts it to android.widget.ListView or
 * ExpandableHeightListView, so the inflated view must be one of these.
 */
public class GnListView<T> extends LinearLayout implements GnWidgetLifeCycle,
		GnWidgetDataChanges, GnWidgetUIChanges {

	/**
	 * Created in onSetTagComplete. Until then it is null, yet loadXmlLayout, bindExternalViews and
	 * initialize all pass or call it.
	 */
	private LayoutXmlInflater parser;
	public int orientation;
	/**
	 * Created in initialize. While it is null, setRowData shows a warning and returns false, and
	 * getData returns null.
	 */
	GnListViewAdapter listAdapter;
	/**
	 * Colour string stored by sets_listSelector and parsed with Color.parseColor in
	 * loadAttsAfterListViewExists.
	 */
	String listViewselector;
	/**
	 * The inner list with id lstListView. It is taken from the fixed R id or resolved through the
	 * parser's id table in bindExternalViews.
	 */
	public T lstView;

	/**
	 * Key in the activity's screen-id map whose value equals this view's id; it is passed to the
	 * inflater, the column model and the adapter.
	 */
	private String lstViewStringId;

	/**
	 * The default layout file names in this group are replaced in loadXmlAttributesData and
	 * loadXmlLayout when the matching custom attribute is present.
	 */
	private String LST_HEADER_FILE = "widget_en_listview_header_container.xml";
	private String LST_ROW_FILE = "widget_en_listview_row_container.xml";

	/**
	 * The odd and even row files stay null unless their attributes are set; they go to the adapter
	 * beside LST_ROW_FILE.
	 */
	private String LST_ROW_ODD_FILE;
	private String LST_ROW_EVEN_FILE;
	private String LST_FILE = "widget_en_listview.xml";
	
	private boolean COMPLEX_CELL_LAYOUT = false;

	/**
	 * A non-null filter string turns on filtering in the adapter and is the text passed to
	 * getFilter().filter.
	 */
	private String xmlRawFilters;
	private String xmlRawSorting;

	private GnTableColumns tblColumns;

	/**
	 * When true, refreshListView skips re-filtering.
	 */
	private boolean refreshNoFilter = false;

	private FrameLayout lstHeader;

	private LayoutActivity context;

	/**
	 * Set through invokeObrolioMethod. It makes initialize expand an ExpandableHeightListView and
	 * makes onMeasure flag the adapter as resizing.
	 */
	private boolean isExpandToFitChildren = false;

	/**
	 * Replaced by the gn:sortOrder attribute and passed with xmlRawSorting to setAdapterData.
	 */
	public String xmlSortOrder = GnLwSort.SortOrder.REGULAR.getValue();

	public static final String ATTRIB_COLUMN_SORT_ORDER = "gn:sortOrder";

	public static String ATTRIB_CUSTOM_XML = "gn:custom_xml";
	public static String ATTRIB_CUSTOM_HEADER_XML = "gn:custom_header_xml";
	public static String ATTRIB_CUSTOM_ROW_XML = "gn:custom_row_xml";
	public static String ATTRIB_CUSTOM_ROW_XML_ODD = "gn:custom_row_xml_odd";
	public static String ATTRIB_CUSTOM_ROW_XML_EVEN = "gn:custom_row_xml_even";

	public static String ATTRIB_COMPLEX_CELL_LAYOUT = "gn:complex_cell_layout";
	
    private static String ATTRIB_LW_FILTERS = "gn:data_filters";
    private static String ATTRIB_LW_SORTING = "gn:data_columns_sort";
	
	public static String ATTRIB_LISTVIEW_SELECTOR = "gn:s_listSelector";

	/**
	 * Holds the same attribute key as ATTRIB_LW_SORTING.
	 */
	private static String ATTRIB_DATA_LW_COL_SORT = "gn:data_columns_sort";
	
	ActionHandler glEvHandler;

	private static final String TAG = GnListView.class.getName();
	
	String onScrollEndAction;
	
	/**
	 * Last state reported to onScrollStateChanged; onScroll fires the scroll-end action only while
	 * this is not idle.
	 */
	int scrollState = 0;
	
	boolean isDisablePreloadActionsDuringListViewResize = false;
	
	// This hashmap will be used for enabling and disabling views inside
	// the listview
	HashMap<View, Boolean> hmOriginalChildrenState = new HashMap<View, Boolean>();

	// Last item position for which the scroll end action was fired
	int preLastItem = 0;

	
	/**
	 * Both constructors cast the context to LayoutActivity, so any other Context throws
	 * ClassCastException.
	 */
	public GnListView(Context context, int orientation) {
		super(context);
		this.context = (LayoutActivity) context;
		this.orientation = orientation;
	}

	/**
	 * This constructor leaves orientation at 0, and that value is passed to the adapter.
	 */
	public GnListView(android.content.Context context,
			android.util.AttributeSet attrs) {
		super(context, attrs);
		this.context = (LayoutActivity) context;
	}

	/**
	 * Walks every view under this widget. For each tag carrying android:id, it strips the "@+id/"
	 * prefix and maps the name through the parser's id table to a numeric id. For example,
	 * "@+id/lstHeader" becomes "lstHeader", whose looked-up id yields the header FrameLayout. Only
	 * the names lstHeader and lstListView are kept.
	 */
	private void bindExternalViews() {
		
		Hashtable externalIds;

		ArrayList<View> viewChildren = new ArrayList<View>();
		ViewGroup jm = this;
		
		viewChildren = (ArrayList<View>) LayoutUtils.collectSubtree(jm, viewChildren);
		externalIds = parser.getIds();

		View vi;
		for (View ele : viewChildren) {

			if (ele.getTag() != null
					&& TagUtils.hasAttribute("android:id",
							ele.getTag())) {
				String id_target = TagUtils.getAttribute("android:id",
						ele.getTag());
				id_target = id_target.replace("@+id/", "");
				if(externalIds.containsKey(id_target)){
					vi = findViewById((Integer)externalIds.get(id_target));
					if(vi!=null){
					
						if (id_target.equals("lstHeader")) {
							lstHeader = (FrameLayout) vi;
						} else if (id_target.equals("lstListView")){
							lstView = (T) vi;
						}
					}
				}
			}
		}
	}

	/*
	 * Attributes to be loaded only after list view is instantiated
	 */
	private void loadAttsAfterListViewExists() {
		
		// Parse errors from a malformed colour are caught and printed, which leaves the list's
		// default selector in place.
		if (TagUtils.getAttribute(ATTRIB_LISTVIEW_SELECTOR,
				getTag()) != null) {
			
			try {

				ColorDrawable colorDrawable = new ColorDrawable(
						Color.parseColor(listViewselector));
				((android.widget.ListView) lstView).setSelector(colorDrawable);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/*
	 * Loading attributes vitals for the control
	 */
	private void loadXmlAttributesData() {

		// Both stay null when the attribute is absent, and null turns filtering and sorting off
		// downstream.
		xmlRawFilters = TagUtils.getAttribute(ATTRIB_LW_FILTERS, getTag());
		xmlRawSorting = TagUtils.getAttribute(ATTRIB_LW_SORTING, getTag());
		
		if (TagUtils.getAttribute(ATTRIB_CUSTOM_HEADER_XML, getTag()) != null) {
			LST_HEADER_FILE = TagUtils.getAttribute(
					ATTRIB_CUSTOM_HEADER_XML, getTag());
		}

		if (TagUtils.getAttribute(ATTRIB_CUSTOM_ROW_XML, getTag()) != null) {
			LST_ROW_FILE = TagUtils.getAttribute(
					ATTRIB_CUSTOM_ROW_XML, getTag());
		}

		if (TagUtils.getAttribute(ATTRIB_CUSTOM_ROW_XML_ODD, getTag()) != null) {
			LST_ROW_ODD_FILE = TagUtils.getAttribute(
					ATTRIB_CUSTOM_ROW_XML_ODD, getTag());
		}

		if (TagUtils.getAttribute(ATTRIB_CUSTOM_ROW_XML_EVEN, getTag()) != null) {
			LST_ROW_EVEN_FILE = TagUtils.getAttribute(
					ATTRIB_CUSTOM_ROW_XML_EVEN, getTag());
		}

		if (TagUtils.getAttribute(ATTRIB_COMPLEX_CELL_LAYOUT, getTag()) != null) {
			// parseBoolean yields true only for "true", ignoring case; any other text sets false.
			COMPLEX_CELL_LAYOUT = Boolean.parseBoolean(TagUtils.getAttribute(
					ATTRIB_COMPLEX_CELL_LAYOUT, getTag()));
		}

	}

	/**
	 * Inflates only while the widget has no children, so a second call does not add a second copy.
	 * If inflation already placed lstListView in this tree, the fixed R ids are used. Otherwise
	 * the returned view is added and the ids are resolved through the parser's table.
	 */
	private void loadXmlLayout() {

		if (TagUtils.getAttribute(ATTRIB_CUSTOM_XML,
				getTag()) != null) {
			
			LST_FILE = TagUtils.getAttribute(ATTRIB_CUSTOM_XML,
					getTag());
		}

		if (getChildCount() == 0) {
			
			View v = LayoutUtils.inflateLayoutView(parser, lstViewStringId, LST_FILE, this);
			
			if(findViewById(R.id.lstListView)==null){
				addView(v);
				bindExternalViews();
			}else{
				lstView = (T) findViewById(R.id.lstListView);
				lstHeader = (FrameLayout) findViewById(R.id.lstHeader);
			}

		}
		
		if (lstView != null) {
			loadAttsAfterListViewExists();
		}

	}
    
	/**
	 * Looks up the header cell for each column id inside lstHeader through getOrAddId, so
	 * lstHeader must be bound first.
	 */
	private void onColumnHeaderClickSortingSetup(){

		for(String col_id: tblColumns.columnIds){

			ListViewCellConfiguration tbl_column;

			tbl_column = (ListViewCellConfiguration) lstHeader.findViewById(LayoutUtils
					.getOrAddId(col_id, tblColumns.allIds, false));
		}

	}
	
	/**
	 * Reattaches the adapter 100 ms later on the main looper. The ExpandableHeightListView test
	 * comes before the plain ListView test.
	 */
	@Override
	public void backLoad() {

		if (lstView instanceof ExpandableHeightListView) {

			Handler h = new Handler(context.getMainLooper());
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					((ExpandableHeightListView) lstView)
							.setAdapter(listAdapter);

				}
			}, 100);

		} else if (lstView instanceof android.widget.ListView) {

			Handler h = new Handler(context.getMainLooper());
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					((android.widget.ListView) lstView)
							.setAdapter(listAdapter);

				}
			}, 100);

		}
	}

	@Override
	public void disableWidget() {
		
		// Clearing first means the map holds only the states captured by this call, and those are
		// what enableWidget restores.
		hmOriginalChildrenState.clear();
		LayoutUtils.disableViews(this, hmOriginalChildrenState);
	}

	@Override
	public void enableWidget() {
		
		// Restores the states captured by the last disableWidget; with an empty map nothing is
		// restored.
		LayoutUtils.restoreViews(this, hmOriginalChildrenState);
		
	}

	@Override
	public GnValue getData() {

		// Returns the adapter's own tableRows object; both missing-adapter and missing-rows cases
		// log NULL and return null.
		if (	listAdapter != null
				&& listAdapter.tableRows != null ){
			Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: "
					+ TagUtils.getAttribute("android:id", getTag())
					+ ", type: "
					+ listAdapter.tableRows.getDataType()
					+ "): "
					+ listAdapter.tableRows.toString());
			
			return listAdapter.tableRows;
		}
		
		Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: "
				+ TagUtils.getAttribute("android:id", getTag())
				+ ", type: NULL"
				+ "): NULL");
		
		return null;
	}

	public GnListViewAdapter getListAdapter() {
		return listAdapter;
	}

	public LayoutXmlInflater getParser() {
		return parser;
	}

	/**
	 * Needs parser and lstView to be set, so it runs after onSetTagComplete and loadXmlLayout. It
	 * builds the columns, the adapter and the header, then attaches the adapter and touch
	 * handling.
	 */
	@SuppressLint("NewApi")
	public void initialize() {

		if(lstViewStringId==null)
			lstViewStringId  = LayoutUtils.getKeyByValue(getId(), context.getScreenIds());

		loadXmlAttributesData();

		// The column model supplies column ids, their data types and the header row read from the
		// tag.
		tblColumns = new GnTableColumns(context, parser, getTag());

		//Determine if list uses filtering capabilities
		listAdapter = new GnListViewAdapter(
				(Context) context, 
				this,
				tblColumns,
				lstViewStringId, 
				LST_ROW_FILE,
				LST_ROW_ODD_FILE,
				LST_ROW_EVEN_FILE,
				
				(xmlRawFilters!=null)?true:false,
				orientation,
				COMPLEX_CELL_LAYOUT,
				glEvHandler
				);

		// The header width and height are copied into AbsListView.LayoutParams before the header
		// is added to lstHeader.
		final LinearLayout header = (LinearLayout)
				tblColumns.parseXmlDefinition(lstViewStringId, LST_HEADER_FILE);

		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				header.getLayoutParams().width,
				header.getLayoutParams().height);

		header.setLayoutParams(layoutParams);

		tblColumns.addHeaderColumns(header, lstViewStringId);

		if (lstHeader != null) {

			// Posting defers adding the header until the main looper reaches this message.
			Handler h = new Handler(context.getMainLooper());
			h.post(new Runnable() {

				@Override
				public void run() {
					lstHeader.addView(header, header.getLayoutParams());
				}
			});
		}

		//Parse the type of data columns and check if this is a reference datatype
		ArrayList<String> origin;

		// For pointer or lookup columns, gn:data_source_keys is split on ";" into one group per
		// column, then each group on "," into fields. For example, "a,b;c" gives column 0 the
		// fields [a,b] and column 1 the field [c]. keys.get(i) needs a group for every column
		// index, and gn:data_source_table must be present for split.
		if(tblColumns.columnDataTypes.contains("pointer")){

            String act_keys = TagUtils.getAttribute("gn:data_source_keys", getTag());
            ArrayList<String> keys = null;
            if(act_keys!=null)
                keys = new ArrayList<String>(Arrays.asList(act_keys.split(";")));

			for(int i=0; i<tblColumns.columnDataTypes.size();i++){

                String req = TagUtils.getAttribute("gn:data_source_request", getTag());

                ArrayList<String> req_id = null;
                if(req!=null)
                    req_id = new ArrayList<String>(Arrays.asList(req.split(",")));
                    
                String act_source = TagUtils.getAttribute("gn:data_source_table", getTag());
                ArrayList<String> source = new ArrayList<String>(Arrays.asList(act_source.split(",")));
                ArrayList<String> field = null;

                if (keys != null)
                    field = new ArrayList<String>(Arrays.asList(keys.get(i).split(",")));

				if (tblColumns.columnDataTypes.get(i).equals("pointer")) {

				    if (req_id != null) {

				        origin = new ArrayList<String>();

				        if (field != null)
				            for (String primary : field) {
				                // Each field is evaluated as an expression with this widget as
				                // context, and its string form is collected.
				                origin.add(ExpressionEvaluator.evaluate(null, this, primary).toString());
                            }
                    }

				} else if (tblColumns.columnDataTypes.get(i).equals("lookup")){

                    if (req_id != null) {

                        origin = new ArrayList<String>();

                        if (field != null)
                            for (String primary : field) {
                                origin.add(ExpressionEvaluator.evaluate(null, this, primary).toString());
                            }
                    }
                }
			}

		} else if(tblColumns.columnDataTypes.contains("lookup")){

            String act_keys = TagUtils.getAttribute("gn:data_source_keys", getTag());
            ArrayList<String> keys = null;
            if(act_keys!=null)
                keys = new ArrayList<String>(Arrays.asList(act_keys.split(";")));

            for(int i=0; i<tblColumns.columnDataTypes.size();i++){

                String req = TagUtils.getAttribute("gn:data_source_request", getTag());

                ArrayList<String> req_id = null;
                if(req!=null)
                    req_id = new ArrayList<String>(Arrays.asList(req.split(",")));

                String act_source = TagUtils.getAttribute("gn:data_source_table", getTag());
                ArrayList<String> source = new ArrayList<String>(Arrays.asList(act_source.split(",")));
                ArrayList<String> field = null;

                if (keys != null)
                    field = new ArrayList<String>(Arrays.asList(keys.get(i).split(",")));

                if (tblColumns.columnDataTypes.get(i).equals("lookup")){

                    if (req_id != null) {

                        origin = new ArrayList<String>();

                        if (field != null)
                            for (String primary : field) {
                                origin.add(ExpressionEvaluator.evaluate(null, this, primary).toString());
                            }
                    }
                }
            }
        }

		if (lstView instanceof ExpandableHeightListView) {

			if(isExpandToFitChildren) {

				((ExpandableHeightListView) lstView).setExpanded(true);
			}

			// While the adapter attaches, an enclosing ScrollView blocks descendant focus, then
			// gets FOCUS_AFTER_DESCENDANTS back. This stops rows that take focus during attachment
			// from pulling the scroll position.
			Handler h = new Handler(context.getMainLooper());
			h.post(new Runnable() {

				@Override
				public void run() {

					View v = LayoutUtils.findCachedViewFor(context, GnListView.this);

					boolean isDescendFocus = false;

					if (v instanceof  ScrollView) {
						((ScrollView) v).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
						isDescendFocus = true;
					}

					((ExpandableHeightListView) lstView)
							.setAdapter(listAdapter);

					if (isDescendFocus)
						((ScrollView) v).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

				}

			});

		} else if (lstView instanceof android.widget.ListView) {

			Handler h = new Handler(context.getMainLooper());
			h.post(new Runnable() {

				@Override
				public void run() {
					((android.widget.ListView) lstView)
							.setAdapter(listAdapter);

				}

			});

		}

		((android.widget.ListView)lstView).setOnTouchListener(new OnTouchListener() {


			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// ACTION_DOWN stops the parent from intercepting the gesture, so the list scrolls
				// inside scrolling containers. ACTION_UP releases it. The event is then handled by
				// the list and reported as consumed.
				int action = event.getAction();
				switch (action) {

					case MotionEvent.ACTION_DOWN:
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}

				v.onTouchEvent(event);
				return true;
			}
		});

		// Any Exception from setting the scroll bar size is printed and ignored.
		try{

			((View)lstView).setScrollBarSize(15);
		}catch(Exception e){

			e.printStackTrace();
		}

	}

	/**
	 * Maps attribute keys to setters and returns true when a key was handled, false otherwise. For
	 * example, key "gn:lstRefreshNoFilter" with value "true" sets refreshNoFilter.
	 */
	@Override
	public boolean invokeObrolioMethod(String method, View vi, String key,
			String value, LayoutXmlInflater parser) {
		
		switch(key){

		case "gn:s_listSelector":
			sets_listSelector(new SpannableStringBuilder(value));
			return true;

		case "gn:lstRefreshNoFilter":
			setlstRefreshNoFilter(Boolean.parseBoolean(value));
			return true;

		case "gn:lstExpandToFitChildren":
			setlstExpandToFitChildren(Boolean.parseBoolean(value));
			return true;

		case GnListView.ATTRIB_COLUMN_SORT_ORDER:
			// Reads the sort order from the tag rather than from the value argument.
			xmlSortOrder = TagUtils.getAttribute(GnListView.ATTRIB_COLUMN_SORT_ORDER,
					getTag());
			return true;
            
        case "gn:disablePreloadActionsDuringListViewResize":
            isDisablePreloadActionsDuringListViewResize = Boolean.parseBoolean(value);
            return true;
            
        case "android:nestedScrollingEnabled":
        	
        	((android.widget.ListView) lstView).setNestedScrollingEnabled(Boolean.parseBoolean(value));
        	
        	return true;
        	
		default:
			return false;
		}

	}

	@Override
	public void onAllMethodsInvoked(View v) {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Custom handling applies only when expand-to-fit is on and the adapter exists; otherwise
		// measuring is plain.
		boolean useBaseImplementation = !(isExpandToFitChildren && listAdapter != null);

		try {

			try {

				// resizeActive tells the adapter that a measure pass is in progress; the finally
				// block clears it even when measuring throws.
				if (!useBaseImplementation) {

					listAdapter.resizeActive = true;
				}

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			} catch (Exception e) {

				e.printStackTrace();

				// One retry of the base measure; if that fails too, the fallback below sets a size
				// that is still valid.
				try {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} catch (Exception e1) {

					e1.printStackTrace();
					// resolveSize honours the spec. For example, a minimum width of 0 under
					// EXACTLY 300 gives 300, and under AT_MOST 300 gives 0.
					setMeasuredDimension(
							resolveSize(getSuggestedMinimumWidth(),
									widthMeasureSpec),
							resolveSize(getSuggestedMinimumHeight(),
									heightMeasureSpec));
				}
			}

		} finally {

			if (!useBaseImplementation) {
				listAdapter.resizeActive = false;
			}

		}

	}

    @Override
	public void onSetTagComplete(Object TAG2) {
		
		// Creates the parser that loadXmlLayout and initialize require, so this must precede
		// setupWidget.
		lstViewStringId  = LayoutUtils.getKeyByValue(getId(), context.getScreenIds());
		
		parser = new LayoutXmlInflater(context);
        
        if (TAG2 != null)
        try{

			// A non-null scroll-end action turns on paging in setRowData and the scroll listener
			// in setupWidget.
			onScrollEndAction = TagUtils.getAttribute("gn:act_setOnScrollEnd", getTag());
        	
        }catch(Exception e){
            
            e.printStackTrace();
        }

	}

	/**
	 * Re-applies the stored filter string; it does nothing without filters, without an adapter, or
	 * when refreshNoFilter is set.
	 */
	public void refreshListView() {

		if (listAdapter != null
				&& xmlRawFilters != null 
				&& listAdapter.getFilter() != null 
				&& !refreshNoFilter
				) {
			listAdapter.getFilter().filter(xmlRawFilters);
		}

	}
	
	@Override
	public void removeWidget() {

		// Detaching the adapter is posted to the main looper, like the attaching in initialize.
		if (lstView instanceof ExpandableHeightListView) {

			Handler h = new Handler(context.getMainLooper());
			h.post(new Runnable() {

				@Override
				public void run() {
					((ExpandableHeightListView) lstView).setAdapter(null);
				}
			});

		} else if (lstView instanceof android.widget.ListView) {

			Handler h = new Handler(context.getMainLooper());
			h.post(new Runnable() {

				@Override
				public void run() {
					((android.widget.ListView) lstView).setAdapter(null);
				}
			});

		}
	}

	@Override
	public boolean setData(GnValue data) {

		if (data == null) {

			Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: "
					+ TagUtils.getAttribute("android:id", getTag())
					+ ", type: "
					+ "NULL"
					+ "): "
					+ "NULL");
		} else {
			Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: "
					+ TagUtils.getAttribute("android:id", getTag())
					+ ", type: "
					+ data.getDataType()
					+ "): "
					+ data.toString());
		}

		// Any non-null value that is not DtRows throws ClassCastException here; null passes
		// through to setRowData.
		return setRowData((DtRows) data);
	}
	
	@Override
	public void setGlobalEventHandlerReference(ActionHandler linker) {
		glEvHandler = linker;
	}

	/**
	 * Records the row count before the update, then hands the rows, sort settings and paging flag
	 * to the adapter. With paging, 100 ms later it selects the previous last row; for example, 20
	 * old rows selects index 19, so the view stays where the user was. Filters are then
	 * re-applied.
	 */
	public boolean setRowData(DtRows rows) {

		if (listAdapter != null) {
			
			int oldAdapterSize = listAdapter.getCount();
			
			listAdapter.setAdapterData(rows, xmlRawSorting, xmlSortOrder, (onScrollEndAction!=null)?true:false);
			
			if (onScrollEndAction!=null) {
				
				((android.widget.ListView) lstView).postDelayed(new Runnable(){
					public void run(){
						// The ListView is scrolled to the last item it had before the new data was added
						((android.widget.ListView) lstView).setSelection(oldAdapterSize-1);
					}	
				}, 100);
			}

			if (xmlRawFilters != null && listAdapter.getFilter() != null) {
				listAdapter.getFilter().filter(xmlRawFilters);
			}

		} else {

			// The adapter exists only after setupWidget, so data arriving earlier is rejected with
			// a warning dialog.
			DialogHelper.Notifier.show(DialogHelper.DialogType.WARNING, "Error",
					ResourceManager.getInstance().resolveString(
							"@string/$msgBoxGnListViewErrorNoDataSet"));

			return false;
		}

		return true;
	}

	public void setlstExpandToFitChildren(boolean isFit) {

		isExpandToFitChildren = isFit;
	}

	public void setlstRefreshNoFilter(boolean isRefresh) {
		refreshNoFilter = isRefresh;
	}

	public void sets_listSelector(SpannableStringBuilder txtBuild) {

		// A null builder keeps the previous selector colour.
		if (txtBuild != null) {
			listViewselector = txtBuild.toString().toString();
		}
	}

	@Override
	public boolean addData(GnValue data) {
		// Appending is not supported here; rows are replaced only through setData.
		return false;
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public DataType getDataType() {
		return DataType.ROWS;
	}

	@Override
	public void setupWidget() {
		// loadXmlLayout runs first because initialize casts and configures lstView.
		loadXmlLayout();
		initialize();
		
		// Without filters the adapter is notified directly.
		if (listAdapter != null
				&& xmlRawFilters == null
				)
			listAdapter.notifyDataSetChanged();
		
		if (onScrollEndAction!=null) {
			((android.widget.ListView) lstView).setOnScrollListener(new AbsListView.OnScrollListener(){

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
					// lastItem equals totalItemCount once the final row is visible. For example,
					// first 15 plus 5 visible with 20 total gives 20, so the action fires and
					// preLastItem becomes 20. Later events at 20 are skipped. If the list later
					// has fewer rows and preLastItem is larger, it is reset to 0 so the end can
					// fire again.
					int lastItem = firstVisibleItem + visibleItemCount;
					
					if(scrollState != SCROLL_STATE_IDLE){
						
						if(lastItem == totalItemCount){
					
							if(preLastItem>lastItem){
								preLastItem = 0;
							}
							
							if(preLastItem!=lastItem){
								//to avoid multiple calls for last item
								preLastItem = lastItem;
								
								ActionSet action = new ActionSet();
								action.setType("gn:act_setOnScrollEnd");
								action.setParameter(onScrollEndAction);
								// glEvHandler comes from setGlobalEventHandlerReference and must
								// be set before scrolling reaches the end.
								glEvHandler.executeAction(action, GnListView.this);
								
								listAdapter.notifyDataSetChanged();
								
							}
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
					// Stores the state for onScroll, which ignores idle-state callbacks such as
					// those after layout changes.
					GnListView.this.scrollState = scrollState;
					
				}
				
			
			});
		}
	}
	
}
