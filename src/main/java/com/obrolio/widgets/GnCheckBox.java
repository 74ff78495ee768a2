/*
 * A checkbox whose value is a status, read and written as DtStatus, that can show separate
 * drawables for the checked and unchecked states. invokeObrolioMethod receives "gn:" attributes
 * and stores the drawables and the stretch flag. The drawable setters, the check-change listener
 * and setupWidget all call refreshBackground, which applies whichever display mode is chosen.
 * setData and getData convert between GnValue and the checked state and log each transfer.
 * setupWidget also installs a touch listener that blocks all touches when the tag's gn:enabled
 * attribute is "false".
 */
package com.obrolio.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import logging.Logger;

import app.resources.ResourceManager;

import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.InstanceUtils;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.Map;

import app.diagnostics.TagUtils;

import app.action.ActionHandler;

/**
 * Extended implementation of CheckBox
 */
public class GnCheckBox extends AppCompatCheckBox implements GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges {

	/**
	 * Log tag passed to Logger by getData and setData.
	 */
	private static String TAG = "com.obrolio.widgets.GnCheckBox";

	/**
	 * Cleared on each ACTION_UP by the touch listener from setupWidget; in this class only the
	 * public setter can set it to true.
	 */
	boolean disableItemCheckEventState;
	/**
	 * Chooses the branch in refreshBackground and is set only from gn:stretchBackground.
	 */
	private boolean stretchBackground = false;

	private Drawable backgroundChecked;
	private Drawable backgroundUnchecked;

	/**
	 * Built lazily the first time both drawables are present; once it exists, later refreshes do
	 * not rebuild it.
	 */
	StateListDrawable stateDrawable;
	private Context context;
	private int orientation;
	/**
	 * Holds the result of layoutConfiguration(), which is null in this class.
	 */
	Map layoutConfigurationMap;

	/**
	 * Both constructors end in createView, so every instance gets the check-change listener.
	 */
	public GnCheckBox(Context context, int orientation) {
		super(context);
		this.context = context;
		this.orientation = orientation;
		createView(); // Custom initialization method
	}

