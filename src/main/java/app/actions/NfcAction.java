/*
 * Manages one NFC reader (NfcVariableReader) stored in the WidgetDataChangeRegistry data map under
 * ServiceKind.NFC, inside an inner map keyed by null. execute handles START by building, starting
 * and registering a new reader with resume and result listeners, and STOP stops and releases it.
 * The other parameters configure the registered reader and are skipped when isServiceRunning finds
 * no entry. Read results go to every registered widget handler as text, either the tag id or the
 * payload depending on the handler's source type. A selected action set is applied when its view
 * id matches the current view. localizeNfcService pushes localized texts into an NfcService.
 */
package app.actions;

import android.view.View;

import app.action.ExpressionEvaluator;
import app.diagnostics.NumberUtils;
import app.diagnostics.PrefsHelper;
import app.diagnostics.TagUtils;
import app.resources.ResourceManager;
import app.security.StringCipher;
import app.service.ServiceResult;
import app.service.ServiceResultListener;
import app.service.ServiceResumeListener;
import logging.Logger;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.android.nfcservice.NfcService;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import files.AppStorage;
import nfc.NfcServiceData;
import nfc.HapticMode;
import nfc.IdType;
import app.model.ActionSet;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements the nfc actions.
 */

public class NfcAction
{
    /** Log TAG. */
    private static final String TAG = "d5.w";

    /** The source type. */
    private IdType sourceType = IdType.TAGID;
    /** The flow (view) on which logical function we've been triggered. */
    private AbstractMap.SimpleEntry trigger = null;

    /** Contains all possible supported parameters. */
    public enum NfcParameter
    {
        START("start"),
        STOP("stop"),
        NFCREADINGSINTERVAL("nfcReadingsInterval"),
        TRIGGER("triggerActionSet"),
        SOURCETYPE("sourceType"),
        ALERTTYPE("alertType"),
        REQUIRED("required"),
        SOUNDFILE("soundFile"),
        EMULATORSALLOWED("emulatorsAllowed"),
        NFCWRITE("writeTag"),
        PASSWORD("password"),
        ENCRYPTION("encryption"),
        ERRORS("errorCodes"),
        PROGRESS("progressDialog");


        private final String value;

        NfcParameter(String value)
        {
            this.value = value;
        }

