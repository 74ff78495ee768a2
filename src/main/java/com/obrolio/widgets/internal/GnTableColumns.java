/*
 * Builds column metadata for a table from comma-separated attributes read off a tag object, then
 * adds the matching cell views to a header or row container. The constructor reads all attributes
 * once and fills columnIds and tblMetaColumns, a map of GnTableColumn keyed by id.
 * addHeaderColumns and addRowColumns walk columnIds in order and look each id up in that map, so
 * both need the constructor to have built a column for every id. parseXmlDefinition separately
 * resolves a layout file name, preloads its styles and inflates it with the shared parser, logging
 * and returning null when no file is found.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.resources.ResourceManager;
import app.resources.ResourceUtils;

import logging.Logger;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.layout.LayoutXmlInflater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import app.diagnostics.LayoutUtils;
import app.diagnostics.TagUtils;

public class GnTableColumns {

    private static String TAG = GnTableColumn.class.getName();

    /**
     * Attribute keys read from the tag; names, widths, ids, types and source fields are
     * comma-separated, while settings are pipe-separated.
     */
    private static String ATTRIB_DATA_LW_COL_NAME = "gn:data_columns_name";
    private static String ATTRIB_DATA_LW_COL_WIDTH = "gn:data_columns_width";
    private static String ATTRIB_DATA_LW_COL_ID = "gn:data_columns_id";
    private static String ATTRIB_DATA_LW_COL_TYPE = "gn:data_columns_type";
    private static String ATTRIB_DATA_LW_COL_SETTINGS = "gn:data_columns_settings";

    View rowContainer=null;
    Context context;

    /**
     * Order in which header and row cells are added; stays null when the id attribute is not read.
     */
    public ArrayList<String> columnIds;
    public ArrayList<String> columnDataTypes;

    /**
     * Keyed by column id, so a repeated id keeps only the last column built for it; stays null
     * when no ids were read.
     */
    HashMap<String, GnTableColumn> tblMetaColumns = null;
    public ArrayList<String> columnSettings;

    ArrayList<String> columnSourceFields;

    LayoutXmlInflater parser;
    Object lwTag = null;
    /**
     * Created empty in the constructor and passed to LayoutUtils.getResourceId for each column id.
     */
    public Hashtable<String, Integer> allIds;



    public GnTableColumns(Context ctx, LayoutXmlInflater avr, Object tag) {
        context = ctx;
        parser = avr;
        lwTag = tag;
        allIds = new Hashtable<String, Integer>();

        // Metadata is built once here, so later changes to the tag are not picked up.
        generateTableColumnsMetaData();
    }

    /**
     * Returns the file name ResourceManager finds for the resource name derived from body, or null
     * when none is found.
     */
    private String checkIfAlternativeXmlExists(String body) {
        String altXmlName = ResourceManager.getInstance().findResourceFile(TagUtils.toResourceName(body));
        if(altXmlName != null){
            return altXmlName;
        }
        return null;
    }


    /**
     * Columns are created only from the id list; names, types and widths are matched to ids by
     * position, and extra entries beyond the id count are ignored.
     */
    private void generateTableColumnsMetaData() {
        ArrayList<String> listColWidth = null;
        ArrayList<String> listColName = null;
        ArrayList<String> listColId = null;
        ArrayList<String> listColType = null;
        ArrayList<Integer> listColWidthNum = null;

        String data = TagUtils.getTagString(ATTRIB_DATA_LW_COL_NAME, this.lwTag);
        if (data != null) {
			listColName = new ArrayList<String>(Arrays.asList(data.split(",")));
			// The id attribute is read only when the name attribute is present; otherwise data
			// stays null and no columns are built.
			data = TagUtils.getTagString(ATTRIB_DATA_LW_COL_ID, this.lwTag);
        }
		
		if(data != null){
			listColId = new ArrayList<String>(Arrays.asList(data.split(",")));
			columnIds = listColId;
		}
				
		data = TagUtils.getTagString(ATTRIB_DATA_LW_COL_TYPE, this.lwTag);
		if(data != null){
			listColType = new ArrayList<String>(Arrays.asList(data.split(",")));
			columnDataTypes = listColType;
		}     
		
		
		data = TagUtils.getTagString(ATTRIB_DATA_LW_COL_SETTINGS, this.lwTag);
		if(data != null){           
			// split takes a regular expression, so the pipe is escaped; "a|b" gives two settings.
			columnSettings = new ArrayList<String>(Arrays.asList(data.split("\\|")));
			        
		}
		
		data = TagUtils.getTagString(ATTRIB_DATA_LW_COL_WIDTH, this.lwTag);
		if(data != null){
			listColWidth = new ArrayList<String>(Arrays.asList(data.split(",")));
		}

        data = TagUtils.getTagString("gn:data_source_field", this.lwTag);
        if(data != null){
            columnSourceFields = new ArrayList<String>(Arrays.asList(data.split(",")));
        }

        boolean useWeights = false;

		if (listColName != null || listColId != null || listColType != null || listColWidth != null) {
			// Only the first entry decides the mode: "1,2,1" gives weights 1, 2 and 1, "40dp,60dp"
			// gives widths 40 and 60, and "40dp,2" marks every column as WIDTH.
			if (listColWidth!=null && listColWidth.size() > 0) {
				// widths without a "dp" unit are treated as weights
				if (listColWidth.get(0).contains("dp")==false) {
					useWeights = true;

				}

				listColWidthNum = prepareColumnWidths(listColWidth);
			}

			for (int i = 0; listColId != null && i < listColId.size(); i++) {
				GnTableColumn col = new GnTableColumn();
				
				col.setId(listColId.get(i));
				// The type is set only when DataType recognizes the value; otherwise the column
				// keeps its own default.
				if (listColType != null && i < listColType.size() && DataType.getDataTypeByValue(listColType.get(i)) != null){
					col.setDataType(listColType.get(i));
				}
				
				
				if (i < listColName.size()) {
					String titleName = listColName.get(i);
					// Names that start with the string prefix are references, resolved to text
					// through ResourceManager.
					if (titleName.startsWith(ResourceUtils.STRING_PREFIX)) {
						titleName = ResourceManager.getInstance().resolveString(titleName);
					}
					col.setDisplayName(titleName);

				}
				
				// A column with no width at its position keeps its default width, but still gets
				// the width type.
				if (listColWidthNum!=null && i < listColWidthNum.size()) {
					col.setWidth(listColWidthNum.get(i));
				}

				if (useWeights) {
					col.setWidthType(GnTableColumn.WidthType.WEIGHT);
				} else {
					col.setWidthType(GnTableColumn.WidthType.WIDTH);

				}

				if(tblMetaColumns == null){
					tblMetaColumns = new HashMap<>();
				}

				tblMetaColumns.put(col.getId(), col);

			}
		}
	}

	/**
	 * Removes every "dp" and trims every entry, then parses. " 40 dp" gives 40, and " 2"
	 * without a unit gives 2.
	 */
	private ArrayList<Integer> prepareColumnWidths(ArrayList<String> listColWidth) {

		ArrayList<Integer> listColWidthNum = new ArrayList<Integer>();
		String currentColWidth = null;

		for (String colWidth : listColWidth) {
			currentColWidth = colWidth;

			// remove the unit specification from the string
			if(colWidth.contains("dp"))
            {
                currentColWidth = currentColWidth.replace("dp", "").trim();
            }

			// Integer.valueOf throws NumberFormatException for any other text, such as "40px" or
			// the empty entry that "40,,60" yields.
			listColWidthNum.add(Integer.valueOf(currentColWidth.trim()));

		}

		return listColWidthNum;
	}
	
	/**
	 * Adds one string cell per "text" column, in columnIds order, with the column's display name
	 * as its data; columns of other types get no header cell.
	 */
	public void addHeaderColumns(ViewGroup parent, String objectName) {
		
		String columnId = null;
		
		if (this.columnIds != null && this.columnIds.size()>0) {
                
                if(allIds == null){
                    // Falls back to the screen ids of the activity, which requires context to be a
                    // LayoutActivity.
                    allIds = ((LayoutActivity)context).getScreenIds();
                }

			for (String id : this.columnIds) {

				columnId = id;

				LayoutUtils.getResourceId(columnId, allIds);
				GnTableColumn column = tblMetaColumns.get(columnId);

				GnLwCellString cellString;
				if (column.getDataType().equals("text")) {
					
					
					cellString = new GnLwCellString(this,tblMetaColumns.get(columnId), parser, objectName);
					cellString.setData(column.getDisplayName());
					parent.addView(cellString);
				}
			}
		}
	}

	/**
	 * Adds the same "text" cells as the header but without data, so header and row line up column
	 * by column.
	 */
	public void addRowColumns(ViewGroup parent, String objectName) {
		String columnId = null;

		if (this.columnIds != null && this.columnIds.size() > 0) {
			for (String id : this.columnIds) {
				columnId = id;

				LayoutUtils.getResourceId(columnId, allIds);

				if (tblMetaColumns.get(columnId).getDataType().equals("text")) {
					
					GnLwCellString cellString = new GnLwCellString(this, tblMetaColumns.get(columnId), parser, objectName);
					parent.addView(cellString);
				}
			}
		}
	}

	public void clearAllColumns(ViewGroup _parent) {
		_parent.removeAllViews();
	}

	public void removeColumn(int _index) {
	}
	
    public Hashtable<String, Integer> getAllIds() {
        return allIds;
    }
	
	 /**
	  * Tries the named lookup first, built from presenter plus the file extension of body, and
	  * falls back to the resource name of body; when neither is found it logs the missing file and
	  * returns null.
	  */
	 public View parseXmlDefinition(String presenter, String body){

         String alternativeXml = checkIfAlternativeNamedXmlExists(presenter + TagUtils.getFileExtension(body));
         if (alternativeXml == null) {
             alternativeXml = checkIfAlternativeXmlExists(body);
         }
         if (alternativeXml != null) {
             LayoutUtils.preloadStyles(alternativeXml);

             View view = parser.inflateHierarchy(TagUtils.toResourceName(body), alternativeXml, false);

             return view;
         }else {
             Logger.log(Logger.LogCategory.EXCEPTION,
                     TAG,"File " + body + " doesn't exist!!!");
         }

        return null;
    }

    private String checkIfAlternativeNamedXmlExists(String presenter) {
        return null;
    }


}
