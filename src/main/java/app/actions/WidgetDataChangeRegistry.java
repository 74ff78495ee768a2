/*
 * Holds, in one lazily created shared instance, the per-widget action handlers for GPS, NFC and QR
 * services, a data map keyed by service kind and a free-form extras map. Handlers are keyed by
 * GnWidgetDataChanges. Add only inserts a missing key and replace only overwrites an existing one,
 * so a handler must be added before it can be replaced. reset stops the running services, then
 * starts again from empty maps.
 */
package app.actions;

import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import app.action.ExpressionEvaluator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class WidgetDataChangeRegistry {

    private static WidgetDataChangeRegistry instance;
    /**
     * Null until setDataMap is called. reset reads its ServiceKind.TIMER entry, a map whose keys
     * name timers, then sets the field back to null.
     */
    private Map dataMap = null;
    /**
     * Despite the names, variableHandlers holds GpsAction, widgetHandlers holds NfcAction and
     * timerHandlers holds QrAction values. LinkedHashMap keeps iteration in registration order.
     */
    private LinkedHashMap widgetHandlers;
    private LinkedHashMap variableHandlers;
    private LinkedHashMap timerHandlers;
    private LinkedHashMap extras;

    public WidgetDataChangeRegistry() {
        this.widgetHandlers = new LinkedHashMap();
        this.variableHandlers = new LinkedHashMap();
        this.timerHandlers = new LinkedHashMap();
        this.extras = new LinkedHashMap<>();
    }

    public static WidgetDataChangeRegistry getInstance() {
        if (instance == null) {
            instance = new WidgetDataChangeRegistry();
        }
        return instance;
    }

    /**
     * The first registration wins: a second add for the same wdc is ignored, even with a different
     * action.
     */
    public void addVariableHandler(GnWidgetDataChanges wdc, GpsAction action) {
        if (!variableHandlers.containsKey(wdc)) {
            variableHandlers.put(wdc, action);
        }
    }

    public void addWidgetHandler(GnWidgetDataChanges wdc, NfcAction action) {
        if (!widgetHandlers.containsKey(wdc)) {
            widgetHandlers.put(wdc, action);
        }
    }

    public void addTimerHandler(GnWidgetDataChanges wdc, QrAction action) {
        if (!timerHandlers.containsKey(wdc)) {
            timerHandlers.put(wdc, action);
        }
    }

    public Map getDataMap() {
        return dataMap;
    }

    /**
     * Each getter returns the live map, so a caller's changes alter the registry directly.
     */
    public LinkedHashMap getVariableHandlers() {
        return variableHandlers;
    }

    public LinkedHashMap getWidgetHandlers() {
        return widgetHandlers;
    }

    public LinkedHashMap getTimerHandlers() {
        return timerHandlers;
    }

    public LinkedHashMap getExtras() {
        return extras;
    }

    /**
     * Removing a key that is absent does nothing.
     */
    public void removeVariableHandler(GnWidgetDataChanges wdc) {
        if (variableHandlers.containsKey(wdc)) {
            variableHandlers.remove(wdc);
        }
    }

    public void removeWidgetHandler(GnWidgetDataChanges wdc) {
        if (widgetHandlers.containsKey(wdc)) {
            widgetHandlers.remove(wdc);
        }
    }

    public void removeTimerHandler(GnWidgetDataChanges wdc) {
        if (timerHandlers.containsKey(wdc)) {
            timerHandlers.remove(wdc);
        }
    }

    /**
     * Clears wdc from all three handler maps. The data map and extras are left as they are.
     */
    public void removeAllHandlers(GnWidgetDataChanges wdc) {
        removeVariableHandler(wdc);
        removeWidgetHandler(wdc);
        removeTimerHandler(wdc);
    }

    public void setDataMap(Map dataMap) {
        this.dataMap = dataMap;
    }

    /**
     * The order matters. The STOP calls and the timer loop run while the data map still exists,
     * because timers are stopped by key from its TIMER entry, and only afterwards are the maps
     * replaced.
     */
    public void reset() {
        // clear all active gps services
        GpsAction.handle(null, null, null, GpsAction.GpsParameter.STOP, null);
        // clear all active nfc services
        NfcAction.execute(null, null, null, NfcAction.NfcParameter.STOP, null);
        // clear all active qr scanners
        QrAction.execute(null, null, null, QrAction.QrParameter.STOP, null);
        if (WidgetDataChangeRegistry.getInstance().getDataMap() != null && WidgetDataChangeRegistry.getInstance().getDataMap().get(ExpressionEvaluator.ServiceKind.TIMER) != null) {
            Map tm = (Map) WidgetDataChangeRegistry.getInstance().getDataMap().get(ExpressionEvaluator.ServiceKind.TIMER);
            // The loop iterates over a copy of the keys, so a STOP handler can remove entries from
            // tm without a ConcurrentModificationException.
            for (String key : new ArrayList<String>(tm.keySet())) {
                TimerActionHandler.handleAction(null, null, null, TimerActionHandler.TimerAction.STOP, null, key);
            }
        }
        this.dataMap = null;
        // New maps are created instead of calling clear(), so maps handed out earlier by the
        // getters keep their old content.
        this.widgetHandlers = new LinkedHashMap();
        this.variableHandlers = new LinkedHashMap();
        this.timerHandlers = new LinkedHashMap();
        this.extras = new LinkedHashMap<>();
    }

    /**
     * Only overwrites an existing entry; for an unknown wdc nothing is stored.
     */
    public void replaceVariableHandler(GnWidgetDataChanges wdc, GpsAction action) {
        if (variableHandlers.containsKey(wdc)) {
            variableHandlers.put(wdc, action);
        }
    }

    public void replaceWidgetHandler(GnWidgetDataChanges wdc, NfcAction action) {
        if (widgetHandlers.containsKey(wdc)) {
            widgetHandlers.put(wdc, action);
        }
    }

    public void replaceTimerHandler(GnWidgetDataChanges wdc, QrAction action) {
        if (timerHandlers.containsKey(wdc)) {
            timerHandlers.put(wdc, action);
        }
    }
}