        /**
         * Scans all constants for an exact, case-sensitive match of the key; an unknown key or
         * null returns null.
         */
        public static NfcParameter fromValue(String value)
        {
            for (NfcParameter param : NfcParameter.values())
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
    static NfcVariableReader getNfcService()
    {
        // Package-level access to the registered reader, with the same preconditions as
        // findNfcService.
        return findNfcService();
    }

    /**
     * set Localization
     *
     */
    public static void localizeNfcService(NfcService service)
    {
        // A null service is skipped. Each text is looked up by resource key and passed through
        // unescapeJava, so escape sequences stored in the resource, such as \n, reach the service
        // as real characters.
        if(service != null)
        {
            service.setCancelText(StringEscapeUtils.unescapeJava(
                    ResourceManager.getInstance().getString("@string/$nfcServiceCancel")));
            service.setAdapterRequiredText(StringEscapeUtils.unescapeJava(
                    ResourceManager.getInstance().getString("@string/$nfcServiceMsgNfcAdapterRequired")));
            service.setAlertFileText(StringEscapeUtils.unescapeJava(
                    ResourceManager.getInstance().getString("@string/$nfcServiceMsgNfcAlertFileRequired")));
            service.setSupportedTypesText(StringEscapeUtils.unescapeJava(
                    ResourceManager.getInstance().getString("@string/$nfcServiceMsgNfcSupportedAssetFileTypes")));
            service.setSameTagText(StringEscapeUtils.unescapeJava(
                    ResourceManager.getInstance().getString("@string/$nfcServiceMsgNoReadIntervalPart1SameTag")));
            service.setNoReadText1(StringEscapeUtils.unescapeJava(
                    ResourceManager.getInstance().getString("@string/$nfcServiceMsgNoReadIntervalPart1")));
            service.setNoReadText2(StringEscapeUtils.unescapeJava(
                    ResourceManager.getInstance().getString("@string/$nfcServiceMsgNoReadIntervalPart2")));
            service.setNoReadText3(StringEscapeUtils.unescapeJava(
                    ResourceManager.getInstance().getString("@string/$nfcServiceMsgNoReadIntervalPart3")));
            service.setSecurityErrorText(StringEscapeUtils.unescapeJava(
                    ResourceManager.getInstance().getString("@string/$nfcServiceMsgSecurityException")));
            service.setVibrateErrorText(StringEscapeUtils.unescapeJava(
                    ResourceManager.getInstance().getString("@string/$nfcServiceMsgSecurityExceptionVibrate")));
            service.setNotSupportedText(StringEscapeUtils.unescapeJava(
                    ResourceManager.getInstance().getString("@string/$nfcServiceMsgServiceNotStarted")));
            service.setOkText(StringEscapeUtils.unescapeJava(
                    ResourceManager.getInstance().getString("@string/$nfcServiceOk")));
            service.setQuestionText(StringEscapeUtils.unescapeJava(
                    ResourceManager.getInstance().getString("@string/$nfcServiceQuestion1")));

        }

    }

    /**
     * Execute the nfc action parameter.
     * @param currentView The current view (appliable Action Sets to this one).
     * @param parameters The parameters for the action.
     * @param parameter The specific action parameter that must be invoked.
     */
    public static void execute(ExpressionEvaluator evaluator, View currentView, HashMap parameters,
                               NfcParameter parameter, String value)
    {
        AbstractMap.SimpleEntry lastEntry;
        String latitude;
        String longitude;
        NfcVariableReader nfcService;
        ActionSet actionSet;
        // Every parameter except START and REQUIRED needs a registered reader: STOP and the
        // setters check isServiceRunning first and otherwise do nothing.
        switch (parameter)
        {
            // START proceeds when the action lists emulatorsAllowed, whatever its value, and
            // isNfcReady is then not called at all. Otherwise START proceeds only if isNfcReady
            // reports ready; its second argument is the negation of PREF_KEY_INPUTS_AUTOMATION,
            // which is false when unset. When neither condition holds, nothing is registered.
            case START:
                // CHECK FOR NFC
                if(parameters.containsKey(NfcParameter.EMULATORSALLOWED.getValue())
                        || NfcService.isNfcReady(StorageHandler.getInstance().getContext(),
                        !PrefsHelper.getDefaultBoolean("PREF_KEY_INPUTS_AUTOMATION", Boolean.FALSE)))
                {
                    // The shared data map is created lazily if no service has created it yet.
                    if (WidgetDataChangeRegistry.getInstance()
                            .getDataMap() == null)
                    {
                        Logger.log(Logger.LogCategory.SERVICE, TAG,
                                "Currently no services are running, instancing services.");
                        WidgetDataChangeRegistry.getInstance().setDataMap(new HashMap<>());
                    }

                    // A reader already registered and running under NFC is stopped and released
                    // before a new reader is built and overwrites the NFC entry in the registry.
                    if (WidgetDataChangeRegistry.getInstance().getDataMap()
                            .get(ExpressionEvaluator.ServiceKind.NFC) != null
                            && findNfcService().isRunning())
                    {
                        findNfcService().stop();
                        findNfcService().release();
                    }
                    // Each START builds a new reader. start2 runs before the listeners are
                    // attached, and the registry entry is written last, so until the put below
                    // findNfcService still returns the previous reader.
                    NfcVariableReader service = new NfcVariableReader(StorageHandler.getInstance().getContext());
                    service.start2();

                    // Whenever the activity resumes, the reader is restarted with start2 unless it
                    // is already running.
                    service.addResumeListener(new ServiceResumeListener()
                    {
                        @Override
                        public void onServiceOnResume()
                        {
                            if(!service.isRunning())
                            {
                                service.start2();
                            }
                        }

                    });

                    service.addResultListener(new ServiceResultListener()
                    {
                        @Override
                        public void onServiceResult(ServiceResult result)
                        {

                            // Copies the widget handlers, so the loop is unaffected by changes
                            // that the applied action set makes to the registry.
                            LinkedHashMap<GnWidgetDataChanges,
                                    NfcAction> intermediateHandlers = new LinkedHashMap<>(
                                    WidgetDataChangeRegistry.getInstance().getWidgetHandlers()
                            );

                            NfcServiceData nfcData = (NfcServiceData) result.getData();
                            GnValue value = new DtText();
                            for (Map.Entry entry : intermediateHandlers.entrySet())
                            {
                                // A TAGID handler receives the tag id. Any other source type gets
                                // the payload, which is decrypted with StringCipher when the
                                // reader is silent; ENCRYPTION switches that flag on.
                                if (((NfcAction) entry.getValue()).getSourceType() == IdType.TAGID)
                                {
                                    value = new DtText(nfcData.getTagId());
                                } else
                                {
                                    String text = nfcData.getPayload();
                                    if(service.isSilent())
                                    {
                                        text = StringCipher.INSTANCE.decrypt(nfcData.getPayload());
                                    }
                                    value = new DtText(text);
                                }

                                ((GnWidgetDataChanges) entry.getKey()).setData(value);
                            }

                            // The selected entry is read through the registry rather than from the
                            // local reader, so it belongs to whichever reader is registered when
                            // the result arrives. On a view match, navigation is reset before the
                            // action set runs.
                            if (getNfcService().getSelectedEntry() != null)
                            {
                                if ((int) getNfcService().getSelectedEntry().getKey()
                                        == ((LayoutActivity) StorageHandler.getInstance().getContext())
                                        .getCurrentViewId())
                                {
                                    ((LayoutActivity) StorageHandler.getInstance().getContext()).resetNavigation();
                                    evaluator.applyActionSet((ActionSet) getNfcService().getSelectedEntry().getValue(),
                                            currentView);
                                }
                            }
                        }
                    });

                    // Wrapped under the null key to match how findNfcService unwraps it; this
                    // replaces any earlier NFC entry.
                    HashMap<Object, Object> m = new HashMap<>();
                    m.put(null, service);

                    WidgetDataChangeRegistry.getInstance().getDataMap()
                            .put(ExpressionEvaluator.ServiceKind.NFC, m);
                }
                break;

            case STOP:
                // STOP leaves the NFC entry in the registry, unlike GPS and QR. isServiceRunning
                // therefore still reports true afterwards, and later parameters reach the stopped
                // reader.
                if (isServiceRunning())
                {
                    findNfcService().stop();
                    findNfcService().release();
                    // When the context is a LayoutActivity with a pending widget, the reader
                    // receives a resume notification. Any exception is logged, and STOP continues.
                    if (StorageHandler.getInstance().getContext() != null
                            && StorageHandler.getInstance().getContext() instanceof LayoutActivity
                            && ((LayoutActivity) StorageHandler.getInstance().getContext()).hasPendingWidget())
                    {
                        try
                        {
                            findNfcService().onResumeReceived();
                        }catch (Exception e)
                        {
                            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Activity did not resume yet but stopping NFC service came trough. Not true error");
                        }
                    }
                    // Widget handlers are cleared only if the reader reports that it is no longer
                    // running.
                    if(!findNfcService().isRunning())
                    {
                        WidgetDataChangeRegistry.getInstance().getWidgetHandlers().clear();

                        Logger.log(Logger.LogCategory.SERVICE, TAG,
                                "Nfc service stopped and all listeners cleared.");
                    }
                }
                break;

            case NFCREADINGSINTERVAL:
                if(isServiceRunning())
                {
                    // validate.
                    if (NumberUtils.isDecimal(value))
                    {
                        // Reached only when NumberUtils.isDecimal accepts the value.
                        // Integer.valueOf then parses it, e.g. "5" sets a read interval of five
                        // seconds; rejected values are logged and leave the interval unchanged.
                        nfcService = findNfcService();
                        nfcService.setReadIntervalSeconds(Integer.valueOf(value));
                    }
                    else
                    {
                        Logger.log(Logger.LogCategory.SERVICE, TAG,
                                "Invalid parameter value " + value);
                    }
                }
                break;

            case ALERTTYPE:
                if(isServiceRunning())
                {
                    if(value != null)
                    {
                        // Accepts exactly "none", "sound" and "vibrate". Any other value, and
                        // null, is ignored without a log entry, unlike SOURCETYPE.
                        switch (value)
                        {
                            case "none" :
                                findNfcService().setFeedbackMode(HapticMode.NONE);
                                break;
                            case "sound" :
                                findNfcService().setFeedbackMode(HapticMode.SOUND);
                                break;
                            case "vibrate" :
                                findNfcService().setFeedbackMode(HapticMode.VIBRATE);
                                break;
                        }
                    }
                }
                break;

            case SOURCETYPE:
                if(isServiceRunning())
                {
                    // "embedded" selects EMBEDDED and "tagId" selects TAGID; anything else is
                    // logged, and the id type stays as it was. This configures the reader, not the
                    // per-handler sourceType field that the result listener reads.
                    if(value != null && value.equals("embedded"))
                    {
                        findNfcService().setIdType(IdType.EMBEDDED);
                    }
                    else if (value != null && value.equals("tagId"))
                    {
                        findNfcService().setIdType(IdType.TAGID);
                    }
                    else
                    {
                        Logger.log(Logger.LogCategory.SERVICE, TAG,
                                "Invalid parameter value " + value);
                    }
                }
                break;

            case TRIGGER:
                if(isServiceRunning())
                {
                    // The value needs at least one comma, and only the first two segments are
                    // kept, e.g. "a,b,c" gives "a,b". The action set is paired with the current
                    // view id and becomes the reader's selected entry, which the result listener
                    // applies.
                    latitude = value.split(",")[0];
                    longitude = value.split(",")[1];
                    actionSet = new ActionSet();
                    actionSet.setType("gn:act_trigger");
                    actionSet.setValue(latitude + "," + longitude);
                    lastEntry = new AbstractMap.SimpleEntry(((LayoutActivity) StorageHandler.getInstance()
                            .getContext()).getCurrentViewId(), actionSet);
                    nfcService = findNfcService();
                    nfcService.setSelectedEntry(lastEntry);
                }
                break;

            case REQUIRED:
                // The readiness check is skipped when the action lists emulatorsAllowed, matching
                // the START condition.
                if( !parameters.containsKey(NfcParameter.EMULATORSALLOWED.getValue()))
                {
                    // the result is not used
                    NfcService.isNfcReady(StorageHandler.getInstance().getContext(),
                            !PrefsHelper.getDefaultBoolean("PREF_KEY_INPUTS_AUTOMATION", Boolean.FALSE));
                }

                break;

            case SOUNDFILE:
                if(isServiceRunning())
                {
                    nfcService = findNfcService();
                    // The value is resolved against the AppStorage directory, and the reader
                    // receives the absolute path.
                    nfcService.setSoundFile(AppStorage.INSTANCE.getDirectory().resolveFile(value).getAbsolutePath());

                }

                break;

            case NFCWRITE:
                if(isServiceRunning())
                {
                    // The first segment is evaluated as changes against the current view. Only a
                    // second segment equal to skipRead sets skip-NDEF, e.g. "tagData,skipRead".
                    String[] array = value.split(",");
                    String motif = TagUtils.segmentAt(array, 0);
                    String options = TagUtils.segmentAt(array, 1);
                    nfcService = findNfcService();
                    nfcService.setChanges(ExpressionEvaluator.evaluateChanges(null, currentView, motif));
                    if(options != null && options.equals("skipRead"))
                    {
                        nfcService.setSkipNdef(true);
                    }
                }
                break;

            case PASSWORD:
                if(isServiceRunning())
                {
                    // PASSWORD and ENCRYPTION ignore the value and only set a flag. The silent
                    // flag set by ENCRYPTION is what makes the result listener decrypt payloads.
                    findNfcService().setBusy(true);
                }
                break;
            case ENCRYPTION:
                if(isServiceRunning())
                {
                    findNfcService().setSilent(true);
                }
                break;

            case ERRORS:
                if(isServiceRunning())
                {
                    String[] array = value.split(",");
                    String asset = TagUtils.segmentAt(array, 0);
                    nfcService = findNfcService();
                    // The reader is registered as its own listener, and the first comma segment is
                    // stored as its last message.
                    nfcService.setListener(findNfcService());
                    nfcService.setLastMessage(asset);
                }
                break;
            case PROGRESS:
                if(isServiceRunning())
                {
                    // The first segment is looked up as a resource key.
                    String[] array = value.split(",");
                    String message = TagUtils.segmentAt(array, 0);
                    nfcService = findNfcService();
                    nfcService.setProgressMessage(ResourceManager.getInstance().getString(message));
                }
                break;
        }

    }

    private static NfcVariableReader findNfcService()
    {
        // Unwraps the reader from the null key of the NFC inner map. It throws
        // NullPointerException if the data map or the NFC entry is absent, so callers check for
        // the entry first.
        return (NfcVariableReader) ((Map) WidgetDataChangeRegistry
                .getInstance().getDataMap().get(ExpressionEvaluator.ServiceKind.NFC)).get(null);
    }

    private static boolean isServiceRunning()
    {
        // Checks only that an NFC entry exists, not whether the reader is actually running; a
        // false result is logged.
        if (WidgetDataChangeRegistry.getInstance().getDataMap() != null
                && WidgetDataChangeRegistry
                    .getInstance().getDataMap().get(ExpressionEvaluator.ServiceKind.NFC) != null)
        {
            return true;
        }

        Logger.log(Logger.LogCategory.SERVICE, TAG, "Service NFC not running");
        return false;
    }

    /**
     * Read by the result listener for each handler. It defaults to TAGID, which delivers the tag
     * id.
     */
    public IdType getSourceType()
    {
        return sourceType;
    }

    public void setTrigger(AbstractMap.SimpleEntry trigger)
    {
        this.trigger = trigger;
    }

    public void setSourceType(IdType type)
    {
        this.sourceType = type;
    }

}
