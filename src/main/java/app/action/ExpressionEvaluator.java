package app.action;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.actions.GpsAction;
import app.actions.NfcAction;
import app.actions.QrAction;
import app.actions.TimerActionHandler;
import app.actions.WidgetDataChangeRegistry;
import app.diagnostics.DateFormatter;
import app.diagnostics.DialogHelper;
import app.diagnostics.FingerprintFilter;
import app.diagnostics.LayoutUtils;
import app.diagnostics.TagUtils;
import app.model.ActionList;
import app.model.ActionSet;
import app.resources.ResourceManager;
import app.resources.ResourceUtils;
import app.validation.ValidationRunner;
import logging.Logger;
import logging.Logger.LogCategory;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.layout.AttributeApplier;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.layout.ViewRegistry;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.GnChronometer;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnResetWidget;
import com.obrolio.widgets.configuration.GnSelectionWidget;
import com.obrolio.widgets.configuration.GnWidgetDateTimeFormat;
import com.obrolio.widgets.configuration.GnWidgetEvents;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.GnLwSort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mariuszgromada.math.mxparser.Expression;

/**
 * The action engine's core: resolves value expressions ("@+id/w", "@string/s", "@variable/v",
 * "@array/a", "@view/w", literals, the row a forEach is at) into widgets and values, and runs the
 * action types that ActionHandler.executeAction hands over, one method per type. Action values
 * list their parts separated by commas, e.g. "[gn:act_setVariable]|[@variable/name,@+id/field]"
 * copies the field's value into the variable.
 */
public class ExpressionEvaluator {

    private static final String logTag = "x4.z";

    /** Suspends the text watchers' actions while widgets are filled by code. */
    public static boolean eventsSuspended = false;

    /** The sensor services an action can start; each keeps its instances in WidgetDataChangeRegistry. */
    public enum ServiceKind {
        GPS, NFC, QR, TIMER;

        /** "gps", "nfc", "qr" or "timer" in any letter case; null for anything else. */
        public static ServiceKind fromName(String name) {
            for (ServiceKind kind : values()) {
                if (kind.name().equalsIgnoreCase(name == null ? null : name.trim())) {
                    return kind;
                }
            }
            return null;
        }
    }

    /** The time zone a timestamp is read in. */
    public enum TimeZoneMode {
        GMT, LOCAL
    }

    private final ActionHandler actionHandler;

    /** The direction of the last swipe (WidgetListeners' states: 0 none, 1 left, 2 right). */
    private int swipeState = 0;

    /** Widgets registered by their android:id before their own actions run (see registerWidget). */
    private final Map<String, View> registeredWidgets = new HashMap<>();

    /** When the back action was last asked for, for checkDoubleBack. */
    private long lastBackRequest = 0;

