/*
 * Radio button whose look can come from a pair of checked and unchecked drawables, which the
 * gn:backgroundChecked and gn:backgroundUnchecked attributes supply through invokeObrolioMethod.
 * In normal mode the pair becomes a state-list button drawable. In image-only mode the stock
 * button is hidden and onDraw paints the drawable for the current state. setupWidget must run
 * after the drawables and the image-only flag are set, because it reads them. It also finds the
 * enclosing RadioGroup and wires click and check listeners that keep exactly one button checked
 * across every RadioButton nested anywhere under that group.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.action.ActionHandler;
import app.action.WidgetListeners;
import app.model.ActionSet;
import app.diagnostics.TagUtils;
import app.resources.ResourceManager;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.Map;

public class GnRadioButton extends AppCompatRadioButton implements GnWidgetLifeCycle {
	/**
	 * Built once by refreshBackground when both drawables are known; later setter calls change the
	 * fields but not the states already added here.
	 */
	StateListDrawable stateDrawable;
	private LayoutActivity context;
	/**
	 * Snapshot of every RadioButton under the enclosing group, this one included, taken on the
	 * first setupWidget call.
	 */
	ArrayList<RadioButton> alButtons;
	RadioGroup rGroup = null;
	Boolean isImageMode = false;
	/**
	 * The drawable onDraw paints in image-only mode; the listeners swap it between
	 * backgroundChecked and backgroundUnchecked.
	 */
	Drawable activeDrawable = null;
	private Drawable backgroundUnchecked;
	private Drawable backgroundChecked;
	private int orientation;
	ActionHandler glEvHandler;

	public GnRadioButton(Context context, int orientation) {
		super(context);
		this.context = (LayoutActivity) context;
		this.orientation = orientation;
		createView();
	}

	public GnRadioButton(Context context, AttributeSet set) {
		super(context, set);
		this.context = (LayoutActivity) context;
		createView();
	}

	@Override
	public void setGlobalEventHandlerReference(ActionHandler globalEventHandler){
		glEvHandler=globalEventHandler;
	}

	private void createView() {
	}
	
	@Override
	public void backLoad() {
	}

	private ArrayList<RadioButton> getRadioButtons(ViewGroup viewGroup) {	     
		ArrayList<RadioButton> viewlList = new ArrayList<RadioButton>();
		for (int i = 0; i < viewGroup.getChildCount(); i++) { 		        
			View view = viewGroup.getChildAt(i); 		        
			// A ViewGroup child is only searched, never added itself, so the result holds just
			// leaf RadioButtons in depth-first order.
			if (view instanceof ViewGroup) {
				// collect the radio buttons of nested layouts as well
				viewlList.addAll(getRadioButtons((ViewGroup) view));
			} else { 		            
				if (view instanceof RadioButton) { 		            	
					viewlList.add((RadioButton) view);
				} 		            
			} 		        
		} 		        
		return viewlList; 		    
	} 

	public void setImageOnlyMode(boolean isImageMode) {
		this.isImageMode = isImageMode;
	}	

	public void setbackgroundChecked(Drawable bgChecked) {
		// A null argument keeps the earlier drawable, but the refresh still runs.
		if (bgChecked != null ) {
			this.backgroundChecked = bgChecked;
		}
		refreshBackground();
	}

	public void setbackgroundUnchecked(Drawable bgUnchecked) {
		if (bgUnchecked != null ) {
			this.backgroundUnchecked = bgUnchecked;
		}
		refreshBackground();
	}

	private void refreshBackground() {
		if (this.backgroundChecked != null && this.backgroundUnchecked != null) {
			// Clears the tint so the custom drawables show in their own colours rather than
			// tinted.
			setButtonTintList(null);
			if (stateDrawable == null) {
			stateDrawable = new StateListDrawable();
			stateDrawable.addState(new int[] { android.R.attr.state_checked },
					backgroundChecked);
			// The negated attribute matches whenever the view is not checked, so the two entries
			// cover every state.
			stateDrawable.addState(new int[] { -android.R.attr.state_checked },
					backgroundUnchecked);
			setButtonDrawable(stateDrawable);
			}
		} 
	}   

	public RadioGroup getRadioGroup(RadioButton radioButton){
		ViewGroup viewGroup = null;
		if (radioButton.getParent() != null) {
			viewGroup = (ViewGroup) (radioButton.getParent());
			if (viewGroup instanceof RadioGroup) {
				return ((RadioGroup) (viewGroup));
			} else {
				// Walks up one ancestor per pass and returns the first RadioGroup found. For
				// example, button → LinearLayout → RadioGroup returns that group on the second
				// check. The walk gives null when it reaches a parent that is not a ViewGroup, or
				// when the top has no parent.
				while (viewGroup.getParent() != null) {
					if (viewGroup.getParent() instanceof RadioGroup) {
						return ((RadioGroup) (viewGroup.getParent()));
					} else if(viewGroup.getParent() instanceof ViewGroup){
						;
					} else {
						return null;	                    	
					}                 
					viewGroup =  (ViewGroup) viewGroup.getParent();
				}
			}
		}

		return null;
	} 

	/**
	 *  Return value:
	 *  true: If this attribute was applied successfully
	 *  false: Unknown attribute
	 */
	@Override
	public boolean invokeObrolioMethod(String appId, View widget, String atr_name, String atr_value_id, LayoutXmlInflater inflater) {

		GnDrawable gnDrawable;
		switch( atr_name ) {
			case "gn:backgroundUnchecked":
				gnDrawable = ResourceManager.getInstance().getDrawable(new ObrolioApp(appId),atr_value_id);
				// A nine-patch version is preferred when one exists; newDrawable gives this button
				// its own instance, so setState and setBounds here do not change other users of
				// the same resource.
				this.setbackgroundUnchecked(
						gnDrawable.getNinePatchDrawable() == null ?
								gnDrawable.getDrawable().getConstantState().newDrawable() :
								(NinePatchDrawable) gnDrawable.getNinePatchDrawable().getConstantState().newDrawable());
				break;

			case "gn:backgroundChecked":
				gnDrawable = ResourceManager.getInstance().getDrawable(new ObrolioApp(appId),atr_value_id);
				this.setbackgroundChecked(
						gnDrawable.getNinePatchDrawable() == null ?
								gnDrawable.getDrawable().getConstantState().newDrawable() :
								(NinePatchDrawable) gnDrawable.getNinePatchDrawable().getConstantState().newDrawable());

				break;


			default:
				return false;
		}
		return true;
	}	


	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (activeDrawable != null && isImageMode) {
			// Copies the view's pressed, checked and other states into the drawable so a
			// state-aware drawable shows the matching image.
			activeDrawable.setState(getDrawableState());

			// Keeps only the vertical bits; for example, Gravity.CENTER reduces to CENTER_VERTICAL
			// here.
			final int vGravity = getGravity()&Gravity.VERTICAL_GRAVITY_MASK;

			final int vSpace = getHeight();
			final int hSpace = getWidth();

			final int top;
			final int left;
			final int right;
			final int width;
			final int height;
			final int bottom;

			height = activeDrawable.getIntrinsicHeight();
			width = activeDrawable.getIntrinsicWidth();
			switch (vGravity){
				case Gravity.CENTER_VERTICAL:
					// Example: a view 100 tall with a drawable 40 tall gives top 30 and bottom 70;
					// a 200-wide view with a 24-wide drawable gives left 88 and right 112.
					top=(vSpace-height)/2;
					bottom = top + height;
					break;
				case Gravity.BOTTOM:
					top=vSpace-height;
					bottom = top + height;
					break;
				// A gravity with no vertical part, value 0, lands here and pins the drawable to
				// the top.
				case Gravity.TOP: default:
					top=0;
					bottom = height;
					break;
			}

			// horizontally the drawable is always centered
			left=(hSpace-width)/2;
			right=left+width;

			activeDrawable.setBounds(left, top, right, bottom);
			activeDrawable.draw(canvas);
		}
	}

	@Override
	public void onSetTagComplete(Object tagHandler) {
	}

	@Override
	public void setupWidget() {


		// The group is found among the ancestors, so buttons nested in layouts inside the group
		// bind too.
		if (TagUtils.hasAttribute("gn:act_setRadioCheck", getTag())) {
			// getRadioGroup searches ancestors, so a button inside a nested layout still reaches
			// the group's listener.
			RadioGroup radioGroup = getRadioGroup(this);

			WidgetListeners wListeners = new WidgetListeners(glEvHandler);
			ActionSet actionSet = new ActionSet("gn:act_setRadioCheck", TagUtils.getAttribute("gn:act_setRadioCheck", getTag()));

			radioGroup.setOnCheckedChangeListener(
					wListeners.new RadioGroupListener(actionSet.getName(),actionSet.getActions(), this));
		}

		if (isImageMode) {
			// hide the default button, the state drawable is drawn in onDraw instead
			setButtonDrawable(android.R.color.transparent);
			if (isChecked()) {
				activeDrawable = backgroundChecked;
			} else {
				activeDrawable = backgroundUnchecked;
			}
			this.setMinHeight(activeDrawable.getIntrinsicHeight());
		} else {
			refreshBackground();
		}  
		// The group and button list are looked up only once; buttons added to the group later are
		// not in alButtons.
		if(rGroup == null && alButtons == null) {
			rGroup = getRadioGroup(this);
			alButtons = getRadioButtons(rGroup);
		}
		// A plain RadioGroup unchecks only its direct children, so this loop unchecks every other
		// collected button, nested ones too, and updates the clicked button's own look.
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				for( RadioButton button:alButtons) {
					if(button == v) {
						if (isImageMode) {
							activeDrawable = getBackgroundChecked(GnRadioButton.this);
							invalidate();
						} else {
							refreshButtonBackground(GnRadioButton.this);
						}
					} else {
						button.setChecked(false);
					}
				}	 			
			}
		});

		setOnCheckedChangeListener(new OnCheckedChangeListener() {	

			// Only the transition to unchecked is handled here, because the clicked button sets
			// its checked look in onClick.
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (!checked) {
					if (isImageMode) {
						activeDrawable = getBackgroundUnchecked(GnRadioButton.this);
						invalidate();
					} else {
						refreshButtonBackground(GnRadioButton.this);
					}
				}
			}
		});
	}

	/**
	 * Static accessors let the anonymous listeners reach the private drawables and refresh method
	 * of the button they belong to.
	 */
	static Drawable getBackgroundUnchecked(GnRadioButton radio) {
		return radio.backgroundUnchecked;
	}

	static Drawable getBackgroundChecked(GnRadioButton radio) {
		return radio.backgroundChecked;
	}

	static void refreshButtonBackground(GnRadioButton radio){
		radio.refreshBackground();
	}

	public void sets_radioGroupValue(SpannableStringBuilder arg_given_s) {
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
	public void toggle() {
		((GnRadioGroup)getRadioGroup(this)).isEventTrigger = true;
		super.toggle();
	}

	@Override
	public void onAllMethodsInvoked(View widget) {

	}
}
