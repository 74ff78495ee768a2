/*
 * Drives a single GPS location tracker kept in the shared WidgetDataChangeRegistry data map under
 * ServiceKind.GPS, wrapped in an inner map whose only key is null. handle dispatches each
 * parameter: most lazily create the tracker through getOrCreateService and then configure it,
 * START starts it, and STOP stops it and drops its registry entry. The tracker reports back
 * through the AsyncResponse from createFinishListener, which pushes an address or coordinate value
 * to every registered GpsAction handler and applies action sets whose stored view id matches the
 * current view. Instances hold only the per-handler trigger and address-mode settings that this
 * listener reads.
 */
package app.actions;

import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import app.action.ExpressionEvaluator;
import app.diagnostics.PrefsHelper;
import logging.Logger;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import callbacks.AsyncResponse;
import app.model.ActionSet;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements the gps actions.
 */

public class GpsAction
{
    /** Log tag. */
    private static final String TAG = "d5.v";

    /** The flow (view) on which logical function we've been triggered. */
    private AbstractMap.SimpleEntry trigger = null;
    /** If in address mode. */
    private boolean addressMode;

    /** Contains all possible actions. */
    public enum GpsParameter
    {
        START("start"),
        STOP("stop"),
        MOCKLOCATION("mockLocation"),
        GPSPRECISION("gpsPrecision"),
        TRIGGER("triggerActionSet"),
        SHOWADDRESS("showAddress"),
        PROVIDERS("providers"),
        FAILOVER("failover"),
        DISABLEMINDISTANCECHECK("disableMinDistanceCheck");

        private final String value;

        GpsParameter(String value)
        {
            this.value = value;
        }

