/*
 * Wraps a BLE beacon scanner in a View and exposes the latest scan as table rows. Both
 * constructors create the ble.BleMatcher and register BLELocationListener; setupWidget starts
 * scanning, and removeWidget stops and releases the scanner. Each scan result replaces the shared
 * fingerPrint set, is pushed as full rows to an optional target GnListView, and may fire the
 * gn:act_setOnBLE action. getData sorts fingerPrint by the configured column and order, stores the
 * sorted copy back, and returns one property per beacon up to the row limit. Every setting arrives
 * as a string through invokeObrolioMethod.
 */
package com.obrolio.widgets;

import ble.BleFingerprintSet;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import logging.Logger;
import logging.ToastHelper;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import app.diagnostics.LayoutUtils;
import app.diagnostics.TagUtils;

import app.service.ServiceResult;
import app.service.ServiceResultListener;

import app.action.ActionHandler;

import app.model.ActionSet;

public class GnIBeacon extends View implements GnWidgetLifeCycle, GnWidgetDataChanges {

    private static String TAG = GnIBeacon.class.getName();

    /**
     * Orders keys naturally but never reports two keys as equal, so a TreeMap built with it keeps
     * every beacon that shares a sort value, in the order they were added.
     */
    private static final Comparator<Object> KEEP_EQUAL_KEYS = new Comparator<Object>() {
        @Override
        public int compare(Object a, Object b) {
            // The raw Comparable cast needs keys of one mutually comparable type. That holds
            // because each TreeMap is filled from a single getter.
            int c = ((Comparable) a).compareTo(b);
            return c != 0 ? c : 1;
        }
    };

    /**
     * Names the beacon properties. It chooses both the column getData returns and the column it
     * sorts by. valueOf matches constant names such as TX_POWER, not the strings passed to the
     * constructor such as txPower.
     */
    public enum ReturnedResultType {
        MAC("MAC"),
        UUID("UUID"),
        MAJOR("major"),
        MINOR("minor"),
        TX_POWER("txPower"),
        RSSI("rssi"),
        DISTANCE("distance");

        private String returnedResultType;

        ReturnedResultType(String rrt) {
            returnedResultType = rrt;
        }
    }

    /**
     * Maximum number of rows getData returns. Long.MAX_VALUE means no practical limit, and zero or
     * a negative value yields an empty result.
     */
    Long returnedResult = Long.MAX_VALUE;
    Context context;
    int orientation;
    /**
     * Set through gn:sortColumn and gn:sortOrder. While either is null, getData returns beacons in
     * the order the scan delivered them.
     */
    ReturnedResultType sortColumn = null;
    String sortOrder = null;
    ActionHandler globalEvent;
    ReturnedResultType returnedResultType = ReturnedResultType.MAC; // Which beacon property represents a device in getData()
    String targetWidgetId = null;
    /**
     * Created by createView in both constructors, so it is non-null in every method after
     * construction.
     */
    ble.BleMatcher bleLocationService;
    /**
     * Latest scan result. Each onServiceResult replaces it, and so does getData with its sorted
     * copy when sorting is configured. It is null until the first scan arrives, and getData then
     * returns empty rows.
     */
    BleFingerprintSet fingerPrint;

    /**
     * Runs from both constructors, so the scanner and its listener exist before any configuration
     * call reaches bleLocationService.
     */
    private void createView() {
        bleLocationService = new ble.BleMatcher(context, "obrolioLauncher");
        bleLocationService.setEnabled(true);
        bleLocationService.setListener(new BLELocationListener());
    }

