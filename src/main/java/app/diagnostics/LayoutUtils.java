/*
 * Static helpers for screens built from XML layout data. Loading runs findLayoutForId, then the
 * current LayoutActivity's loadConfigXml, then preloadStyles and a LayoutXmlInflater;
 * preloadStyles walks style parents and preloads the drawables and strings they reference. The
 * other helpers walk view trees to collect, find, hide, show, clear, disable and restore views.
 * Views are matched either by the android:id attribute in their tag, read through TagUtils, or by
 * registered root ids that findAncestorInList resolves through ViewRegistry. Shared state is the
 * static id counter, the skip-type list, the load timer and the activity held by StorageHandler,
 * whose rootIds and screenIds several lookups read.
 */
package app.diagnostics;

import utils.ResourceParser;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import files.AppStorage;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.layout.ViewRegistry;
import com.obrolio.storage.StorageHandler;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnCalendar;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnDatePicker;
import com.obrolio.widgets.GnDateTimePicker;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnDropDownSelection;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnEmail;
import com.obrolio.widgets.GnExpandableListView;
import com.obrolio.widgets.GnImageView;
import com.obrolio.widgets.GnListOfMedia;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnMediaGallery;
import com.obrolio.widgets.GnPhoneNumber;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.GnTimePicker;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ExpandableHeightListView;
import com.obrolio.widgets.internal.TimePicker;
import logging.Logger;
import logging.Logger.LogCategory;
import app.resources.ResourceCache;
import app.resources.ResourceManager;
import app.resources.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;

/**
 * Abstract holder of static helpers only; it keeps no per-instance state and every member is used
 * through the class.
 */
public abstract class LayoutUtils {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static String logTag = "r5.k0";
    /**
     * Set at the start of each loadLayout call and read by its SPEED logs to print elapsed
     * seconds; it is a single static, so overlapping loads overwrite each other's start time.
     */
    public static long loadStartTime;

    /**
     * Counter behind generateId: the first value handed out is 1000000, and it wraps back to 1
     * once it would pass 0x00FFFFFF.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1000000);

    /**
     * Exact classes that collectTaggedViews treats as leaves when skipTags is false. The check
     * uses getClass(), so subclasses of these types are not matched.
     */
    private static ArrayList skipRecursionTypes;

    static {
        // Filled once when the class is loaded, before any traversal can read it.
        skipRecursionTypes = new ArrayList();
        skipRecursionTypes.add(GnEditText.class);

        skipRecursionTypes.add(GnDropDown.class);
        skipRecursionTypes.add(GnDatePicker.class);
        skipRecursionTypes.add(GnDateTimePicker.class);
        skipRecursionTypes.add(GnTimePicker.class);
        skipRecursionTypes.add(GnMediaAction.class);

        // Platform and internal picker classes are listed alongside the widget types, so their
        // inner children are not collected either.
        skipRecursionTypes.add(DatePicker.class);
        skipRecursionTypes.add(TimePicker.class);

        skipRecursionTypes.add(GnPhoneNumber.class);
        skipRecursionTypes.add(GnEmail.class);
    }

    /**
     * Resolves targetName against the current screen. It finds the nearest ancestor of startView
     * whose id is in the activity's rootIds, fetches that registered root view, maps the name to
     * an int through screenIds and calls findViewById on that root. The result is null when any
     * step fails.
     */
    private static View findActivityViewByName(View startView, String targetName) {
        System.currentTimeMillis();
        // The context held by StorageHandler must be a LayoutActivity, or the cast throws
        // ClassCastException; when no ancestor is registered, -1 is passed to ViewRegistry.
        View entry = ViewRegistry.getView(findAncestorInList(
                ((LayoutActivity) StorageHandler.getInstance().getContext()).rootIds, startView));
        if (entry != null) {
            View targetView = entry;

            // getResourceId keeps only the text after the first '/', so "@id/title" is looked up
            // as "title", and a name with no '/' gives -1.
            targetView = targetView
                    .findViewById(getResourceId(targetName,
                            ((LayoutActivity) StorageHandler.getInstance().getContext()).screenIds));
            if (targetView != null) {
                return targetView;
            }
        }
        return null;
    }

    /**
     * Returns a map in which the keys are the view names and the values are the views
     * Only views found in the tree will be in the map
     *
     * @param start View tree root
     * @param names views to search for
     * @return a Map<name,view>
     */
    public static Map mapViewsByName(ViewGroup start, Set names) {
        // Returns null, not an empty map, for a null root or an empty name set, so callers must
        // check for null.
        if (start == null) return null;
        if (names == null || names.isEmpty()) return null;
        Map result = new HashMap();

        List<View> allViews = new ArrayList();
        // collectSubtree includes start itself; nested groups add only tagged views and do not
        // enter skipRecursionTypes classes.
        allViews = collectSubtree(start, allViews);
        for (View iview : allViews) {
            String name = null;
            if (iview.getTag() != null && TagUtils.hasAttribute("android:id", iview.getTag())) {
                String tagId = TagUtils.getAttribute("android:id", iview.getTag());
                // Only the "@+id/" prefix is stripped: "@+id/email" becomes "email", but a tag
                // written as "@id/email" stays unchanged and will not match "email".
                name = tagId.replace("@+id/", "");
            }
            if (name != null && names.contains(name)) {
                // If two views share a name, the later one in traversal order replaces the earlier
                // one.
                result.put(name, iview);
            }
        }
        return result;
    }