        /**
         * Scans all constants in a line and compares getValue with equals, so matching is exact
         * and case-sensitive; an unknown key, or null, yields null rather than an exception.
         */
        public static GpsParameter fromValue(String value)
        {
            for (GpsParameter param : GpsParameter.values())
            {
                if (param.getValue().equals(value))
                {
                    return param;
                }
            }
            return null;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * Handle the Gps parameter.
     * @param currentView The current view.
     * @param evaluator The evaluator that applies triggered action sets.
     * @param parameters All parameters of the action.
     * @param parameter The parameter to handle.
     * @param value The value of the parameter.
     */
    public static void handle(View currentView, ExpressionEvaluator evaluator, HashMap parameters,
                              GpsParameter parameter, String value)
    {
        String latitude;
        String longitude;
        AbstractMap.SimpleEntry lastEntry;
        ActionSet actionSet;
        String[] providers;
        switch (parameter)
        {
            case START:
                // START is ignored when the tracker already reports ready. getOrCreateService is
                // called again on the else branch, but it returns the same registry instance, so
                // start acts on the tracker just checked.
                if (getOrCreateService(currentView, evaluator).isReady())
                {
                    Logger.log(Logger.LogCategory.SERVICE, TAG,
                            "GPS service already working, ignoring START parameter.");
                }
                else
                {
                    getOrCreateService(currentView, evaluator).start();
                }
                break;

            case STOP:
                // isServiceRunning also counts a tracker in mock mode as running, so STOP acts on
                // a mock tracker even when isReady is false.
                if (isServiceRunning())
                {
                    getService().stop2();
                    // Variable handlers are cleared only once the tracker confirms it is no longer
                    // running after stop2. The GPS registry entry below is removed either way, so
                    // the next parameter creates a fresh tracker.
                    if(!isServiceRunning())
                    {
                        WidgetDataChangeRegistry.getInstance().getVariableHandlers().clear();

                        Logger.log(Logger.LogCategory.SERVICE, TAG,
                                "GPS service stopped and all listeners cleared.");
                    }
                    WidgetDataChangeRegistry.getInstance().getDataMap()
                            .remove(ExpressionEvaluator.ServiceKind.GPS);
                }
                break;

            case MOCKLOCATION:
                // MOCKLOCATION and GPSPRECISION ignore the value and only switch a flag on the
                // tracker, creating the tracker first if needed.
                getOrCreateService(currentView, evaluator).setMockLocation(true);
                break;

            case GPSPRECISION:
                getOrCreateService(currentView, evaluator).setGpsEnabled(true);
                break;

            case TRIGGER:
                // TRIGGER needs a value with at least one comma, otherwise indexing [1] throws
                // ArrayIndexOutOfBoundsException. Only the first two segments are kept, e.g.
                // "12.5,7,x" yields an act_trigger action set with value "12.5,7".
                latitude = value.split(",")[0];
                longitude = value.split(",")[1];
                actionSet = new ActionSet();
                actionSet.setType("gn:act_trigger");
                actionSet.setValue(latitude + "," + longitude);
                // The action set is paired with the id of the view shown now, and the finish
                // listener later applies it only while that same view id is current. The context
                // must be a LayoutActivity or the cast throws.
                lastEntry = new AbstractMap.SimpleEntry(((LayoutActivity) StorageHandler.getInstance()
                        .getContext()).getCurrentViewId(), actionSet);
                getOrCreateService(currentView, evaluator).setLastEntry(lastEntry);
                break;

            case SHOWADDRESS:
                // Only the exact string "false" turns reverse geocoding off; null, "true" or any
                // other text turns it on.
                if(value != null && value.equals("false"))
                {
                    getOrCreateService(currentView, evaluator).setReverseGeocode(false);
                }
                else
                {
                    getOrCreateService(currentView, evaluator).setReverseGeocode(true);
                }
                break;

            case PROVIDERS:
                // Comma-separated provider names are passed as-is, e.g. "gps,network" gives two
                // entries; nothing is trimmed, so "gps, network" keeps the leading space on the
                // second name.
                providers = value.split(",");
                getOrCreateService(currentView, evaluator).setProviders(providers);
                break;

            case FAILOVER:
                // FAILOVER expects three comma segments: a tag, an int and a long. For
                // "network,5000,10" the provider tag is "network", setMinTime gets 5000 and
                // setMinInterval gets 10L; fewer segments or non-numeric ones throw.
                providers = value.split(",");
                getOrCreateService(currentView, evaluator).setProviderTag(providers[0]);
                getOrCreateService(currentView, evaluator).setMinTime(Integer.parseInt(providers[1]));
                getOrCreateService(currentView, evaluator).setMinInterval(Long.parseLong(providers[2]));
                break;

            case DISABLEMINDISTANCECHECK:
                // Sets keep-alive on the tracker and ignores the value.
                getOrCreateService(currentView, evaluator).setKeepAlive(true);
                break;

        }
    }

     /**
      * Creates a finish listener.
      * @param currentView The current view.
      * @return The listener.
      */
    private static AsyncResponse createFinishListener(final View currentView, final ExpressionEvaluator evaluator)
    {
        // The listener captures the view and evaluator of the call that first created the tracker,
        // because getOrCreateService builds the tracker only once per registry entry.
        return new AsyncResponse()
        {
            @Override
            public void processFinish(Bundle data)
            {
                GnValue dataType;
                // Iterates over a copy of the registry's variable handlers, so action sets applied
                // inside the loop can change the registry map without disturbing this pass.
                LinkedHashMap<GnWidgetDataChanges,
                        GpsAction> intermediateHandlers =
                        new LinkedHashMap(WidgetDataChangeRegistry
                                .getInstance()
                                .getVariableHandlers());



                for (Map.Entry entry : intermediateHandlers.entrySet())
                {
                    GpsAction gpsAction = (GpsAction)entry.getValue();
                    // Address-mode handlers receive the ASYNC_ADDRESS text; all other handlers
                    // receive a DtGps built from ASYNC_LATITUDE and ASYNC_LONGITUDE.
                    if (gpsAction.isAddressMode())
                    {
                        dataType = new DtText(data.getString("ASYNC_ADDRESS"));
                    }
                    else
                        {
                        dataType = new DtGps();
                        // If either coordinate is missing or empty, the handler gets null data
                        // instead of a partial position. Otherwise both strings must parse with
                        // Double.valueOf, e.g. "48.2" and "16.37".
                        if (data.getString("ASYNC_LATITUDE","").equals("")
                                || data.getString("ASYNC_LONGITUDE","").equals(""))
                        {
                            dataType = null;
                        }
                        else
                        {
                            ((DtGps) dataType).setLatitude(Double.valueOf(data.getString("ASYNC_LATITUDE")));
                            ((DtGps) dataType).setLongitude(Double.valueOf(data.getString("ASYNC_LONGITUDE")));
                        }

                    }
                    ((GnWidgetDataChanges) entry.getKey()).setData(dataType);

                    // A handler's own trigger fires only when its stored key, unboxed to int,
                    // equals the current view id, so triggers recorded on another screen stay
                    // silent.
                    if (gpsAction.getTrigger() != null)
                    {
                        if ((int)gpsAction.getTrigger().getKey()
                                == ((LayoutActivity) StorageHandler.getInstance().getContext()).getCurrentViewId())
                        {
                            evaluator.applyActionSet(
                                    (ActionSet)gpsAction.getTrigger().getValue(),
                                    currentView);
                        }
                    }
                }

                // The trigger given to the tracker (triggerActionSet) fires like the handlers' own.
                Map services = WidgetDataChangeRegistry.getInstance().getDataMap();
                // The tracker's last entry is read only while the GPS registry entry still exists,
                // because getService fails on a missing entry, e.g. after STOP has removed it.
                AbstractMap.SimpleEntry lastEntry = services != null && services.get(ExpressionEvaluator.ServiceKind.GPS) != null
                        ? getService().getLastEntry() : null;
                if (lastEntry != null && (int) lastEntry.getKey()
                        == ((LayoutActivity) StorageHandler.getInstance().getContext()).getCurrentViewId())
                {
                    evaluator.applyActionSet((ActionSet) lastEntry.getValue(), currentView);
                }
            }
        };
    }

    /**
     * Getter.
     * @return The service.
     */
    private static GpsLocationTracker getService()
    {
        // Unwraps the tracker from the inner map's null key. The data map and its GPS entry must
        // already exist, or the lookup throws NullPointerException.
        return (GpsLocationTracker) ((Map) WidgetDataChangeRegistry
                .getInstance().getDataMap().get(ExpressionEvaluator.ServiceKind.GPS)).get(null);
    }

    /**
     * Create a GPS service or return the singleton.
     * @param currentView The current view.
     * @param evaluator The evaluator that applies triggered action sets.
     * @return A GPS service or already initialized singleton.
     */
    private static GpsLocationTracker getOrCreateService(View currentView, ExpressionEvaluator evaluator)
    {
        GpsLocationTracker tracKer = null;

        // The shared data map is created lazily on first use by any service action.
        if (WidgetDataChangeRegistry.getInstance().getDataMap() == null)
        {
            Logger.log(Logger.LogCategory.SERVICE, TAG,
                    "Currently no services are running, instancing services.");

            WidgetDataChangeRegistry.getInstance().setDataMap(new HashMap<>());
        }

        if (WidgetDataChangeRegistry.getInstance()
                .getDataMap().get(ExpressionEvaluator.ServiceKind.GPS) == null)
        {
            // A new tracker uses only the GPS provider by default and takes its mock flag from the
            // PREF_KEY_GPS_MOCK preference, which is false when unset. Later parameters adjust the
            // tracker through setters.
            tracKer = new GpsLocationTracker
                    (
                        StorageHandler.getInstance().getContext(),
                        false,
                        createFinishListener(currentView, evaluator),
                        true,
                        PrefsHelper.getDefaultBoolean("PREF_KEY_GPS_MOCK", Boolean.FALSE),
                        new String[]{LocationManager.GPS_PROVIDER},
                        null,
                            null,
                            null,
                            false
                    );

            HashMap<Object, Object> hashMap = new HashMap<>();
            hashMap.put(null, tracKer);

            WidgetDataChangeRegistry.getInstance().getDataMap().put
                    (
                            ExpressionEvaluator.ServiceKind.GPS,
                            hashMap
                    );
        }

        // Returns whatever the registry holds, so repeated calls yield the same tracker until STOP
        // removes the entry.
        tracKer = getService();
        return tracKer;
    }

    private static boolean isServiceRunning()
    {
        // The checks short-circuit from left to right, so getService is reached only once the map
        // and the GPS entry are known to exist. A tracker counts as running when it is ready or in
        // mock mode; every false result is logged.
        if (WidgetDataChangeRegistry.getInstance().getDataMap() != null
                && WidgetDataChangeRegistry
                .getInstance().getDataMap().get(ExpressionEvaluator.ServiceKind.GPS) != null
                && (getService().isReady()
                    || getService().mockLocation))
        {
            return true;
        }
        Logger.log(Logger.LogCategory.SERVICE, TAG, "Service GPS not running");
        return false;
    }

    /**
     * Read by the finish listener for each handler; the key is a view id and the value is the
     * ActionSet to apply.
     */
    public AbstractMap.SimpleEntry getTrigger()
    {
        return trigger;
    }

    public boolean isAddressMode()
    {
        return addressMode;
    }

    public void setTrigger(AbstractMap.SimpleEntry trigger)
    {
        this.trigger = trigger;
    }

    public void setAddressMode(boolean mode)
    {
        this.addressMode = mode;
    }

}