    public GnIBeacon(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    public GnIBeacon(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
        createView();
    }

    @Override
    public DataType getDataType() {
        return DataType.ROWS;
    }

    @Override
    public GnValue getData() {

        DtRows dtRows = new DtRows();
        if (fingerPrint != null) {
            // Sorting runs only when both a column and a recognised order are configured.
            if (sortColumn != null && sortOrder != null && (sortOrder.equals("asc") || sortOrder.equals("regular")
                    || sortOrder.equals("desc") || sortOrder.equals("reverse"))) {
                BleFingerprintSet orderedFingerPrint = new BleFingerprintSet();
                TreeMap sortedItems;

                // Each case fills a TreeMap keyed by one property and copies its values out in
                // ascending key order. For desc or reverse, that list is then reversed in place.
                // The result becomes fingerPrint, so the target refresh and later reads see the
                // sorted order until the next scan replaces it.
                switch (sortColumn) {
                    case MAC:
                        // MAC uses a plain TreeMap, so beacons whose lower-cased MACs are equal
                        // collapse to the one added last. Lower-casing makes the order ignore
                        // letter case.
                        sortedItems = new TreeMap();
                        for (ble.BleFingerprint item : (Iterable<ble.BleFingerprint>) fingerPrint) {
                            sortedItems.put(item.beacon.getMac().toLowerCase(), item);
                        }

                        if (sortOrder != null)
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                                Collections.reverse(orderedFingerPrint);
                            }
                        fingerPrint = orderedFingerPrint;
                        break;
                    case UUID:
                        // KEEP_EQUAL_KEYS keeps beacons that share a UUID. For example, UUIDs b1,
                        // a, b2 (where b1 and b2 are equal) come out a, b1, b2 ascending and b2,
                        // b1, a descending, because ties keep insertion order and are then
                        // reversed.
                        sortedItems = new TreeMap(KEEP_EQUAL_KEYS);
                        for (ble.BleFingerprint item : (Iterable<ble.BleFingerprint>) fingerPrint) {
                            sortedItems.put(item.beacon.getUuid(), item);
                        }

                        if (sortOrder != null)
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                                Collections.reverse(orderedFingerPrint);
                            }
                        fingerPrint = orderedFingerPrint;
                        break;
                    case MAJOR:
                        // The int values from getMajor, getMinor, getTxPower and getRssi are boxed
                        // as keys, so these columns sort numerically, for example 9 before 10, not
                        // as text.
                        sortedItems = new TreeMap(KEEP_EQUAL_KEYS);
                        for (ble.BleFingerprint item : (Iterable<ble.BleFingerprint>) fingerPrint) {
                            sortedItems.put(item.beacon.getMajor(), item);
                        }

                        if (sortOrder != null)
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                                Collections.reverse(orderedFingerPrint);
                            }
                        fingerPrint = orderedFingerPrint;
                        break;
                    case MINOR:
                        sortedItems = new TreeMap(KEEP_EQUAL_KEYS);
                        for (ble.BleFingerprint item : (Iterable<ble.BleFingerprint>) fingerPrint) {
                            sortedItems.put(item.beacon.getMinor(), item);
                        }

                        if (sortOrder != null)
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                                Collections.reverse(orderedFingerPrint);
                            }
                        fingerPrint = orderedFingerPrint;
                        break;
                    case TX_POWER:
                        sortedItems = new TreeMap(KEEP_EQUAL_KEYS);
                        for (ble.BleFingerprint item : (Iterable<ble.BleFingerprint>) fingerPrint) {
                            sortedItems.put(item.beacon.getTxPower(), item);
                        }

                        if (sortOrder != null)
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                                Collections.reverse(orderedFingerPrint);
                            }
                        fingerPrint = orderedFingerPrint;
                        break;
                    case RSSI:
                        sortedItems = new TreeMap(KEEP_EQUAL_KEYS);
                        for (ble.BleFingerprint item : (Iterable<ble.BleFingerprint>) fingerPrint) {
                            sortedItems.put(item.beacon.getRssi(), item);
                        }

