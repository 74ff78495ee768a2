/*
 * Holds a static registry of screen root views keyed by integer id, plus a separate list of ids
 * flagged as kept. Views arrive in bulk through putAllViews and are looked up by id. clear and
 * removeView strip each view's backgrounds and children before dropping it. removeView also
 * empties that screen's ViewIdStore entries and removes the id from the activity's touchable
 * views. Every stored value must be a ViewGroup, since both removal paths cast to it.
 */
package com.obrolio.layout;

import android.view.View;
import android.view.ViewGroup;

import app.diagnostics.BitmapUtils;
import app.diagnostics.TagUtils;

import com.obrolio.activities.LayoutActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class ViewRegistry {
	
	private static HashMap viewsById = new HashMap();
	private static List attachedIds = new ArrayList();
	
	@SuppressWarnings("unchecked")
	public static void registerId(int id) {
		// Ids already in the list are skipped, so each id appears at most once.
		if (!attachedIds.contains(id)) {
			attachedIds.add(id);
		}
	}
		
	@SuppressWarnings("unchecked")
	public static void putAllViews(HashMap views) {
		viewsById.putAll(views);
	}
	
	@SuppressWarnings("unchecked")
	public static void clear() {
		for (int id : (Set<Integer>)viewsById.keySet()) {
			ViewGroup view = (ViewGroup)viewsById.get(id);
			BitmapUtils.clearBackgrounds(view);
			view.removeAllViews();
		}
		attachedIds.clear();
		viewsById.clear();
	}
	
	
	@SuppressWarnings("unchecked")
	public static View getView(int id) {
		if (viewsById == null) {
			return null;
		}
		return (View) viewsById.get(id);
	}
	
	public static Collection getViews() {
		return viewsById.values();
	}
	
	@SuppressWarnings("unchecked")
	public static boolean hasView(int id) {
		return viewsById.containsKey(id);
	}
	
	@SuppressWarnings("unchecked")
	public static boolean isKept(int id) {
		return attachedIds.contains(id);
	}
	
	@SuppressWarnings("unchecked")
	public static void removeView(int id) {
		if (viewsById.containsKey(id)) {
			ViewGroup view = (ViewGroup)viewsById.get(id);
			String screenId = TagUtils.getTagValue("android:id", view.getTag());
			ViewIdStore.clearScreen(screenId);
			BitmapUtils.clearBackgrounds(view);
			view.removeAllViews();
			viewsById.remove(Integer.valueOf(id));
			LayoutActivity.instance.getTouchableViews().remove(Integer.valueOf(id));
		}
	}
	
}
