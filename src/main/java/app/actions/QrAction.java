/*
 * Runs a QR scanning service (QrService) kept in the WidgetDataChangeRegistry data map under
 * ServiceKind.QR, wrapped under a null key. START first tears down any registered service, creates
 * a new one, hands it to the LayoutActivity and applies the TRIGGER and AUTOTORCH parameters. It
 * then either starts scanning or, when an emulator widget is given, reads the emulated code after
 * a short delay. Scanned text reaches every timer handler, and stored action sets run when their
 * view id matches the current view. STOP stops, releases and unregisters the service and clears
 * the timer handlers.
 */
package app.actions;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import app.action.ExpressionEvaluator;
import app.service.ServiceBase;
import logging.Logger;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import callbacks.AsyncResponse;
import app.model.ActionSet;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents the QR actions.
 *
 */

public class QrAction
{
    private static final String TAG = "d5.x";

    /** The flow (view) on which logical function we've been triggered. */
    private AbstractMap.SimpleEntry trigger = null;

    /** Contains all possible supported parameters. */
    public enum QrParameter
    {
        START("start"),
        STOP("stop"),
        AUTOTORCH("autoEnableTorch"),
        TRIGGER("triggerActionSet");

        private final String value;

        QrParameter(String value)
        {
            this.value = value;
        }

        /**
         * Scans all constants for an exact, case-sensitive match of the key; an unknown key or
         * null returns null.
         */
        public static QrParameter fromValue(String value)
        {
            for (QrParameter param : QrParameter.values())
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
     * Getter.
     * @return The service.
     */
    static QrService getQrService(View currentView, ExpressionEvaluator evaluator)
    {
        // Package-level access that creates the service if needed; a newly created service's
        // finish listener captures the given view and evaluator.
        return getOrCreateQrService(currentView, evaluator);
    }

    /**
     * Handle the QR parameter.
     * @param currentView The current activity/view.
     * @param evaluator The evaluator that applies triggered action sets.
     * @param parameters All parameters for this action type.
     * @param parameter The action parameter to execute.
     * @param emulatedBarcode Used in case of emulation.
     */
    public static void execute(View currentView,
                               final ExpressionEvaluator evaluator,
                               Map parameters,
                               QrParameter parameter,
                               final GnQrEmulator emulatedBarcode)
    {
        AbstractMap.SimpleEntry lastEntry;
        String latitude;
        String longitude;
        ActionSet actionSet;
        QrParameter type;

        switch (parameter)
        {
            case START:
                // stopService removes any QR entry first, so the getOrCreateQrService call below
                // builds a fresh service and START never reuses an earlier one.
                stopService();
                if (!getOrCreateQrService(currentView, evaluator).isRunning())
                {
                    ((LayoutActivity) StorageHandler.getInstance().getContext()).setNfcService(
                            getOrCreateQrService(currentView, evaluator));

                    //iterate each parameter type with its corresponding action set
                    Set<Map.Entry> eIter = parameters.entrySet();

                    // Every entry of the action's parameters is visited. Keys matching START or
                    // STOP are accepted but do nothing here, while an unknown key is logged, tears
                    // down the new service and aborts START.
                    for (Map.Entry entry : eIter)
                    {
                        type = QrParameter.fromValue((String)entry.getKey());
                        if (type == null)
                        {
                            Logger.log(Logger.LogCategory.ACTION, TAG,
                                    "Parameter not found");
                            stopService();
                            return;
                        }
                        switch (type)
                        {
                            case TRIGGER:
                                // The value needs a comma, and the first two segments form the
                                // act_trigger value, e.g. "1,2,3" becomes "1,2". The entry records
                                // the current view id.
                                latitude = ((String)entry.getValue()).split(",")[0];
                                longitude = ((String)entry.getValue()).split(",")[1];
                                actionSet = new ActionSet();
                                actionSet.setType("gn:act_trigger");
                                actionSet.setValue(latitude + "," + longitude);
                                lastEntry = new AbstractMap.SimpleEntry(((LayoutActivity) StorageHandler.getInstance()
                                        .getContext()).getCurrentViewId(), actionSet);
                                getOrCreateQrService(currentView, evaluator).setSelectedEntry(lastEntry);
                                break;

                            case AUTOTORCH:
                                // Only the exact string "true" enables the torch; other values
                                // leave it unchanged.
                                if(((String)entry.getValue()).equals("true"))
                                {
                                    getOrCreateQrService(currentView, evaluator).setAutoTorch(true);
                                }
                                break;

                        }
                    }
                    // With an emulator the scanning service is not started. Instead, a Handler
                    // bound to the calling thread's looper reads the emulator's text 100 ms later.
                    if(emulatedBarcode != null)
                    {
                        // read the emulated value after a short delay
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Each timer handler receives the trimmed emulator text, e.g. "
                                // ABC " becomes "ABC". The field is then cleared, so a later read
                                // does not deliver the same code again.
                                for (Object entry : WidgetDataChangeRegistry
                                        .getInstance().getTimerHandlers().entrySet())
                                {
                                    GnValue value = new DtText();
                                    value = new DtText(emulatedBarcode
                                            .getEditText().getText().toString().trim());
                                    ((GnWidgetDataChanges) ((Map.Entry)entry).getKey()).setData(value);
                                }

                                emulatedBarcode.getEditText().setText("");

                                // The selected entry set by TRIGGER runs only if its view id still
                                // equals the current view when the delay ends.
                                if (QrAction.getQrService(currentView, evaluator).getSelectedEntry() != null)
                                {
                                    if ((int) getQrService(currentView, evaluator).
                                            getSelectedEntry().getKey() == ((LayoutActivity) StorageHandler
                                            .getInstance().getContext()).getCurrentViewId())
                                    {
                                        evaluator.
                                                applyActionSet((ActionSet) getQrService(currentView,
                                                                                        evaluator).
                                                        getSelectedEntry().getValue(), currentView);
                                    }

                                }
                            }
                        }, 100);
                    }
                    else
                    {
                        // start2 runs after the parameters are applied, so the trigger and torch
                        // setting are in place before scanning begins.
                        getOrCreateQrService(currentView, evaluator).start2();
                    }
                }
                else
                {
                    Logger.log(Logger.LogCategory.SERVICE, TAG,
                            "QR service already working, ignoring START parameter.");
                }
                break;

