/*
 * Multi-select dropdown: a spinner whose closed view shows a count summary and whose open list
 * shows one checkbox row per DropdownData item. setDropdownData wraps the list in the inner
 * DropDownAdapter. Ticking a row flips that item's checked flag and calls notifyDataSetChanged,
 * which redraws the summary from getSelectedCount. getData joins the checked items' values with
 * commas into one DtText, and clearDataSelection unchecks every item. The checked flags on the
 * shared data list are the only selection state, read by the adapter, getSelectedCount and getData
 * alike.
 */
package com.obrolio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import app.diagnostics.TagUtils;
import app.resources.ResourceManager;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.IDropDownAdapter;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.List;

import logging.Logger;

public class GnDropDownSelection extends GnDropDown implements GnWidgetDataChanges, GnWidgetUIChanges {
	
	private static String TAG = GnDropDownSelection.class.getName();
	float DP = this.getResources().getDisplayMetrics().density;
	int checkboxWidth = 0;
	
    public GnDropDownSelection(Context con, int dataType) {
        super(con, dataType);
    }
    public GnDropDownSelection(Context context, AttributeSet atts) {
    	super(context, atts);
    }
    
    @Override
    public void setDropdownData(List<DropdownData> data) {
		// The height is restored before the list is swapped. A null or empty list is stored and
		// gets an empty adapter, but isDataLoad is not set.
		restoreHeightToAttibuteValue();
    	this.data = data;
    	if (data != null && data.size() > 0) {
    		// Set the decimal format
    		setDecimalFormat();
    		spinnerAdapter = new DropDownAdapter(this.context, android.R.layout.simple_spinner_item, data);
    		this.setAdapter(spinnerAdapter);
    		isDataLoad = true;
    	} else {
    		spinnerAdapter = new DropDownAdapter(this.context, android.R.layout.simple_spinner_item, data);
    		this.setAdapter(spinnerAdapter);
    	}
	}

	public boolean addData(GnValue gnValue) {
    	return super.addData(gnValue);
    }
    
    public boolean setData(GnValue gnValue) {
    	return super.setData(gnValue);
    }
    
