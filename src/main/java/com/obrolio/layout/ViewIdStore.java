/*
 * Keeps a static two-level map from screen id to a map of resource id to View, shared by the whole
 * process. putView creates a screen's map on first use through ensureScreen. findView adds the
 * "@+id/" prefix when it is missing, while putView stores keys as given, so views must be stored
 * under prefixed keys to be found. Each method catches and prints its own exceptions; an unknown
 * screen makes the lookups return null.
 */
package com.obrolio.layout;

import android.view.View;

import java.util.HashMap;

public abstract class ViewIdStore {

	public static String screenName;
	private static HashMap viewsByScreen = new HashMap();
	
	public static void reset() {
		try{
			viewsByScreen.clear();
		}catch (Exception ex){ex.printStackTrace();}
	}
	
	/**
	 * Empties the screen's map but keeps its key, so getScreenViews then returns an empty map, not
	 * null.
	 */
	public static void clearScreen(String screenId) {
		try{
			((HashMap)viewsByScreen.get(screenId)).clear();
		}catch (Exception ex){ex.printStackTrace();}
	}
	
	public static HashMap getScreenViews(String screenId) {
		
		try{
			if (viewsByScreen.containsKey(screenId)) 
				return (HashMap)viewsByScreen.get(screenId); 
		}catch (Exception ex){ex.printStackTrace();}
		return null;
	}
	
	public static View findView(String screenId, String view) {
		
		try{
			if (!view.startsWith("@+id/")) {
				view = "@+id/" + view;
			}
			return (View)((HashMap)viewsByScreen.get(screenId)).get(view);
		}catch (Exception ex){ex.printStackTrace();}
		return null;
	
	}
		
	public static void ensureScreen(String screenId) {
		try{
			if (!viewsByScreen.containsKey(screenId)) {
				viewsByScreen.put(screenId, new HashMap());
			}
		}catch (Exception ex){ex.printStackTrace();}
	}
	
	public static void putView(String screenId, String resourceId, View view) {
		
		try{
			ensureScreen(screenId);
			((HashMap)viewsByScreen.get(screenId)).put(resourceId, view);
		}catch (Exception ex){ex.printStackTrace();}
	}
}