            case STOP:
                stopService();
                break;
        }
    }

    /**
     * Creates a finish listener.
     *
     * @param currentView The current view.
     * @return The listener.
     */
    private static AsyncResponse createFinishListener(final View currentView,
                                                      final ExpressionEvaluator evaluator)
    {
        // Captures the view and evaluator that were passed when the service was created.
        return new AsyncResponse()
        {
            @Override
            public void processFinish(Bundle data)
            {
                // Iterates over the registry's timer handlers directly. Each handler gets the
                // bundle's QR string as text, and its own trigger fires when its view id is
                // current.
                for (Map.Entry entry : (Set<Map.Entry>) WidgetDataChangeRegistry
                        .getInstance().getTimerHandlers().entrySet())
                {
                    QrAction action = (QrAction)entry.getValue();
                    GnValue dataType =  new DtText();
                    dataType = new DtText(data.getString("QR"));
                    ((GnWidgetDataChanges) entry.getKey()).setData(dataType);

                    if (action.getTrigger() != null)
                    {
                        if((int)action.getTrigger().getKey()
                                == ((LayoutActivity) StorageHandler.getInstance().getContext()).getCurrentViewId())
                        {
                            evaluator.applyActionSet((ActionSet)action.getTrigger().getValue(),
                                    currentView);
                        }
                    }

                }

                // The trigger given to the service with START fires as on the emulator path.
                QrService service = findQrService();
                // findQrService needs the QR entry to be registered; the null check covers an
                // entry that holds no service.
                if (service != null && service.getSelectedEntry() != null
                        && (int) service.getSelectedEntry().getKey()
                        == ((LayoutActivity) StorageHandler.getInstance().getContext()).getCurrentViewId())
                {
                    evaluator.applyActionSet((ActionSet) service.getSelectedEntry().getValue(), currentView);
                }
            }
        };
    }

    private static QrService findQrService()
    {
        // Unwraps the service stored under the null key; throws NullPointerException when the data
        // map or the QR entry is missing.
        return (QrService) ((Map) WidgetDataChangeRegistry
                .getInstance().getDataMap().get(ExpressionEvaluator.ServiceKind.QR)).get(null);
    }

    /**
     *
     * @param currentView The current view.
     * @return An initialized QrService.
     */
    private static QrService getOrCreateQrService(View currentView, ExpressionEvaluator evaluator)
    {

        // The shared data map is created lazily if no service has created it yet.
        if (WidgetDataChangeRegistry.getInstance().getDataMap() == null)
        {
            Logger.log(Logger.LogCategory.SERVICE, TAG,
                    "Currently no services are running, instancing services.");

            WidgetDataChangeRegistry.getInstance().setDataMap(new HashMap<>());
        }

        if (WidgetDataChangeRegistry.getInstance()
                .getDataMap().get(ExpressionEvaluator.ServiceKind.QR) == null)
        {
            // A new service gets the literal arguments "qrcode" and 1, plus a finish listener
            // bound to this call's view and evaluator.
            QrService cameraService =
                new QrService
                (
                    StorageHandler.getInstance().getContext(),
                    "qrcode",
                    1,
                    createFinishListener(currentView, evaluator)
                );

            HashMap<Object, Object> hashMap = new HashMap<>();
            hashMap.put(null, cameraService);

            WidgetDataChangeRegistry.getInstance().getDataMap().put
                    (
                            ExpressionEvaluator.ServiceKind.QR,
                                hashMap
                    );
        }

        // Returned through findQrService, so callers always get the registered instance.
        return findQrService();
    }

    private static void stopService()
    {
        // Does nothing when no service is registered. Otherwise the service is stopped and
        // released, the timer handlers are cleared and the QR entry is removed, so the next
        // getOrCreateQrService builds a new service.
        if (WidgetDataChangeRegistry.getInstance().getDataMap() != null
                && WidgetDataChangeRegistry
                .getInstance().getDataMap().get(ExpressionEvaluator.ServiceKind.QR) != null)
        {
            ServiceBase service = (QrService) ((Map) WidgetDataChangeRegistry
                    .getInstance().getDataMap().get(ExpressionEvaluator.ServiceKind.QR)).get(null);
            service.stop();
            service.release();

            WidgetDataChangeRegistry.getInstance().getTimerHandlers().clear();

            WidgetDataChangeRegistry.getInstance().getDataMap()
                    .remove(ExpressionEvaluator.ServiceKind.QR);

            Logger.log(Logger.LogCategory.SERVICE, TAG,
                    "QR service stopped and all listeners cleared.");
        }
    }

    /**
     * Read by the finish listener; the key is a view id and the value is the ActionSet to apply.
     */
    public AbstractMap.SimpleEntry getTrigger()
    {
        return trigger;
    }

    public void setTrigger(AbstractMap.SimpleEntry trigger)
    {
        this.trigger = trigger;
    }

}
