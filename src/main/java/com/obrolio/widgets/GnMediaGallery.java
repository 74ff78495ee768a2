/*
 * Shows images as a grid of thumbnails, built from table rows that each hold numberOfColumns
 * equally weighted cells. setData clears the widget, then loads a thumbnail for each media
 * address, either from a file path or from the storage file service, and passes it to addElement.
 * addElement records the path and drawable in two parallel lists and puts an ImageView into the
 * next free cell. A tap opens a larger copy in the activity's overlay container. A long press,
 * when deletion is allowed, removes the image through a linked GnMediaAction after a confirmation
 * dialog. The context must be a LayoutActivity, since display size and the overlay are reached
 * through that cast.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import logging.Logger;

import com.talrovik.ag.storage.api.entity.NamedFilterInputStream;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtVideo;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetOrientationChange;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.diagnostics.BitmapUtils;
import app.diagnostics.DialogHelper;
import app.diagnostics.LayoutUtils;
import app.diagnostics.NumberUtils;
import app.diagnostics.TagUtils;
import app.diagnostics.ViewWarmer;

import app.action.ActionHandler;
import app.action.ExpressionEvaluator;

import app.resources.ResourceManager;

public class GnMediaGallery extends TableLayout
		implements GnWidgetLifeCycle, GnWidgetOrientationChange, GnWidgetDataChanges, GnWidgetUIChanges {

	private static final String TAG = GnMediaGallery.class.getName();

	private int orientation;
	/**
	 * Integer id or view reference of the GnMediaAction that a long-press deletion works on; set
	 * from the gn:mediaActionId attribute.
	 */
	private String gnMediaActionID = null;
	private boolean isAllowPhotoDeletion = false;
	/**
	 * Parallel to storedPaths: index i of both lists describes the same item. addElement appends
	 * to both, and the delete dialog removes the same index from both. onOrientationChange depends
	 * on this pairing. Stays null until the first add.
	 */
	private ArrayList<Drawable> storedDrawables;
	private ArrayList<String> storedPaths;
	// widget properties variables
	int numberOfColumns = 3;
	/**
	 * Integer.MAX_VALUE means no item background, because addImageViewToCell only calls
	 * setBackgroundColor when the value differs; as a result, the colour 0x7FFFFFFF itself cannot
	 * be chosen.
	 */
	int backgroundItemColor = Integer.MAX_VALUE;
	/**
	 * Given in dp and applied as padding on both sides of every cell, so a value of 5 leaves 10dp
	 * between neighbouring images.
	 */
	int itemHorizontalSpacing = 5;
	int itemVerticalSpacing = 5;
	/**
	 * When true, thumbnails are cropped to squares; when false, their height follows the source's
	 * aspect ratio.
	 */
	boolean itemSameSize = true;
	boolean isClearOnNewDataAdd = false;
	String customDeleteImageTitleStringid = null;
	String customDeleteImageContentStringId = null;
	String customDeleteImageYesStringId = null;
	String customDeleteImageNoStringId = null;

	/**
	 * Database entry id of the image most recently loaded from storage; the tap handler uses it to
	 * fetch the full image when decoding the tag as a file fails.
	 */
	String entryId;

	Context context;

	public GnMediaGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public GnMediaGallery(Context context, int orientation2) {
		super(context);
		this.context = context;
		this.orientation = orientation2;
	}

	/**
	 * Places a view into the first empty cell of the last row, filling cells from left to right.
	 * When that row is full, it starts a new row of numberOfColumns cells and puts the view in
	 * cell 0. Rows before the last are never searched again, so a cell emptied in an earlier row
	 * stays empty until the grid is rebuilt. For example, with 3 columns the fourth image starts
	 * row 2.
	 */
	private void addCell(View imageView) {

		// check if any row exists
		if (getChildCount() == 0) {// create a row
			TableRow tr = new TableRow(context);
			for (int i = 0; i < numberOfColumns; i++) {
				LinearLayout ll = new LinearLayout(context);
				ll.setPadding(ViewWarmer.toPixels(itemHorizontalSpacing + "dp", getResources().getDisplayMetrics()),
						ViewWarmer.toPixels(itemVerticalSpacing + "dp", getResources().getDisplayMetrics()),
						ViewWarmer.toPixels(itemHorizontalSpacing + "dp", getResources().getDisplayMetrics()),
						ViewWarmer.toPixels(itemVerticalSpacing + "dp", getResources().getDisplayMetrics()));
				// Width 0 with weight 1 gives every cell an equal share of the row, whatever the
				// image size.
				ll.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
				ll.setGravity(Gravity.CENTER);
				tr.addView(ll, i);
			}
			((LinearLayout) (tr.getChildAt(0))).addView(imageView);
			addView(tr);
		} else {
			// Column count and spacing are read only when cells are built, so they should be set
			// before any image is added.
			TableRow tr = (TableRow) (this.getChildAt(this.getChildCount() - 1)); // get the last row
			for (int i = 0; i < numberOfColumns; i++) {
				LinearLayout ll = (LinearLayout) (tr.getChildAt(i));
				if (ll.getChildCount() == 0) {
					// add element here
					ll.addView(imageView);
					return;
				}
			}
			// if not added yet
			tr = new TableRow(context);
			for (int i = 0; i < numberOfColumns; i++) {
				LinearLayout ll = new LinearLayout(context);
				ll.setPadding(ViewWarmer.toPixels(itemHorizontalSpacing + "dp", getResources().getDisplayMetrics()),
						ViewWarmer.toPixels(itemVerticalSpacing + "dp", getResources().getDisplayMetrics()),
						ViewWarmer.toPixels(itemHorizontalSpacing + "dp", getResources().getDisplayMetrics()),
						ViewWarmer.toPixels(itemVerticalSpacing + "dp", getResources().getDisplayMetrics()));

				ll.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
				ll.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
				ll.setGravity(Gravity.CENTER);
				tr.addView(ll, i);
			}
			((LinearLayout) (tr.getChildAt(0))).addView(imageView, 0);
			addView(tr);
		}

	}

	/**
	 * Tags the thumbnail with its path, which the tap and delete handlers use to find the item
	 * again, then hands it to addCell.
	 */
	private void addImageViewToCell(String path, Drawable b) {
		ImageView imv = new ImageView(context);
		imv.setTag(path);
		imv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		imv.setImageDrawable(b);

		if (backgroundItemColor != Integer.MAX_VALUE)
			imv.setBackgroundColor(backgroundItemColor);

		imv.setAdjustViewBounds(true);
		// Shows the image in the overlay at no more than half the display size in each direction;
		// for example, a 1080x1920 display gives a 540x960 target.
		imv.setOnClickListener(v -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				((Activity) context).getWindow().getDecorView().clearFocus();
			}
			ExpressionEvaluator.hideKeyboard();
			Display display = ((LayoutActivity) context).getWindowManager().getDefaultDisplay();
			int width = display.getWidth() / 2;
			int height = display.getHeight() / 2;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			// The "topView" tag lets the delete handler tell that a pressed view lives in the
			// overlay and dismiss it.
			ViewGroup layContainer = getLytActivity().overlayContainer;
			layContainer.setTag("topView");
			Bitmap bitmap = BitmapUtils.decodeSampledBitmap((String) v.getTag(), width, height);
			// A null decode means the tag is not a readable file path, so it is treated as a file
			// id inside entryId's storage entry. The full-size bitmap is recycled once the scaled
			// copy has been cut from it.
			if (bitmap == null) {
				NamedFilterInputStream nis = getInputStreamById(entryId, (String) v.getTag());
				if (nis != null) {
					try {
						Drawable drawable = Drawable.createFromStream(nis, nis.getName());
						Bitmap bitmap2 = ((BitmapDrawable) drawable).getBitmap();
						bitmap = ThumbnailUtils.extractThumbnail(bitmap2, width, height);
						bitmap2.recycle();
					} finally {
						org.apache.commons.io.IOUtils.closeQuietly(nis);
					}
				}
			}
			ImageView iv = new ImageView(context);

			iv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			iv.setBackgroundColor(Color.BLACK);
			iv.setImageBitmap(bitmap);
			iv.setAdjustViewBounds(true);
			ImageView iv2 = new ImageView(context);

			iv2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			iv2.setBackgroundColor(Color.BLACK);
			iv2.setImageBitmap(bitmap);
			iv2.setAdjustViewBounds(true);
			iv.setClickable(true);
			iv.setTag(path);
			// The overlay view carries the grid thumbnail v, so a deletion started from the
			// overlay removes the grid cell rather than the overlay image.
			iv.setOnLongClickListener(new DeletePhotoLongClickListener(v));
			layContainer.addView(iv, layoutParams);
		});
		// For the grid thumbnail imgView is null, so the pressed view itself is the one removed.
		imv.setOnLongClickListener(new DeletePhotoLongClickListener(null));
		addCell(imv);
	}

	/**
	 * A PATH address whose file info has an id is treated as stored content, so setData loads it
	 * through the storage service and not from the filesystem.
	 */
	private boolean determineIfImageIsDb(MediaAddress mediaAdress2) {
		if ((mediaAdress2.getSourceType() == MediaAddress.MediaSourceType.PATH)
				&& (mediaAdress2.getFileInfo() != null) && (mediaAdress2.getFileInfo().getId() != null)) {
			return true;
		}
		return false;
	}

	/**
	 * Thumbnail size is the display width divided by the column count; for example, 1080 / 3 =
	 * 360. With itemSameSize false, an 800x600 source becomes 360x270. Any exception is printed
	 * and that image is skipped. The stream is closed in finally on every path. Also hides
	 * nothing: a GONE gallery is made visible once an image is added.
	 */
	public void addImageToGalleryFromDatabase(MediaAddress mediaAdress) {
		LayoutActivity act = ((LayoutActivity) context);
		Display display = act.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		Drawable drawable;
		int expectedSize = width / getNumberOfColumns();
		// Overwrites the shared entryId, so the tap fallback uses the entry of the last database
		// image loaded.
		setEntryId(mediaAdress.getDbEntryId());
		NamedFilterInputStream nis = null;
		try {
			nis = getInputStreamById(mediaAdress.getDbEntryId(), mediaAdress.getMediaAddress());
			// A missing file returns quietly; the finally block still runs, and closeQuietly
			// accepts null.
			if (nis == null)
				return;
			drawable = Drawable.createFromStream(nis, nis.getName());
			Bitmap bb;
			// A nine-patch has no single backing bitmap, so it is drawn at its minimum size onto a
			// new ARGB_8888 bitmap.
			if (drawable instanceof NinePatchDrawable) {
				bb = Bitmap.createBitmap(drawable.getMinimumWidth(), drawable.getMinimumHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas C = new Canvas(bb);
				drawable.setBounds(0, 0, C.getWidth(), C.getHeight());
				drawable.draw(C);
			} else {
				bb = ((BitmapDrawable) drawable).getBitmap();
			}
			Bitmap tempBitmap;
			if (this.isItemSameSize())
				tempBitmap = ThumbnailUtils.extractThumbnail(bb, expectedSize, expectedSize);
			else
				tempBitmap = ThumbnailUtils.extractThumbnail(bb, expectedSize,
						(int) (expectedSize * ((double) bb.getHeight() / (double) bb.getWidth())));
			BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), tempBitmap);
			addElement(mediaAdress.getMediaAddress(), bitmapDrawable);
			if (this.getVisibility() == View.GONE)
				setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(nis);
		}
	}

	/**
	 * Decodes the file sampled towards the cell size, then crops or scales it the same way as the
	 * database path. Failures are printed and the image is skipped.
	 */
	public void addImageToGalleryFromFile(MediaAddress mediaAdress) {
		try {
			LayoutActivity act = ((LayoutActivity) context);
			Display display = act.getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int col = getNumberOfColumns();
			int expectedSize = width / col;
			Bitmap bitmap = null;
			bitmap = BitmapUtils.decodeSampledBitmap(mediaAdress.getMediaAddress(), expectedSize, expectedSize);
			Bitmap tempBitmap;
			if (this.isItemSameSize())
				tempBitmap = ThumbnailUtils.extractThumbnail(bitmap, expectedSize, expectedSize);
			else
				tempBitmap = ThumbnailUtils.extractThumbnail(bitmap, expectedSize,
						(int) (expectedSize * ((double) bitmap.getHeight() / (double) bitmap.getWidth())));
			BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), tempBitmap);
			addElement(mediaAdress.getMediaAddress(), bitmapDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addToStoredDrawable(Drawable drawable) {
		if (storedDrawables == null) {
			storedDrawables = new ArrayList<>();
		}
		storedDrawables.add(drawable);
	}

	private void addToStoredPath(String path) {
		if (storedPaths == null) {
			storedPaths = new ArrayList<>();
		}
		storedPaths.add(path);
	}

	@Override
	public boolean addData(GnValue gv) {
		return false;
	}

	@Override
	public void backLoad() {
	}

	/**
	 * Recycles the bitmap of every stored drawable, casting each to BitmapDrawable; the loaders
	 * here always wrap thumbnails that way. The views are removed in the same call so that no
	 * recycled bitmap is drawn again. storedPaths is only emptied, while storedDrawables is set to
	 * null.
	 */
	public void cleanWidget() {
		if (storedPaths != null) {
			storedPaths.clear();
		}
		if (storedDrawables != null) {
			for (Drawable d : storedDrawables) {
				BitmapDrawable b = (BitmapDrawable) d;
				if (b.getBitmap() != null)
					b.getBitmap().recycle();
			}
			storedDrawables.clear();
			storedDrawables = null;
		}
		clearViews();
	}

	public void clearViews() {
		this.removeAllViews();
	}

	/**
	 * Walks every descendant view, but only ImageViews are disabled; the row and cell containers
	 * are left as they are.
	 */
	@Override
	public void disableWidget() {
	    List<View> children = new ArrayList<>();
	    LayoutUtils.collectChildViews(this, children);

	    for (View c : children) {
	        if(c instanceof ImageView)
	            ViewUtils.Companion.disableWidget(c);
        }
	}

	@Override
	public void enableWidget() {
        List<View> children = new ArrayList<>();
        LayoutUtils.collectChildViews(this, children);

        for (View c : children) {
            if(c instanceof ImageView)
                ViewUtils.Companion.enableWidget(c);
        }
	}

	/**
	 * Builds a new DtMedia on each call, of the type named by the gn:dataType tag, or PICTURES
	 * when the tag is missing. A stored path containing a dot, such as "photo.jpg", becomes a
	 * one-argument MediaAddress. Any other path is passed twice to the two-argument constructor.
	 */
	@Override
	public GnValue getData() {
        String dataTypeString = TagUtils.getTagValue("gn:dataType", this.getTag());
        if(dataTypeString == null)
            dataTypeString = DataType.PICTURES.getValue();
		DtMedia dataType = null;
		switch (DataType.getDataTypeByValue(dataTypeString)) {
			case AUDIO:
				dataType = new DtAudio();
				break;
			case VIDEO:
				dataType = new DtVideo();
				break;
			case DOCUMENTS:
				dataType = new DtDocuments();
				break;
			case PICTURES:
				dataType = new DtPictures();
				break;
			case SIGNATURES:
				dataType = new DtSignatures();
				break;
			default:
				break;
		}
		if (storedPaths != null) {
			for (String path : storedPaths) {
				MediaAddress mediaAddress;
				if (path.contains("."))
					mediaAddress = new MediaAddress(path);
				else
					mediaAddress = new MediaAddress(path, path);
				dataType.getMediaAddress().add(mediaAddress);
			}
		}
		Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getTagValue("android:id", this.getTag()) + ", type: " + dataType.getDataType() + "): " + dataType.toString());
		return dataType;
	}

	@Override
	public DataType getDataType() {
		return TagUtils.resolveDataType(this, DataType.PICTURES);
	}

	public String getGnMediaActionID() {
		return gnMediaActionID;
	}

	private LayoutActivity getLytActivity() {
		return ((LayoutActivity) context);
	}

	@Override
	public Map<Integer, Integer> layoutConfiguration() {
		return null;
	}

	public int getNumberOfColumns() {
		return numberOfColumns;
	}

	/**
	 * Opens a file of the running app through the storage service: id selects the entry and fileId
	 * the file within it. The result may be null, which callers check.
	 */
	private NamedInputStream getInputStreamById(String id, String fileId) {
		return StorageHandler.getInstance().createFileService(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
				.getFileById(id, fileId);
	}

	/**
	 * Returns the live list only when it is non-empty; otherwise it returns a new list, so adding
	 * to that result does not reach the widget.
	 */
	public ArrayList<Drawable> getStoredDrawables() {
		if (storedDrawables == null || storedDrawables.size() <= 0) {
			return new ArrayList<>();
		}

		return storedDrawables;
	}

	public ArrayList<String> getStoredPaths() {
		if (storedPaths == null || storedPaths.size() <= 0) {
			return new ArrayList<>();
		}
		return storedPaths;
	}

	public int getbackgroundItemColor() {
		return backgroundItemColor;
	}

	public int getitemHorizontalSpacing() {
		return itemHorizontalSpacing;
	}

	public int getitemVerticalSpacing() {
		return itemVerticalSpacing;
	}

	/**
	 * Applies one layout attribute, whose value arrives in id, and returns true when the attribute
	 * is handled here. Integer values go through Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException. Boolean values go through Boolean.parseBoolean, so anything other
	 * than "true" (ignoring case) counts as false.
	 */
	@Override
	public boolean invokeObrolioMethod(String methodName, View view, String attributeName, String id,
									  LayoutXmlInflater layoutXmlInflater) {
        switch (attributeName) {
            case "gn:numberOfColumns": {
                setnumberOfColumns(Integer.parseInt(id));
                return true;
            }
            case "gn:mediaActionId": {

                gnMediaActionID = id;
                return true;
            }

            case "gn:itemHorizontalSpacing": {
                setitemHorizontalSpacing(Integer.parseInt(id));
                return true;
            }
            case "gn:itemVerticalSpacing": {
                setitemVerticalSpacing(Integer.parseInt(id));
                return true;
            }
            case "gn:itemSameSize": {
                setitemSameSize(Boolean.parseBoolean(id));
                return true;
            }
            case "gn:clearOnNewDataAdd": {
                setClearOnNewDataAdd(Boolean.parseBoolean(id));
                return true;
            }

            case "gn:customDeleteImageTitle": {
                customDeleteImageTitleStringid = id;
                return true;
            }
            case "gn:customDeleteImageContent": {
                customDeleteImageContentStringId = id;
                return true;
            }
            case "gn:customDeleteImageYes": {
                customDeleteImageYesStringId = id;
                return true;
            }
            case "gn:customDeleteImageNo": {
                customDeleteImageNoStringId = id;
                return true;
            }
            case "gn:allowPhotoDeletion": {
                isAllowPhotoDeletion = Boolean.parseBoolean(id);
                return true;
            }
            default:
                return false;
        }
    }

	public boolean isAllowPhotoDeletion() {
		return isAllowPhotoDeletion;
    }

	public boolean isItemSameSize() {
		return itemSameSize;
	}

	@Override
	public void onAllMethodsInvoked(View v) {
	}

	/**
	 * Rebuilds the grid from the stored drawables and pairs each one with the path at the same
	 * index. Existing bitmaps are reused rather than decoded again.
	 */
	@Override
	public void onOrientationChange() {
		clearViews();
		if (storedDrawables != null) {
			int counter = 0;
			for (Drawable d : storedDrawables) {
				addImageViewToCell(storedPaths.get(counter), d);
				counter++;
			}
		}

	}

	@Override
	public void onSetTagComplete(Object tag) {
	}

	/**
	 * Appends the path before the drawable and only then adds the view, so both lists grow in
	 * step.
	 */
	public void addElement(String path, Drawable drawable) {
		if (isClearOnNewDataAdd) {
			removeWidget();
		}
		addToStoredPath(path);
		addToStoredDrawable(drawable);
		addImageViewToCell(path, drawable);
	}

	@Override
	public void removeWidget() {
	}

	public void setAllowPhotoDeletion(boolean isAllowPhotoDeletion) {
		this.isAllowPhotoDeletion = isAllowPhotoDeletion;
	}

	public void setClearOnNewDataAdd(boolean isClearOnNewDataAdd) {
		this.isClearOnNewDataAdd = isClearOnNewDataAdd;
	}

	/**
	 * A null value clears the widget and returns. An empty address list returns without clearing.
	 * Otherwise the widget is cleared and each address is loaded; addresses whose source is
	 * neither PATH nor DATABASE are skipped. Every path through the method returns false.
	 */
	@Override
	public boolean setData(GnValue dt) {
		Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getTagValue("android:id", this.getTag()) + ", type: " + (dt != null ? dt.getDataType() : "NULL") + "): " + (dt != null ? dt.toString() : "NULL"));

		DtMedia dt2 = (DtMedia) dt;
		if (dt2 == null) {
			cleanWidget();
		}
		if (dt2 == null || dt2.getMediaAddress().size() <= 0) {
			Logger.log(Logger.LogCategory.GNVALUE, TAG, "Document that contains image ID is null");

			return false;
		}
		cleanWidget();
		for (MediaAddress mediaAddress : dt2.getMediaAddress()) {
			if (determineIfImageIsDb(mediaAddress)) {
				addImageToGalleryFromDatabase(mediaAddress);
				// Once such an address is loaded the loop moves on to the next address in the
				// list.
				continue;
			}
			switch (mediaAddress.getSourceType()) {
			case PATH:
				addImageToGalleryFromFile(mediaAddress);
				break;
			case DATABASE:
				addImageToGalleryFromDatabase(mediaAddress);
				break;
			default:
				break;

			}
		}
		return false;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;

	}

	@Override
	public void setGlobalEventHandlerReference(ActionHandler actionHandler) {

	}

	public void setGnMediaActionID(String gnMediaActionID) {
		this.gnMediaActionID = gnMediaActionID;
	}

	public void setnumberOfColumns(int numberOfColumns) {
		this.numberOfColumns = numberOfColumns;
	}

	/**
	 * Keeps the caller's list object itself, so later changes made on either side are seen by
	 * both; it must stay the same length as storedPaths.
	 */
	public void setStoredDrawables(ArrayList<Drawable> storedDrawables) {
		if (this.storedDrawables == null) {
			this.storedDrawables = new ArrayList<>();
		}
		this.storedDrawables = storedDrawables;
	}

	public void setStoredPaths(ArrayList<String> storedPaths) {
		if (this.storedPaths == null) {
			this.storedPaths = new ArrayList<>();
		}
		this.storedPaths = storedPaths;
	}

	public void setbackgroundItemColor(int backgroundItemColor) {
		this.backgroundItemColor = backgroundItemColor;
	}

	public void setitemHorizontalSpacing(int itemHorizontalSpacing) {
		this.itemHorizontalSpacing = itemHorizontalSpacing;
	}

	public void setitemSameSize(boolean itemSameSize) {
		this.itemSameSize = itemSameSize;
	}

	public void setitemVerticalSpacing(int itemVerticalSpacing) {
		this.itemVerticalSpacing = itemVerticalSpacing;
	}

	/**
	 * Every setup starts the widget from an empty grid with its bitmaps released.
	 */
	@Override
	public void setupWidget() {
		cleanWidget();
	}

	@Override
	public Map<Integer, Integer> storageConfiguration() {
		return null;
	}

	/**
	 * On a long press, finds the GnMediaAction named by gnMediaActionID and the address that
	 * matches the pressed view's tag, then asks for confirmation. On Yes, the address is removed
	 * from the action, which is then notified. The matching index is removed from both stored
	 * lists along with its view, and the grid is rebuilt. onLongClick returns true on every path,
	 * so the press is consumed even when nothing is deleted.
	 */
	class DeletePhotoLongClickListener implements OnLongClickListener {
		/**
		 * The grid thumbnail when the press comes from the overlay image; null when the press is
		 * on the grid itself.
		 */
		public View imgView;

		public DeletePhotoLongClickListener(View imgView) {
			this.imgView = imgView;
		}

		@Override
		public boolean onLongClick(final View v) {
			// if we do not allow photo deletion, do not perform any action
			if (!isPhotoDeletionAllowed(GnMediaGallery.this))
				return true;

			Object targetObj = null;
			if (readMediaActionId(GnMediaGallery.this) == null)
				Logger.log(Logger.LogCategory.ACTION, getLogTag(),
						"Missing gn:mediaActionId attribute on widget.");
			// A numeric id is looked up among the parent's views; any other value is resolved as a
			// reference through ExpressionEvaluator.
			if (NumberUtils.isInteger(readMediaActionId(GnMediaGallery.this))) {
				targetObj = ((View) getParent()).findViewById(Integer.valueOf(readMediaActionId(GnMediaGallery.this)));
			} else {
				targetObj = ExpressionEvaluator.findViewByReference(null, GnMediaGallery.this,
						readMediaActionId(GnMediaGallery.this));
			}
			if (targetObj == null) {
				Logger.log(Logger.LogCategory.ACTION, getLogTag(),
						"GnMediaAction with id given in attribute gn:mediaActionId can not be found: "
								+ readMediaActionId(GnMediaGallery.this));
				return true;
			} else if (!(targetObj instanceof GnMediaAction)) {
				Logger.log(Logger.LogCategory.ACTION, getLogTag(),
						"View with id given in attribute gn:mediaActionId is not GnMediaAction: "
								+ readMediaActionId(GnMediaGallery.this));
				return true;
			}
			GnMediaAction mediaAction = (GnMediaAction) targetObj;

			// Only the first address matching the tag opens a dialog; the loop stops there.
			for (final MediaAddress ma : mediaAction.getStoredPaths().getMediaAddress()) {
				if (ma.getMediaAddress().equals(v.getTag())) {

					DialogHelper.INSTANCE.showDialogWithTwoButtons(
							DialogHelper.DialogType.INFORMATION,
							ResourceManager.getInstance().resolveString(customDeleteImageTitleStringid == null ? "@string/$msgBoxDeleteImageTitle" : customDeleteImageTitleStringid),
							ResourceManager.getInstance().resolveString(customDeleteImageContentStringId == null ? "@string/$msgBoxDeleteImageContent" : customDeleteImageContentStringId),
							ResourceManager.getInstance().resolveString(customDeleteImageYesStringId == null ? "@string/$msgBoxDeleteImageYes" : customDeleteImageYesStringId),
							(dialog, which) -> {
								// call on photo delete on "parent" component over this widget
								mediaAction.getStoredPaths().getMediaAddress().remove(ma);
								mediaAction.updateCountOfStoredPaths();
								mediaAction.onGalleryPhotoDeleted();
								for (MediaAddress m : ((DtMedia) getData()).getMediaAddress()) {
									if (m.getMediaAddress().equals(v.getTag())) {
										((DtMedia) getData()).getMediaAddress().remove(m);
										// The index found in storedPaths is also used on
										// storedDrawables, which keeps the two lists aligned.
										for (int i = 0; i < readStoredPaths(GnMediaGallery.this).size(); i++) {
											if (readStoredPaths(GnMediaGallery.this).get(i)
													.equals(v.getTag())) {
												readStoredPaths(GnMediaGallery.this).remove(i);
												readStoredDrawables(GnMediaGallery.this)
														.remove(i);
												if (imgView != null) {
													((ViewGroup) imgView.getParent()).removeView(imgView);
												} else {
													((ViewGroup) v.getParent()).removeView(v);
												}
												break;
											}
										}
										break;
									}

								}
								// The pressed view's parent has the "topView" tag only when the
								// press came from the overlay, so the overlay is closed only in
								// that case.
								if (v.getParent() != null
										&& ((View) v.getParent()).getTag() != null
										&& ((View) v.getParent()).getTag().equals("topView")) {
									readLytActivity(GnMediaGallery.this).dismissOverlayImage();

								}
								clearViews();
								// getData is evaluated before setData runs cleanWidget, so the
								// remaining paths are captured before the stored lists are cleared
								// and the grid is reloaded from its sources.
								setData(getData());
							},
							ResourceManager.getInstance().resolveString(customDeleteImageNoStringId == null ? "@string/$msgBoxDeleteImageNo" : customDeleteImageNoStringId),
							null,
							null
					);
					break;
				}
			}

			return true;
		}
	}

	/**
	 * Static package-level readers that the inner listener uses to reach the outer instance's
	 * fields and activity.
	 */
	static boolean isPhotoDeletionAllowed(GnMediaGallery gnMediaGallery) {
		return gnMediaGallery.isAllowPhotoDeletion;
	}

	static String readMediaActionId(GnMediaGallery gnMediaGallery) {
		return gnMediaGallery.gnMediaActionID;
	}

	static ArrayList readStoredDrawables(GnMediaGallery gnMediaGallery) {
		return gnMediaGallery.storedDrawables;
	}

	static String getLogTag() {
		return TAG;
	}

	static ArrayList readStoredPaths(GnMediaGallery gnMediaGallery) {
		return gnMediaGallery.storedPaths;
	}

	static LayoutActivity readLytActivity(GnMediaGallery gnMediaGallery) {
		return gnMediaGallery.getLytActivity();
	}
}