	public GnCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs); // Calls the super constructor first
		this.context = context; // Then assigns the passed context
		createView(); // Custom initialization after setting context
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	/**
	 * ColorStateList uses the first spec that matches, so a checked and pressed view matches row
	 * one and gets fromColor. Because the pressed rows use the same colours as the plain rows,
	 * only the checked state changes the colour.
	 */
	private ColorStateList createCheckedColorStateListComplex(int fromColor, int toColor) {

		int[][] states = new int[][]{new int[]
				{  // checked pressed
						android.R.attr.state_checked, android.R.attr.state_pressed}, new int[]
				{   // unchecked and pressed                             ( note the -(minus) )
						-android.R.attr.state_checked, android.R.attr.state_pressed}, new int[]
				{    // checked
						android.R.attr.state_checked}, new int[]
				{     // unchecked
						-android.R.attr.state_checked}};

		int[] colors = new int[]{
				fromColor, toColor,  // checked pressed, unchecked and pressed
				fromColor, toColor}; // checked, unchecked
		ColorStateList colorState = new ColorStateList(states, colors);

		return colorState;
	}

	@Override
	public void onAllMethodsInvoked(View view) {
	}

	@Override
	public void onSetTagComplete(Object object) {

	}

	@Override
	public void backLoad() {

	}

	/**
	 * Registers the listener that keeps the background in step with the checked state after every
	 * toggle.
	 */
	private void createView() {
		layoutConfigurationMap = layoutConfiguration();

		this.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

				GnCheckBox.refreshBackgroundOf(GnCheckBox.this);
				GnCheckBox.this.setChecked(isChecked);

			}
		});
	}

	static void refreshBackgroundOf(GnCheckBox checkBox) {
		checkBox.refreshBackground();
	}

	/**
	 * Does nothing until both drawables are set. Stretch mode removes the button drawable and tint
	 * and swaps the whole-view background, so it must run again on every toggle. Otherwise the
	 * StateListDrawable switches images by itself from state_checked.
	 */
	private void refreshBackground() {

		if (stretchBackground) {
			if ((backgroundChecked != null) && (backgroundUnchecked != null)) {

				setButtonTintList(null);
				setButtonDrawable(null);
				setBackground((this.isChecked()) ? backgroundChecked : backgroundUnchecked);
			}
		} else {
			if ((backgroundChecked != null) && (backgroundUnchecked != null)) {

				setButtonTintList(null);

				if (stateDrawable == null) {
					stateDrawable = new StateListDrawable();
					stateDrawable.addState(new int[]{android.R.attr.state_checked}, backgroundChecked);
					stateDrawable.addState(new int[]{-android.R.attr.state_checked}, backgroundUnchecked);
					setButtonDrawable(stateDrawable);
				}
			}
		}
	}

	private void tintControl() {
		int colorNotChecked = getResources().getColor(android.R.color.holo_red_light);
		int colorChecked = getResources().getColor(android.R.color.holo_green_light);
		ColorStateList SrcColorListSemiTransparent = createCheckedColorStateListComplex(colorChecked, colorNotChecked);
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
	 * Wraps the current checked state in a DtStatus, then logs it with the view id read from the
	 * tag.
	 */
	@Override
	public GnValue getData() {

		GnValue gnvalue = new DtStatus(isChecked());

		Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData()" + " (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: " + gnvalue.getDataType() + "): " + gnvalue);
		return gnvalue;
	}

	@Override
	public DataType getDataType() {
		return DataType.STATUS;
	}

	public boolean isDisableItemCheckEventState() {
		return disableItemCheckEventState;
	}

	/**
	 * Refreshes immediately, so the order in which the two drawables are set does not matter.
	 */
	public void setBackgroundChecked(Drawable backgroundChecked) {
		this.backgroundChecked = backgroundChecked;
		refreshBackground();
	}

	public void setBackgroundUnchecked(Drawable backgroundUnchecked) {
		this.backgroundUnchecked = backgroundUnchecked;
		refreshBackground();
	}

	@Override
	public boolean addData(GnValue gnValue) {
		return false;
	}

	/**
	 * A null value clears the check and returns false; any non-null value returns true, even when
	 * a STATUS value could not be applied.
	 */
	@Override
	public boolean setData(GnValue gnValue) {

		if (gnValue == null) Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData()" + " (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: NULL" + "): NULL");
		else Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData()" + " (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: " + gnValue.getDataType() + "): " + gnValue.toString());

		if (gnValue != null) {
			switch (gnValue.getDataType()) {
				case TEXT:
					DtText gnText = gnValue.getValue(DtText.class);
					// Boolean.valueOf returns true only for "true" in any letter case, so "TRUE"
					// checks the box while "1" or "yes" clears it.
					setChecked(Boolean.valueOf(gnText.getText()));
					break;
				case STATUS:
					// If the value is neither a valid DtStatus nor convertible, the checked state
					// stays as it was.
					if (InstanceUtils.checkIfValueIsValid(gnValue, DtStatus.class)) {
						setChecked(gnValue.getValue(DtStatus.class).getStatus());
					} else if (ValueConverter.canConvert(DataType.STATUS, gnValue)) {
						GnValue convGnValue = ValueConverter.convert(DataType.STATUS, gnValue);
						setChecked(convGnValue.getValue(DtStatus.class).getStatus());
					}
					break;
				default:
					// Any other type is read directly as a Boolean.
					Boolean status = gnValue.getValue(Boolean.class);
					setChecked(status);
					break;
			}
			return true;
		} else {

			setChecked(false);
			return false;
		}
	}

	/**
	 * @return true:  invokeObrolioMethod was successful,
	 * false: invokeObrolioMethod failed.
	 */
	@Override
	public boolean invokeObrolioMethod(String appName,
									  View view, String attributeName, String attributeValue, LayoutXmlInflater layoutInflater) {
		// Returning false tells the caller that the attribute is not handled here.
		switch (attributeName) {
			case "gn:backgroundChecked":
				GnDrawable backgroundChecked = ResourceManager.getInstance().getDrawable(new ObrolioApp(appName), attributeValue);
				// Uses the nine-patch form when the resource has one, otherwise the plain
				// drawable; newDrawable gives this checkbox its own Drawable instance built from
				// the resource's constant state.
				this.setBackgroundChecked(backgroundChecked.getNinePatchDrawable() == null ? backgroundChecked.getDrawable().getConstantState().newDrawable() : (NinePatchDrawable) backgroundChecked.getNinePatchDrawable().getConstantState().newDrawable());
				return true;
			case "gn:backgroundUnchecked":
				GnDrawable backgroundUnchecked = ResourceManager.getInstance().getDrawable(new ObrolioApp(appName), attributeValue);
				this.setBackgroundUnchecked(backgroundUnchecked.getNinePatchDrawable() == null ? backgroundUnchecked.getDrawable().getConstantState().newDrawable() : (NinePatchDrawable) backgroundUnchecked.getNinePatchDrawable().getConstantState().newDrawable());

				return true;
			case "gn:stretchBackground":
				// parseBoolean yields true only for "true" in any letter case; any other text
				// turns stretch mode off.
				stretchBackground = Boolean.parseBoolean(attributeValue);
				return true;
			case "gn:enabled":
				// Read from the tag in setupWidget()
				return true;
		}
		return false;
	}

	public void setDisableItemCheckEventState(boolean disableItemCheckEventState) {
		this.disableItemCheckEventState = disableItemCheckEventState;
	}

	@Override
	public void setupWidget() {
		// Runs again here so that a gn:stretchBackground value read after the drawables still
		// takes effect.
		refreshBackground();

		final String can_click = TagUtils.getAttribute("gn:enabled",this.getTag());
		// The match is case-sensitive, so only the exact text "false" disables touch. Returning
		// true consumes every touch event, so the user cannot toggle the box.
		if ((can_click!=null) && can_click.equals("false")) {
			this.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					return true;
				}
			});
		}
		else {
			this.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Clears the flag when the finger lifts; returning false leaves normal click
					// handling, and so toggling, in place.
					if (event.getActionMasked() == MotionEvent.ACTION_UP) {

						setDisableItemCheckEventState(false);
					}
					return false;
				}
			});
		}
	}

	@Override
	public void removeWidget() {
	}

	@Override
	public void setGlobalEventHandlerReference(ActionHandler evHandler) {
	}

	public void sets_Text(SpannableStringBuilder text) {
		// A null value shows empty text, and toString drops any spans.
		this.setText(text != null ? text.toString() : "");
	}
}