    /**
     * Builds a comma-joined DtText from the checked items in list order. For an ENUM-typed widget
     * each value is cast to DtEnum and its current localized value is used; otherwise the value's
     * string form is used. Example: items A, B, C with A and C checked build "A,C,", and the
     * trailing comma is cut to give "A,C". With nothing checked the result is an empty DtText;
     * only a null list yields null. A missing gn:dataType is logged and then handled as non-ENUM.
     */
    public GnValue getData() {
        String type = TagUtils.getAttribute("gn:dataType", this.getTag());
        GnValue retVal = null;
        String retval = "";
        if (type == null){
            Logger.log(Logger.LogCategory.GNVALUE,TAG,  "Exception! Missing declaration of gn:dataType on widget.(id: "+ TagUtils.getAttribute("android:id", this.getTag())+")");
        }
        
        if (type != null && type.equals(DataType.ENUM.getValue())) {
            List<DropdownData> dataList = this.getDropdownData();
            if (dataList != null) {
				for (DropdownData dd : dataList) {
					if (dd.isChecked()) {
						retval += ((DtEnum)dd.getValue()).getCurrentLocalizedValue() + ",";
					}
				}
				if (retval.length() > 0) {
					retval = retval.substring(0,retval.length()-1);
				}
                retVal = new DtText(retval);
            }
        } 
        else {
        	List<DropdownData> dataList = this.getDropdownData();
			if (dataList != null) {
				for (DropdownData dd : dataList) {
					if (dd.isChecked()) {
						retval += dd.getValue() + ",";
					}
				}
				if (retval.length() > 0) {
					retval = retval.substring(0,retval.length()-1);
				}
				retVal = new DtText(retval);
			}

        }
        Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: "+TagUtils.getAttribute("android:id",this.getTag())+", " +
                "type: " + (retVal == null ? "NULL" : retVal.getDataType()) + "): "+retVal);
        return retVal;
    }

    /**
     * Reports ASSIGNMENT only when the tag declares it; every other declared type, ENUM included,
     * reports TEXT, which matches the DtText that getData builds.
     */
    @Override
    public DataType getDataType() {
        String type = TagUtils.getAttribute("gn:dataType", this.getTag());
        if (type != null && type.equals(DataType.ASSIGNMENT.getValue())) {
            return DataType.ASSIGNMENT;
        }
        return DataType.TEXT;
    }

	/**
	 * Counts checked items on the widget's list, and a null list counts as 0. Both adapter views
	 * use this count for the summary text.
	 */
	public int getSelectedCount() {
		int pom = 0;
		if (data != null) {
			for (DropdownData dd : data) {
				if (dd.isChecked()) {
					pom++;
				}
			}
		}
		return pom;
	}

	@Override
	public void onDetachedFromWindow() {
	      super.onDetachedFromWindow();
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
	 * Adapter over the same list the widget holds, so checking a row changes the widget's data
	 * directly. getView draws the closed spinner as a summary, and getDropDownView draws one
	 * checkbox row per item.
	 */
	class DropDownAdapter extends ArrayAdapter<DropdownData> implements IDropDownAdapter {
		private List<DropdownData> data;
		private Context context;

		public DropDownAdapter(Context context, int resource, List<DropdownData> data) {
			super(context, resource, data);
			this.context = context;
			this.data = data;
		}

		/**
		 * A null list gives 0 rows, which lets setDropdownData build an adapter for null data.
		 */
		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
		}

		@Override
		public DropdownData getItem(int position) {
			return data.get(position);
		}

		@Override
		public List<DropdownData> getData() {
			return data;
		}

		/**
		 * The closed spinner shows no item text. For a valid position it shows the zero-item
		 * string when nothing is checked, else the selected-item string followed by the count;
		 * three checked items give that string plus "3". Text color and size are applied only when
		 * they are non-zero.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(android.R.layout.simple_spinner_item, parent, false);
			}
			if (data != null) {
				if (position < data.size()) {
					if( textColor!=0){
						((TextView)convertView).setTextColor(textColor);
					}
					if(textSize!=0) {
						((TextView) convertView).setTextSize(textSize);
					}

					((TextView)convertView).setText(Html.fromHtml(((getSelectedCount() == 0) ? ResourceManager.getInstance().getString(
							zeroItemResourceId) : ResourceManager.getInstance().getString(
							selectedItemResourceId) + getSelectedCount())));
				}
			}
			return convertView;
		}

		@SuppressLint("NewApi")
		@Override
		public View getDropDownView(final int position, View convertView, ViewGroup parent) {
			// A recycled view whose check mark or checkbox drawable was removed for row 0 is
			// inflated afresh. Otherwise another row would reuse a view with no check mark.
			if (convertView == null || (convertView instanceof CheckedTextView && ((CheckedTextView) convertView).getCheckMarkDrawable() == null)
					|| (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildAt(0) instanceof AppCompatCheckBox
					&& CompoundButtonCompat.getButtonDrawable((AppCompatCheckBox) ((LinearLayout) convertView).getChildAt(0)) == null)) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.drop_down_selection_row, null);
			}
			CheckBox cb = (CheckBox)convertView.findViewById(R.id.checkbox);
			// The listener captures this row's position. It is attached before setChecked below,
			// so binding also fires it; the equality guard turns that into a no-op, and only a
			// real toggle updates the item, resets the text color and refreshes the summary.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (getItem(position).isChecked() != isChecked) {
						textColor = originalColor;
						getItem(position).setChecked(isChecked);
						notifyDataSetChanged();
					}
				}
			});

			String stringValue = "";
			if (data.get(position).getValue() instanceof DtText) {
				stringValue = ((DtText)data.get(position).getValue()).getText();
			}
			// Rows whose value is null, an empty string or the zero-item text get a hidden
			// checkbox and are not clickable, so the placeholder row cannot be selected.
			if ((data.get(position).getValue() == null) || (data.get(position).getValue().equals("")) || (stringValue != null && stringValue.equals(ResourceManager.getInstance().getString(zeroItemResourceId)))) {
				cb.setVisibility(View.INVISIBLE);
				convertView.setClickable(false);
			} else {
				cb.setVisibility(View.VISIBLE);
				cb.setChecked(data.get(position).isChecked());
				convertView.setClickable(true);
			}

			// Real values show as text: a DtEnum shows its entry for the app's locale code,
			// anything else its string form rendered as HTML. A value equal to the zero-item
			// string falls to the else branch and shows the live summary instead.
			if ((data.get(position).getValue() != null) && (!data.get(position).getValue().equals(""))) {
				if (data.get(position).getValue().toString() != null && !data.get(position).getValue().equals("") && !data.get(position).getValue().equals(ResourceManager.getInstance().getString(zeroItemResourceId))) {
					if (data.get(position).getValue() instanceof DtEnum) {
						DtEnum en = (DtEnum)data.get(position).getValue();
						((TextView)convertView.findViewById(R.id.textValue)).setText(en.getEnumList().get(
                                ObrolioLauncherApplication.getLocaleCode()));
					} else{
						((TextView)convertView.findViewById(R.id.textValue)).setText(Html.fromHtml(data.get(position).getValue().toString()));
					}
				}
				else{
					((TextView)convertView.findViewById(R.id.textValue)).setText(Html.fromHtml(((getSelectedCount() == 0) ? ResourceManager.getInstance().getString(zeroItemResourceId) : (ResourceManager.getInstance().getString(selectedItemResourceId) + getSelectedCount()))));

					// the first row shows the selection summary without a check mark
					if(convertView instanceof CheckedTextView && position==0 ){
						((CheckedTextView)convertView.findViewById(R.id.textValue)).setCheckMarkDrawable(null);

					}else{
						// In the LinearLayout row form the checkbox drawable itself is cleared;
						// the inflation check at the top of this method then discards such a view
						// when it comes back for reuse.
						if(position==0 && ((LinearLayout)convertView).getChildCount()>0 && ((LinearLayout)convertView).getChildAt(0) instanceof AppCompatCheckBox) {
							((AppCompatCheckBox) ((LinearLayout) convertView).getChildAt(0)).setButtonDrawable(null);
						}

					}



				}
				return convertView;
			}
			else
				((TextView)convertView.findViewById(R.id.textValue)).setText(Html.fromHtml(((getSelectedCount() == 0) ? ResourceManager.getInstance().getString(zeroItemResourceId) : (ResourceManager.getInstance().getString(selectedItemResourceId) + getSelectedCount()))));

			// Reached only for a null or empty-string value, which also shows the summary; row 0
			// loses its check mark the same way as above.
			if(convertView instanceof CheckedTextView && position==0 ){
				((CheckedTextView)convertView.findViewById(R.id.textValue)).setCheckMarkDrawable(null);

			}else{
				if(position==0 && ((LinearLayout)convertView).getChildCount()>0 && ((LinearLayout)convertView).getChildAt(0) instanceof AppCompatCheckBox) {
					((AppCompatCheckBox) ((LinearLayout) convertView).getChildAt(0)).setButtonDrawable(null);
				}

			}
			return convertView;
		}
	}

	/**
	 * setEmptyDropdownHeight runs first, then every item is unchecked and the adapter is
	 * refreshed, so the summary falls back to the zero-item text.
	 */
	public void clearDataSelection(){
		setEmptyDropdownHeight();
		if(data!=null){
			for (DropdownData dd: data) {
				dd.setChecked(false);
			}
		}

		if(spinnerAdapter!=null) {
			spinnerAdapter.notifyDataSetChanged();
		}
	}



}
