/*
 * RadioGroup that exchanges its selection as a TEXT value: setData checks the direct GnRadioButton
 * child whose trimmed text matches, case-insensitively, and getData returns the checked button's
 * text. Enabling and disabling are passed on to each direct child. setupWidget parses validation
 * definitions from the view's tag and keeps them for the validation interface.
 * GnRadioButton.toggle and the matching code both set isEventTrigger before a button is checked.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.action.ActionHandler;
import app.columns.ColumnDefinitions;
import app.diagnostics.DialogHelper;
import app.diagnostics.NumberUtils;
import app.diagnostics.TagUtils;
import logging.Logger;
import app.resources.ResourceManager;
import app.validation.ValidationRunner;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GnRadioGroup extends RadioGroup implements GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges, GnWidgetValidation {
	private static String TAG = "com.obrolio.widgets.GnRadioGroup";
	/**
	 * Public so GnRadioButton can set it just before a change to the checked button.
	 */
	public boolean isEventTrigger = false;
	/**
	 * Stays null until setupWidget parses the tag.
	 */
	List<ValidationDefinition> validationDefinitions = null;
	private String stringId;
	private LayoutActivity context;
	public int orientation;
	Map layoutConfigurationMap;

	public GnRadioGroup(Context context, int orientation) {
		super(context);
		this.context = (LayoutActivity) context;
		this.orientation = orientation;
		createView();

	}

	public GnRadioGroup(Context context, AttributeSet set) {
		super(context, set);
		this.context = (LayoutActivity) context;
		createView();
	}

	private void createView() {
	}

	@Override
	public void backLoad() {
	}

	@Override
	public boolean setData(GnValue value) {
		if (value == null) {
			Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getAttribute("android:id", getTag()) + ", type: NULL): NULL");
		} else {
			Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getAttribute("android:id", getTag()) + ", type: " + value.getDataType() + "): " + value);
		}
		// The match result is not passed back; this method returns false in every case.
		isRadioButtonMatchingValueSetChecked(value);
		return false;
	}

	private boolean isRadioButtonMatchingValueSetChecked(GnValue value) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View currentView = getChildAt(i);
			if (currentView instanceof GnRadioButton) {
				GnRadioButton button = (GnRadioButton) currentView;
				// Checked only once a GnRadioButton child is reached, so a null value ends the
				// search with false.
				if(value == null) {
					return false;
				}
				switch (value.getDataType()) {
					case TEXT:
						// Both sides are trimmed and upper-cased: a button labelled "Yes " matches
						// the value "yes", since both become "YES". The first matching child wins.
						if (button.getText().toString().trim().toUpperCase().equals(value.getValue(DtText.class).getText().trim().toUpperCase())) {
							isEventTrigger = true;
							button.setChecked(true);
							return true;
						}
						break;

				}

			}
		}
		return false;
	}

	@Override
	public boolean addData(GnValue value) {
		return false;
	}

	public boolean isCheckedRadioButton() {
		int checkedRadioButtonId = this.getCheckedRadioButtonId();
		// With nothing checked the id is -1, which findViewById treats as no id, giving null and
		// so false.
		return findViewById(checkedRadioButtonId) != null;
	}

	public View getCheckedRadioButton() {
		int checkedRadioButtonId = this.getCheckedRadioButtonId();
		return findViewById(checkedRadioButtonId);
	}

	@Override
	public GnValue getData() {
		GnValue value = null;
		int selectedId = this.getCheckedRadioButtonId();
		String dataTypeString = TagUtils.getAttribute("gn:dataType", getTag());
		// An unknown gn:dataType only raises a warning dialog; the method still goes on and, with
		// no matching type, returns null.
		if (!ColumnDefinitions.definitions.containsKey(dataTypeString)) {
			DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxShandlerErrorInvalidAtt") + "gn:dataType" + "\n\n For widget: \n" + getTag().toString());

		}
		DataType dataType = DataType.getDataTypeByValue(dataTypeString);
		if (dataType != null) switch (dataType) {
			case TEXT:
				// A negative id means no button is checked, which yields empty text rather than
				// null.
				if (selectedId >= 0) {
					TextView radioBtn = (GnRadioButton) findViewById(selectedId);
					value = new DtText(radioBtn.getText().toString());
				} else {
					value = new DtText("");
				}
				break;
			default:
				break;
		}
		Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getAttribute("android:id", getTag()) + ", type: " + (value == null ? "NULL" : value.getDataType()) + "): " + (value == null ? "NULL" : value.toString()));
		return value;
	}

	public void setWeight(Integer newWieght) {
		// The Integer is turned into a string to pass the decimal check, then parsed back; for
		// example, 3 becomes the weight sum 3.0.
		if (NumberUtils.isDecimal(newWieght + "")) {
			setWeightSum(Float.parseFloat(newWieght + ""));
		}
	}

	@Override
	public DataType getDataType() {
		// Fixed at TEXT, the only type that getData and setData handle.
		return DataType.TEXT;
	}

	@Override
	public void disableWidget() {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View currentView = getChildAt(i);
			// Only direct children are passed on; ViewUtils decides how each one is disabled.
			ViewUtils.Companion.disableWidget(currentView);

		}
	}

	@Override
	public void enableWidget() {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View currentView = getChildAt(i);
			ViewUtils.Companion.enableWidget(currentView);
		}
	}

	@Override
	public void setupWidget() {
		// The definitions come from the whole tag text; the cast assumes parseDefinitions returns
		// an ArrayList.
		ArrayList<ValidationDefinition> validationDefs = (ArrayList<ValidationDefinition>) ValidationRunner.parseDefinitions(getTag().toString());
		this.setValidationDefinitions(validationDefs);

	}

	@Override
	public void setGlobalEventHandlerReference(
			ActionHandler globalEventHandler) {
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public void removeWidget() {
	}


	@Override
	public boolean invokeObrolioMethod(String appId, View view, String attributeName, String resourceName, LayoutXmlInflater inflater) {
		return false;
	}

	@Override
	public void onSetTagComplete(Object tagHandler) {

	}

	@Override
	public void onAllMethodsInvoked(View widget) {

	}

	@NotNull
	@Override
	public View getValidatedView() {
		// Validation is run against the group itself, not against a single button.
		return this;
	}

	@Override
	public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> validations) {
		validationDefinitions = validations;
	}

	@NotNull
	@Override
	public List<ValidationDefinition> getValidationDefinitions() {
		return validationDefinitions;
	}

}