                        if (sortOrder != null)
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                                Collections.reverse(orderedFingerPrint);
                            }
                        fingerPrint = orderedFingerPrint;
                        break;
                    case DISTANCE:
                        sortedItems = new TreeMap(KEEP_EQUAL_KEYS);
                        for (ble.BleFingerprint item : (Iterable<ble.BleFingerprint>) fingerPrint) {
                            sortedItems.put(item.beacon.getDistance(), item);
                        }

                        if (sortOrder != null)
                            if (sortOrder.equals("asc") || sortOrder.equals("regular")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                            } else if (sortOrder.equals("desc") || sortOrder.equals("reverse")) {
                                for (Iterator<ble.BleFingerprint> iterator = sortedItems.values().iterator(); iterator.hasNext(); )
                                    orderedFingerPrint.add(iterator.next());
                                Collections.reverse(orderedFingerPrint);
                            }
                        fingerPrint = orderedFingerPrint;
                        break;
                }
            }

            // One row per beacon, up to returnedResult rows, holding only the property chosen by
            // returnedResultType under the upper-case key name.
            for (ble.BleFingerprint item : (Iterable<ble.BleFingerprint>) fingerPrint) {
                // size() is widened to long for the comparison. With returnedResult 2 and five
                // beacons, the loop stops after two rows.
                if (dtRows.getRows().size() >= returnedResult)
                    break;
                DtRow dtRow = new DtRow();
                // MAC is lower-cased here, as in the MAC sort, while UUID passes through
                // unchanged. Numeric properties are turned into strings before being wrapped in
                // DtIBeacon.
                switch (returnedResultType) {
                    case MAC:
                        dtRow.put("MAC", new DtIBeacon(item.beacon.getMac().toLowerCase()));
                        break;
                    case UUID:
                        dtRow.put("UUID", new DtIBeacon(item.beacon.getUuid()));
                        break;
                    case MAJOR:
                        dtRow.put("MAJOR", new DtIBeacon(Integer.toString(item.beacon.getMajor())));
                        break;
                    case MINOR:
                        dtRow.put("MINOR", new DtIBeacon(Integer.toString(item.beacon.getMinor())));
                        break;
                    case TX_POWER:
                        dtRow.put("TX_POWER", new DtIBeacon(Integer.toString(item.beacon.getTxPower())));
                        break;
                    case RSSI:
                        dtRow.put("RSSI", new DtIBeacon(Integer.toString(item.beacon.getRssi())));
                        break;
                    case DISTANCE:
                        dtRow.put("DISTANCE", new DtIBeacon(String.valueOf(item.beacon.getDistance())));
                        break;
                }
                dtRows.getRows().add(dtRow);
            }
        }

        Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getAttribute("android:id", this.getTag()) + ", type: " + dtRows.getDataType() + "): "
                + dtRows.toString());

        return dtRows;
    }

    @Override
    public boolean setData(GnValue value) {
        return false;
    }

    @Override
    public boolean addData(GnValue value) {
        return false;
    }

    @Override
    public void backLoad() {

    }

    @Override
    public void setupWidget() {
        // start2 begins scanning even if Bluetooth LE is off. The Toast appears only when the
        // context is an Activity that is not destroyed, and any exception from showing it is
        // printed and ignored.
        if (bleLocationService != null) {
            bleLocationService.start2();
            if (!bleLocationService.isBluetoothLeActive())
                try {
                    if (context != null && context instanceof Activity && !((Activity) context).isDestroyed())
                        ToastHelper.show(context, "()", "bluetooth LE is not active!", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void onSetTagComplete(Object messageObject) {

    }

    @Override
    public void removeWidget() {
        // Stops scanning, then releases the scanner. The bleLocationService field itself keeps its
        // reference.
        if (bleLocationService != null) {
            bleLocationService.stop();
            bleLocationService.release();
        }
    }

    @Override
    public boolean invokeObrolioMethod(String methodNameSpace, View targetWidget, String methodName, String methodArgument, LayoutXmlInflater attributeValueResolver) {

        // Arguments are parsed without checks. Long.parseLong throws NumberFormatException on
        // non-numeric text, and valueOf throws IllegalArgumentException on an unknown name.
        switch (methodName) {
            case "gn:returnedResult":
                returnedResult = Long.parseLong(methodArgument);
                break;
            case "gn:returnedResultType":
                // This valueOf is case-sensitive, so the argument must be the exact constant name,
                // such as TX_POWER or DISTANCE.
                returnedResultType = ReturnedResultType.valueOf(methodArgument);
                break;
            case "gn:sortColumn":
                // The argument is upper-cased first, so mac or tx_power work. txPower, however,
                // becomes TXPOWER and matches no constant.
                sortColumn = ReturnedResultType.valueOf(methodArgument.toUpperCase());
                break;
            case "gn:sortOrder":
                sortOrder = methodArgument;
                break;
            case "gn:maxDistance":
                // These three settings go straight to the scanner, which already exists because
                // the constructors create it.
                bleLocationService.setMaxDistance(Long.parseLong(methodArgument));
                break;
            case "gn:scanDuration":
                bleLocationService.setScanDuration(Long.parseLong(methodArgument));
                break;
            case "gn:scanTimeout":
                bleLocationService.setScanTimeout(Long.parseLong(methodArgument));
                break;
            case "gn:targetWidgetId":
                // Names the view that receives each scan as full rows. It is looked up by name
                // from this view on every result, so the target may be added after this call.
                targetWidgetId = methodArgument;
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onAllMethodsInvoked(View targetWidget) {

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
     * Receives scan results from bleLocationService. It refreshes the target list before running
     * the action, so the action runs after the target has new rows.
     */
    class BLELocationListener implements ServiceResultListener {

        private void setTargetWidget() {
            // Builds one row per beacon with every property under lower-case keys, unlike getData,
            // which returns a single upper-case property. The MAC is wrapped in DtIBeacon, the
            // rest in DtText, and the UUID is lower-cased here but not in getData. With no target
            // id nothing is built, and a target that is missing or is not a GnListView is skipped.
            if (targetWidgetId != null) {
                DtRows dtRowswithChannels = new DtRows();
                if (fingerPrint != null) {
                    for (ble.BleFingerprint item : (Iterable<ble.BleFingerprint>) fingerPrint) {
                        DtRow dtRow = new DtRow();
                        dtRow.put("mac", new DtIBeacon(item.beacon.getMac().toLowerCase()));
                        dtRow.put("uuid", new DtText(item.beacon.getUuid().toLowerCase()));
                        dtRow.put("major", new DtText(Integer.toString(item.beacon.getMajor())));
                        dtRow.put("minor", new DtText(Integer.toString(item.beacon.getMinor())));
                        dtRow.put("txPower", new DtText(Integer.toString(item.beacon.getTxPower())));
                        dtRow.put("rssi", new DtText(Integer.toString(item.beacon.getRssi())));
                        dtRowswithChannels.getRows().add(dtRow);
                    }
                }
                View target = LayoutUtils.findViewByName(GnIBeacon.this, targetWidgetId);
                if (target != null && target instanceof GnListView)
                    ((GnListView) target).setData(dtRowswithChannels);
            }
        }

        @Override
        public void onServiceResult(ServiceResult result) {
            // The result data is cast to BleFingerprintSet and replaces any earlier set, including
            // one that getData had sorted.
            fingerPrint = (BleFingerprintSet) result.getData();

            setTargetWidget();

            // The action runs only when a handler was supplied through
            // setGlobalEventHandlerReference and the tag has gn:act_setOnBLE. That attribute's
            // value goes into the ActionSet together with its name.
            if (globalEvent != null && TagUtils.hasAttribute("gn:act_setOnBLE", getTag())) {
                ActionSet actionSet = new ActionSet("gn:act_setOnBLE", TagUtils.getAttribute("gn:act_setOnBLE", getTag()));


                // Exceptions from the action are caught and dropped here, so they do not propagate
                // into the scanner's callback.
                try {
                    globalEvent.executeAction(actionSet, GnIBeacon.this);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler actHandler) {
        // Stores the handler that onServiceResult uses. Until this runs, scan results fire no
        // action.
        this.globalEvent = actHandler;
    }
}