    public ExpressionEvaluator(ActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    public static ActionHandler getActionHandler(ExpressionEvaluator evaluator) {
        return evaluator.actionHandler;
    }

    // ------------------------------------------------------------------ value resolution

    /** A variable seen as a widget, so that actions read and write both the same way. */
    static final class VariableBinding implements GnWidgetDataChanges {
        private final Variable variable;

        VariableBinding(Variable variable) {
            this.variable = variable;
        }

        @Override
        public boolean addData(GnValue value) {
            return setData(value);
        }

        @Override
        public DataType getDataType() {
            return variable.getDataType();
        }

        @Override
        public boolean setData(GnValue value) {
            variable.setData(value);
            return true;
        }

        @Override
        public GnValue getData() {
            return variable.getData() != null ? variable.getData() : variable.getDefaultValue();
        }
    }

    /** A fixed value seen as a widget (a literal given where a target is expected). */
    static final class ConstantBinding implements GnWidgetDataChanges {
        private GnValue value;

        ConstantBinding(GnValue value) {
            this.value = value;
        }

        @Override
        public boolean addData(GnValue value) {
            return setData(value);
        }

        @Override
        public DataType getDataType() {
            return value == null ? DataType.TEXT : value.getDataType();
        }

        @Override
        public boolean setData(GnValue value) {
            this.value = value;
            return true;
        }

        @Override
        public GnValue getData() {
            return value;
        }
    }

    private static boolean isWidgetReference(String expr) {
        return expr.startsWith(ResourceUtils.ID_PREFIX) || expr.startsWith("@id/")
                || expr.startsWith(ResourceUtils.VIEW_PREFIX);
    }

    /** The variable named by "@variable/name", or null. */
    private static Variable findVariable(String expr) {
        String name = expr.substring(ResourceUtils.VARIABLE_PREFIX.length()).trim();
        return StorageHandler.getInstance().getVariables().get(name);
    }

    /**
     * The view with the given android:id: first among the widgets registered by registerWidget,
     * then in the screen (or list row) of the given view, then in every screen shown so far.
     */
    static View findView(View start, String expr) {
        String name = TagUtils.normalizeId(expr.startsWith(ResourceUtils.VIEW_PREFIX)
                ? expr.substring(ResourceUtils.VIEW_PREFIX.length()) : expr);
        ExpressionEvaluator evaluator = ActionHandler.getInstance().getLayoutHelper();
        if (evaluator != null && evaluator.registeredWidgets.containsKey(name)) {
            return evaluator.registeredWidgets.get(name);
        }
        if (start != null) {
            if (TagUtils.normalizeId(TagUtils.getAttribute("android:id", start.getTag())) != null
                    && name.equals(TagUtils.normalizeId(TagUtils.getAttribute("android:id", start.getTag())))) {
                return start;
            }
            try {
                View found = LayoutUtils.findViewByName(start, ResourceUtils.ID_PREFIX + name);
                if (found != null) {
                    return found;
                }
            } catch (Exception e) {
                // no cached screen for this view: search its tree below
            }
            View root = start.getRootView();
            if (root instanceof ViewGroup) {
                View found = LayoutUtils.findViewByTagId((ViewGroup) root, name);
                if (found != null) {
                    return found;
                }
                // findViewByTagId never matches a ViewGroup itself (a GnListView, a GnQuestionnaire)
                for (Object group : LayoutUtils.collectSubtree((ViewGroup) root, new ArrayList<View>())) {
                    if (group instanceof ViewGroup && name.equals(TagUtils.normalizeId(TagUtils.getAttribute("android:id", ((View) group).getTag())))) {
                        return (View) group;
                    }
                }
            }
        }
        LayoutActivity activity = LayoutActivity.instance;
        if (activity != null && activity.pager != null && activity.pager.getCurrentView() instanceof ViewGroup) {
            ViewGroup current = (ViewGroup) activity.pager.getCurrentView();
            if (LayoutUtils.isViewWithLayoutId(name, current)) {
                return current;
            }
            View found = LayoutUtils.findViewByTagId(current, name);
            if (found != null) {
                return found;
            }
        }
        for (Object screen : ViewRegistry.getViews()) {
            if (screen instanceof View && LayoutUtils.isViewWithLayoutId(name, (View) screen)) {
                return (View) screen;
            }
            if (screen instanceof ViewGroup) {
                View found = LayoutUtils.findViewByTagId((ViewGroup) screen, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * What an expression refers to: the widget (a View) for "@+id/…", "@id/…" and "@view/…"; the
     * expression itself for "@variable/…" and "@drawable/…" (ValueConverter.setValueToTarget
     * writes to those); null when nothing is found or the expression is a literal.
     */
    public static Object findViewByReference(ActionSet actionSet, View view, String expr) {
        if (expr == null) {
            return null;
        }
        String trimmed = expr.trim();
        if (isWidgetReference(trimmed)) {
            return findView(view, trimmed);
        }
        if (trimmed.startsWith(ResourceUtils.VARIABLE_PREFIX)) {
            return findVariable(trimmed) != null ? trimmed : null;
        }
        if (trimmed.startsWith(ResourceUtils.DRAWABLE_PREFIX)) {
            return trimmed;
        }
        return null;
    }

    /**
     * The widget or variable an expression names, as something whose value can be read and
     * written, or a holder of a string resource's text; null when it names none of these (a
     * literal, an unknown id or variable).
     */
    public static GnWidgetDataChanges getDataChanges(ActionSet actionSet, View view, String expr) {
        if (expr == null) {
            return null;
        }
        String trimmed = expr.trim();
        if (trimmed.startsWith(ResourceUtils.VARIABLE_PREFIX)) {
            Variable variable = findVariable(trimmed);
            return variable == null ? null : new VariableBinding(variable);
        }
        if (isWidgetReference(trimmed)) {
            View found = findView(view, trimmed);
            if (found instanceof GnWidgetDataChanges) {
                return (GnWidgetDataChanges) found;
            }
            if (found == null) {
                Logger.log(LogCategory.ACTION, logTag, "Widget not found: " + trimmed);
            }
        }
        if (trimmed.startsWith(ResourceUtils.STRING_PREFIX)) {
            return new ConstantBinding(evaluate(actionSet, view, trimmed));
        }
        return null;
    }

    /** Same as getDataChanges: the widget or variable named by the expression. */
    public static GnWidgetDataChanges resolveWidget(ActionSet actionSet, View view, String expr) {
        return getDataChanges(actionSet, view, expr);
    }

    /**
     * The widget or variable named by the expression; for anything else a holder of the
     * expression's value (so a literal given as NFC write data is written as it is).
     */
    public static GnWidgetDataChanges evaluateChanges(ActionSet actionSet, View view, String expr) {
        GnWidgetDataChanges target = getDataChanges(actionSet, view, expr);
        return target != null ? target : new ConstantBinding(evaluate(actionSet, view, expr));
    }

    /**
     * The value of the widget or variable named by the expression (inside a forEach over that
     * widget: the cell of the current row); null when the expression names neither.
     */
    public static GnValue resolveValue(ActionSet actionSet, View view, String expr) {
        GnWidgetDataChanges target = getDataChanges(actionSet, view, expr);
        if (target == null) {
            return null;
        }
        GnValue value = target.getData();
        ActionSet withRow = findForEachContext(actionSet);
        if (value instanceof DtRows && withRow != null) {
            return ((DtRows) value).getInternalValue(withRow);
        }
        return value;
    }

    /** The action itself or its nearest ancestor that carries a forEach row, or null. */
    private static ActionSet findForEachContext(ActionSet actionSet) {
        for (ActionSet current = actionSet; current != null; current = current.getParent()) {
            if (current.getTargetValue() != null) {
                return current;
            }
        }
        return null;
    }

    /**
     * The value of an expression: a widget's or variable's value (the current row's cell inside a
     * forEach), a string resource's text, an array's texts joined by commas, or the literal text
     * itself. Never null: what names nothing gives the text as written (an empty text for null).
     */
    public static GnValue evaluate(ActionSet actionSet, View view, String expr) {
        if (expr == null) {
            return new DtText("");
        }
        String trimmed = expr.trim();
        if (trimmed.startsWith(ResourceUtils.VARIABLE_PREFIX) || isWidgetReference(trimmed)) {
            GnValue value = resolveValue(actionSet, view, trimmed);
            if (value != null) {
                return value;
            }
            if (getDataChanges(actionSet, view, trimmed) != null) {
                return new DtText("");
            }
            return new DtText(trimmed);
        }
        if (trimmed.startsWith(ResourceUtils.STRING_PREFIX)) {
            return new DtText(ResourceManager.getInstance().getString(trimmed));
        }
        if (trimmed.startsWith(ResourceUtils.ARRAY_PREFIX)) {
            String[] items = ResourceManager.getInstance().getArrayValues(trimmed);
            return new DtText(items == null ? "" : String.join(",", items));
        }
        return new DtText(expr);
    }

    /** The text of an expression's value ("" for no value). */
    static String evaluateText(ActionSet actionSet, View view, String expr) {
        GnValue value = evaluate(actionSet, view, expr);
        return value == null || value.toString() == null ? "" : value.toString();
    }

    /** The comma-separated parts of an action's value, trimmed; an empty list for no value. */
    static List<String> parts(ActionSet actionSet) {
        List<String> parts = new ArrayList<>();
        if (actionSet != null && actionSet.getValue() != null && !actionSet.getValue().trim().isEmpty()) {
            parts.addAll(TagUtils.splitValues(actionSet.getValue(), ","));
        }
        return parts;
    }

    static String part(List<String> parts, int index) {
        return index < parts.size() ? parts.get(index) : null;
    }

    /** Writes a value into the widget or variable an expression names; false when it names neither. */
    static boolean writeTo(ActionSet actionSet, View view, String targetExpr, GnValue value) {
        Object target = findViewByReference(actionSet, view, targetExpr);
        if (target instanceof GnWidgetDataChanges || target instanceof String) {
            ValueConverter.setValueToTarget(target, value);
            return true;
        }
        if (target instanceof TextView) {
            ((TextView) target).setText(value == null ? "" : value.toString());
            return true;
        }
        Logger.log(LogCategory.ACTION, logTag, "Target not found: " + targetExpr);
        return false;
    }

    /** The views named by an action's comma-separated value; the view itself for no value. */
    private static List<View> targetViews(ActionSet actionSet, View view) {
        List<View> views = new ArrayList<>();
        List<String> parts = parts(actionSet);
        if (parts.isEmpty() && view != null) {
            views.add(view);
        }
        for (String name : parts) {
            View found = findView(view, name);
            if (found != null) {
                views.add(found);
            } else {
                Logger.log(LogCategory.ACTION, logTag, "Widget not found: " + name);
            }
        }
        return views;
    }

    private static Context context() {
        Context context = StorageHandler.getInstance().getContext();
        return context != null ? context : LayoutActivity.instance;
    }

    // ------------------------------------------------------------------ static helpers

    /** Hides the soft keyboard of the current screen. */
    public static void hideKeyboard() {
        LayoutActivity activity = LayoutActivity.instance;
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View current = activity.getCurrentFocus();
        if (current == null) {
            current = new View(activity);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
        }
    }

    /**
     * Drops what belongs to the screens left behind: the registered widgets, running sensor
     * services and their handlers, pending actions and the stop flag.
     */
    public static void resetState() {
        ActionHandler handler = ActionHandler.getInstance();
        handler.getLayoutHelper().registeredWidgets.clear();
        handler.pendingActions = null;
        handler.restoreFlag = false;
        handler.clearActive();
        eventsSuspended = false;
        WidgetDataChangeRegistry.getInstance().reset();
    }

    /**
     * Shows the current values of the variables the screen's texts name: each view whose
     * android:text is "@variable/…" gets that variable's value again (done whenever a screen is
     * shown, so it shows what changed meanwhile).
     */
    public static void applyToView(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        boolean suspended = eventsSuspended;
        eventsSuspended = true;
        try {
            for (Object child : LayoutUtils.collectSubtree((ViewGroup) view, new ArrayList<View>())) {
                View widget = (View) child;
                String expr = widget.getTag() == null ? null : TagUtils.getValue("android:text", widget.getTag());
                if (expr == null || !expr.trim().startsWith(ResourceUtils.VARIABLE_PREFIX)) {
                    continue;
                }
                if (widget instanceof GnWidgetDataChanges) {
                    ((GnWidgetDataChanges) widget).setData(evaluate(null, widget, expr));
                } else if (widget instanceof TextView) {
                    ((TextView) widget).setText(evaluateText(null, widget, expr));
                }
            }
        } finally {
            eventsSuspended = suspended;
        }
    }

    /**
     * Ends the setup of a freshly built screen: widgets registered from an earlier screen are
     * dropped and its texts show the current values of the variables they name.
     */
    public static void finishWidgetSetup(View layout) {
        ActionHandler.getInstance().getLayoutHelper().registeredWidgets.clear();
        applyToView(layout);
    }

    /** Whether a location provider (GPS or network) is switched on. */
    public static boolean isGpsActive(ActionSet actionSet, View view) {
        Context context = context();
        if (context == null) {
            return false;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Whether a position can be had: GPS or the network provider is on. */
    public static boolean isLocationAvailable(ActionSet actionSet, View view) {
        Context context = context();
        if (context == null) {
            return false;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** The sub-actions an action runs after a delay (progress dialogs), as a list of their own. */
    public static ActionList extractDelayedActions(ActionSet actionSet) {
        ActionList delayed = new ActionList();
        if (actionSet.getDelays() != null) {
            delayed.addAll(actionSet.getDelays());
        }
        return delayed;
    }

    // ------------------------------------------------------------------ instance members used by widgets and services

    /** Runs an action (a sensor's trigger, a dialog's callback) as if a widget had fired it. */
    public void applyActionSet(ActionSet actionSet, View view) {
        if (actionSet != null) {
            actionHandler.executeAction(actionSet, view);
        }
    }

    /**
     * Runs an action; "singleChoiceDialogCallback" (a single-choice dialog's answer, value
     * "label,value") runs the gn:act_setItemSelect actions of the view that opened the dialog.
     */
    public void handleAction(ActionSet actionSet, View view) {
        if (actionSet == null) {
            return;
        }
        if ("singleChoiceDialogCallback".equals(actionSet.getType())) {
            String script = view == null ? null : TagUtils.getValue("gn:act_setItemSelect", view.getTag());
            if (script != null) {
                ActionSet select = new ActionSet("gn:act_setItemSelect", script);
                select.setParent(actionSet);
                actionHandler.executeAction(select, view);
            }
            return;
        }
        actionHandler.executeAction(actionSet, view);
    }

    /**
     * Runs the action given, or (with none) the action list the handler parsed last again, as a
     * restart dialog asks.
     */
    public void evaluate(ActionSet actionSet, View view) {
        if (actionSet != null) {
            actionHandler.executeAction(actionSet, view);
        } else if (actionHandler.lastActions != null) {
            actionHandler.executeActions(new ActionList(actionHandler.lastActions), view);
        }
    }

    /** Keeps the direction of the swipe that is about to fire gn:act_toLayoutSwipe. */
    public void handleSwipe(int state) {
        this.swipeState = state;
    }

    /** Makes a widget reachable by its android:id before it is in a screen's tree. */
    public void registerWidget(View view, String id) {
        if (view != null && id != null) {
            registeredWidgets.put(TagUtils.normalizeId(id), view);
        }
    }

    /**
     * Validates the container and every widget in it; each failing field is marked with its message
     * and the messages are shown together.
     * With a target given ("@+id/…"), that container is validated instead.
     */
    public boolean validateAll(View container, String target) {
        View root = container;
        if (target != null && !target.trim().isEmpty()) {
            View found = findView(container, target);
            if (found != null) {
                root = found;
            }
        }
        if (root == null) {
            return true;
        }
        List<View> views = new ArrayList<>();
        if (root instanceof ViewGroup) {
            views = LayoutUtils.collectSubtree((ViewGroup) root, new ArrayList<View>());
        } else {
            views.add(root);
        }
        ValidationRunner runner = new ValidationRunner(actionHandler);
        StringBuilder messages = new StringBuilder();
        boolean valid = true;
        for (View view : views) {
            String message = view.getVisibility() == View.VISIBLE ? runner.getValidationMessage(view) : null;
            if (message != null) {
                valid = false;
                messages.append(messages.length() > 0 && !message.isEmpty() ? "<br/>" : "").append(message);
            }
        }
        if (messages.length() > 0) {
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, ResourceManager.getInstance().getString("@string/$msgBoxValidationTitle"), messages.toString());
        }
        return valid;
    }

    /** Whether the device has NFC at all. */
    public boolean isNfcAvailable() {
        Context context = context();
        return context != null && NfcAdapter.getDefaultAdapter(context) != null;
    }

    // ------------------------------------------------------------------ navigation and flow

    /**
     * Shows the screen the value names ("@+id/screen" or "@layout/file.xml"; for a swipe
     * "left-target,right-target" picked by the swipe's direction), building it first when it has
     * not been shown yet. Its gn:act_beforeLoad actions run before, gn:act_afterLoad after it
     * shows. False when the screen cannot be found.
     */
    public boolean toLayout(ActionSet actionSet, View view) {
        LayoutActivity activity = LayoutActivity.instance;
        String target = actionSet.getValue() == null ? null : actionSet.getValue().trim();
        if ("gn:act_toLayoutSwipe".equals(actionSet.getType()) && target != null && target.contains(",")) {
            target = part(parts(actionSet), swipeState == 2 ? 1 : 0);
        }
        if (activity == null || activity.pager == null || target == null || target.isEmpty()) {
            return false;
        }
        target = evaluateText(actionSet, view, target);
        int rootId = findScreenId(activity, target);
        if (rootId == -1) {
            LayoutUtils.loadLayout(target.startsWith(ResourceUtils.LAYOUT_PREFIX)
                    ? target.substring(ResourceUtils.LAYOUT_PREFIX.length()) : target, activity.orientation, false);
            activity.pager.setRootIds(activity.rootIds);
            rootId = findScreenId(activity, target);
            if (rootId == -1) {
                Logger.log(LogCategory.ACTION, logTag, "toLayout: screen not found: " + target);
                return false;
            }
            actionHandler.setupWidgets(ViewRegistry.getView(rootId));
        }
        View screen = ViewRegistry.getView(rootId);
        hideKeyboard();
        actionHandler.executeActionsForWidgets(screen, "gn:act_beforeLoad", actionSet);
        activity.pager.setPreviousScreenId(activity.pager.getCurrentScreenId());
        activity.pager.setCurrentItem(activity.rootIds.indexOf(rootId));
        applyToView(screen);
        actionHandler.executeActionsForWidgets(screen, "gn:act_afterLoad", actionSet);
        return true;
    }

    /** The root view id of a screen that has been built, by its id or its layout file; -1 if none. */
    private static int findScreenId(LayoutActivity activity, String target) {
        if (activity.rootIds == null) {
            return -1;
        }
        String name = target.startsWith(ResourceUtils.LAYOUT_PREFIX) ? target.substring(ResourceUtils.LAYOUT_PREFIX.length()) : target;
        if (name.endsWith(".xml")) {
            name = LayoutUtils.getLayoutViewId(activity, name);
            if (name == null) {
                return -1;
            }
        }
        for (Integer id : activity.rootIds) {
            View screen = ViewRegistry.getView(id);
            if (screen != null && LayoutUtils.isViewWithLayoutId(name, screen)) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Goes back one screen as the back key does, with the back actions of the LOGIC scope
     * (gn:act_setGoLayoutBack) in place of the hardware ones; a gn:act_blockBack stops it.
     */
    public void goLayoutBack(ActionSet actionSet, View view) {
        LayoutActivity activity = LayoutActivity.instance;
        if (activity == null) {
            return;
        }
        activity.navigatingBack = true;
        actionHandler.triggerBackActions(activity, ActionHandler.BackScope.ALL);
        actionHandler.triggerBackActions(activity, ActionHandler.BackScope.LOGIC);
        if (!actionHandler.backBlocked) {
            actionHandler.removeAllWidgets(activity);
            activity.goScreenBack();
            actionHandler.setupBackLoad(actionHandler.getCurrentWidgetView(activity));
            actionHandler.backLoad(activity, actionSet);
            View current = actionHandler.getCurrentWidgetView(activity);
            if (current != null) {
                applyToView(current);
            }
        }
        actionHandler.backBlocked = false;
    }

    /** Writes the current screen's id (without "@+id/") into the target the value names. */
    public void getCurrentScreenId(ActionSet actionSet, View view) {
        LayoutActivity activity = LayoutActivity.instance;
        if (activity != null && activity.pager != null) {
            writeTo(actionSet, view, actionSet.getValue(), activity.pager.getCurrentScreenValue());
        }
    }

    /** Writes the previous screen's id (without "@+id/") into the target the value names. */
    public void getPreviousScreenId(ActionSet actionSet, View view) {
        LayoutActivity activity = LayoutActivity.instance;
        if (activity != null && activity.pager != null) {
            writeTo(actionSet, view, actionSet.getValue(), activity.pager.getPreviousScreenValue());
        }
    }

    /**
     * True when back was asked for twice within the time the value gives in ms (2000 when none):
     * the first request shows the hint text "@string/$msgBoxPressBackAgain".
     */
    public boolean checkDoubleBack(ActionSet actionSet, View view) {
        long window = 2000;
        String value = actionSet.getValue();
        if (value != null && value.trim().matches("\\d+")) {
            window = Long.parseLong(value.trim());
        }
        long now = System.currentTimeMillis();
        boolean second = now - lastBackRequest <= window;
        lastBackRequest = second ? 0 : now;
        if (!second && context() != null) {
            Toast.makeText(context(), ResourceManager.getInstance().getString("@string/$msgBoxPressBackAgain"), Toast.LENGTH_SHORT).show();
        }
        return second;
    }

    /**
     * "elementId,actionName": runs the action the element declares under that attribute, e.g.
     * "@+id/save,gn:act_setClick" runs the save button's click actions.
     */
    public void trigger(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        String element = part(parts, 0);
        String actionName = part(parts, 1);
        if (element == null || actionName == null) {
            Logger.log(LogCategory.ACTION, logTag, "trigger needs elementId,actionName: " + actionSet.getValue());
            return;
        }
        View target = findView(view, element);
        if (target == null) {
            Logger.log(LogCategory.ACTION, logTag, "trigger: element not found: " + element);
            return;
        }
        String script = TagUtils.getValue(actionName, target.getTag());
        if (script == null) {
            Logger.log(LogCategory.ACTION, logTag, "trigger: " + element + " has no " + actionName);
            return;
        }
        ActionSet triggered = new ActionSet(actionName, script);
        triggered.setParent(actionSet);
        actionHandler.executeAction(triggered, target);
    }

    /** Stops the running gn:act_while loop and drops the actions still waiting for a break. */
    public void breakExecution(ActionSet actionSet, View view) {
        actionHandler.restoreFlag = true;
        actionHandler.pendingActions = null;
    }

    /**
     * "left,right,actions": runs the actions again and again while the two expressions have the
     * same value (on a thread of its own), then the actions following the loop.
     */
    public void executeWhile(ActionSet actionSet, View view) {
        actionHandler.markInactive(actionSet.getSubActions());
        String value = actionSet.getValue() == null ? "" : actionSet.getValue();
        String[] split = value.split(",", 3);
        if (split.length < 3) {
            Logger.log(LogCategory.ACTION, logTag, "while needs left,right,actions: " + value);
            return;
        }
        ActionList following = actionHandler.pendingActions != null ? new ActionList(actionHandler.pendingActions) : new ActionList();
        new Thread(new RepeatTask(this, actionSet, view, split[0].trim(), split[1].trim(), split[2].trim(), following)).start();
    }

    /** Writes a log entry with the value's text (variables and widgets resolved). */
    public void debug(ActionSet actionSet, View view) {
        Logger.log(LogCategory.ACTION, logTag, "debug: " + evaluateText(actionSet, view, actionSet.getValue()));
    }

    /** Logs the value of each expression the value lists. */
    public void debugPrint(ActionSet actionSet, View view) {
        for (String expr : parts(actionSet)) {
            Logger.log(LogCategory.ACTION, logTag, "debug_print: " + expr + " = " + evaluateText(actionSet, view, expr));
        }
    }

    // ------------------------------------------------------------------ widgets

    /** Hides the widgets the value lists (the acting widget when it lists none). */
    public void hideWidgets(ActionSet actionSet, View view) {
        LayoutUtils.hideViews(targetViews(actionSet, view));
    }

    /** Shows the widgets the value lists (the acting widget when it lists none). */
    public void showWidgets(ActionSet actionSet, View view) {
        LayoutUtils.showViews(targetViews(actionSet, view));
    }

    /** Enables the widgets the value lists (the acting widget when it lists none). */
    public void enableWidget(ActionSet actionSet, View view) {
        for (View target : targetViews(actionSet, view)) {
            if (target instanceof GnWidgetUIChanges) {
                ((GnWidgetUIChanges) target).enableWidget();
            } else {
                target.setEnabled(true);
            }
        }
    }

    /**
     * Disables the widgets the value lists (the acting widget when it lists none). As gn:act_disableWidget
     * it is a break: it holds the actions after it as updateUiBreak does.
     */
    public void disableWidget(ActionSet actionSet, View view) {
        for (View target : targetViews(actionSet, view)) {
            if (target instanceof GnWidgetUIChanges) {
                ((GnWidgetUIChanges) target).disableWidget();
            } else {
                target.setEnabled(false);
            }
        }
        if ("gn:act_disableWidget".equals(actionSet.getType())) {
            updateUiBreak(actionSet, view);
        }
    }

    /** "widget,text": sets the text (a resource, variable or literal) of a widget's label. */
    public void changeText(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View target = parts.size() > 1 ? findView(view, parts.get(0)) : view;
        String text = parts.size() > 1 ? actionSet.getValue().substring(actionSet.getValue().indexOf(',') + 1).trim() : actionSet.getValue();
        if (target instanceof TextView) {
            ((TextView) target).setText(evaluateText(actionSet, view, text));
        } else if (target instanceof GnWidgetDataChanges) {
            ((GnWidgetDataChanges) target).setData(evaluate(actionSet, view, text));
        }
    }

    /** "widget,#colour": sets a widget's text colour. */
    public void setTextColor(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View target = parts.size() > 1 ? findView(view, parts.get(0)) : view;
        String colour = evaluateText(actionSet, view, part(parts, parts.size() > 1 ? 1 : 0));
        if (target instanceof TextView && colour != null && !colour.isEmpty()) {
            ((TextView) target).setTextColor(Color.parseColor(colour));
        }
    }

    /** Gives the focus to the widget the value names. */
    public void setFocus(ActionSet actionSet, View view) {
        for (View target : targetViews(actionSet, view)) {
            target.requestFocus();
        }
    }

    /** Clicks the widget the value names. */
    public void performClick(View view, ActionSet actionSet) {
        for (View target : targetViews(actionSet, view)) {
            target.performClick();
        }
    }

    /** True when the check box the value names (or the acting one) is checked. */
    public boolean isChecked(ActionSet actionSet, View view) {
        for (View target : targetViews(actionSet, view)) {
            if (target instanceof Checkable) {
                return ((Checkable) target).isChecked();
            }
        }
        return false;
    }

    /** "widget,true|false": checks or unchecks a check box. */
    public void setChecked(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View target = parts.size() > 1 ? findView(view, parts.get(0)) : view;
        boolean checked = Boolean.parseBoolean(evaluateText(actionSet, view, part(parts, parts.size() > 1 ? 1 : 0)));
        if (target instanceof Checkable) {
            ((Checkable) target).setChecked(checked);
        }
    }

    /** True when every widget or variable the value lists holds a non-empty value. */
    public boolean widgetContent(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (parts.isEmpty()) {
            parts.add(ResourceUtils.ID_PREFIX + TagUtils.normalizeId(TagUtils.getValue("android:id", view == null ? null : view.getTag())));
        }
        for (String expr : parts) {
            GnValue value = resolveValue(actionSet, view, expr);
            if (value == null || value.toString() == null || value.toString().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** True when the widget the value names is in one of the screens built so far. */
    public boolean isWidgetLoaded(ActionSet actionSet, View view) {
        return findView(view, actionSet.getValue() == null ? "" : actionSet.getValue().trim()) != null;
    }

    /** "source,target": writes the length of the source's text into the target. */
    public void getTargetLength(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        String text = evaluateText(actionSet, view, part(parts, 0));
        writeTo(actionSet, view, part(parts, 1), new DtNumber(text.length()));
    }

    /** "true"/"false": keeps the screen on (or lets it turn off again). */
    public void keepScreenOn(ActionSet actionSet, View view) {
        LayoutActivity activity = LayoutActivity.instance;
        if (activity == null) {
            return;
        }
        if (Boolean.parseBoolean(evaluateText(actionSet, view, actionSet.getValue()))) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // ------------------------------------------------------------------ variables and text

    /** "@variable/target,source": sets the variable (or widget) to the source's value. */
    public void setVariable(ActionSet actionSet, View view) {
        String value = actionSet.getValue() == null ? "" : actionSet.getValue();
        int comma = value.indexOf(',');
        String target = comma < 0 ? value.trim() : value.substring(0, comma).trim();
        String source = comma < 0 ? "" : value.substring(comma + 1).trim();
        GnValue data = evaluate(actionSet, view, source);
        writeTo(actionSet, view, target.startsWith("@") ? target : ResourceUtils.VARIABLE_PREFIX + target, data == null ? null : data.clone());
    }

    /** "@variable/source,@+id/target": shows the variable's value in the target widget. */
    public void getVariable(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        String source = part(parts, 0);
        if (source == null) {
            return;
        }
        if (!source.startsWith("@")) {
            source = ResourceUtils.VARIABLE_PREFIX + source;
        }
        String target = part(parts, 1);
        GnValue data = resolveValue(actionSet, view, source);
        if (target == null && view != null) {
            target = TagUtils.getValue("android:id", view.getTag());
        }
        writeTo(actionSet, view, target, data == null ? null : data.clone());
    }

    /** Sets the variables the value lists (all when it lists none) back to their default values. */
    public void resetVariables(ActionSet actionSet, View view) {
        Map<String, Variable> variables = StorageHandler.getInstance().getVariables();
        List<String> parts = parts(actionSet);
        for (Map.Entry<String, Variable> entry : variables.entrySet()) {
            if (parts.isEmpty() || parts.contains(entry.getKey()) || parts.contains(ResourceUtils.VARIABLE_PREFIX + entry.getKey())) {
                Variable variable = entry.getValue();
                variable.setData(variable.getDefaultValue() == null ? null : variable.getDefaultValue().clone());
            }
        }
    }

    /** "source,@variable/target": same as setVariable with the parts the other way round. */
    public void saveToVariable(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (parts.size() < 2) {
            return;
        }
        GnValue data = evaluate(actionSet, view, parts.get(0));
        writeTo(actionSet, view, parts.get(1), data == null ? null : data.clone());
    }

    /** "target,expression": writes the result of the arithmetic expression (parts resolved as values). */
    public void calculate(ActionSet actionSet, View view) {
        String value = actionSet.getValue() == null ? "" : actionSet.getValue();
        int comma = value.indexOf(',');
        if (comma < 0) {
            return;
        }
        String target = value.substring(0, comma).trim();
        String formula = value.substring(comma + 1);
        java.util.regex.Matcher refs = java.util.regex.Pattern.compile("@(\\+id|id|variable|string)/[\\w$.]+").matcher(formula);
        StringBuffer resolved = new StringBuffer();
        while (refs.find()) {
            refs.appendReplacement(resolved, java.util.regex.Matcher.quoteReplacement(
                    evaluateText(actionSet, view, refs.group()).trim().replace(',', '.')));
        }
        refs.appendTail(resolved);
        double result = new Expression(resolved.toString()).calculate();
        writeTo(actionSet, view, target, Double.isNaN(result) ? new DtText("") : new DtNumber(result));
    }

    /** "target[,step]": adds the step (1 when none) to the number the target holds. */
    public void increment(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        String target = part(parts, 0);
        double step = part(parts, 1) == null ? 1 : Double.parseDouble(evaluateText(actionSet, view, parts.get(1)));
        String current = evaluateText(actionSet, view, target).trim();
        double number = current.isEmpty() ? 0 : Double.parseDouble(current.replace(',', '.'));
        double sum = number + step;
        writeTo(actionSet, view, target, sum == Math.rint(sum) ? new DtNumber((long) sum) : new DtNumber(sum));
    }

    /** "target,source,search,replacement": the source's text with every search text replaced. */
    public void replaceText(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (parts.size() < 3) {
            return;
        }
        String text = evaluateText(actionSet, view, parts.get(1));
        String search = evaluateText(actionSet, view, parts.get(2));
        String replacement = parts.size() > 3 ? evaluateText(actionSet, view, parts.get(3)) : "";
        writeTo(actionSet, view, parts.get(0), new DtText(search.isEmpty() ? text : text.replace(search, replacement)));
    }

    /** "target,source1,source2,…": writes the sources' texts joined by a space (empty ones left out). */
    public void joinTextualValues(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (parts.size() < 2) {
            return;
        }
        StringBuilder joined = new StringBuilder();
        for (String expr : parts.subList(1, parts.size())) {
            String text = evaluateText(actionSet, view, expr).trim();
            if (!text.isEmpty()) {
                joined.append(joined.length() > 0 ? " " : "").append(text);
            }
        }
        writeTo(actionSet, view, parts.get(0), new DtText(joined.toString()));
    }

    /** "target": writes the current time in ms into the target. */
    public void setTimestampToVariable(ActionSet actionSet, View view) {
        writeTo(actionSet, view, part(parts(actionSet), 0), new DtNumber(System.currentTimeMillis()));
    }

    // ------------------------------------------------------------------ dialogs and feedback

    /** Shows the value's text (resources and variables resolved) as a toast. */
    public void toast(ActionSet actionSet, View view) {
        Context context = context();
        if (context != null) {
            Toast.makeText(context, evaluateText(actionSet, view, actionSet.getValue()), Toast.LENGTH_LONG).show();
        }
    }

    /** "message" or "title,message": shows an information dialog (resources and variables resolved). */
    public void showDialog(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        String title = parts.size() > 1 ? evaluateText(actionSet, view, parts.get(0)) : null;
        String message = parts.size() > 1
                ? evaluateText(actionSet, view, actionSet.getValue().substring(actionSet.getValue().indexOf(',') + 1).trim())
                : evaluateText(actionSet, view, actionSet.getValue());
        DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.INFORMATION, title, message);
    }

    /**
     * "title,message,button,label,value": shows a dialog whose button answers with the choice
     * ("label,value") to the widget's gn:act_setItemSelect actions.
     */
    public void showSingleChoiceDialog(View view, ActionSet actionSet) {
        List<String> parts = parts(actionSet);
        new Handler(Looper.getMainLooper()).post(new DialogTask(this,
                evaluateText(actionSet, view, part(parts, 0)), evaluateText(actionSet, view, part(parts, 1)),
                evaluateText(actionSet, view, part(parts, 2)), evaluateText(actionSet, view, part(parts, 3)),
                evaluateText(actionSet, view, part(parts, 4)), actionSet, view));
    }

    /** Vibrates for the ms the value gives (300 when none). */
    public void vibrate(ActionSet actionSet, View view) {
        Context context = context();
        String value = evaluateText(actionSet, view, actionSet.getValue()).trim();
        if (context != null) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(value.matches("\\d+") ? Long.parseLong(value) : 300);
            }
        }
    }

    // ------------------------------------------------------------------ device state

    /** True when NFC is present and switched on. */
    public boolean isNfcActive(ActionSet actionSet, View view) {
        Context context = context();
        NfcAdapter adapter = context == null ? null : NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /** True when Wi-Fi is switched on. */
    public boolean isWifiActive(ActionSet actionSet, View view) {
        Context context = context();
        WifiManager wifi = context == null ? null : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    /** True when a network connection is up. */
    public boolean isDataActive(ActionSet actionSet, View view) {
        Context context = context();
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ------------------------------------------------------------------ validation

    /** Validates the acting widget; a failing validator shows its message. */
    public boolean validate(View view) {
        return view == null || new ValidationRunner(actionHandler).isValid(view);
    }

    /** Validates every widget of the current screen (or of the container the value names). */
    public boolean validateScreen(View view, String value) {
        View root = view;
        LayoutActivity activity = LayoutActivity.instance;
        if ((value == null || value.trim().isEmpty()) && activity != null && actionHandler.getCurrentWidgetView(activity) != null) {
            root = actionHandler.getCurrentWidgetView(activity);
        }
        return validateAll(root, value);
    }

    // ------------------------------------------------------------------ sensor services

    /**
     * "kind,parameter[=value][;parameter[=value]]…" with kind gps, nfc, qr or timer (a timer also
     * names itself: "timer:name,start"), e.g. "gps,start;showAddress=false" or
     * "qr,start;triggerActionSet=@+id/scan,gn:act_setClick". Each parameter goes to the kind's
     * service in the order written.
     */
    public void service(ActionSet actionSet, View view) {
        String value = actionSet.getValue() == null ? "" : actionSet.getValue().trim();
        int comma = value.indexOf(',');
        String kindName = comma < 0 ? value : value.substring(0, comma).trim();
        String timerName = null;
        if (kindName.contains(":")) {
            timerName = kindName.substring(kindName.indexOf(':') + 1).trim();
            kindName = kindName.substring(0, kindName.indexOf(':'));
        }
        ServiceKind kind = ServiceKind.fromName(kindName);
        if (kind == null || comma < 0) {
            Logger.log(LogCategory.ACTION, logTag, "service: unknown service or no parameter: " + value);
            return;
        }
        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        for (String entry : value.substring(comma + 1).split(";")) {
            int eq = entry.indexOf('=');
            if (!entry.trim().isEmpty()) {
                parameters.put(eq < 0 ? entry.trim() : entry.substring(0, eq).trim(), eq < 0 ? null : entry.substring(eq + 1).trim());
            }
        }
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            switch (kind) {
                case GPS:
                    GpsAction.GpsParameter gps = GpsAction.GpsParameter.fromValue(entry.getKey());
                    if (gps != null) {
                        GpsAction.handle(view, this, parameters, gps, entry.getValue());
                    }
                    break;
                case NFC:
                    NfcAction.NfcParameter nfc = NfcAction.NfcParameter.fromValue(entry.getKey());
                    if (nfc != null) {
                        NfcAction.execute(this, view, parameters, nfc, entry.getValue());
                    }
                    break;
                case QR:
                    QrAction.QrParameter qr = QrAction.QrParameter.fromValue(entry.getKey());
                    if (qr == QrAction.QrParameter.START || qr == QrAction.QrParameter.STOP) {
                        View emulator = view == null ? null : findEmulator(view);
                        QrAction.execute(view, this, parameters, qr, (GnQrEmulator) emulator);
                    }
                    break;
                case TIMER:
                    TimerActionHandler.TimerAction timer = TimerActionHandler.TimerAction.fromValue(entry.getKey());
                    if (timer != null) {
                        TimerActionHandler.handleAction(view, this, new HashMap(StorageHandler.getInstance().getVariables()),
                                timer, entry.getValue(), timerName);
                    }
                    break;
            }
        }
    }

    /** The first QR emulator widget of the acting widget's screen, or null. */
    private static View findEmulator(View view) {
        View root = view.getRootView();
        if (root instanceof ViewGroup) {
            for (Object child : LayoutUtils.collectSubtree((ViewGroup) root, new ArrayList<View>())) {
                if (child instanceof GnQrEmulator) {
                    return (View) child;
                }
            }
        }
        return null;
    }

    /**
     * "kind,@+id/widget[,address][,elementId,actionName]": the widget (or variable) receives each
     * result of the kind's service (gps, nfc or qr); "address" makes a GPS listener receive the
     * address text instead of the coordinates; a trailing "elementId,actionName" is run after each
     * result while the current screen is shown.
     */
    public void addServiceListener(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        ServiceKind kind = ServiceKind.fromName(part(parts, 0));
        GnWidgetDataChanges target = getDataChanges(actionSet, view, part(parts, 1));
        if (kind == null || target == null) {
            Logger.log(LogCategory.ACTION, logTag, "addServiceListener: unknown service or target: " + actionSet.getValue());
            return;
        }
        int next = 2;
        boolean address = "address".equals(part(parts, 2));
        if (address) {
            next = 3;
        }
        java.util.AbstractMap.SimpleEntry trigger = null;
        if (parts.size() >= next + 2 && LayoutActivity.instance != null) {
            trigger = new java.util.AbstractMap.SimpleEntry(LayoutActivity.instance.getCurrentViewId(),
                    new ActionSet("gn:act_trigger", parts.get(next) + "," + parts.get(next + 1)));
        }
        WidgetDataChangeRegistry registry = WidgetDataChangeRegistry.getInstance();
        switch (kind) {
            case GPS:
                GpsAction gps = new GpsAction();
                gps.setAddressMode(address);
                gps.setTrigger(trigger);
                registry.addVariableHandler(target, gps);
                break;
            case NFC:
                NfcAction nfc = new NfcAction();
                Map running = registry.getDataMap() == null ? null : (Map) registry.getDataMap().get(ServiceKind.NFC);
                if (running != null && running.get(null) instanceof com.obrolio.android.nfcservice.NfcService) {
                    nfc.setSourceType(((com.obrolio.android.nfcservice.NfcService) running.get(null)).getIdType());
                }
                nfc.setTrigger(trigger);
                registry.addWidgetHandler(target, nfc);
                break;
            case QR:
                QrAction qr = new QrAction();
                qr.setTrigger(trigger);
                registry.addTimerHandler(target, qr);
                break;
            case TIMER:
                Logger.log(LogCategory.ACTION, logTag, "addServiceListener: a timer delivers its trigger action, no values");
                break;
        }
    }

    /** "kind,@+id/widget": the widget no longer receives the service's results. */
    public void removeServiceListener(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        ServiceKind kind = ServiceKind.fromName(part(parts, 0));
        GnWidgetDataChanges target = getDataChanges(actionSet, view, part(parts, 1));
        if (kind == null || target == null) {
            return;
        }
        WidgetDataChangeRegistry registry = WidgetDataChangeRegistry.getInstance();
        if (kind == ServiceKind.GPS) {
            registry.removeVariableHandler(target);
        } else if (kind == ServiceKind.NFC) {
            registry.removeWidgetHandler(target);
        } else if (kind == ServiceKind.QR) {
            registry.removeTimerHandler(target);
        }
    }

    /** Same value as addServiceListener: replaces how an already listening widget is served. */
    public void updateServiceListener(ActionSet actionSet, View view) {
        removeServiceListener(actionSet, view);
        addServiceListener(actionSet, view);
    }

    /** "widget,eventName": the widget fires that event again. */
    public void enableWidgetEvent(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View target = findView(view, part(parts, 0) == null ? "" : parts.get(0));
        if (target instanceof GnWidgetEvents && part(parts, 1) != null) {
            ((GnWidgetEvents) target).setEventEnabled(parts.get(1));
        }
    }

    /** "widget,eventName": the widget no longer fires that event. */
    public void disableWidgetEvent(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View target = findView(view, part(parts, 0) == null ? "" : parts.get(0));
        if (target instanceof GnWidgetEvents && part(parts, 1) != null) {
            ((GnWidgetEvents) target).setEventDisabled(parts.get(1));
        }
    }

    /** Resets the widgets the value lists (the acting widget when it lists none) to their start state. */
    public void resetWidgets(ActionSet actionSet, View view) {
        for (View target : targetViews(actionSet, view)) {
            if (target instanceof GnResetWidget) {
                ((GnResetWidget) target).resetWidget();
            }
        }
    }

    /** Closes the app's screens (the launcher takes over again). */
    public void terminateApp(ActionSet actionSet, View view) {
        if (LayoutActivity.instance != null) {
            LayoutActivity.instance.finishActivity();
        }
    }

    /** "portrait" or "landscape" locks the screen's orientation; anything else unlocks it. */
    public void lockScreenOrientation(ActionSet actionSet, View view) {
        LayoutActivity activity = LayoutActivity.instance;
        if (activity == null) {
            return;
        }
        String value = evaluateText(actionSet, view, actionSet.getValue()).trim();
        if (value.equalsIgnoreCase("portrait")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (value.equalsIgnoreCase("landscape")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /** "table,source": each row the source (a rows variable or widget) holds is added to the table as a new row. */
    public void addData(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows rows = rowsOf(actionSet, view, part(parts, 1));
        for (DtRow row : rows == null ? new ArrayList<DtRow>() : rows.getRows()) {
            StorageHandler.getInstance().createStorageBackend().insertRow(parts.get(0), row);
        }
    }

    /** "assignment,pointer": the assignment the first target holds (an empty one when none) gets the pointer as one more item. */
    public void addPointerToAssignment(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        GnValue value = evaluate(actionSet, view, part(parts, 1));
        if (!(value instanceof com.obrolio.entities.datatypes.DtPointer)) {
            return;
        }
        com.obrolio.entities.datatypes.DtPointer pointer = (com.obrolio.entities.datatypes.DtPointer) value;
        GnValue current = evaluate(actionSet, view, parts.get(0));
        com.obrolio.entities.datatypes.DtAssignment assignment = current instanceof com.obrolio.entities.datatypes.DtAssignment
                ? (com.obrolio.entities.datatypes.DtAssignment) current.clone() : new com.obrolio.entities.datatypes.DtAssignment();
        com.obrolio.entities.datatypes.DtAssignmentItem item = new com.obrolio.entities.datatypes.DtAssignmentItem();
        item.put("id", pointer.getId());
        item.put("name", new DtText(pointer.getValue() == null ? "" : pointer.getValue().toString()));
        item.put("original", new DtText(""));
        assignment.getAssignmentList().add(item);
        writeTo(actionSet, view, parts.get(0), assignment);
    }

    /** "table,@+id/widget1[,@+id/widget2…]": a new row of the widgets' (or variables') values, each under its own name as column. */
    public void addRow(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (!parts.isEmpty()) {
            StorageHandler.getInstance().createStorageBackend().insertRow(parts.get(0), namedValuesRow(actionSet, view, parts, 1));
        }
    }

    /** The values of the widgets or variables the parts from the given one on name, each under its name without "@+id/" or "@variable/". */
    private static DtRow namedValuesRow(ActionSet actionSet, View view, List<String> parts, int from) {
        DtRow row = new DtRow();
        for (String expr : parts.subList(Math.min(from, parts.size()), parts.size())) {
            row.put(expr.substring(expr.indexOf('/') + 1), evaluate(actionSet, view, expr).clone());
        }
        return row;
    }

    /** "rows,column[,value]": every row gets the column, holding the value (an empty text when none). */
    public void addRowsColumn(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows rows = rowsOf(actionSet, view, part(parts, 0));
        if (rows == null || part(parts, 1) == null) {
            return;
        }
        rows = (DtRows) rows.clone();
        GnValue value = evaluate(actionSet, view, part(parts, 2));
        for (DtRow row : rows.getRows()) {
            row.put(parts.get(1), value.clone());
        }
        writeRows(actionSet, view, parts.get(0), rows);
    }

    /** The rows an expression's value holds, or null when it holds none. */
    private static DtRows rowsOf(ActionSet actionSet, View view, String expr) {
        GnValue value = expr == null ? null : evaluate(actionSet, view, expr);
        return value instanceof DtRows ? (DtRows) value : null;
    }

    /** Writes rows: a variable of type ROWS takes them whole, any other target as ValueConverter shapes them. */
    private static void writeRows(ActionSet actionSet, View view, String targetExpr, DtRows rows) {
        GnWidgetDataChanges target = getDataChanges(actionSet, view, targetExpr);
        if (target instanceof VariableBinding && target.getDataType() == DataType.ROWS) {
            target.setData(rows);
        } else {
            writeTo(actionSet, view, targetExpr, rows);
        }
    }

    /** Beeps for the ms the value gives (200 when none). */
    public void beep(ActionSet actionSet, View view) {
        String value = evaluateText(actionSet, view, actionSet.getValue()).trim();
        int millis = value.matches("\\d+") ? Integer.parseInt(value) : 200;
        android.media.ToneGenerator tone = new android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 100);
        tone.startTone(android.media.ToneGenerator.TONE_PROP_BEEP, millis);
        new Handler(Looper.getMainLooper()).postDelayed(tone::release, millis + 100);
    }

    /** "widget[,times]": the widget fades out and in again the given times (3 when none). */
    public void blinkView(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        final View target = parts.isEmpty() ? view : findView(view, parts.get(0));
        String times = evaluateText(actionSet, view, part(parts, 1)).trim();
        if (target == null || (target instanceof GnTextView && ((GnTextView) target).isBlinking())) {
            return;
        }
        AlphaAnimation blink = new AlphaAnimation(1f, 0f);
        blink.setDuration(300);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(2 * Math.max(1, times.matches("\\d+") ? Integer.parseInt(times) : 3) - 1);
        if (target instanceof GnTextView) {
            ((GnTextView) target).setBlinking(true);
            blink.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    ((GnTextView) target).setBlinking(false);
                }
            });
        }
        target.startAnimation(blink);
    }

    /**
     * Holds the running actions here (the handler keeps the ones after it) and shows the
     * break-point dialog, with the value as its tag; its Continue runs the held actions.
     */
    public void breakPoint(ActionSet actionSet, View view) {
        actionHandler.markActive(actionSet.getSubActions());
        DialogHelper.INSTANCE.showBreakPointDialog(view, actionHandler, evaluateText(actionSet, view, actionSet.getValue()));
    }

    /** No such action in this launcher: answered as ActionHandler answers an action it doesn't know (see actionMissing). */
    public void calculateDrivingDistance(ActionSet actionSet, View view) {
        actionMissing(actionSet);
    }

    /** "number": calls the number (the dialler with it filled in when the app may not call). */
    public void callPhone(ActionSet actionSet, View view) {
        Context context = context();
        String number = evaluateText(actionSet, view, actionSet.getValue()).trim();
        if (context == null || number.isEmpty()) {
            return;
        }
        boolean mayCall = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        startExternal(context, new android.content.Intent(mayCall ? android.content.Intent.ACTION_CALL : android.content.Intent.ACTION_DIAL,
                android.net.Uri.fromParts("tel", number, null)));
    }

    /** Starts another app's activity; logs when no app takes the intent. */
    private static void startExternal(Context context, android.content.Intent intent) {
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Logger.log(LogCategory.ACTION, logTag, "No app for " + intent);
        }
    }

    /**
     * "widget,event": fires the widget's event as the user would, through its listener (a click,
     * long click or item selection); any other event runs the actions the widget declares under it.
     */
    public void callWidgetEvent(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View target = findView(view, part(parts, 0) == null ? "" : parts.get(0));
        String event = part(parts, 1);
        if (target == null || event == null) {
            Logger.log(LogCategory.ACTION, logTag, "callWidgetEvent needs widget,event: " + actionSet.getValue());
        } else if (event.endsWith("LongClick")) {
            target.performLongClick();
        } else if (event.endsWith("Click")) {
            target.performClick();
        } else if (event.endsWith("ItemSelect") && target instanceof AdapterView
                && ((AdapterView<?>) target).getOnItemSelectedListener() != null) {
            AdapterView<?> list = (AdapterView<?>) target;
            list.getOnItemSelectedListener().onItemSelected(list, list.getSelectedView(),
                    list.getSelectedItemPosition(), list.getSelectedItemId());
        } else {
            trigger(actionSet, view);
        }
    }

    /**
     * "nfcWidget,soundFile": the NFC widget plays that sound file of the app's assets on each scan
     * (the default sound again when the file is empty).
     */
    public void changeNfcWidgetSound(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View target = parts.size() > 1 ? findView(view, parts.get(0)) : view;
        String sound = evaluateText(actionSet, view, part(parts, parts.size() > 1 ? 1 : 0)).trim();
        if (target instanceof com.obrolio.widgets.GnEditText) {
            com.obrolio.widgets.GnEditText widget = (com.obrolio.widgets.GnEditText) target;
            widget.setNfcSoundPathAssets(sound.isEmpty() ? null : new SpannableStringBuilder(sound));
            if (widget.getNfcService() != null) {
                widget.getNfcService().setSoundFile(sound.isEmpty() ? null
                        : files.AppStorage.INSTANCE.getAssetsDirectory().getFile(sound).getAbsolutePath());
            }
        }
    }

    /**
     * "progress,max[,message]": moves the shown progress dialog on (it never goes back) and
     * changes its message; actions written after the parts run 500 ms later, as with
     * showProgressDialog.
     */
    public void changeProgressDialog(ActionSet actionSet, View view, String message) {
        List<String> parts = progressParts(actionSet, view);
        if (progressDialog == null) {
            return;
        }
        DialogHelper.INSTANCE.updateProgress(progressDialog, progressNumber(part(parts, 0)), progressNumber(part(parts, 1)));
        String text = message != null ? message : part(parts, 2);
        if (text != null) {
            progressDialog.setMessage(text);
        }
    }

    /** Empties the widgets the value lists; with none, every widget of the given layout. */
    public void cleanWidgets(String value, View view) {
        List<View> views = targetViews(new ActionSet("gn:act_cleanWidgets", value), view);
        if ((value == null || value.trim().isEmpty()) && view instanceof ViewGroup) {
            views = LayoutUtils.collectSubtree((ViewGroup) view, new ArrayList<View>());
        }
        LayoutUtils.clearViews(views);
    }

    /** No such action in this launcher: answered as ActionHandler answers an action it doesn't know (see actionMissing). */
    public void clientsList(ActionSet actionSet, View view) {
        actionMissing(actionSet);
    }

    /** "target,source,dataType": the source's value converted to the data type (e.g. "number", "dateTime"). */
    public void convertDatatype(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DataType type = DataType.getDataTypeByValue(evaluateText(actionSet, view, part(parts, 2)).trim());
        if (parts.size() < 3 || type == null) {
            Logger.log(LogCategory.ACTION, logTag, "convertDatatype needs target,source,dataType: " + actionSet.getValue());
            return;
        }
        writeTo(actionSet, view, parts.get(0), ValueConverter.convert(type, evaluate(actionSet, view, parts.get(1)).clone()));
    }

    /**
     * "source,target": the HTML (a text, or a file as fileOf reads one) is drawn as A4 pages of a PDF in
     * the app's cache folder, the PDF's path is written into the target, then the acting widget's
     * gn:act_onConverHtmlToPdfComplete actions run.
     */
    public void convertHtmlToPdf(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        java.io.File source = fileOf(actionSet, view, part(parts, 0));
        android.graphics.pdf.PdfDocument document = new android.graphics.pdf.PdfDocument();
        try {
            String html = source != null && source.isFile() ? new String(java.nio.file.Files.readAllBytes(source.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8) : evaluateText(actionSet, view, part(parts, 0));
            CharSequence text = android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY);
            android.text.TextPaint paint = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(11);
            // A4 in points, 36 pt margins; each page shows the lines that fit whole below the last page's.
            android.text.StaticLayout layout = android.text.StaticLayout.Builder.obtain(text, 0, text.length(), paint, 523).build();
            int top = 0;
            for (int number = 1; number == 1 || top < layout.getHeight(); number++) {
                int last = layout.getLineForVertical(top + 770);
                // a line cut by the page's edge starts the next page (unless it alone is taller than a page)
                int bottom = layout.getLineBottom(last) > top + 770 && layout.getLineTop(last) > top
                        ? layout.getLineTop(last) : layout.getLineBottom(last);
                android.graphics.pdf.PdfDocument.Page page = document.startPage(new android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, number).create());
                page.getCanvas().translate(36, 36 - top);
                page.getCanvas().clipRect(0, top, 523, bottom);
                layout.draw(page.getCanvas());
                document.finishPage(page);
                top = Math.max(bottom, top + 1);
            }
            java.io.File pdf = new java.io.File(files.AppStorage.getCacheDir(), source != null && source.isFile()
                    ? source.getName().replaceAll("\\.[^.]*$", "") + ".pdf" : "html_" + System.currentTimeMillis() + ".pdf");
            try (java.io.OutputStream out = new java.io.FileOutputStream(pdf)) {
                document.writeTo(out);
            }
            writeTo(actionSet, view, part(parts, 1), new DtText(pdf.getPath()));
        } catch (java.io.IOException e) {
            Logger.log(LogCategory.ACTION, logTag, "convertHtmlToPdf: " + e.getMessage());
            return;
        } finally {
            document.close();
        }
        runViewEvent("gn:act_onConverHtmlToPdfComplete", actionSet, view);
    }

    /** "target,source[,GMT|LOCAL]": the date (its 00:00) a timestamp falls on, in GMT or the device's zone (LOCAL when none). */
    public void convertTimestamp(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        Long millis = millisOf(evaluate(actionSet, view, part(parts, 1)));
        if (millis == null) {
            return;
        }
        TimeZoneMode mode = "GMT".equalsIgnoreCase(part(parts, 2)) ? TimeZoneMode.GMT : TimeZoneMode.LOCAL;
        writeTo(actionSet, view, part(parts, 0), new DtDate(DateFormatter.toDate(millis, mode)));
    }

    /** The ms timestamp a value holds (a number, date, time or digits as text), or null. */
    private static Long millisOf(GnValue value) {
        if (value instanceof DtNumber && ((DtNumber) value).getNumber() != null) {
            return ((DtNumber) value).getNumber().longValue();
        } else if (value instanceof DtDateTime) {
            return ((DtDateTime) value).getDateTime();
        } else if (value instanceof DtDate) {
            return ((DtDate) value).getDate();
        } else if (value instanceof DtTime) {
            return ((DtTime) value).getTime();
        }
        String text = value == null || value.toString() == null ? "" : value.toString().trim();
        return text.matches("-?\\d+") ? Long.valueOf(text) : null;
    }

    /** "target,source,pattern": a timestamp written as text with the date pattern (e.g. "dd.MM.yyyy HH:mm"). */
    public void convertTimestampToFormat(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        Long millis = millisOf(evaluate(actionSet, view, part(parts, 1)));
        String pattern = valueAfter(actionSet, 2);
        if (millis != null && pattern != null) {
            writeTo(actionSet, view, parts.get(0), new DtText(DateFormatter.format(millis, pattern, null, null)));
        }
    }

    /** The action's value after its n-th comma (a pattern may hold commas itself), or null. */
    private static String valueAfter(ActionSet actionSet, int commas) {
        String value = actionSet.getValue() == null ? "" : actionSet.getValue();
        int index = -1;
        for (int i = 0; i < commas; i++) {
            index = value.indexOf(',', index + 1);
            if (index < 0) {
                return null;
            }
        }
        return value.substring(index + 1).trim();
    }

    /**
     * "source,target": the source widget's (or variable's) value is copied into the target; both
     * may be named by their numeric view id, as generated widgets are (e.g. a picture into its
     * gallery).
     */
    public void copyData(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        Object source = widgetOrVariable(actionSet, view, part(parts, 0));
        Object target = widgetOrVariable(actionSet, view, part(parts, 1));
        if (source instanceof GnWidgetDataChanges && target != null) {
            GnValue data = ((GnWidgetDataChanges) source).getData();
            ValueConverter.setValueToTarget(target, data);
        }
    }

    /** The widget or variable named by the expression or by a numeric view id, or null. */
    private static Object widgetOrVariable(ActionSet actionSet, View view, String expr) {
        if (expr == null || !expr.matches("\\d+")) {
            return getDataChanges(actionSet, view, expr);
        }
        View found = view == null ? null : view.getRootView().findViewById(Integer.parseInt(expr));
        if (found == null && LayoutActivity.instance != null) {
            found = LayoutActivity.instance.findViewById(Integer.parseInt(expr));
        }
        return found;
    }

    /** "list,column1,target1[,column2,target2…]": cells of the list row the acting widget sits in go into the targets. */
    public void copyDataFromRow(String value, View view) {
        List<String> parts = TagUtils.splitValues(value, ",");
        DtRow row = rowOfWidget(view, parts.get(0));
        for (int i = 1; row != null && i + 1 < parts.size(); i += 2) {
            GnValue cell = row.get(parts.get(i));
            writeTo(null, view, parts.get(i + 1), cell == null ? new DtText("") : cell.clone());
        }
    }

    /** The row of the list (a GnListView) that shows the given widget, or null. */
    private static DtRow rowOfWidget(View widget, String listExpr) {
        View list = findView(widget, listExpr == null ? "" : listExpr);
        if (widget == null || !(list instanceof GnListView) || !(((GnListView<?>) list).lstView instanceof AdapterView)
                || !(((GnListView<?>) list).getData() instanceof DtRows)) {
            return null;
        }
        List<DtRow> rows = ((DtRows) ((GnListView<?>) list).getData()).getRows();
        int position = ((AdapterView<?>) ((GnListView<?>) list).lstView).getPositionForView(widget);
        return position < 0 || position >= rows.size() ? null : rows.get(position);
    }

    /** "source1,target1[,source2,target2…]": each source's value (a widget, variable, resource or literal) goes into its target. */
    public void copyDataNew(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        for (int i = 0; i + 1 < parts.size(); i += 2) {
            writeTo(actionSet, view, parts.get(i + 1), evaluate(actionSet, view, parts.get(i)).clone());
        }
    }

    /** "dropdown,@array/values,target": the values array's item at the dropdown's selected position (its zero item not counted). */
    public void copyDropdownSelectedArrayValue(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View dropdown = findView(view, part(parts, 0) == null ? "" : parts.get(0));
        String[] values = part(parts, 1) == null ? null : ResourceManager.getInstance().getArrayValues(parts.get(1));
        if (!(dropdown instanceof GnDropDown) || values == null || part(parts, 2) == null) {
            return;
        }
        int index = ((GnDropDown) dropdown).getSelectedItemPosition() - (((GnDropDown) dropdown).isZeroItemEnabled() ? 1 : 0);
        writeTo(actionSet, view, parts.get(2), new DtText(index >= 0 && index < values.length ? values[index] : ""));
    }

    /** "target,table,id[,column]": a pointer to the table's row with the id, showing the row's column value, goes into the target. */
    public void createPointer(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (parts.size() < 3) {
            return;
        }
        String id = evaluateText(actionSet, view, parts.get(2)).trim();
        DtRows row = StorageHandler.getInstance().createFileStorage(StorageHandler.resolveAppId(parts.get(1))).getRowById(id);
        com.obrolio.entities.datatypes.DtPointer pointer = new com.obrolio.entities.datatypes.DtPointer();
        pointer.setId(new DtText(id));
        pointer.setReferencedTable(parts.get(1));
        pointer.setReferencedColumn(part(parts, 3));
        pointer.setValue(row == null || row.getRows().isEmpty() || part(parts, 3) == null ? null : row.getRows().get(0).get(parts.get(3)));
        writeTo(actionSet, view, parts.get(0), pointer);
    }

    /** The launcher gets a shortcut for each installed app (and loses those of removed ones). */
    public void createShortcuts() {
        app.diagnostics.AppShortcuts.refreshShortcuts();
    }

    /** "target,source[,pattern]": the ms timestamp of a date value, or of a date text read with the pattern. */
    public void createTimestampFromDate(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        GnValue source = evaluate(actionSet, view, part(parts, 1));
        String pattern = valueAfter(actionSet, 2);
        Long millis = pattern == null ? millisOf(source) : null;
        try {
            if (pattern != null) {
                millis = new java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault()).parse(source.toString().trim()).getTime();
            }
        } catch (java.text.ParseException e) {
            Logger.log(LogCategory.ACTION, logTag, "createTimestampFromDate: '" + source + "' does not match " + pattern);
        }
        if (millis != null) {
            writeTo(actionSet, view, part(parts, 0), new DtNumber(millis));
        }
    }

    /** No such action in this launcher: answered as ActionHandler answers an action it doesn't know (see actionMissing). */
    public void customSearchScreenList(ActionSet actionSet, View view) {
        actionMissing(actionSet);
    }

    /** Runs the actions the value holds only while developer mode (PREF_KEY_DEVELOP_MODE) is on. */
    public void developerTestingAction(ActionSet actionSet, View view) {
        if (Boolean.TRUE.equals(app.diagnostics.PrefsHelper.getBoolean("PREF_KEY_DEVELOP_MODE", Boolean.FALSE))) {
            actionHandler.executeActions(actionHandler.resolveActions(actionSet), view);
        }
    }

    /** "[widget,]true|false": false makes the widget's area on the current screen swallow touches, true lets them through again. */
    public void enableTouch(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        LayoutActivity activity = LayoutActivity.instance;
        View target = parts.size() > 1 ? findView(view, parts.get(0)) : view;
        if (activity == null || activity.pager == null || activity.pager.getCurrentView() == null || target == null) {
            return;
        }
        Map<Integer, java.util.Set<View>> blocked = activity.getTouchableViews();
        int screen = activity.pager.getCurrentView().getId();
        if (!blocked.containsKey(screen)) {
            blocked.put(screen, new java.util.HashSet<View>());
        }
        if (Boolean.parseBoolean(evaluateText(actionSet, view, parts.get(parts.size() - 1)).trim())) {
            blocked.get(screen).remove(target);
        } else {
            blocked.get(screen).add(target);
        }
    }

    /** "file" (a path or a media value, as fileOf reads it): true when the file exists. */
    public boolean fileExists(ActionSet actionSet, View view) {
        java.io.File file = fileOf(actionSet, view, actionSet.getValue());
        return file != null && file.isFile();
    }

    /** "dropdown,source": the dropdown's items: an "@array/…" gives its zero item (as setData's) and one item per entry, any other value goes to its setData. */
    public void fillDropdown(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View dropdown = findView(view, part(parts, 0) == null ? "" : parts.get(0));
        if (!(dropdown instanceof GnDropDown) || part(parts, 1) == null) {
            return;
        }
        if (parts.get(1).startsWith(ResourceUtils.ARRAY_PREFIX)) {
            List<DropdownData> items = new ArrayList<>();
            GnDropDown target = (GnDropDown) dropdown;
            if (target.isZeroItemEnabled()) {
                DropdownData zero = new DropdownData(new DtText("null"), new DtText(ResourceManager.getInstance().getString(target.getZeroItemResourceId())));
                zero.setStringResourceId(target.getZeroItemResourceId());
                items.add(zero);
            }
            String[] values = ResourceManager.getInstance().getArrayValues(parts.get(1));
            for (String item : values == null ? new String[0] : values) {
                items.add(new DropdownData(new DtText(item), new DtText(item)));
            }
            ((GnDropDown) dropdown).setDropdownData(items);
        } else {
            ((GnDropDown) dropdown).setData(evaluate(actionSet, view, parts.get(1)));
        }
    }

    /** "source,column[,target]": the first row of each text the column holds (into the source when no target). */
    public void filterDistinctRows(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows rows = rowsOf(actionSet, view, part(parts, 0));
        if (rows == null || part(parts, 1) == null) {
            return;
        }
        java.util.Set<String> seen = new java.util.HashSet<>();
        DtRows result = new DtRows();
        for (DtRow row : ((DtRows) rows.clone()).getRows()) {
            if (seen.add(cellText(row, parts.get(1)))) {
                result.addRow(row);
            }
        }
        writeRows(actionSet, view, part(parts, 2) != null ? parts.get(2) : parts.get(0), result);
    }

    /** The text of a row's cell ("" when the row lacks the column). */
    private static String cellText(DtRow row, String column) {
        GnValue cell = row.get(column);
        return cell == null || cell.toString() == null ? "" : cell.toString();
    }

    /** "source,column,value[,target]": the rows whose column holds the value's text (into the source when no target). */
    public void filterRows(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows rows = rowsOf(actionSet, view, part(parts, 0));
        if (rows == null || part(parts, 1) == null) {
            return;
        }
        String value = evaluateText(actionSet, view, part(parts, 2));
        DtRows result = new DtRows();
        for (DtRow row : ((DtRows) rows.clone()).getRows()) {
            if (cellText(row, parts.get(1)).equals(value)) {
                result.addRow(row);
            }
        }
        writeRows(actionSet, view, part(parts, 3) != null ? parts.get(3) : parts.get(0), result);
    }

    /** No such action in this launcher: answered as ActionHandler answers an action it doesn't know (see actionMissing). */
    public void findEarliestTour(ActionSet actionSet, View view) {
        actionMissing(actionSet);
    }

    /**
     * "source[,column],actions": runs the actions once for each row the source holds; inside them
     * the source's value is the current row's cell of the column, and getRowIndex, isLastRow and
     * isMiddleRow tell which row it is.
     */
    public void forEach(ActionSet actionSet, View view) {
        String value = actionSet.getValue() == null ? "" : actionSet.getValue();
        int start = value.indexOf('[');
        List<String> head = TagUtils.splitValues(start < 0 ? value : value.substring(0, start), ",");
        GnWidgetDataChanges source = getDataChanges(actionSet, view, head.get(0));
        if (start < 0 || source == null) {
            Logger.log(LogCategory.ACTION, logTag, "forEach needs source[,column],actions: " + value);
            return;
        }
        String column = head.size() > 1 && !head.get(1).isEmpty() ? head.get(1) : null;
        for (int i = 0; source.getData() instanceof DtRows && i < ((DtRows) source.getData()).getRows().size(); i++) {
            actionHandler.executeActions(ActionParser.parse(value.substring(start), actionSet,
                    new ActionDeserializationOptions(i, column, source), null), view);
        }
    }

    /**
     * "reportId[,params]" (params: the rest of the value, commas and all): a reportGenerator request of
     * the current user is stored in the app's database, which replicates it to the server's report
     * generator; true when stored, false without a user, company or user id.
     */
    public boolean generateReport(ActionSet actionSet, View view) {
        String params = valueAfter(actionSet, 1);
        try {
            StorageHandler.getInstance().createRequestService(appId()).addReport(evaluateText(actionSet, view, part(parts(actionSet), 0)).trim(),
                    params == null ? null : evaluateText(actionSet, view, params), ObrolioLauncherApplication.getCurrentUser());
            return true;
        } catch (exceptions.MissingActorException | exceptions.MissingActorFieldsException e) {
            Logger.log(LogCategory.ACTION, logTag, "generateReport: " + e.getMessage());
            return false;
        }
    }

    /**
     * "address,target": the address service (setting PREF_KEY_NOMINATIM, its "search" call) looks the
     * address up; the target gets the position found and the acting widget's gn:act_setOnGeocodeFound
     * actions run, or its gn:act_setOnGeoCodeNotFound ones when none is found.
     */
    public void geocode(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        String address = evaluateText(actionSet, view, part(parts, 0)).trim();
        String target = part(parts, 1);
        String query = "search?format=json&limit=1&q=" + android.net.Uri.encode(address);
        new Thread(() -> {
            String answer = address.isEmpty() ? null : nominatim(query);
            com.obrolio.entities.datatypes.DtGps position = null;
            try {
                org.json.JSONArray found = answer == null ? null : new org.json.JSONArray(answer);
                if (found != null && found.length() > 0) {
                    position = new com.obrolio.entities.datatypes.DtGps();
                    position.setLatitude(found.getJSONObject(0).getDouble("lat"));
                    position.setLongitude(found.getJSONObject(0).getDouble("lon"));
                }
            } catch (org.json.JSONException e) {
                Logger.log(LogCategory.ACTION, logTag, "geocode: " + e.getMessage());
            }
            com.obrolio.entities.datatypes.DtGps result = position;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null && target != null) {
                    writeTo(actionSet, view, target, result);
                }
                runViewEvent(result != null ? "gn:act_setOnGeocodeFound" : "gn:act_setOnGeoCodeNotFound", actionSet, view);
            });
        }).start();
    }

    /** The address service's answer to the call (its path and query under PREF_KEY_NOMINATIM), or null when it fails. */
    private static String nominatim(String call) {
        java.net.HttpURLConnection connection = null;
        try {
            String base = app.diagnostics.PrefsHelper.getDefaultString("PREF_KEY_NOMINATIM", "https://nominatim.vendor.example/");
            connection = (java.net.HttpURLConnection) new java.net.URL(base + call).openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (java.io.InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Logger.log(LogCategory.CONNECTION, logTag, "address service: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** "target": the battery's charge in percent. */
    public void getAndroidBatteryLevel(ActionSet actionSet, View view) {
        Context context = context();
        android.os.BatteryManager battery = context == null ? null : (android.os.BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (battery != null) {
            writeTo(actionSet, view, part(parts(actionSet), 0), new DtNumber(battery.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)));
        }
    }

    /**
     * "entryId,fileId,target": the file the row (entry) holds under that id, as replicated from the
     * server, is copied into the app's cache folder and its path written into the target.
     */
    public void getAttachmentFromServer(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (part(parts, 2) == null) {
            return;
        }
        String fileId = evaluateText(actionSet, view, parts.get(1)).trim();
        try (com.talrovik.ag.storage.api.entity.NamedInputStream in = StorageHandler.getInstance().createFileService(appId())
                .getFileById(evaluateText(actionSet, view, parts.get(0)).trim(), fileId)) {
            if (in == null) {
                Logger.log(LogCategory.ACTION, logTag, "getAttachmentFromServer: no file " + fileId);
                return;
            }
            java.io.File file = new java.io.File(files.AppStorage.getCacheDir(), new java.io.File(in.getName() != null ? in.getName() : fileId).getName());
            java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            writeTo(actionSet, view, parts.get(2), new DtText(file.getPath()));
        } catch (Exception e) {
            Logger.log(LogCategory.ACTION, logTag, "getAttachmentFromServer: " + e.getMessage());
        }
    }

    /**
     * No such action in this launcher: the stores keep no address for a file (the "url" a StreamResource
     * carries is its MIME type, the blob's content type), so it is answered as ActionHandler answers an
     * action it doesn't know (see actionMissing).
     */
    public void getAttachmentUrlFromServer(ActionSet actionSet, View view) {
        actionMissing(actionSet);
    }

    /**
     * "rows,position,polygonColumn,column,target": the column's value of the first row whose polygon
     * (WKT, e.g. "POLYGON((lon lat,lon lat,…))") holds the position; "" when none does.
     */
    public void getGeofence(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (part(parts, 4) == null) {
            return;
        }
        List<DtRow> found = geofenced(actionSet, view, parts);
        writeTo(actionSet, view, parts.get(4), new DtText(found.isEmpty() ? "" : cellText(found.get(0), parts.get(3))));
    }

    /** The rows (of the rows the first part names) whose polygon (the third part's column) holds the position (the second part). */
    private static List<DtRow> geofenced(ActionSet actionSet, View view, List<String> parts) {
        List<DtRow> found = new ArrayList<>();
        DtRows rows = rowsOf(actionSet, view, part(parts, 0));
        com.obrolio.entities.datatypes.DtGps position = part(parts, 1) == null ? null : positionOf(actionSet, view, parts.subList(1, 2), 0);
        if (rows == null || position == null || part(parts, 2) == null) {
            return found;
        }
        for (DtRow row : rows.getRows()) {
            String polygon = cellText(row, parts.get(2)).trim();
            try {
                if (!polygon.isEmpty() && app.diagnostics.GeoPolygon.containsPoint(position, app.diagnostics.GeoPolygon.parsePolygon(polygon))) {
                    found.add(row);
                }
            } catch (RuntimeException e) {
                Logger.log(LogCategory.ACTION, logTag, "Not a polygon: " + polygon);
            }
        }
        return found;
    }

    /** "rows,position,polygonColumn,target": the rows whose polygon (as getGeofence reads it) holds the position. */
    public void getGeofencedRows(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (part(parts, 3) != null) {
            writeRows(actionSet, view, parts.get(3), new DtRows(geofenced(actionSet, view, parts)));
        }
    }

    /** "key,target": the launcher setting (preference) of that key as text; "" when it is not set. */
    public void getLauncherSetting(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (part(parts, 1) == null) {
            return;
        }
        Object setting = android.preference.PreferenceManager.getDefaultSharedPreferences(ObrolioLauncherApplication.getInstance())
                .getAll().get(evaluateText(actionSet, view, parts.get(0)).trim());
        writeTo(actionSet, view, parts.get(1), new DtText(setting == null ? "" : setting.toString()));
    }

    /** "first,second,target[,column]": the rows of the first with no equal row in the second (equal: same column text, or same cells). */
    public void getListDifferences(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows first = rowsOf(actionSet, view, part(parts, 0));
        DtRows second = rowsOf(actionSet, view, part(parts, 1));
        if (first == null || part(parts, 2) == null) {
            return;
        }
        String column = part(parts, 3);
        java.util.Set<String> present = new java.util.HashSet<>();
        for (DtRow row : second == null ? new ArrayList<DtRow>() : second.getRows()) {
            present.add(rowKey(row, column));
        }
        DtRows result = new DtRows();
        for (DtRow row : ((DtRows) first.clone()).getRows()) {
            if (!present.contains(rowKey(row, column))) {
                result.addRow(row);
            }
        }
        writeRows(actionSet, view, parts.get(2), result);
    }

    /** What two rows are compared by: the column's text, or every cell's when no column is given. */
    private static String rowKey(DtRow row, String column) {
        if (column != null) {
            return cellText(row, column);
        }
        StringBuilder key = new StringBuilder();
        for (String name : row.keySet()) {
            key.append(name).append('=').append(cellText(row, name)).append('|');
        }
        return key.toString();
    }

    /**
     * "position,target[,field]" (the position as openGpsWithExternalApp takes it, in one part): the
     * address service's (PREF_KEY_NOMINATIM, "reverse") address of the place, or one field of it
     * (e.g. "road", "city"); "" when it finds none.
     */
    public void getNominatimData(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        com.obrolio.entities.datatypes.DtGps position = positionOf(actionSet, view, parts.subList(0, Math.min(1, parts.size())), 0);
        String target = part(parts, 1);
        String field = part(parts, 2) == null ? null : evaluateText(actionSet, view, parts.get(2)).trim();
        if (position == null || target == null) {
            return;
        }
        String query = String.format(java.util.Locale.US, "reverse?format=json&lat=%.8f&lon=%.8f&zoom=18&addressdetails=1",
                position.getLatitude(), position.getLongitude());
        new Thread(() -> {
            String answer = nominatim(query);
            String text = "";
            try {
                org.json.JSONObject place = answer == null ? null : new org.json.JSONObject(answer);
                if (place != null) {
                    text = field == null ? place.optString("display_name", "")
                            : place.optJSONObject("address") == null ? "" : place.optJSONObject("address").optString(field, "");
                }
            } catch (org.json.JSONException e) {
                Logger.log(LogCategory.ACTION, logTag, "getNominatimData: " + e.getMessage());
            }
            DtText result = new DtText(text);
            new Handler(Looper.getMainLooper()).post(() -> writeTo(actionSet, view, target, result));
        }).start();
    }

    /** "name,target": the device setting of that name (e.g. "airplane_mode_on", "screen_brightness"); "" when it has none. */
    public void getPhoneSettings(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        Context context = context();
        if (context == null || part(parts, 1) == null) {
            return;
        }
        String name = evaluateText(actionSet, view, parts.get(0)).trim();
        android.content.ContentResolver resolver = context.getContentResolver();
        String setting = android.provider.Settings.System.getString(resolver, name);
        if (setting == null) {
            setting = android.provider.Settings.Global.getString(resolver, name);
        }
        if (setting == null) {
            setting = android.provider.Settings.Secure.getString(resolver, name);
        }
        writeTo(actionSet, view, parts.get(1), new DtText(setting == null ? "" : setting));
    }

    /** "source,index,target": the row at the index (from 0), as rows of their own. */
    public void getRow(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows rows = rowsOf(actionSet, view, part(parts, 0));
        int index = rowIndex(actionSet, view, rows, part(parts, 1));
        if (index < 0 || part(parts, 2) == null) {
            return;
        }
        DtRows single = new DtRows();
        single.setColumn_Id(rows.getColumn_Id());
        single.addRow(rows.getRows().get(index));
        writeRows(actionSet, view, parts.get(2), (DtRows) single.clone());
    }

    /** The index an expression gives when the rows have such a row, else -1. */
    private static int rowIndex(ActionSet actionSet, View view, DtRows rows, String expr) {
        String text = evaluateText(actionSet, view, expr).trim();
        if (rows == null || !text.matches("\\d+")) {
            return -1;
        }
        int index = Integer.parseInt(text);
        return index < rows.getRows().size() ? index : -1;
    }

    /** "target": the index (from 0) of the row the surrounding forEach is at; -1 outside a forEach. */
    public void getRowIndex(ActionSet actionSet, View view) {
        ActionSet context = findForEachContext(actionSet);
        writeTo(actionSet, view, actionSet.getValue(), new DtNumber(context == null ? -1 : context.getRowIndex()));
    }

    /** "source,index,column1,target1[,column2,target2…]": writes cells of the row at the index into the targets. */
    public void getRowValues(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows rows = rowsOf(actionSet, view, part(parts, 0));
        int index = rowIndex(actionSet, view, rows, part(parts, 1));
        if (index < 0) {
            return;
        }
        DtRow row = rows.getRows().get(index);
        for (int i = 2; i + 1 < parts.size(); i += 2) {
            GnValue cell = row.get(parts.get(i));
            writeTo(actionSet, view, parts.get(i + 1), cell == null ? new DtText("") : cell.clone());
        }
    }

    /** "target,source,regex": the first match of the regex in the source's text (its first group when it has one); "" when none. */
    public void getTextByRegex(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        String regex = valueAfter(actionSet, 2);
        if (regex == null) {
            return;
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(regex).matcher(evaluateText(actionSet, view, parts.get(1)));
        String found = !matcher.find() ? "" : matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
        writeTo(actionSet, view, parts.get(0), new DtText(found == null ? "" : found));
    }

    /** "field,target": the signed-in user's userName, userId, company, role or ticket; "" when unknown. */
    public void getUserData(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        LayoutActivity activity = LayoutActivity.instance;
        if (part(parts, 1) == null || activity == null) {
            return;
        }
        com.talrovik.ag.storage.api.forms.AgUserAndroid user = activity.getAgUser();
        com.obrolio.entities.SsoUser sso = activity.getSsoUser();
        String field = evaluateText(actionSet, view, parts.get(0)).trim();
        Object data = null;
        if (field.equals("userName")) {
            data = user != null ? user.getUserName() : sso != null ? sso.getUserName() : null;
        } else if (field.equals("userId")) {
            data = user != null ? user.getUserId() : sso != null ? sso.getUserId() : null;
        } else if (field.equals("company") && user != null) {
            data = user.getCompany();
        } else if (field.equals("role") && sso != null) {
            data = sso.getRole();
        } else if (field.equals("ticket") && sso != null) {
            data = sso.getTicket();
        }
        writeTo(actionSet, view, parts.get(1), new DtText(data == null ? "" : data.toString()));
    }

    /** "target": the signed-in user's name. */
    public void getUserNameToTarget(ActionSet actionSet, View view) {
        LayoutActivity activity = LayoutActivity.instance;
        String name = activity == null ? null : activity.getAgUser() != null ? activity.getAgUser().getUserName()
                : activity.getSsoUser() != null ? activity.getSsoUser().getUserName() : null;
        writeTo(actionSet, view, part(parts(actionSet), 0), new DtText(name == null ? "" : name));
    }

    /** "source1,target1[,source2,target2…]": getVariable for each pair. */
    public void getVariables(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        for (int i = 0; i + 1 < parts.size(); i += 2) {
            ActionSet pair = new ActionSet(actionSet.getType(), parts.get(i) + "," + parts.get(i + 1));
            pair.setParent(actionSet);
            getVariable(pair, view);
        }
    }

    /** Shows the first screen (the login screen) again; the screens gone through are forgotten. */
    public void goToLoginScreen(ActionSet actionSet, View view) {
        LayoutActivity activity = LayoutActivity.instance;
        if (activity == null || activity.pager == null || activity.rootIds == null || activity.rootIds.isEmpty()) {
            return;
        }
        hideKeyboard();
        activity.pager.setPreviousScreenId(activity.pager.getCurrentScreenId());
        activity.pager.setCurrentItem(0);
        activity.screenStack.clear();
        View screen = ViewRegistry.getView(activity.rootIds.get(0));
        if (screen != null) {
            applyToView(screen);
        }
    }

    /** "table[,create|read|update|delete]": true when the user may do that (read when none given) on the table's rows. */
    public boolean hasTableRights(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        com.talrovik.ag.storage.api.forms.AgUserAndroid user = ObrolioLauncherApplication.getCurrentUser();
        if (parts.isEmpty() || user == null) {
            return false;
        }
        com.talrovik.ag.storage.api.entity.Table table = StorageHandler.getInstance().createTableAccessor(StorageHandler.resolveAppId(parts.get(0)))
                .getTableByCompanyAndTableName(user.getCompany(), StorageHandler.resolveTableName(parts.get(0)));
        String action = parts.size() > 1 ? evaluateText(actionSet, view, parts.get(1)).trim().toUpperCase(java.util.Locale.ROOT) : "READ";
        return table != null && user.hasCRUDAccessToTable(com.talrovik.ag.storage.api.entity.Action.valueOf(action), table);
    }

    /** Closes the progress dialog showProgressDialog opened. */
    public void hideProgressDialog() {
        DialogHelper.INSTANCE.dismissProgressDialog(progressDialog);
        progressDialog = null;
    }

    /** No such action in this launcher: answered as ActionHandler answers an action it doesn't know (see actionMissing). */
    public void hideVisitedClients(ActionSet actionSet, View view) {
        actionMissing(actionSet);
    }

    /** True when the device has Bluetooth Low Energy and Bluetooth is switched on. */
    public boolean isBleActive(ActionSet actionSet, View view) {
        Context context = context();
        if (context == null || !context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null && manager.getAdapter() != null && manager.getAdapter().isEnabled();
    }

    /** "file1,file2" (paths or media values, as fileOf reads them): true when both exist with the same content. */
    public boolean isIdenticalFile(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        java.io.File first = fileOf(actionSet, view, part(parts, 0));
        java.io.File second = fileOf(actionSet, view, part(parts, 1));
        try {
            return first != null && second != null && first.isFile() && second.isFile()
                    && java.nio.file.Files.mismatch(first.toPath(), second.toPath()) == -1;
        } catch (java.io.IOException e) {
            Logger.log(LogCategory.ACTION, logTag, "isIdenticalFile: " + e.getMessage());
            return false;
        }
    }

    /** True inside a forEach at its last row. */
    public boolean isLastRow(ActionSet actionSet, View view) {
        ActionSet context = findForEachContext(actionSet);
        return context != null && context.getRowIndex() == forEachSize(context) - 1;
    }

    /** The number of rows the forEach of the context walks. */
    private static int forEachSize(ActionSet context) {
        return context.getTargetValue() instanceof DtRows ? ((DtRows) context.getTargetValue()).getRows().size() : 0;
    }

    /** True inside a forEach at a row that is neither its first nor its last. */
    public boolean isMiddleRow(ActionSet actionSet, View view) {
        ActionSet context = findForEachContext(actionSet);
        return context != null && context.getRowIndex() > 0 && context.getRowIndex() < forEachSize(context) - 1;
    }

    /** "target": "true" when the user signed in with an NFC tag, else "false". */
    public void isNfcLogin(ActionSet actionSet, View view) {
        LayoutActivity activity = LayoutActivity.instance;
        boolean nfc = activity != null && activity.getLoginData() != null && activity.getLoginData().getNfc() != null
                && !activity.getLoginData().getNfc().isEmpty();
        writeTo(actionSet, view, part(parts(actionSet), 0), new DtText(String.valueOf(nfc)));
    }

    /** True while a backup of the screens is being restored. */
    public boolean isRestoreInProgress(ActionSet actionSet, View view) {
        return app.backup.BackupManager.restoring;
    }

    /** "widget,target": writes the names of the widget's enabled validators, comma-separated, into the target. */
    public void listValidators(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        List<String> names = new ArrayList<>();
        for (com.obrolio.validation.impl.ValidationDefinition definition : validationDefinitions(findView(view, part(parts, 0) == null ? "" : parts.get(0)))) {
            if (definition.isEnabled()) {
                names.add(definition.getName());
            }
        }
        writeTo(actionSet, view, part(parts, 1), new DtText(String.join(",", names)));
    }

    /** The validator definitions of a widget that validates; none for any other view. */
    private static List<com.obrolio.validation.impl.ValidationDefinition> validationDefinitions(View view) {
        List<com.obrolio.validation.impl.ValidationDefinition> definitions = view instanceof com.obrolio.widgets.configuration.GnWidgetValidation
                ? ((com.obrolio.widgets.configuration.GnWidgetValidation) view).getValidationDefinitions() : null;
        return definitions == null ? new ArrayList<>() : definitions;
    }

    /** "target,file1[,file2…]": the media widget (or variable) holds the files (paths, relative ones in the app's folder). */
    public void loadMedia(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        GnWidgetDataChanges target = getDataChanges(actionSet, view, part(parts, 0));
        if (target == null) {
            return;
        }
        List<com.obrolio.entities.MediaAddress> media = new ArrayList<>();
        for (String expr : parts.subList(1, parts.size())) {
            java.io.File file = fileOf(actionSet, view, expr);
            if (file != null && file.isFile()) {
                media.add(new com.obrolio.entities.MediaAddress(file.getPath()));
            }
        }
        DataType type = target.getDataType();
        com.obrolio.entities.datatypes.DtMedia value = type == DataType.PICTURES ? new com.obrolio.entities.datatypes.DtPictures()
                : type == DataType.AUDIO ? new com.obrolio.entities.datatypes.DtAudio()
                : type == DataType.VIDEO ? new com.obrolio.entities.datatypes.DtVideo()
                : type == DataType.SIGNATURES ? new com.obrolio.entities.datatypes.DtSignatures()
                : new com.obrolio.entities.datatypes.DtDocuments();
        value.setMediaAddress(media);
        target.setData(value);
    }

    /** "pointer,column1,target1[,column2,target2…]": cells of the row the pointer (the first part's value) points at go into the targets. */
    public void loadPointer(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        GnValue pointer = evaluate(actionSet, view, part(parts, 0));
        DtText id = pointer instanceof com.obrolio.entities.datatypes.DtPointer
                ? ((com.obrolio.entities.datatypes.DtPointer) pointer).getId() : null;
        DtRows rows = id == null ? null : StorageHandler.getInstance().createFileStorage(appId()).getRowById(id.getText());
        writeCells(actionSet, view, rows == null || rows.getRows().isEmpty() ? null : rows.getRows().get(0), parts, 1);
    }

    /** Writes the row's cells into the targets of the "column,target" pairs from the given part on; false when there is no row. */
    private static boolean writeCells(ActionSet actionSet, View view, DtRow row, List<String> parts, int from) {
        for (int i = from; row != null && i + 1 < parts.size(); i += 2) {
            GnValue cell = row.get(parts.get(i));
            writeTo(actionSet, view, parts.get(i + 1), cell == null ? new DtText("") : cell.clone());
        }
        return row != null;
    }

    /** "questionnaire[,elementId,actionName]": the questionnaire builds its questions again with empty answers. */
    public void loadQuestionnaire(ActionSet actionSet, View view) {
        loadQuestionnaire(actionSet, view, false);
    }

    /** Loads the questionnaire the value names (the acting widget when none); async: on a thread, then the element's action runs. */
    private void loadQuestionnaire(ActionSet actionSet, View view, boolean async) {
        List<String> parts = parts(actionSet);
        View target = parts.isEmpty() ? view : findView(view, parts.get(0));
        if (target instanceof com.obrolio.widgets.GnQuestionnaire) {
            ((com.obrolio.widgets.GnQuestionnaire) target).loadQuestionnaire(async, view, actionHandler, part(parts, 1), part(parts, 2));
        }
    }

    /** "questionnaire[,elementId,actionName]": as loadQuestionnaire, built on a thread; the element's action runs when it is done. */
    public void loadQuestionnaireAsync(ActionSet actionSet, View view) {
        loadQuestionnaire(actionSet, view, true);
    }

    /** "source": another app shows the file the source names (a path, or a media value's first file). */
    public void openAttachmentWithExternalApp(ActionSet actionSet, View view) {
        Context context = context();
        java.io.File file = fileOf(actionSet, view, actionSet.getValue());
        if (context == null || file == null || !file.isFile()) {
            Logger.log(LogCategory.ACTION, logTag, "openAttachmentWithExternalApp: no file for " + actionSet.getValue());
            return;
        }
        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(android.net.Uri.fromFile(file).toString());
        String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(java.util.Locale.ROOT));
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file),
                type == null ? "*/*" : type);
        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startExternal(context, intent);
    }

    /**
     * The file an expression names: a media value's first file kept on the device, or a path (one not
     * starting with "/" lies in the current app's folder); null when it names none.
     */
    private static java.io.File fileOf(ActionSet actionSet, View view, String expr) {
        GnValue value = evaluate(actionSet, view, expr);
        String path = value.toString();
        if (value instanceof com.obrolio.entities.datatypes.DtMedia) {
            List<com.obrolio.entities.MediaAddress> media = ((com.obrolio.entities.datatypes.DtMedia) value).getMediaAddress();
            path = media == null || media.isEmpty() || media.get(0).getSourceType() != com.obrolio.entities.MediaAddress.MediaSourceType.PATH
                    ? null : media.get(0).getMediaAddress();
        }
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        java.io.File file = new java.io.File(path.trim());
        return file.isAbsolute() ? file : files.AppStorage.storage.getAppFolder(ObrolioLauncherApplication.getInstance().getObrolioApp()).resolve(path.trim());
    }

    /** "destination" (an address, or a position as openGpsWithExternalApp takes it): Google Maps navigates there by car. */
    public void openGoogleMapsDriveRoute(ActionSet actionSet, View view) {
        Context context = context();
        if (context == null || actionSet.getValue() == null) {
            return;
        }
        GnValue value = evaluate(actionSet, view, actionSet.getValue());
        String destination = value instanceof com.obrolio.entities.datatypes.DtGps ? ((com.obrolio.entities.datatypes.DtGps) value).getLatitude() + "," + ((com.obrolio.entities.datatypes.DtGps) value).getLongitude() : value.toString();
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("google.navigation:q=" + android.net.Uri.encode(destination.trim()) + "&mode=d"));
        intent.setPackage("com.google.android.apps.maps");
        startExternal(context, intent);
    }

    /** "position" (a GPS value) or "latitude,longitude": a map app shows the place. */
    public void openGpsWithExternalApp(ActionSet actionSet, View view) {
        com.obrolio.entities.datatypes.DtGps position = positionOf(actionSet, view, parts(actionSet), 0);
        if (position != null && context() != null) {
            String place = position.getLatitude() + "," + position.getLongitude();
            startExternal(context(), new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("geo:" + place + "?q=" + place)));
        }
    }

    /**
     * The position the parts give from the index: a GPS value, a text holding latitude and longitude
     * (e.g. "52.5:13.4"), or a latitude part followed by a longitude part; null when none.
     */
    private static com.obrolio.entities.datatypes.DtGps positionOf(ActionSet actionSet, View view, List<String> parts, int index) {
        GnValue value = evaluate(actionSet, view, part(parts, index));
        if (value instanceof com.obrolio.entities.datatypes.DtGps) {
            return (com.obrolio.entities.datatypes.DtGps) value;
        }
        String text = value.toString() + (part(parts, index + 1) == null ? "" : " " + evaluateText(actionSet, view, parts.get(index + 1)));
        java.util.regex.Matcher numbers = java.util.regex.Pattern.compile("-?\\d+(\\.\\d+)?").matcher(text);
        if (!numbers.find()) {
            return null;
        }
        com.obrolio.entities.datatypes.DtGps position = new com.obrolio.entities.datatypes.DtGps();
        position.setLatitude(Double.parseDouble(numbers.group()));
        if (!numbers.find()) {
            return null;
        }
        position.setLongitude(Double.parseDouble(numbers.group()));
        return position;
    }

    /**
     * Plays the sound file the target (widget or variable) holds, by its path or as its first
     * recording, on the app's media player (what it played before stops).
     */
    public void playSoundFromTarget(ActionSet actionSet, View view) {
        GnValue value = evaluate(actionSet, view, actionSet.getValue());
        String path = value.toString();
        if (value instanceof com.obrolio.entities.datatypes.DtMedia) {
            List<com.obrolio.entities.MediaAddress> media = ((com.obrolio.entities.datatypes.DtMedia) value).getMediaAddress();
            path = media == null || media.isEmpty() ? null : media.get(0).getMediaAddress();
        }
        if (path != null && !path.trim().isEmpty()) {
            utils.MediaPlaybackUtils.playAudio(new com.obrolio.entities.MediaAddress(path.trim()));
        }
    }

    /**
     * "field,rows[,target]": of the rows, the one whose fingerprint (in the column the field's gn:data_field names) is
     * nearest to the field's scan goes into the target (the rows' own place when none); false when none is near.
     */
    public boolean queryFingerprint(ActionSet actionSet, View view, FingerprintFilter.FingerprintType type) {
        List<String> parts = parts(actionSet);
        View field = findView(view, part(parts, 0) == null ? "" : parts.get(0));
        DtRows rows = rowsOf(actionSet, view, part(parts, 1));
        if (!(field instanceof com.obrolio.widgets.GnEditText) || rows == null) {
            return false;
        }
        rows = (DtRows) rows.clone();
        if (type == FingerprintFilter.FingerprintType.WIFI) {
            FingerprintFilter.filterWifi(field, rows);
        } else if (type == FingerprintFilter.FingerprintType.BT) {
            FingerprintFilter.filterBt(field, rows);
        } else if (type == FingerprintFilter.FingerprintType.GSM) {
            FingerprintFilter.filterGsm(field, rows);
        } else {
            FingerprintFilter.filterBle(field, rows);
        }
        writeRows(actionSet, view, part(parts, 2) != null ? parts.get(2) : parts.get(1), rows);
        return !rows.getRows().isEmpty();
    }

    /** "table,column,value,column1,value1[,…]": every row whose column holds the value gets the values; true when there were such rows and each was written. */
    public boolean rawBulkUpdateValues(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows rows = parts.size() < 3 ? null : queryByPairs(actionSet, view, parts.subList(0, 3));
        boolean written = rows != null && !rows.getRows().isEmpty();
        for (DtRow row : written ? rows.getRows() : new ArrayList<DtRow>()) {
            DtRow values = pairsRow(actionSet, view, parts, 3);
            values.put("_id", row.get("_id"));
            written &= StorageHandler.getInstance().createStorageBackend().updateRow(parts.get(0), values);
        }
        return written;
    }

    /** The rows of the table (the first part) whose columns hold the values of the "column,value" pairs after it; null when it can't be read. */
    private static DtRows queryByPairs(ActionSet actionSet, View view, List<String> parts) {
        List<String> columns = new ArrayList<>();
        List<GnValue> values = new ArrayList<>();
        for (int i = 1; i + 1 < parts.size(); i += 2) {
            columns.add(parts.get(i));
            values.add(evaluate(actionSet, view, parts.get(i + 1)));
        }
        return StorageHandler.getInstance().createFileStorage(StorageHandler.resolveAppId(parts.get(0))).queryRowsByFields(
                StorageHandler.resolveTableName(parts.get(0)), columns, values, null, com.talrovik.ag.storage.api.forms.QueryType.REGULAR, 0, 0, null);
    }

    /** The row of the "column,value" pairs from the given part on (values resolved). */
    private static DtRow pairsRow(ActionSet actionSet, View view, List<String> parts, int from) {
        DtRow row = new DtRow();
        for (int i = from; i + 1 < parts.size(); i += 2) {
            row.put(parts.get(i), evaluate(actionSet, view, parts.get(i + 1)).clone());
        }
        return row;
    }

    /** "table,column,value[,column2,value2…]": every row whose columns hold the values is deleted; true when there were such rows and each was deleted. */
    public boolean rawDelete(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows rows = parts.size() < 3 ? null : queryByPairs(actionSet, view, parts);
        boolean deleted = rows != null && !rows.getRows().isEmpty();
        for (DtRow row : deleted ? rows.getRows() : new ArrayList<DtRow>()) {
            deleted &= StorageHandler.getInstance().createStorageBackend().deleteEntry(StorageHandler.resolveAppId(parts.get(0)), cellText(row, "_id"), false);
        }
        return deleted;
    }

    /** "target,table[,column,value…]": the number of the table's rows whose columns hold the values; true when there are any. */
    public boolean rawQueryCountToTarget(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows rows = parts.size() < 2 ? null : queryByPairs(actionSet, view, parts.subList(1, parts.size()));
        int count = rows == null ? 0 : rows.getRows().size();
        writeTo(actionSet, view, part(parts, 0), new DtNumber(count));
        return count > 0;
    }

    /** "target,table[,column,value…]": the table's rows whose columns hold the values go into the target; true when there are any. */
    public boolean rawQueryToWidget(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows rows = parts.size() < 2 ? null : queryByPairs(actionSet, view, parts.subList(1, parts.size()));
        if (rows != null) {
            writeRows(actionSet, view, parts.get(0), rows);
        }
        return rows != null && !rows.getRows().isEmpty();
    }

    /**
     * "table,column,value,column1,target1[,column2,target2…]": cells of the first row whose column
     * holds the value go into the targets, then the follow-up actions (if any) run; true when there was such a row.
     */
    public boolean rawQueryToWidgets(ActionSet actionSet, View view, ActionList followUp) {
        List<String> parts = parts(actionSet);
        DtRows rows = parts.size() < 3 ? null : queryByPairs(actionSet, view, parts.subList(0, 3));
        boolean found = writeCells(actionSet, view, rows == null || rows.getRows().isEmpty() ? null : rows.getRows().get(0), parts, 3);
        if (followUp != null) {
            actionHandler.executeActions(followUp, view);
        }
        return found;
    }

    /** "table,id,column1,value1[,column2,value2…]": the row with the id gets the values; true when it was written (or queued). */
    public boolean rawUpdateValues(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (parts.size() < 2) {
            return false;
        }
        DtRow row = pairsRow(actionSet, view, parts, 2);
        row.put("_id", new DtText(evaluateText(actionSet, view, parts.get(1)).trim()));
        return StorageHandler.getInstance().createStorageBackend().updateRow(parts.get(0), row);
    }

    /** "table,column1,value1[,column2,value2…]": a new row of the values; true when it was stored (or queued). */
    public boolean rawWriteValues(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        return !parts.isEmpty() && StorageHandler.getInstance().createStorageBackend().insertRow(parts.get(0), pairsRow(actionSet, view, parts, 1));
    }

    /** The lists the value names apply their filters again. */
    public void refreshListView(ActionSet actionSet, View view) {
        for (View target : targetViews(actionSet, view)) {
            if (target instanceof GnListView) {
                ((GnListView<?>) target).refreshListView();
            }
        }
    }

    /** The widgets showing an "@variable/…" text in the containers the value lists (the current screen when none) show its value again. */
    public void reloadAutoFilledWidgets(ActionSet actionSet, View view) {
        LayoutActivity activity = LayoutActivity.instance;
        if (parts(actionSet).isEmpty() && activity != null && actionHandler.getCurrentWidgetView(activity) != null) {
            applyToView(actionHandler.getCurrentWidgetView(activity));
            return;
        }
        for (View target : targetViews(actionSet, view)) {
            applyToView(target);
        }
    }

    /** "table,id": the table's row with the id is deleted. */
    public void removeRow(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (parts.size() > 1) {
            StorageHandler.getInstance().createStorageBackend().deleteEntry(StorageHandler.resolveAppId(parts.get(0)),
                    evaluateText(actionSet, view, parts.get(1)).trim(), false);
        }
    }

    /** "rows,column[,column…]": the columns are taken out of every row. */
    public void removeRowsColumn(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows rows = rowsOf(actionSet, view, part(parts, 0));
        if (rows == null) {
            return;
        }
        rows = (DtRows) rows.clone();
        for (DtRow row : rows.getRows()) {
            row.keySet().removeAll(parts.subList(1, parts.size()));
        }
        writeRows(actionSet, view, parts.get(0), rows);
    }

    /** "widget,name": the media widget's first file on the device gets the name (its extension kept when the name has none). */
    public void renameMediaFile(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        GnWidgetDataChanges widget = getDataChanges(actionSet, view, part(parts, 0));
        String name = evaluateText(actionSet, view, part(parts, 1)).trim();
        GnValue value = widget == null ? null : widget.getData();
        if (!(value instanceof com.obrolio.entities.datatypes.DtMedia) || name.isEmpty()) {
            return;
        }
        List<com.obrolio.entities.MediaAddress> media = ((com.obrolio.entities.datatypes.DtMedia) value).getMediaAddress();
        com.obrolio.entities.MediaAddress first = media == null || media.isEmpty() ? null : media.get(0);
        if (first == null || first.getSourceType() != com.obrolio.entities.MediaAddress.MediaSourceType.PATH || first.getMediaAddress() == null) {
            return;
        }
        java.io.File file = new java.io.File(first.getMediaAddress());
        int dot = file.getName().lastIndexOf('.');
        java.io.File renamed = new java.io.File(file.getParentFile(), name.contains(".") || dot < 0 ? name : name + file.getName().substring(dot));
        if (file.renameTo(renamed)) {
            first.setMediaAddress(renamed.getPath());
            first.setFileRenamed(true);
            widget.setData(value);
        } else {
            Logger.log(LogCategory.ACTION, logTag, "renameMediaFile: " + file + " not renamed to " + renamed);
        }
    }

    /** The chronometers the value lists start again from zero. */
    public void resetChrono(ActionSet actionSet, View view) {
        for (View target : targetViews(actionSet, view)) {
            if (target instanceof GnChronometer) {
                ((GnChronometer) target).reset();
            }
        }
    }

    /**
     * Deletes the row whose deletion the list (the value's, or the acting one) put off while its
     * gn:act_setOnDeleteRowClick actions held the run (e.g. for a question).
     */
    public void resumeDeleteRow(ActionSet actionSet, View view) {
        for (View target : targetViews(actionSet, view)) {
            if (target instanceof com.obrolio.widgets.ExpandedListAdapter) {
                ((com.obrolio.widgets.ExpandedListAdapter) target).resumeRowDeletion();
            }
        }
    }

    /** "source,target": the number of rows the source holds (0 when it holds none). */
    public void rowsSize(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows rows = rowsOf(actionSet, view, part(parts, 0));
        writeTo(actionSet, view, part(parts, 1), new DtNumber(rows == null ? 0 : rows.getRows().size()));
    }

    /**
     * "questionnaire" (the acting widget when none): the current page's answers are stored, then
     * each answer becomes a row of the questionnaire's results table (gn:resultsTableName): its
     * question and set pointers, the answer as text and the gn:loadExternalData columns' values,
     * each column named "table_field"; true when every row is stored.
     */
    public boolean saveQuestionnaire(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View target = parts.isEmpty() ? view : findView(view, parts.get(0));
        if (!(target instanceof com.obrolio.widgets.GnQuestionnaire) || ((com.obrolio.widgets.GnQuestionnaire) target).resultsTableName == null) {
            return false;
        }
        com.obrolio.widgets.GnQuestionnaire questionnaire = (com.obrolio.widgets.GnQuestionnaire) target;
        questionnaire.storeCurrentPageResults();
        String table = questionnaire.resultsTableName;
        boolean stored = true;
        for (Map.Entry<String, GnValue> answer : questionnaire.getResults().entrySet()) {
            DtRow row = new DtRow();
            row.put(table + "_question", questionnaire.alPointers.get(answer.getKey()));
            row.put(table + "_configurationSetName", questionnaire.configurationSetNamePointer);
            if (answer.getValue() != null) {
                row.put(table + "_answer", new DtText(answer.getValue().toString()));
            }
            for (Map.Entry<String, String> column : questionnaire.externalData.entrySet()) {
                row.put(table + "_" + column.getKey(), evaluate(actionSet, view, column.getValue()));
            }
            stored &= StorageHandler.getInstance().createStorageBackend().insertRow(table, row);
        }
        return stored;
    }

    /** "widget": the scroll view around the widget scrolls it to its top. */
    public void scrollTo(View view, ActionSet actionSet) {
        for (View target : targetViews(actionSet, view)) {
            int top = 0;
            View current = target;
            while (current.getParent() instanceof View && !(current.getParent() instanceof ScrollView)) {
                top += current.getTop();
                current = (View) current.getParent();
            }
            if (current.getParent() instanceof ScrollView) {
                ((ScrollView) current.getParent()).smoothScrollTo(0, top + current.getTop());
            }
        }
    }

    /**
     * "to,subject,body" (the recipients separated by ";"): queues the mail for the signed-in user and
     * starts the mail service that sends it.
     */
    public void sendEmail(ActionSet actionSet, View view, String value) {
        List<String> parts = parts(actionSet);
        if (part(parts, 0) == null) {
            return;
        }
        String to = evaluateText(actionSet, view, parts.get(0)).replaceAll("\\s*;\\s*", ",");
        String body = parts.size() > 2 ? evaluateText(actionSet, view, valueAfter(actionSet, 2)) : "";
        long saved = app.backup.EmailRepository.saveEmail(evaluateText(actionSet, view, part(parts, 1)), body, to, "", "", null,
                app.diagnostics.PrefsHelper.getDefaultString("lastLoggedUser", null), app.backup.EmailMessage.defaultStatus);
        if (saved != -1 && LayoutActivity.instance != null) {
            ObrolioLauncherApplication.startEmailService(LayoutActivity.instance);
        }
    }

    /** "to,subject,body": opens a mail app with the mail filled in (the recipients separated by ";"). */
    public void sendEmailIntent(ActionSet actionSet, View view) {
        Context context = context();
        if (context == null) {
            return;
        }
        List<String> parts = parts(actionSet);
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, evaluateText(actionSet, view, part(parts, 0)).split("\\s*;\\s*"));
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, evaluateText(actionSet, view, part(parts, 1)));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, parts.size() > 2 ? evaluateText(actionSet, view, valueAfter(actionSet, 2)) : "");
        startExternal(context, intent);
    }

    /** "target": the device's serial number. */
    public void serialToTarget(ActionSet actionSet, View view) {
        writeTo(actionSet, view, part(parts(actionSet), 0), new DtText(app.actions.DeviceSerial.getSerial()));
    }

    /** Runs the actions the value holds once the running ones are done (queued on the main looper). */
    public void setAsync(ActionSet actionSet, View view) {
        ActionList actions = actionHandler.resolveActions(actionSet);
        new Handler(Looper.getMainLooper()).post(() -> actionHandler.executeActions(actions, view));
    }

    /** "widget,timestamp": the chronometer counts from that time (ms). */
    public void setChrono(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View target = findView(view, part(parts, 0) == null ? "" : parts.get(0));
        Long start = millisOf(evaluate(actionSet, view, part(parts, 1)));
        if (target instanceof GnChronometer && start != null) {
            ((GnChronometer) target).setStartTime(start);
        }
    }

    /** "widget,pattern": the text widget (or chronometer) shows the dates and times it is given from now on with the pattern. */
    public void setDateTimeFormat(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        Object target = findViewByReference(actionSet, view, part(parts, 0));
        String pattern = valueAfter(actionSet, 1);
        if (target instanceof GnWidgetDateTimeFormat && pattern != null) {
            ((GnWidgetDateTimeFormat) target).setDateTimeFormat(pattern);
        } else if (target instanceof GnTextView && pattern != null) {
            ((GnTextView) target).invokeObrolioMethod(null, (View) target, "gn:dateTimeFormat", pattern, null);
        }
    }

    /** "target,format": the number format (e.g. "#,##0.00") of a text widget and of the value the target holds. */
    public void setFormat(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        String format = valueAfter(actionSet, 1);
        if (format == null) {
            return;
        }
        Object widget = findViewByReference(actionSet, view, parts.get(0));
        if (widget instanceof GnTextView) {
            ((GnTextView) widget).setdecimalFormat(new SpannableStringBuilder(format));
        }
        GnValue current = resolveValue(actionSet, view, parts.get(0));
        if (current instanceof DtWithFormat) {
            GnValue formatted = current.clone();
            ((DtWithFormat) formatted).setFormat(format);
            writeTo(actionSet, view, parts.get(0), formatted);
        }
    }

    /** "true"/"false": the running NFC reader takes tags again, or ignores them until set to true. */
    public void setNfcEnabled(String value) {
        Map nfc = WidgetDataChangeRegistry.getInstance().getDataMap() == null ? null
                : (Map) WidgetDataChangeRegistry.getInstance().getDataMap().get(ServiceKind.NFC);
        Object reader = nfc == null ? null : nfc.get(null);
        if (reader instanceof com.obrolio.android.nfcservice.NfcService) {
            ((com.obrolio.android.nfcservice.NfcService) reader).setReading(Boolean.parseBoolean(value == null ? "" : value.trim()));
        }
    }

    /** A BLE scan reached the field: its gn:act_setOnBLE actions run. */
    public void setOnBle(ActionSet actionSet, View view) {
        runTagScript("gn:act_setOnBLE", actionSet, view);
    }

    /** A Bluetooth scan reached the field: its gn:act_setOnBT actions run. */
    public void setOnBt(ActionSet actionSet, View view) {
        runTagScript("gn:act_setOnBT", actionSet, view);
    }

    /** A cell reading reached the field: its gn:act_setOnGSM actions run. */
    public void setOnGsm(ActionSet actionSet, View view) {
        runTagScript("gn:act_setOnGSM", actionSet, view);
    }

    /** A tag was read into the field (or it lost focus): its gn:act_setOnNfc actions run. */
    public void setOnNfc(ActionSet actionSet, View view) {
        runTagScript("gn:act_setOnNfc", actionSet, view);
    }

    /** A Wi-Fi scan reached the field: its gn:act_setOnWiFi actions run. */
    public void setOnWifi(ActionSet actionSet, View view) {
        runTagScript("gn:act_setOnWiFi", actionSet, view);
    }

    /** Runs the acting view's actions for the event (its attribute), when it declares any. */
    private void runViewEvent(String event, ActionSet actionSet, View view) {
        String script = view == null ? null : TagUtils.getValue(event, view.getTag());
        if (script != null) {
            ActionSet followUp = new ActionSet(event, script);
            followUp.setParent(actionSet);
            actionHandler.executeAction(followUp, view);
        }
    }

    /** Runs the script the view declares under the event's attribute (the event's own value is the reading). */
    private void runTagScript(String event, ActionSet actionSet, View view) {
        ActionSet script = new ActionSet(event, TagUtils.getValue(event, view.getTag()));
        script.setParent(actionSet);
        actionHandler.executeActions(actionHandler.resolveActions(script), view);
    }

    /** "widget,value": the dropdown (or auto-complete field) selects the item with that value. */
    public void setSelectedItem(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View target = findView(view, part(parts, 0) == null ? "" : parts.get(0));
        if (target instanceof GnSelectionWidget && part(parts, 1) != null) {
            ((GnSelectionWidget) target).setSelectedItem(evaluate(actionSet, view, parts.get(1)));
        }
    }

    /** "widget,image": the image view shows the image ("@drawable/…", or a value holding one) as android:src would. */
    public void setSrcImage(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View target = findView(view, part(parts, 0) == null ? "" : parts.get(0));
        if (target instanceof ImageView && part(parts, 1) != null) {
            LayoutActivity activity = LayoutActivity.instance;
            AttributeApplier.applyAttribute(appId(), target, "android:src", parts.get(1),
                    activity == null ? null : activity.layoutBuilder, activity);
        }
    }

    /**
     * Answers an action of a name ActionHandler dispatches but behind which this launcher holds nothing
     * (no class, table, setting or server call) as it answers an action it doesn't know: logged, a
     * warning shown, false as an if-condition.
     */
    private void actionMissing(ActionSet actionSet) {
        actionHandler.lastResult = false;
        Logger.log(LogCategory.ACTION, logTag, "No action found, actionType :" + actionSet.getType());
        DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null,
                ResourceManager.getInstance().getString("@string/$msgBoxActionMissing") + actionSet.getType());
    }

    /** The id of the app whose screens are shown. */
    private static String appId() {
        return ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
    }

    /** "[widget,]visible|invisible|gone|enabled|disabled": sets the widget's visibility or whether it takes input. */
    public void setViewState(String value, View view) {
        List<String> parts = TagUtils.splitValues(value, ",");
        String widget = parts.size() > 1 ? parts.get(0) : "";
        View target = parts.size() > 1 ? findView(view, widget) : view;
        String state = parts.get(parts.size() - 1).toLowerCase(java.util.Locale.ROOT);
        if (target == null) {
            return;
        }
        if (state.equals("visible") || state.equals("invisible") || state.equals("gone")) {
            target.setVisibility(state.equals("visible") ? View.VISIBLE : state.equals("gone") ? View.GONE : View.INVISIBLE);
        } else if (state.equals("enabled") || state.equals("disabled")) {
            ActionSet widgets = new ActionSet("gn:act_setViewState", widget);
            if (state.equals("enabled")) {
                enableWidget(widgets, view);
            } else {
                disableWidget(widgets, view);
            }
        } else {
            Logger.log(LogCategory.ACTION, logTag, "setViewState: unknown state " + state);
        }
    }

    /** "#colour" or "@drawable/…": the background of the screens' window. */
    public void setWindowBackground(ActionSet actionSet, View view) {
        LayoutActivity activity = LayoutActivity.instance;
        String value = evaluateText(actionSet, view, actionSet.getValue()).trim();
        if (activity == null || value.isEmpty()) {
            return;
        }
        if (value.startsWith("#")) {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(value)));
            return;
        }
        GnDrawable drawable = ResourceManager.getInstance().getDrawable(new ObrolioApp(appId()), value);
        if (drawable != null && drawable.getDrawable() != null) {
            activity.getWindow().setBackgroundDrawable(drawable.getDrawable());
        }
    }

    /**
     * "name": opens that page of the device settings: wifi, bluetooth, nfc, location, mobileData, date,
     * display, sound, security, apps or (anything else) the main page; a full settings action
     * ("android.settings.…") is opened as given.
     */
    public void showAndroidSetting(ActionSet actionSet, View view) {
        Context context = context();
        if (context == null) {
            return;
        }
        String name = evaluateText(actionSet, view, actionSet.getValue()).trim();
        Map<String, String> pages = new HashMap<>();
        pages.put("wifi", android.provider.Settings.ACTION_WIFI_SETTINGS);
        pages.put("bluetooth", android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        pages.put("nfc", android.provider.Settings.ACTION_NFC_SETTINGS);
        pages.put("location", android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        pages.put("mobiledata", android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
        pages.put("date", android.provider.Settings.ACTION_DATE_SETTINGS);
        pages.put("display", android.provider.Settings.ACTION_DISPLAY_SETTINGS);
        pages.put("sound", android.provider.Settings.ACTION_SOUND_SETTINGS);
        pages.put("security", android.provider.Settings.ACTION_SECURITY_SETTINGS);
        pages.put("apps", android.provider.Settings.ACTION_APPLICATION_SETTINGS);
        String action = name.startsWith("android.settings.") ? name : pages.get(name.toLowerCase(java.util.Locale.ROOT));
        startExternal(context, new android.content.Intent(action != null ? action : android.provider.Settings.ACTION_SETTINGS));
    }

    /**
     * "target": asks for a date, then for a time (starting from now) and writes the moment chosen
     * into the target as a date-time.
     */
    public void showDateTimeDialog(ActionSet actionSet, View view) {
        LayoutActivity activity = LayoutActivity.instance;
        String target = part(parts(actionSet), 0);
        if (activity == null || target == null) {
            return;
        }
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        new android.app.DatePickerDialog(activity, (picker, year, month, day) -> {
            calendar.set(year, month, day);
            new android.app.TimePickerDialog(activity, (clock, hour, minute) -> {
                calendar.set(java.util.Calendar.HOUR_OF_DAY, hour);
                calendar.set(java.util.Calendar.MINUTE, minute);
                calendar.set(java.util.Calendar.SECOND, 0);
                calendar.set(java.util.Calendar.MILLISECOND, 0);
                writeTo(actionSet, view, target, new DtDateTime(calendar.getTimeInMillis()));
            }, calendar.get(java.util.Calendar.HOUR_OF_DAY), calendar.get(java.util.Calendar.MINUTE),
                    android.text.format.DateFormat.is24HourFormat(activity)).show();
        }, calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH),
                calendar.get(java.util.Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * "message[,progress,max]": shows a progress dialog (a bar when progress and max are given, a
     * spinner otherwise). Actions written after the parts ("…,[type]|[value]…") run 500 ms later,
     * once the dialog shows.
     */
    public void showProgressDialog(View view, ActionSet actionSet) {
        List<String> parts = progressParts(actionSet, view);
        boolean bar = parts.size() > 2;
        progressDialog = DialogHelper.INSTANCE.showProgressDialog(parts.isEmpty() ? "" : parts.get(0),
                bar ? com.obrolio.widgets.internal.ProgressDialog.STYLE_HORIZONTAL : com.obrolio.widgets.internal.ProgressDialog.STYLE_SPINNER,
                false, bar ? progressNumber(parts.get(1)) : 0, bar ? progressNumber(parts.get(2)) : 0, null);
    }

    /** The progress dialog showProgressDialog opened, until hideProgressDialog closes it. */
    private com.obrolio.widgets.internal.ProgressDialog progressDialog;

    /**
     * The value's comma-separated parts before its first "[" (resolved as values); the actions
     * from that "[" on are kept as the action's delayed sub-actions (ActionHandler runs them).
     */
    private static List<String> progressParts(ActionSet actionSet, View view) {
        String value = actionSet.getValue() == null ? "" : actionSet.getValue();
        int script = value.indexOf('[');
        if (script >= 0) {
            ActionParser.parseInto(value.substring(script), actionSet, actionSet, null, actionSet.getSubActions());
            value = value.substring(0, script);
        }
        List<String> parts = new ArrayList<>();
        for (String part : TagUtils.splitValues(value, ",")) {
            if (!part.isEmpty()) {
                parts.add(evaluateText(actionSet, view, part));
            }
        }
        return parts;
    }

    private static int progressNumber(String text) {
        try {
            return (int) Double.parseDouble(text.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * "title,message,yes,no": asks the question; Yes runs the acting widget's
     * gn:event_afterYesNoDialogYes actions, No its gn:event_afterYesNoDialogNo actions.
     */
    public void showYesNoDialog(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            texts.add(part(parts, i) == null ? null : evaluateText(actionSet, view, parts.get(i)));
        }
        new com.obrolio.widgets.internal.YesNoDialog(view.getResources().getConfiguration().orientation, view, actionHandler,
                texts.get(0), texts.get(1), texts.get(2), texts.get(3));
    }

    /** "source,column[,asc|desc[,target]]": the rows sorted by the column (into the source when no target). */
    public void sortCollection(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRows rows = rowsOf(actionSet, view, part(parts, 0));
        if (rows == null || part(parts, 1) == null) {
            return;
        }
        rows = (DtRows) rows.clone();
        new GnLwSort().sortRowsByColumn(rows, sortOrder(evaluateText(actionSet, view, part(parts, 2))), parts.get(1));
        writeRows(actionSet, view, part(parts, 3) != null ? parts.get(3) : parts.get(0), rows);
    }

    /** "desc" or "reverse" (any letter case) sorts downwards, anything else upwards. */
    private static GnLwSort.SortOrder sortOrder(String order) {
        return order.trim().equalsIgnoreCase("desc") || order.trim().equalsIgnoreCase("reverse")
                ? GnLwSort.SortOrder.REVERSE : GnLwSort.SortOrder.REGULAR;
    }

    /** "list,column[,asc|desc]": the list shows its rows sorted by the column. */
    public void sortListView(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View list = findView(view, part(parts, 0) == null ? "" : parts.get(0));
        if (!(list instanceof GnListView) || !(((GnListView<?>) list).getData() instanceof DtRows) || part(parts, 1) == null) {
            return;
        }
        new GnLwSort().sortRowsByColumn((DtRows) ((GnListView<?>) list).getData(),
                sortOrder(evaluateText(actionSet, view, part(parts, 2))), parts.get(1));
        ((GnListView<?>) list).getListAdapter().notifyDataSetChanged();
    }

    /** "target,select": the rows the SQL++ select (the rest of the value) gives go into the target. */
    public void sqlQuery(ActionSet actionSet, View view) {
        String select = valueAfter(actionSet, 1);
        DtRows rows = select == null ? null : StorageHandler.getInstance().createFileStorage(appId()).queryBySql(select);
        if (rows != null) {
            writeRows(actionSet, view, part(parts(actionSet), 0), rows);
        }
    }

    /** The chronometers the value lists start counting. */
    public void startChrono(ActionSet actionSet, View view) {
        for (View target : targetViews(actionSet, view)) {
            if (target instanceof GnChronometer) {
                ((GnChronometer) target).start();
            }
        }
    }

    /** The fingerprint fields (Wi-Fi, Bluetooth, BLE, cell) the value lists scan again, each scan shown in the field. */
    public void startFingerprint(ActionSet actionSet, View view) {
        for (app.service.ServiceBase scanner : fingerprintScanners(actionSet, view)) {
            scanner.start2();
        }
    }

    /** The radio scanners of the fingerprint fields the value lists (the acting widget when it lists none). */
    private static List<app.service.ServiceBase> fingerprintScanners(ActionSet actionSet, View view) {
        List<app.service.ServiceBase> scanners = new ArrayList<>();
        for (View target : targetViews(actionSet, view)) {
            if (target instanceof com.obrolio.widgets.GnEditText) {
                com.obrolio.widgets.GnEditText field = (com.obrolio.widgets.GnEditText) target;
                for (app.service.ServiceBase scanner : new app.service.ServiceBase[] {field.wifiLocationService,
                        field.btLocationService, field.bleLocationService, field.gsmLocationService}) {
                    if (scanner != null) {
                        scanners.add(scanner);
                    }
                }
            }
        }
        return scanners;
    }

    /** The chronometers the value lists stop counting. */
    public void stopChrono(ActionSet actionSet, View view) {
        for (View target : targetViews(actionSet, view)) {
            if (target instanceof GnChronometer) {
                ((GnChronometer) target).stop();
            }
        }
    }

    /** The fingerprint fields the value lists stop scanning; each keeps its last scan as the fingerprint. */
    public void stopFingerprint(ActionSet actionSet, View view) {
        for (app.service.ServiceBase scanner : fingerprintScanners(actionSet, view)) {
            scanner.stop();
        }
    }

    /**
     * Stops what the app's media player plays; the media lists the value names (or the acting
     * one) show their play buttons as stopped.
     */
    public void stopMediaReproduction(ActionSet actionSet, View view) {
        android.media.MediaPlayer player = ObrolioLauncherApplication.getMediaPlayer();
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (IllegalStateException e) {
            Logger.log(LogCategory.ACTION, logTag, "stopMediaReproduction: " + e.getMessage());
        }
        for (View target : targetViews(actionSet, view)) {
            if (target instanceof com.obrolio.widgets.GnListOfMedia) {
                ((com.obrolio.widgets.GnListOfMedia) target).resetAllIconsToStop();
            }
        }
    }

    /** Writes what was collected since gn:act_startTransactionMode, then ends the mode; true when every write succeeded. */
    public boolean stopTransactionMode(ActionSet actionSet, View view) {
        com.obrolio.storage.TransactionQueue queue = StorageHandler.getInstance().getTransactionQueue();
        boolean committed = queue.commit();
        queue.setActive(false);
        return committed;
    }

    /** "file,target": a row with the file's filename, size (bytes) and timestamp (last change, ms); false when there is no such file. */
    public boolean storeFileInfo(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        java.io.File file = fileOf(actionSet, view, part(parts, 0));
        if (file == null || !file.isFile() || part(parts, 1) == null) {
            return false;
        }
        DtRow info = new DtRow();
        info.put("filename", new DtText(file.getName()));
        info.put("size", new DtNumber(file.length()));
        info.put("timestamp", new DtNumber(file.lastModified()));
        DtRows rows = new DtRows();
        rows.addRow(info);
        writeRows(actionSet, view, parts.get(1), rows);
        return true;
    }

    /**
     * "list[,column]": the acting widget sits in a row of the list; its value goes into that row's
     * column (the widget's android:id name when no column is given).
     */
    public void updateListRowColumnFromWidget(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        DtRow row = rowOfWidget(view, part(parts, 0));
        if (row == null) {
            return;
        }
        String column = part(parts, 1) != null ? parts.get(1) : TagUtils.normalizeId(TagUtils.getValue("android:id", view.getTag()));
        GnValue value = view instanceof GnWidgetDataChanges ? ((GnWidgetDataChanges) view).getData()
                : new DtText(view instanceof TextView ? ((TextView) view).getText().toString() : "");
        row.put(column, value == null ? null : value.clone());
    }

    /** "table,id,@+id/widget1[,@+id/widget2…]": the row with the id gets the widgets' (or variables') values, each under its own name as column. */
    public void updateRow(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (parts.size() > 1) {
            DtRow row = namedValuesRow(actionSet, view, parts, 2);
            row.put("_id", new DtText(evaluateText(actionSet, view, parts.get(1)).trim()));
            StorageHandler.getInstance().createStorageBackend().updateRow(parts.get(0), row);
        }
    }

    /**
     * Holds the running actions here (the handler keeps the ones after it) and runs them from the
     * main looper's queue, so the screen shows what changed so far first.
     */
    public void updateUiBreak(ActionSet actionSet, View view) {
        actionHandler.markActive(actionSet.getSubActions());
        new Handler(Looper.getMainLooper()).post(() -> {
            actionHandler.clearActive();
            if (actionHandler.pendingActions != null) {
                ActionList actions = new ActionList(actionHandler.pendingActions);
                actionHandler.pendingActions = null;
                actionHandler.executeActions(actions, view);
            }
        });
    }

    /** "widget,attribute,value": the widget gets the layout attribute (e.g. "android:textSize" or a gn: one) as if its XML had it. */
    public void updateWidgetAttribute(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        View target = findView(view, part(parts, 0) == null ? "" : parts.get(0));
        String value = valueAfter(actionSet, 2);
        if (target == null || value == null) {
            return;
        }
        String name = parts.get(1);
        if (target.getTag() instanceof Map) {
            ((Map<String, String>) target.getTag()).put(name, value);
        }
        LayoutActivity activity = LayoutActivity.instance;
        LayoutXmlInflater parser = activity == null ? null : activity.layoutBuilder;
        boolean applied = name.startsWith("android:") && AttributeApplier.applyAttribute(appId(), target, name, value, parser, activity);
        if (!applied && target instanceof GnWidgetLifeCycle) {
            ((GnWidgetLifeCycle) target).invokeObrolioMethod(appId(), target, name, value, parser);
        }
    }

    /**
     * "widget,true|false[,validator…]": enables or disables the widget's validators (all, or the
     * ones named or with the ids listed); a disabled validator is skipped when the widget is validated.
     */
    public void validators(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (parts.size() < 2) {
            return;
        }
        boolean enabled = Boolean.parseBoolean(evaluateText(actionSet, view, parts.get(1)));
        List<String> names = parts.subList(2, parts.size());
        for (com.obrolio.validation.impl.ValidationDefinition definition : validationDefinitions(findView(view, parts.get(0)))) {
            if (names.isEmpty() || names.contains(definition.getName()) || names.contains(definition.getId())) {
                definition.setEnabled(enabled);
            }
        }
    }

    /** "target,separator,source1,source2,…": the sources' texts (empty ones left out) joined by the separator. */
    public void widgetContentJoin(ActionSet actionSet, View view) {
        List<String> parts = parts(actionSet);
        if (parts.size() < 3) {
            return;
        }
        List<String> texts = new ArrayList<>();
        for (String expr : parts.subList(2, parts.size())) {
            String text = evaluateText(actionSet, view, expr).trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        writeTo(actionSet, view, parts.get(0), new DtText(String.join(evaluateText(actionSet, view, parts.get(1)), texts)));
    }
}