    /**
     * Every element must be a View, or the cast throws ClassCastException.
     */
    public static void hideViews(List views) {
        for (Object viewObject : views) {
            View view = (View) viewObject;
            // A GnEditText records its visibility settings before being hidden, so that showViews
            // can put them back with setLastVisibilitySettings.
            if (view instanceof GnEditText) {
                ((GnEditText) view).savelastVisibilitySettings();
            }
            view.setVisibility(View.GONE);
            // Focus is cleared so a view that is now GONE does not keep input focus.
            view.clearFocus();
        }
    }

    /**
     * Checks whether the layout is marked with gn:keepInMemory="true".
     */
    public static boolean isKeepInMemory(String layoutId) {
        // Accepts either "@layout/name" or the bare name; a null id throws NullPointerException
        // here.
        layoutId = layoutId.replace("@layout/", "");
        String rdata = ResourceManager.getInstance().getLayoutXml(layoutId);
        // This is a plain substring test on the raw XML, so only the exact spelling with double
        // quotes and no spaces around '=' is recognised.
        if (rdata != null && rdata.contains("gn:keepInMemory=\"true\"")) {
            return true;
        }
        return false;
    }


    /**
     * Check if a view corresponds to a layout
     */
    public static boolean isViewWithLayoutId(String layoutId, View view) {
        // Both ids go through TagUtils.normalizeId, so they are compared in the same form whatever
        // prefix each was written with.
        layoutId = TagUtils.normalizeId(layoutId);
        if (view.getTag() == null) return false;
        if (!TagUtils.hasAttribute("android:id", view.getTag())) return false;

        String gntag = TagUtils.getAttribute("android:id", view.getTag());
        if (gntag != null && TagUtils.normalizeId(gntag).equals(layoutId)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true to signal an abort: a null id, or an inflater that set its error flag. It
     * returns false otherwise, including when no stored file matches. The depth is passed through
     * to loadConfigXml, and prebuilding is passed through to the inflater; prebuilding also
     * suppresses the pager update.
     */
    public static boolean loadLayout(String layoutId, int depth, boolean prebuilding) {
        // The timer starts before the id lookup, so the logged times include the file search.
        loadStartTime = System.currentTimeMillis();

        if (layoutId == null) {
            Logger.log(LogCategory.EXCEPTION, logTag, "loadLayout(): layoutId is NULL! Aborting...");
            return true;
        }
        // attempt to find the layout by its view id in case it was not given by filename

        String layoutName = findLayoutForId(layoutId);
        // layoutId is replaced when a file declares it as android:id, or when it does not end in
        // ".xml". For example, "main.xml" with no match keeps its name, while an unmatched
        // "@+id/main" becomes null, and no file then equals it.
        if (layoutName != null || !layoutId.endsWith(".xml")) {
            layoutId = layoutName;
        }

        // Only the first stored file whose name equals layoutId is loaded; the break below ends
        // the scan.
        for (String entry : AppStorage.appFileLocator.getFiles().getNames()) {
            if (!entry.equals(layoutId)) continue;
            String rdata = ((LayoutActivity) StorageHandler.getInstance().getContext()).loadConfigXml(entry, depth);

            // Styles and their referenced drawables and strings are preloaded before inflation, so
            // the inflater finds them already loaded.
            preloadStyles(rdata);
            Logger.log(LogCategory.SPEED, logTag,
                    "after loadXmlLayoutResourceData: " + (System.currentTimeMillis() - loadStartTime) / 1000.0);

            LayoutXmlInflater traverser = new LayoutXmlInflater((LayoutActivity) StorageHandler.getInstance().getContext());

            // The hierarchy is registered under the file name with an "@layout/" prefix.
            traverser.inflateHierarchy("@layout/" + entry, rdata, prebuilding);
            // Returning here skips the pager update, so a failed inflate leaves the pager's root
            // ids as they were.
            if (traverser.hasErrorFlag()) return true;
            Logger.log(LogCategory.SPEED, logTag,
                    "LAYOUT " + layoutId + " PARSED IN: " + (System.currentTimeMillis() - loadStartTime) / 1000.0);

            // The pager gets the freshly built rootIds only for real loads. An exception from
            // setRootIds is printed and swallowed, and the method still returns false.
            if (((LayoutActivity) StorageHandler.getInstance().getContext()).pager != null && !prebuilding) {
                try {

                    ((LayoutActivity) StorageHandler.getInstance().getContext()).pager
                            .setRootIds(((LayoutActivity) StorageHandler.getInstance().getContext()).rootIds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
        return false;
    }

    /**
     * Loads each key by type, judged from its text: keys containing "drawable" are tested first,
     * so a key containing both words is treated as a drawable. Keys with neither word, such as
     * colour keys, are ignored.
     */
    private static void preloadResources(HashSet resourceIds) {
        // Iterates over a copy rather than the caller's set.
        HashSet toPreloadIds = new HashSet(resourceIds);
        for (Object resourceIdObject : toPreloadIds) {
            String callKey = (String) resourceIdObject;
            if (callKey.contains("drawable")) {
                // Drawables are loaded only when ResourceManager has none cached under that key;
                // strings are requested every time.
                if (ResourceManager.getInstance().getDrawable(callKey) == null)
                    ResourceManager.getInstance().loadDrawable(callKey);
            } else if (callKey.contains("string")) {
                ResourceManager.getInstance().loadString(callKey);
            }

        }
    }

    /**
     * Collects the resource keys used in the layout XML. For each style among them, it walks the
     * parent chain and notes the app the style belongs to. It then scans every style of those apps
     * for attribute values that look like resource references, adding them to the set, and finally
     * preloads every drawable and string in the set.
     */
    public static void preloadStyles(String rdata) {
        long preloadStart = System.currentTimeMillis();
        // When the parser returns null, nothing is preloaded.
        HashSet resourceIds = ResourceParser.collectLayoutValues(rdata);
        if (resourceIds == null)
            return;

        HashSet appIds = new HashSet();

        for (Object resourceIdObject : resourceIds) {
            String callKey = (String) resourceIdObject;

            // Style keys are recognised by a substring test, so any key containing "style" goes
            // through this branch.
            if (callKey.contains("style")) {

                GnStyle item = ResourceManager.getInstance().getStyle(callKey);

                // Style keys that do not resolve add no app id and have no parents walked.
                if (item == null)
                    continue;

                // determine the appId in which the style is located
                String appId = ResourceUtils.extractAppId(callKey);
                // The current app's id is kept in appIds, but preloadParentStyles receives null
                // for it, so its parents are built as "@style/parent" with no app prefix. A null
                // id from extractAppId is added as is and later looked up as getStylesMap(null).
                if (appId != null && appId.equals(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                    appIds.add(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
                    appId = null;
                } else {
                    appIds.add(appId);
                }
                // Requests each ancestor style from ResourceManager in turn, stopping at the first
                // parent that does not resolve.
                preloadParentStyles(appId, item);
            }
        }

        Iterator appIdsIterator = appIds.iterator();
        while (appIdsIterator.hasNext()) {
            // Apps with no styles map are skipped.
            String entry = (String) appIdsIterator.next();
            if (ResourceCache.getInstance().getStylesMap(entry) == null)
                continue;
            // Every style of each app is scanned, not only those the layout uses, so the preloaded
            // set can be larger than the layout needs.
            for (GnStyle value : ResourceCache.getInstance().getStylesMap(entry).values()) {
                HashMap attributeValues = value.getAttributeValues();
                if (attributeValues != null) {
                    Set set = attributeValues.entrySet();
                    Iterator i = set.iterator();
                    while (i.hasNext()) {
                        Map.Entry me = (Map.Entry) i.next();
                        String attributeName = (String) me.getKey();
                        String attributeValue = (String) me.getValue();
                        // A value qualifies when it matches ".*@.+?/.*", meaning an '@', at least
                        // one character, then a '/': "@drawable/bg" passes, while "12dp" does not.
                        // Attribute names for targets, queries, layout params, gn:act_, gn:data_
                        // and gn:imeActionNext are excluded, as are values containing "]|[" and
                        // values already in the set.
                        if (attributeValue != null && !attributeName.contains("gn:to")
                                && !attributeName.contains("gn:query") && attributeValue.matches(".*@.+?/.*")
                                && !attributeName.contains("android:layout_") && !attributeName.contains("gn:act_")
                                && !attributeValue.contains("]|[") && !attributeName.contains("gn:data_")
                                && !attributeName.contains("gn:imeActionNext") && !resourceIds.contains(me.getValue())) {
                            // Added to the set that preloadResources copies next, so these
                            // references are loaded in the same pass.
                            resourceIds.add((String) me.getValue());
                        }
                    }
                }
            }
        }

        Logger.log(LogCategory.SPEED, logTag,
                "before for: " + (System.currentTimeMillis() - preloadStart) / 1000.0);

        preloadResources(resourceIds);
        Logger.log(LogCategory.SPEED, logTag,
                "after for: " + (System.currentTimeMillis() - preloadStart) / 1000.0);
    }

    /**
     * Tries to find the id of a resource.
     *
     * @param resourceId a String value in the following format:
     *                   gn:@'resource type'/'gn entity name'
     * @param table      Hashtable with the mappings for the certain resource.
     * @return integer value of the resource id, or -1 if not found.
     */
    public static int getResourceId(String resourceId, Hashtable table) {
        if (resourceId == null || table == null)
            return -1;
        // Only the first '/' counts: "gn:@drawable/app/logo" looks up "app/logo". A string with no
        // '/' returns -1 even when the table holds it as a key.
        int position = resourceId.indexOf("/");
        if (position != -1) {
            String r = resourceId.substring(position + 1);
            Integer entry = (Integer) table.get(r);
            if (entry != null)
                return entry.intValue();
        }
        return -1;
    }

    /**
     * Linear scan returning the key of the first entry whose Integer value equals valueKey.
     * Hashtable order is unspecified, so when several keys share a value, any of them may come
     * back. Returns null when none match; a null valueKey throws NullPointerException.
     */
    public static String getKeyByValue(Integer valueKey, Hashtable table) {
        Set es = table.entrySet();
        Iterator it = es.iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Integer val1 = ((Integer) entry.getValue());
            val1.intValue();

            // Compares by int value, not by Integer identity.
            if (val1.intValue() == valueKey.intValue())
                return (String) entry.getKey();
            if (((Integer) entry.getValue()).toString().equals(String.valueOf(valueKey))) {
                return (String) entry.getKey();
            }

        }
        return null;
    }

    /**
     * Gets id number from the table if exists, or assigns one, puts it in the
     * table, and returns it.
     */

    public static int getOrAddId(String name, Hashtable table, boolean registerMode) {
        // With registerMode false, a missing name yields -1 and the table is left unchanged.
        Integer id = (Integer) table.get(name);

        if (id == null && registerMode) {
            // A new id equals the table size before insertion: an empty table gives 0, the next
            // name gives 1, and so on. Ids stay distinct only while entries are added and never
            // removed.
            int size = table.size();
            id = new Integer(size);
            table.put(name, id);
        }
        if (id != null) {
            return id.intValue();
        }
        return -1;
    }

    /**
     * Searches a layout with that id and initializes the root view. If no
     * layout is found the method returns null
     *
     * @return root view of the inflated layout or null if the layout can't be
     * found
     */
    public static View inflateLayoutView(LayoutXmlInflater traverser, String name, String layoutId,
                                         ViewGroup mainGroup) {
        // searching in layout resource cache
        String layoutData = ResourceManager.getInstance().getLayoutXml(layoutId);
        // Layout data cached by ResourceManager takes priority over a layout packaged with the
        // application.
        if (layoutData != null) {
            // Styles are preloaded first, so drawables and strings they reference are ready when
            // the inflater reads them.
            preloadStyles(layoutData);
            // The inflater is given the name that TagUtils.getLayoutName derives from layoutId,
            // together with the cached XML.
            return traverser.inflateLayout(TagUtils.getLayoutName(layoutId), layoutData);
        } else {
            // fall back to a packaged layout resource with the same base name
            int layoutResId = StorageHandler.getInstance().getContext().getResources().getIdentifier(
                    FilenameUtils.getBaseName(layoutId),
                    "layout", StorageHandler.getInstance().getContext().getPackageName());
            // getIdentifier returns 0 when there is no packaged layout of that name: "form.xml" is
            // looked up as the layout "form" in the app's own package.
            if (layoutResId != 0) {
                // attachToRoot is false, so mainGroup only supplies layout params, and the caller
                // must add the returned view itself.
                return ((LayoutInflater) StorageHandler.getInstance().getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, mainGroup, false);
            }
        }

        return null;
    }

    /**
     * Given a list of views that it assumed to come from another collection,
     * those views will be iterated and the visibility will be set to VISIBLE.
     * <p>
     * It is assumed that these views are all GONE so that they don't affect the
     * UI
     */
    public static void showViews(List views) {
        // Every element must be a View. Focus is not restored; only visibility is, and for a
        // GnEditText its saved settings are applied first.
        for (Object viewObject : views) {
            View view = (View) viewObject;
            if (view instanceof GnEditText) {
                ((GnEditText) view).setLastVisibilitySettings();
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clear all views from a list by removing their data.
     */
    public static void clearViews(List views) {
        // Resets each view by the first instanceof branch it matches, so branch order decides
        // which reset a subclass gets. For example, GnImageView is tested before ImageView, and
        // GnDropDownSelection before GnDropDown.
        for (Object viewObject : views) {
            View view = (View) viewObject;
            if (view instanceof EditText) {
                // The text is cleared only for tagged EditTexts whose id lies outside
                // 16900000–16909999. The error is cleared for every EditText.
                if (view.getTag() != null
                        && (view.getId() <= 16909999 && view.getId() >= 16900000) == false) {
                    ((EditText) view).setText("");

                }
                ((EditText) view).setError(null);
            } else if (view instanceof GnEditText) {
                ((GnEditText) view).stopLocationService();
                ((GnEditText) view).getEditText().setText("");
                ((GnEditText) view).getEditText().setError(null);
                // The location service, stopped before the text was cleared, is started again only
                // for GPS widgets.
                if (((GnEditText) view).isGPSWidget())
                    ((GnEditText) view).startLocationService();
                // When the widget has an address spinner, its button is hidden with INVISIBLE, so
                // it keeps its layout space.
                if (((GnEditText) view).getAddressSpinner() != null) {
                    ((GnEditText) view).getButton().setVisibility(View.INVISIBLE);
                }
            } else if (view instanceof GnDropDownSelection) {

                ((GnDropDownSelection) view).clearDataSelection();

                // The anonymous Runnable can only capture an effectively final local, hence this
                // copy.
                final View finalView = view;
                // onDetachedFromWindow runs on the main looper 50 ms after clearDataSelection,
                // even when clearViews is called from another thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ((GnDropDownSelection) finalView).onDetachedFromWindow();
                    }
                }, 50);

            } else if (view instanceof GnDropDown) {
                ((GnDropDown) view).clearDropdownData();

            } else if (view instanceof ScrollView) {
                ((ScrollView) view).scrollTo(0, 0);

            } else if (view instanceof GnImageView) {
                ((GnImageView) view).setData(null);

            } else if (view instanceof ImageView) {

                // Only images bound to data, with both gn:data_request and gn:data_field in their
                // tag, are emptied; untagged or static images keep their drawable.
                if (view.getTag() != null) {
                    String dataRequest = TagUtils.getAttribute("gn:data_request", view.getTag());
                    String dataField = TagUtils.getAttribute("gn:data_field", view.getTag());

                    if (dataRequest != null && dataField != null) {

                        // The bitmap is recycled before the drawable is removed, so it must not be
                        // shared with any other view that still draws it.
                        if (((ImageView) view).getDrawable() instanceof BitmapDrawable) {

                            if (((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null) {
                                ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().recycle();
                            }
                        }
                        ((ImageView) view).setImageDrawable(null);
                        ((ImageView) view).setImageBitmap(null);
                    }

                }

            } else if (view instanceof GnMediaAction) {
                ((GnMediaAction) view).setStoredPaths(null);
            } else if (view instanceof GnPhoneNumber) {
                ((GnPhoneNumber) view).setPhoneNumbers(new ArrayList<>());
            } else if (view instanceof GnEmail) {
                ((GnEmail) view).setEmails(new DtEmail());
            } else if (view instanceof GnMediaGallery) {
                ((GnMediaGallery) view).cleanWidget();
            } else if (view instanceof DatePicker) {
                // android.text.format.Time months run 0–11, as DatePicker.updateDate expects, so
                // the picker shows today's date in local time.
                Time time = new Time();
                time.setToNow();
                ((DatePicker) view).updateDate(time.year, time.month, time.monthDay);
            } else if (view instanceof GnDateTimePicker) {
                ((GnDateTimePicker) view).setValue(System.currentTimeMillis());

            } else if (view instanceof GnListView) {
                ((GnListView) view).setRowData(new DtRows());
            } else if (view instanceof GnExpandableListView) {
                ((GnExpandableListView) view).clearData();
            }

            else if (view instanceof GnTableView) {
                ((GnTableView) view).clearData();
            } else if (view instanceof TimePicker) {
                // The internal TimePicker is reset to the current local hour and minute.
                Time time = new Time();
                time.setToNow();
                ((TimePicker) view).setCurrentHour(time.hour);
                ((TimePicker) view).setCurrentMinute(time.minute);
            } else if (view instanceof GnCaptureSignature) {
                ((GnCaptureSignature) view).setPathToFile(null);
            } else if (view instanceof GnCheckBox) {

                {
                    // A checkbox returns to the android:checked value declared in its tag, and to
                    // false when the attribute is absent; parseBoolean gives true only for "true",
                    // ignoring case.
                    boolean selected = false;
                    if (TagUtils.hasAttribute("android:checked", view.getTag())) {
                        String sel = TagUtils.getAttribute("android:checked", view.getTag());
                        try {
                            selected = Boolean.parseBoolean(sel);
                        } catch (Exception e) {
                        }

                    }
                    ((GnCheckBox) view).setChecked(selected);
                }
            } else if (view instanceof GnRadioGroup) {
                ((GnRadioGroup) view).isEventTrigger = false;
                ((GnRadioGroup) view).clearCheck();
            } else if (view instanceof GnAutoCompleteTextView) {
                ((GnAutoCompleteTextView) view).clearSelection();
                ((GnAutoCompleteTextView) view).clearData();
            }

            else if (view instanceof GnCalendar) {
                ((GnCalendar) view).setData(null);
            } else if (view instanceof GnListOfMedia) {
                ((GnListOfMedia) view).setData(null);
            }

        }
    }

    /**
     * Parses the string as a float and scales it by the display density: "16" at density 2.0 gives
     * 32.0. Text such as "16dp" throws NumberFormatException.
     */
    public static float dipToPx(Context ctx, String dips) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.valueOf(dips),
                ctx.getResources().getDisplayMetrics());
    }

    /**
     * Records each visited child's enabled flag in states before disabling it. GnWidgetUIChanges
     * widgets disable themselves and are not entered. Other groups are disabled and recursed into.
     * Plain leaf views are recorded but left enabled. Calling this twice before restoreViews would
     * record false over the saved flags.
     */
    public static void disableViews(ViewGroup layoutId, HashMap states) {
        for (int i = 0; i < layoutId.getChildCount(); i++) {
            View itemAt = layoutId.getChildAt(i);

            // The flag is stored before anything changes, keyed by the view object, so
            // restoreViews can tell which views were enabled originally.
            states.put(itemAt, itemAt.isEnabled());
            if (itemAt instanceof GnWidgetUIChanges) {
                ((GnWidgetUIChanges) itemAt).disableWidget();

            } else {
                if (itemAt instanceof ViewGroup) {
                    itemAt.setEnabled(false);
                    LayoutUtils.disableViews((ViewGroup) itemAt, states);
                }
            }

        }
    }

    /**
     * Mirrors disableViews: only views recorded as enabled are re-enabled, and views missing from
     * states are left as they are. Every group is recursed into whatever its saved flag, and plain
     * leaf views are never touched.
     */
    public static void restoreViews(ViewGroup layoutId, HashMap states) {
        for (int i = 0; i < layoutId.getChildCount(); i++) {
            View itemAt = layoutId.getChildAt(i);

            if (itemAt instanceof GnWidgetUIChanges) {
                if (states.containsKey(itemAt) && (Boolean) states.get(itemAt)) {
                    ((GnWidgetUIChanges) itemAt).enableWidget();
                }
            } else {
                if (itemAt instanceof ViewGroup) {
                    if (states.containsKey(itemAt) && (Boolean) states.get(itemAt)) {
                        itemAt.setEnabled(true);
                    }
                    LayoutUtils.restoreViews((ViewGroup) itemAt, states);
                }
            }

        }
    }

    /**
     * Generate a value suitable for use in {@link View#setId(int)}. This value will
     * not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateId() {
        // Compare-and-set loop: if another thread moves the counter between get and compareAndSet,
        // the loop retries, so concurrent callers never receive the same value in one cycle. The
        // pre-increment value is returned: 16777215 is handed out, and the next call returns 1.
        for (; ; ) {
            final int result = idCounter.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (idCounter.compareAndSet(result, newValue)) {
                return result;
            }

        }
    }

    /**
     * Unwraps the ContextWrapper chain through getBaseContext until an Activity appears, returning
     * null if the chain ends first. A null view is logged and yields null.
     */
    private static Activity getActivity(View v) {
        if (v == null) {
            Logger.log(LogCategory.EXCEPTION, logTag, "View is null. Can not get activity by view. Aborting");
            return null;
        }
        Context context = v.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * With skipTags true, every descendant is collected and every group is entered. With false,
     * groups are entered unless their exact class is in skipRecursionTypes, and other views are
     * added only when they carry a tag.
     */
    private static List collectTaggedViews(ViewGroup group, List collector, boolean skipTags) {
        if (group == null) {
            return collector;
        }

        for (int i = 0; i < group.getChildCount(); i++) {
            View iview = group.getChildAt(i);
            // && binds tighter than ||. When skipTags is false, a group whose class is in
            // skipRecursionTypes falls to the else branch: it is added only if tagged, and its
            // children are not visited.
            if (iview instanceof ViewGroup && !skipRecursionTypes.contains(iview.getClass())
                    || (iview instanceof ViewGroup && skipTags)) {
                collector.add(iview);
                collectTaggedViews((ViewGroup) iview, collector, skipTags);
            } else if (iview.getTag() != null || skipTags) {
                collector.add(iview);
            }
        }

        return collector;
    }

    /**
     * Returns a list with all views under the cached ancestor of the given view,
     * or under its root group if no cached ancestor exists
     */
    public static List<View> getChildrenOfAncestor(ArrayList<Integer> original, View parent) {
        // The registered view must be a ViewGroup, or the cast throws. If ViewRegistry returns
        // null for the id, collectSubtree adds nothing and the list stays empty.
        List<View> neighbours = new ArrayList<>();
        int assocViewId = LayoutUtils.findAncestorInList(original, parent);
        if (assocViewId != -1) {
            View assocView = ViewRegistry.getView(assocViewId);
            neighbours = LayoutUtils.collectSubtree((ViewGroup) assocView, neighbours);
        } else {
            // Start going up the view tree to find all view's siblings
            ViewGroup root = LayoutUtils.getRootGroup(parent);
            // With no registered ancestor, the whole tree under the topmost ViewGroup is collected
            // instead.
            neighbours = LayoutUtils.collectSubtree(root, neighbours);
        }
        return neighbours;
    }

    /**
     * Collect all views in a group hierarchy
     *
     * @param group start group. The returned list will include the children of this group, but not the
     *              group itself. Use {@link #collectSubtree} to include the start group.
     * @return a list with all views
     */
    public static List collectChildViews(ViewGroup group, List collector) {
        // Passes false, so nested groups contribute only tagged descendants, and skip-list classes
        // below the first level are not entered.
        return LayoutUtils.collectDescendants(group, collector, false);
    }

    /**
     * Collect all views in a ViewGroup hierarchy
     *
     * @param group  start group. The returned list will include the children, but not the
     *               group itself. Use {@link #collectSubtree} to include the start group.
     * @param result list receiving the collected views
     * @param all    if true nested groups collect all descendants, otherwise only descendants having a tag
     * @return view List containing the result
     */
    public static List collectDescendants(ViewGroup group, List result, boolean all) {
        // A null group returns the list unchanged.
        if (group == null) {
            return result;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View iview = group.getChildAt(i);
            if (iview instanceof ViewGroup)
            {
                // Direct children are always added, tagged or not, and every direct child group is
                // entered, even one whose class is in skipRecursionTypes; the skip list only
                // applies from the grandchildren down.
                result.add(iview);
                collectTaggedViews((ViewGroup) iview, result, all);
            } else {
                result.add(iview);
            }
        }

        return result;
    }

    /**
     * Collect a view group and all of its children
     */
    public static List collectSubtree(ViewGroup root, List result) {

        // A null root adds nothing, and the list comes back unchanged.
        if (root != null) {
            result.add(root);
        }

        return LayoutUtils.collectChildViews(root, result);
    }

    /**
     * Depth-first search comparing the normalized android:id of GnEditText widgets and leaf views
     * to viewId. A GnEditText is not entered, and other groups are entered but never matched
     * themselves. Only the tag side is normalized, so viewId must already be in normalized form.
     */
    public static View findViewByTagId(ViewGroup group, String viewId) {

        for (int i = 0; i < group.getChildCount(); i++) {
            View iview = group.getChildAt(i);
            if (iview instanceof GnEditText) { // search inside an edit text!!!
                if (iview.getTag() != null) {
                    if (TagUtils.getAttribute("android:id", iview.getTag()) != null
                            && TagUtils.normalizeId(TagUtils.getAttribute("android:id", iview.getTag()))
                            .equals(viewId)) {
                        return iview;
                    }
                }
            } else if (iview instanceof ViewGroup) {
                View result = findViewByTagId((ViewGroup) iview, viewId);
                if (result != null) {
                    return result;
                }
            } else

            {
                if (iview.getTag() != null) {

                    if (TagUtils.getAttribute("android:id", iview.getTag()) != null
                            && TagUtils.normalizeId(TagUtils.getAttribute("android:id", iview.getTag()))
                            .equals(viewId)) {
                        return iview;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The cast throws ClassCastException when the view's activity is not a LayoutActivity; a null
     * activity passes through as null.
     */
    public static LayoutActivity getLayoutActivity(View view) {
        return (LayoutActivity) getActivity(view);
    }

    /**
     * Will find the layout by scanning the layout resources cache
     *
     * @return name of the layout or null if not found
     */
    private static String findLayoutForId(String layoutId) {
        // Only the first android:id in each file is read, normally the root view's. The value is
        // compared to layoutId exactly as written, for example "@+id/main".
        for (String entry : AppStorage.appFileLocator.getFiles().getNames()) {
            String itemData = ResourceManager.getInstance().getLayoutXml(entry);

            if (itemData == null) {
                continue;
            }
            int result = itemData.indexOf("android:id");

            if (result != -1) {
                // 12 is the length of `android:id="`, so `android:id="@+id/main"` yields
                // "@+id/main". This assumes no spaces around '='; a value with no closing quote
                // makes substring throw StringIndexOutOfBoundsException.
                result += 12;
                String substr = itemData.substring(result);
                if (substr != null && substr.substring(0, substr.indexOf("\"")).equals(layoutId)) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first android:id found in the data of the given layout.
     */
    public static String getLayoutViewId(LayoutActivity activity, String viewId) {
        // viewId is used as a layout name in the cache; the value is extracted as in
        // findLayoutForId, skipping the 12 characters of `android:id="`.
        String data = ResourceManager.getInstance().getLayoutXml(viewId);
        if (data != null) {
            int result = data.indexOf("android:id");
            if (result != -1) {
                result = result + 12;
                data = data.substring(result);
                return data.substring(0, data.indexOf("\""));
            }
        }
        return null;
    }

    /**
     * Walks up the parents until a list view or the top is reached. Returns that
     * list view, the topmost group, or the group itself if it has no parent.
     */
    public static ViewGroup findParentBeforeList(ViewGroup group) {
        // Example: for a row layout inside a ListView, the parent is the ListView, so the ListView
        // is returned. If the parent is an ordinary group, the search recurses upward from it.
        ViewGroup currentParent = group.getParent() instanceof ViewGroup ? (ViewGroup) group.getParent() : null;
        if (currentParent != null
                && !(currentParent instanceof ExpandableHeightListView)
                && !(currentParent instanceof ListView)) {
            currentParent = findParentBeforeList(currentParent);
        }

        if (currentParent == null) {
            return group;
        } else {
            return currentParent;
        }
    }

    private static void preloadParentStyles(String baseApp, GnStyle style) {

        String parent = null;
        if (style.getParent() != null) {
            if (baseApp != null) {
                parent = "@style/" + baseApp + "/" + style.getParent();
            } else {
                parent = "@style/" + style.getParent();
            }

            GnStyle pitem = ResourceManager.getInstance().getStyle(parent);
            if (pitem == null) {
                return;
            }
            preloadParentStyles(baseApp, pitem);
        }

    }

    public static ViewGroup getRootGroup(View original) {
        // A view with no parent is returned as its own root and must then be a ViewGroup, or the
        // cast throws.
        if (original.getParent() == null) {
            return (ViewGroup) original;
        }
        ViewGroup ret = (ViewGroup) original.getParent();
        // Climbs while each parent is a ViewGroup and stops below the first non-ViewGroup parent,
        // such as the window's root when the view is attached.
        while (ret != null && ret.getParent() != null) {
            if (ret.getParent() instanceof ViewGroup) {
                ret = (ViewGroup) ret.getParent();
            } else {
                break;
            }
        }
        return ret;
    }

    /**
     * Adds a full-size, initially empty RelativeLayout on top of the root's children and returns
     * it; full-screen images and the password reset are shown in it.
     */
    public static ViewGroup createOverlay(ViewGroup root) {
        // A null root yields null and nothing is added.
        if (root == null) {
            return null;
        }
        RelativeLayout overlay = new RelativeLayout(root.getContext());
        // Added last, so it is drawn above the existing children.
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }

    /**
     * Direct lookup of a registered view by id.
     */
    public static View getCachedView(int originalId) {
        return ViewRegistry.getView(originalId);
    }

    /**
     * @param ids   id list
     * @param child child of an id that is in the list
     * @return the id of the view or of its nearest ancestor found in the list, or -1
     */
    public static int findAncestorInList(ArrayList ids, View child) {

        // Checks the child's own id, then its parent's, then recurses upward from the parent. ids
        // must hold Integer values, because contains receives an autoboxed int. A null list gives
        // -1, as does reaching a parent that is not a View.
        View parent = null;
        if (child.getParent() != null && (child.getParent() instanceof View)) {
            parent = (View) child.getParent();
        }
        if (ids == null) {
            return -1;
        }
        if (ids.contains(child.getId())) {
            return child.getId();
        }
        if (parent == null) {
            return -1;
        }

        if (ids.contains(parent.getId())) {
            return parent.getId();
        }

        return LayoutUtils.findAncestorInList(ids, parent);
    }

    /**
     * Depth-first search comparing each view's raw android:id text to key, without normalization,
     * so key must match exactly, for example "@+id/name". Groups are tested themselves before
     * being entered, and GnWidgetDataChanges groups are not entered.
     */
    public static View findViewByTag(ViewGroup parent, String key) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View iview = parent.getChildAt(i);

            if (iview.getTag() != null && TagUtils.getAttribute("android:id", iview.getTag()) != null
                    && TagUtils.getAttribute("android:id", iview.getTag()).equals(key)) {
                return iview;
            } else if (iview instanceof ViewGroup && !(iview instanceof GnWidgetDataChanges)) {
                View result = findViewByTag((ViewGroup) iview, key);
                if (result != null) {

                    return result;
                }

            }

        }
        return null;
    }

    /**
     * Returns the cached container in which the view is included.
     */
    public static View findCachedViewFor(Context activity, View view) {
        // The context must be a LayoutActivity. When no ancestor is registered, -1 is passed to
        // ViewRegistry.
        int result = LayoutUtils
                .findAncestorInList(((LayoutActivity) activity).rootIds, view);
        View retView = ViewRegistry.getView(result);

        return retView;
    }

    /**
     * Returns the given group if it is a relative, linear or frame layout (but not a
     * scroll view), otherwise the first such layout found among its descendants
     */
    public static ViewGroup findFirstContainer(ViewGroup root) {
        // A null root yields null.
        if (root == null) {
            return null;
        }
        if (root instanceof RelativeLayout || root instanceof LinearLayout) {
            return root;
        }
        // ScrollView is a FrameLayout subclass, so it is excluded explicitly for the root itself.
        if (root instanceof FrameLayout && !(root instanceof ScrollView)) {
            return root;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            // Direct children are tested without the ScrollView exclusion, so a ScrollView child
            // is returned as is. Non-matching groups are searched depth-first.
            if (view instanceof RelativeLayout || view instanceof LinearLayout
                    || view instanceof FrameLayout) {
                return (ViewGroup) view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup nested = findFirstContainer((ViewGroup) view);
                if (nested != null) {
                    return nested;
                }
            }

        }
        return null;
    }

    /**
     * Screen-level lookup through rootIds and screenIds first, then a search inside the enclosing
     * list row.
     */
    public static View findViewByName(View view, String entityName) {
        View result = findActivityViewByName(view, entityName);
        if (result == null) {
            result = findViewInParentList(view, entityName);
        }

        return result;
    }

    /**
     * Only a GnDropDown with ALL (its full dropdown data) and a GnEditText (its text, whatever the
     * scope) return data. SELECTED on a dropdown, and any other view type, yields null; a null
     * scope with a dropdown throws in the switch.
     */
    public static Object getViewData(View view, DataScope scope) {
        if (view instanceof GnDropDown) {
            switch (scope) {
                case ALL:
                    return ((GnDropDown) view).getDropdownData();
                default:
                    break;
            }
        } else if (view instanceof GnEditText) {
            return ((GnEditText) view).getText();
        }

        return null;
    }

    public enum DataScope {
        ALL,
        SELECTED,
    }

    /**
     * Finds the list row holding container and searches it by raw android:id. A non-group
     * container is replaced by its parent, which must be a View.
     */
    private static View findViewInParentList(View container, String entityName) {
        if (!(container instanceof ViewGroup)) {
            container = (View) container.getParent();
        }
        ViewGroup res = null;
        // search in a parent list
        View current = container;
        // Walks upward while the current view is neither a ListView nor a GnTableView, remembering
        // in res the last group passed, which ends up being the row just below the list. If
        // container is itself a list, res stays null and null is returned.
        while ((!(current instanceof ListView) && !(current instanceof GnTableView)) || current == null) {
            if (current instanceof ViewGroup) {
                res = (ViewGroup) current;

                if (current.getParent() != null) {
                    // ViewRootImpl is a hidden platform class, so it is matched by name. Reaching
                    // it means the top of an attached tree without finding a list, and null is
                    // returned.
                    if (current.getParent().getClass().getName().equals("android.view.ViewRootImpl")) {
                        return null;
                    }
                    current = (ViewGroup) current.getParent();
                } else {
                    // A detached tree stops at its top group, which is then searched as the row.
                    break;
                }
            } else {
                break;
            }

        }
        // A container that is not a ViewGroup and has no ViewGroup parent leaves res null.
        if (res == null) {
            return null;
        }
        return LayoutUtils.findViewByTag(res, entityName);
    }
}
