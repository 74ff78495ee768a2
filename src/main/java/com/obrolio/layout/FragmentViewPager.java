/*
 * Shows one screen at a time by swapping its single child for a registered root view chosen by
 * index. setCurrentItem maps the index through rootIds to an id, fetches that view from
 * ViewRegistry, records the screen id and value, and pushes the outgoing index onto
 * LayoutActivity's screen stack unless the activity is navigating back or the caller asks to skip.
 * The previous screen id is set from outside and turned into a value on the next switch. rootIds
 * must hold an entry for the index before any switch.
 */
package com.obrolio.layout;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.diagnostics.TagUtils;
import app.resources.ResourceUtils;
import logging.Logger;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;

public class FragmentViewPager extends FrameLayout {
	
	private static String TAG = FragmentViewPager.class.getName();
	
	String currentScreenVariableId = null;
	String lastScreenVariableId = null;
	
	ArrayList<Integer> rootIds = new ArrayList<Integer>();
	
	int currentItem = 0;
	
	String currentScreenId = null;
	String previousScreenId = null;
	Context context;
	
	DtText currentScreenValue = new DtText();
	DtText previousScreenValue = new DtText();
	
	public FragmentViewPager(Context context) {
		super(context);
		this.context = context;
	}
	
	public int getCurrentItem() {
		return currentItem;
	}
	
	public String getCurrentScreenId() {
		return currentScreenId;
	}
	
	public GnValue getCurrentScreenValue() {
		return currentScreenValue;
	}
	
	public View getCurrentView() {
		// Each switch removes all children and then adds one view, so index 0 is the shown screen;
		// before the first switch this returns null.
		return this.getChildAt(0);
	}
	
	public String getPreviousScreenId() {
		return previousScreenId;
	}
	
	public GnValue getPreviousScreenValue() {
		return previousScreenValue;
	}
	
	public void setCurrentItem(int item) {
		setCurrentItem(item, false);
	}

	public void setPreviousScreenId(String toScreenId) {
		previousScreenId= toScreenId;
	}
	
	public void setRootIds(ArrayList<Integer> rootIds) {
		this.rootIds = rootIds;
	}
	
	public void setCurrentItem(int item, boolean skipAddToStack) {
		try {
			Logger.log(Logger.LogCategory.INFO, TAG, "Switching to view: setCurrentItem(): newItem=" + item + ", currentItem=" + getCurrentItem());
			
			if (previousScreenId != null) {
				// Every occurrence of ResourceUtils.ID_PREFIX is stripped to form the value; a
				// null previous id leaves the earlier value in place.
				previousScreenValue = new DtText(previousScreenId.replace(ResourceUtils.ID_PREFIX, ""));
			}
			
			if (item != getCurrentItem()) {
				if (LayoutActivity.instance != null && !LayoutActivity.instance.navigatingBack && LayoutActivity.instance.screenStack != null) {
					// The outgoing index is pushed only if the stack is empty or its top differs,
					// so leaving the same screen twice in a row doesn't stack it twice.
					if (LayoutActivity.instance.screenStack.size() == 0 || (LayoutActivity.instance.screenStack.size() > 0 && LayoutActivity.instance.screenStack.peek() != getCurrentItem())) {
						if (!skipAddToStack) {
							LayoutActivity.instance.screenStack.push(getCurrentItem());
							Logger.log(Logger.LogCategory.INFO, TAG, "Switching to view: pagerStack after ADD: " + LayoutActivity.instance.screenStack);
						} 
					}
				}
				currentItem = item;
			}
			
			// This also runs when the index is unchanged, so calling with the current index
			// detaches and reattaches the same registered view.
			removeAllViews();
			
			int rootId = rootIds.get(getCurrentItem());
			View view = ViewRegistry.getView(rootId);
			currentScreenValue = new DtText(LayoutActivity.instance.previousScreenIds.get(rootIds.get(getCurrentItem())).toString().replace(ResourceUtils.ID_PREFIX, ""));
			Logger.log(Logger.LogCategory.INFO, TAG, "Switching to view: " + getCurrentItem() + " - " + TagUtils.getTagValue("android:id", view.getTag()));
			currentScreenId = TagUtils.getTagValue("android:id", view.getTag());
			Logger.log(Logger.LogCategory.INFO, TAG, "Switching to view: "+ getCurrentItem() + " - " + currentScreenId);
			addView(view);
			
		} catch (Exception e) {
			// A failure here, such as an index past rootIds or a missing view, is only printed,
			// and fields already updated stay changed: currentItem may point to the new index with
			// no view attached.
			e.printStackTrace();
		}
	}
}
