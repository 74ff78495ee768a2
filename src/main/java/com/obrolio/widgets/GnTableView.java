package com.obrolio.widgets;

import android.content.Context;

/**
 * The table view tag: one inflated row XML per row of its DtRows (see ExpandedListAdapter), with
 * the key-column form of getData.
 */
public class GnTableView extends ExpandedListAdapter {

	public GnTableView(Context context) {
		super(context);
	}

	public GnTableView(Context context, int inflateFlag) {
		super(context);
	}

	/** Removes every row and the data (LayoutUtils.cleanWidgets). */
	public void clearData() {
		setData(null);
	}
}
