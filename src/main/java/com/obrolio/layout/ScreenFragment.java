/*
 * Displays a rootView supplied from outside rather than inflating one, and detaches that view from
 * its parent when the fragment's view is destroyed, so the view can be attached again. The static
 * cache is shared by all instances and is emptied with clearViewCache.
 */
package com.obrolio.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

public class ScreenFragment extends Fragment {
	
	private static HashMap viewCache = new HashMap();
	View rootView;
	int index = 0;
	
	@SuppressWarnings("unchecked")
	public static void clearViewCache() {
		viewCache.clear();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // If rootView was never set, the fragment has no view.
        return rootView;       
    }
     
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Detaching lets the same rootView be attached again later. Only this rootView is
        // removed from that parent.
        if (rootView != null) {
        	ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
    }
}
