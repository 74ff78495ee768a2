/*
 * Turns widget action attributes into Android listeners and runs the action sets that those
 * listeners, lifecycle hooks and back handling produce. bindEventListener looks the attribute up
 * in actionToListenerMap and installs the matching WidgetListeners object. When that listener
 * fires, executeAction dispatches on the set's type, mostly to the shared ExpressionEvaluator;
 * event-style types instead re-parse their value into an ActionList and run it through
 * executeActions. Condition results land in lastResult, which executeIfAction turns into
 * expression arguments to pick a branch. The single instance holds lastResult, pendingActions and
 * the activeSessions keys that stop a running list.
 */
package app.action;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.actions.WidgetDataChangeRegistry;
import callbacks.AsyncResponse;
import app.backup.BackupManager;
import app.diagnostics.DialogHelper;
import app.diagnostics.FingerprintFilter;
import app.diagnostics.LayoutUtils;
import app.diagnostics.NumberUtils;
import app.diagnostics.TagUtils;
import utils.ResourceParser;
import logging.Logger;
import logging.Logger.LogCategory;
import logging.Logger.LogEvent;
import app.model.ActionList;
import app.model.ActionSet;
import app.replication.DatabaseManager;
import app.resources.ResourceManager;
import files.AppStorage;
import app.validation.ValidationRunner;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DropdownData;
import com.obrolio.layout.ViewRegistry;
import com.obrolio.storage.StorageHandler;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnCaptureSignatureEmbedded;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mariuszgromada.math.mxparser.Argument;
import org.mariuszgromada.math.mxparser.Expression;

//Binds event listeners to widgets and resolves and executes the configured actions.
//Actions can also be triggered from non-standard places (barcode, nfc scan) through this class.
public class ActionHandler implements AsyncResponse {

	/**
	 * Tag passed to every Logger call in this class.
	 */
	private static String logTag = "x4.w";

	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static ActionHandler instance;

	public List actionList = new ArrayList();

	//maps an action attribute to the kind of listener it needs
	public static Map actionToListenerMap;

	/**
	 * Listener kinds used as map values; bindEventListener compares the looked-up value against
	 * these names, and a value that matches none of its comparisons installs nothing.
	 */
	private static String gsmReadListenerName = "OnGSMReadListener";
	private static String databaseChangeListenerName = "OnDatabaseChangeListener";
	private static String gnEditTextChangeListenerName = "OnGnEditTextChangeListener";
	private static String bleReadListenerName = "OnBLEReadListener";
	private static String radioCheckListenerName = "OnRadioCheckListener";
	private static String autoListenerName = "AutoListener";
	private static String clickListenerName = "OnClickListener";
	private static String imeListenerName = "ImeListener";
	private static String longClickListenerName = "OnLongClickListener";
	private static String touchListenerName = "OnTouchListener";
	private static String itemSelectedListenerName = "OnItemSelectedListener";
	private static String checkListenerName = "OnCheckListener";
	private static String nfcReadListenerName = "OnNfcReadListener";
	private static String gpsReadListenerName = "GpsReadListener";
	private static String qrReadListenerName = "QrReadListener";
	private static String wiFiReadListenerName = "OnWiFiReadListener";
	private static String btReadListenerName = "OnBTReadListener";

	private static String autoCapitalizeListenerName = "AutoCapitalizeListener";

	static {
		// Keys are tag attribute names and action types. Several keys share one listener kind; for
		// example gn:act_data_write and gn:act_query both map to OnClickListener, so both get a
		// ClickListener.
		actionToListenerMap = new HashMap();

		//layout actions
		actionToListenerMap.put("gn:act_toLayoutClick", clickListenerName);
		actionToListenerMap.put("gn:act_toLayoutLongClick", longClickListenerName);
		actionToListenerMap.put("gn:act_toLayoutSwipe", touchListenerName);
		
		actionToListenerMap.put("gn:act_data_write", clickListenerName);
		actionToListenerMap.put("gn:act_update", clickListenerName);
		actionToListenerMap.put("gn:act_query", clickListenerName);
		actionToListenerMap.put("gn:act_queryItemSelect", itemSelectedListenerName);
		actionToListenerMap.put("gn:act_pull_from_server", clickListenerName);
		
		actionToListenerMap.put("gn:act_push_to_server", clickListenerName);
				
		actionToListenerMap.put("gn:act_setOnNfc", nfcReadListenerName);
		actionToListenerMap.put("gn:act_setOnGps", gpsReadListenerName);
		actionToListenerMap.put("gn:act_setOnWiFi", wiFiReadListenerName);
		actionToListenerMap.put("gn:act_setOnBT", btReadListenerName);
		actionToListenerMap.put("gn:act_setOnBLE", bleReadListenerName);
		actionToListenerMap.put("gn:act_setOnGSM", gsmReadListenerName);
		actionToListenerMap.put("gn:act_toLayoutItemSelect", itemSelectedListenerName);
		actionToListenerMap.put("gn:act_setClick", clickListenerName);
		actionToListenerMap.put("gn:act_setLongClick", longClickListenerName);
		actionToListenerMap.put("gn:act_setItemSelect", itemSelectedListenerName);
		actionToListenerMap.put(GnLogin.ACTION_TO_LAYOUT_LOGIN, GnLogin.ACTION_TO_LAYOUT_LOGIN);
		
		// gn:act_validate uses the AutoListener kind, so validation is wired through text watchers
		// or item selection depending on the widget class, not through a click.
		actionToListenerMap.put("gn:act_validate", autoListenerName);
		actionToListenerMap.put("gn:act_validateScreen", clickListenerName);
		actionToListenerMap.put("gn:act_goLayoutBack", clickListenerName);
		
		//widgets
		actionToListenerMap.put("gn:act_setCheck", checkListenerName);

		actionToListenerMap.put("gn:act_setOnQr", qrReadListenerName);
        
        actionToListenerMap.put("gn:imeOptions", imeListenerName);

        actionToListenerMap.put("gn:act_setOnDbChange", databaseChangeListenerName);
        // gn:autoAdjustHeight and gn:autoCapitalize are widget attributes rather than actions;
        // they appear here only so bindEventListener attaches the matching text watcher.
        actionToListenerMap.put("gn:autoAdjustHeight", gnEditTextChangeListenerName);
        actionToListenerMap.put("gn:act_setRadioCheck", radioCheckListenerName);

        actionToListenerMap.put("gn:autoCapitalize", autoCapitalizeListenerName);
	}

	/**
	 * Carries out most concrete action types; it is built once in the constructor and given this
	 * handler.
	 */
	private ExpressionEvaluator layoutHelper;
    /**
     * executeActions appends to this list the actions that follow gn:act_updateUIbreak,
     * gn:act_breakPoint or gn:act_disableWidget; it is created on first use and nothing in this
     * class clears it.
     */
    public ActionList pendingActions;
	public boolean blockBackFlag = false;
	public boolean restoreFlag = false;
	/**
	 * Set to true by gn:act_blockBack; this class never resets it.
	 */
	public boolean backBlocked = false;

	/**
	 * Loaded from common.xml in the constructor; when true, every GnEditText and
	 * GnAutoCompleteTextView passed to bindEventListener is forced to capitalize.
	 */
	private boolean autoCapitalizeEnabled = false;

	/**
	 * Keys of action lists marked by markActive, currently only gn:act_while sub-actions. A
	 * non-empty set makes executeActions abandon its list and clear the set; marking the same key
	 * twice stores it once.
	 */
	private Set activeSessions = new HashSet();
	
	
	/**
	 * Called only once the type is known to contain gn:act_set, so it is at least ten characters
	 * long and substring cannot throw. For a type starting with gn:act_set, substring(10) drops
	 * exactly that prefix: "gn:act_set2" tests "2", while "gn:act_setOnTypingEnd" tests
	 * "OnTypingEnd".
	 */
	private boolean isFormatAction(String actionString) {
		return NumberUtils.isDigits(actionString.substring(10));
	}

	//result of the last executed action, used as condition value
	boolean lastResult = false;
	/**
	 * Most recent non-empty list produced by resolveActionsWithParent; each successful parse
	 * overwrites it.
	 */
	ActionList lastActions;

	private ActionHandler() {
		layoutHelper = new ExpressionEvaluator(this);

		// Boolean.parseBoolean gives true only for "true" in any letter case; a missing key (null)
		// or any other text leaves auto-capitalize off.
		autoCapitalizeEnabled = Boolean.parseBoolean(ResourceParser.getValue(AppStorage.INSTANCE.getFileLocator().readFile("common.xml"), "autoCapitalize"));
	}

	/**
	 * The first call runs the constructor, which reads common.xml, so AppStorage must already be
	 * able to locate files.
	 */
	public static ActionHandler getInstance() {
		if (instance == null) {
			instance = new ActionHandler();
		}
		return instance;
	}

	/**
	 * Wraps a CapitalizeWatcher in a fresh composite and adds it to the inner text field of a
	 * GnAutoCompleteTextView or GnEditText whose isAutoCapitalize flag is set. Other views, and
	 * widgets with the flag off, get nothing. Each call adds another composite, so two calls on
	 * one widget attach two watchers.
	 */
	private void attachAutoCapitalize(WidgetListeners widgetListeners, View view) {
		WidgetListeners.CompositeTextWatcher compositeTextWatcher = widgetListeners.new CompositeTextWatcher();
		if (view instanceof GnAutoCompleteTextView) {
			GnAutoCompleteTextView autoCompleteTextView = (GnAutoCompleteTextView) view;
			if (autoCompleteTextView.isAutoCapitalize) {
				compositeTextWatcher.addWatcher(widgetListeners.new CapitalizeWatcher());
				autoCompleteTextView.getAutoCompleteTextView().addTextChangedListener(compositeTextWatcher);
				return;
			}
		} else if (view instanceof GnEditText) {
			GnEditText editText = (GnEditText) view;
			if (editText.isAutoCapitalize) {
				compositeTextWatcher.addWatcher(widgetListeners.new CapitalizeWatcher());
				editText.getEditText().addTextChangedListener(compositeTextWatcher);
			}
		}
	}
	
	//@param:actionName: Name of the action, looked up in actionToListenerMap
	public void bindEventListener(View view, String actionName, String actionParameter) {
		// A new WidgetListeners is made per call; every listener installed below is an inner
		// object of it, tied to this handler.
		WidgetListeners widgetListeners = new WidgetListeners(this);

		if (autoCapitalizeEnabled) {

			// Setting the flag first makes attachAutoCapitalize attach the watcher to every text
			// widget, whatever the widget's own setting was.
			if (view instanceof GnEditText) {
				((GnEditText) view).isAutoCapitalize = true;
			}
			if (view instanceof GnAutoCompleteTextView) {
				((GnAutoCompleteTextView) view).isAutoCapitalize = true;
			}


			attachAutoCapitalize(widgetListeners, view);
		}


		// A GnBankDetails is forced onto IBAN text validation unless its gn:act_validate value
		// already starts with a RequiredValidator or asks for the IBAN input type. For example, a
		// missing key or "[name:TextValidator]" alone is replaced, while
		// "[name:RequiredValidator]" is kept. This runs for any actionName, but once the tag holds
		// the IBAN value the test fails, so later calls skip it. The put requires the tag to be a
		// HashMap.
		if ((view instanceof GnBankDetails && !TagUtils.hasKey("gn:act_validate", view.getTag()))
			|| (view instanceof GnBankDetails && TagUtils.hasKey("gn:act_validate", view.getTag())
				&& !TagUtils.getValue("gn:act_validate", view.getTag()).startsWith("[name:RequiredValidator]")
				&& !TagUtils.getValue("gn:act_validate", view.getTag()).contains("[inputType=IBAN]"))) {
			((HashMap) view.getTag()).put("gn:act_validate", "[name:TextValidator],[inputType=IBAN]");

			// One composite is shared by the IBAN and BIC fields, so typing in either one runs the
			// same delayed validation for the whole widget.
			final WidgetListeners.CompositeTextWatcher compositeTextWatcher = widgetListeners.new CompositeTextWatcher();
			Context context = StorageHandler.getInstance().getContext();
			Handler handler= new Handler(context.getMainLooper());
			// The watcher is attached from a main-looper message posted 50 ms later, so the fields
			// get it only after this call and the current message have finished.
			handler.postDelayed( new Runnable() {
				@Override
				public void run() {
					compositeTextWatcher.addWatcher(widgetListeners.new DelayedValidationWatcher("gn:act_validate", "[name:TextValidator],[inputType=IBAN]", view));
					((GnBankDetails) view).getGnEditTextIBAN().getEditText().addTextChangedListener(compositeTextWatcher);
					((GnBankDetails) view).getGnEditTextBIC().getEditText().addTextChangedListener(compositeTextWatcher);
				}
			}, 50);
		}
		
		if (actionToListenerMap == null) return;

		// An action name missing from the map yields null, so the method ends with only the
		// auto-capitalize and bank-details work above done.
		String listener = (String) actionToListenerMap.get(actionName);
		if (listener != null) {
			if (((String) actionToListenerMap.get(actionName)).equals(clickListenerName)) {
				// setOnClickListener replaces any click listener already on the view, so when two
				// click-type actions are bound to one view only the last one fires.
				view.setOnClickListener(widgetListeners.new ClickListener( actionName, actionParameter));
				return;
			}

			if (((String) actionToListenerMap.get(actionName)).equals(longClickListenerName)) {
				view.setOnLongClickListener(widgetListeners.new LongClickListener( actionName, actionParameter));
				return;
			}

			if (((String) actionToListenerMap.get(actionName)).equals(touchListenerName)) {
				view.setOnTouchListener(widgetListeners.new TouchSwipeListener( actionName, actionParameter));
				return;
			}
			
			if (((String) actionToListenerMap.get(actionName)).equals(itemSelectedListenerName)) {
				// Item-select actions assume an AdapterView; binding one to any other view throws
				// ClassCastException here.
				AdapterView vieww = (AdapterView) view;
				vieww.setOnItemSelectedListener(widgetListeners.new ItemSelectedListener( actionName, actionParameter, new ValidationRunner(this)));
				return;
			}
			
	        // For gn:autoAdjustHeight, a GnEditText gets the adjust watcher only when
	        // isAutoAdjustHeight is true, although the composite is attached either way; a
	        // GnAutoCompleteTextView always gets it.
	        if (((String) actionToListenerMap.get(actionName)).equals(gnEditTextChangeListenerName)) {
				final WidgetListeners.CompositeTextWatcher tw = widgetListeners.new CompositeTextWatcher();
				if (view instanceof GnEditText) {
					if (((GnEditText) view).isAutoAdjustHeight()) {
						tw.addWatcher(widgetListeners.new AutoAdjustWatcher((GnEditText) view));
					}
					((GnEditText) view).getEditText().addTextChangedListener(tw);
				} else if (view instanceof GnAutoCompleteTextView) {
					tw.addWatcher(widgetListeners.new AutoAdjustWatcher((GnAutoCompleteTextView) view));
					((GnAutoCompleteTextView) view).getAutoCompleteTextView().addTextChangedListener(tw);
				}

				return;
			} else

			if (((String) actionToListenerMap.get(actionName)).equals(autoListenerName)) {
				
				// Which watchers gn:act_validate attaches depends on the concrete widget class; a
				// view of none of the four checked classes gets nothing.
				final WidgetListeners.CompositeTextWatcher compositeTextWatcher = widgetListeners.new CompositeTextWatcher();

				if (view instanceof EditText) {

					// A plain EditText gets only the delayed validation watcher, attached
					// immediately with no formatting watchers.
					compositeTextWatcher.addWatcher(widgetListeners.new DelayedValidationWatcher(actionName, actionParameter, view));
					((EditText) view).addTextChangedListener(compositeTextWatcher);
				} else if (view instanceof GnEditText) {

					// For the "phoneNumbers" data type the text is formatted by the platform phone
					// formatter with country code "DE", and a second watcher then trims spaces in
					// the GnEditText.
					if (((GnEditText) view).getDataType() != null
							&& ((GnEditText) view).getDataType().getValue().equals("phoneNumbers")) {
						compositeTextWatcher.addWatcher(new PhoneNumberFormattingTextWatcher("DE"));
						compositeTextWatcher.addWatcher(new WidgetListeners.TrimSpacesWatcher((GnEditText) view));
					}

					// numeric input types: decimal, signed decimal, plain number
					if (((GnEditText) view).getEditText().getInputType() == 8194
							|| ((GnEditText) view).getEditText().getInputType() == 12290
							|| ((GnEditText) view).getEditText().getInputType() == 2) {

						// The decimal-separator watcher applies to all three numeric types; the
						// digit-limit watcher is added only when the tag carries
						// gn:maxNumberOfDecimals.
						compositeTextWatcher.addWatcher(widgetListeners.new DecimalSeparatorWatcher(view));
						if (TagUtils.hasKey("gn:maxNumberOfDecimals", view.getTag()))
							compositeTextWatcher.addWatcher(widgetListeners.new DecimalDigitsWatcher(view));
					}

					Context context = StorageHandler.getInstance().getContext();
					// This branch casts the context to LayoutActivity, so it requires
					// StorageHandler's context to be one; the other branches accept any Context.
					Handler handler= new Handler(((LayoutActivity) context).getMainLooper());
					handler.postDelayed( new Runnable() {
						public void run() {

							// added after the other watchers so it runs last
							compositeTextWatcher.addWatcher(widgetListeners.new DelayedValidationWatcher(actionName, actionParameter, view));

							((GnEditText) view).getEditText().addTextChangedListener(compositeTextWatcher);
						}		
					}, 50);

				} else if (view instanceof GnDropDown) {
					AdapterView gnDropDown = (AdapterView) view;

					// An item-selected listener that is already set, such as one bound for
					// gn:act_setItemSelect, is kept and validation is not attached. Otherwise the
					// new listener validates through its own ValidationRunner.
					if (gnDropDown.getOnItemSelectedListener() == null)
						gnDropDown
								.setOnItemSelectedListener(widgetListeners.new ItemSelectedListener( actionName, actionParameter, new ValidationRunner(this)));

				} else if (view instanceof GnBankDetails) {
					// The IBAN field gets its own composite, with the IBAN watcher ahead of
					// validation. The BIC field reuses compositeTextWatcher with validation only.
					// Both are attached 50 ms later on the main looper.
					final GnBankDetails bankDetails = (GnBankDetails) view;
					final WidgetListeners.CompositeTextWatcher ibanWatcher = widgetListeners.new CompositeTextWatcher();
					Context context = StorageHandler.getInstance().getContext();
					Handler handler = new Handler(context.getMainLooper());
					handler.postDelayed(() -> {
						WidgetListeners.IbanTextWatcher ibanTextWatcher = widgetListeners.new IbanTextWatcher(bankDetails.getGnEditTextIBAN().getEditText());
						ibanWatcher.addWatcher(ibanTextWatcher);
						ibanWatcher.addWatcher(widgetListeners.new DelayedValidationWatcher(actionName, actionParameter, view));
						compositeTextWatcher.addWatcher(widgetListeners.new DelayedValidationWatcher(actionName, actionParameter, view));
						bankDetails.getGnEditTextIBAN().getEditText().addTextChangedListener(ibanWatcher);
						bankDetails.getGnEditTextBIC().getEditText().addTextChangedListener(compositeTextWatcher);
					}, 50);
				}


			} else if (((String) actionToListenerMap.get(actionName)).equals(autoCapitalizeListenerName)) {
				// gn:autoCapitalize attaches the watcher only if the widget's own isAutoCapitalize
				// flag is already set.
				attachAutoCapitalize(widgetListeners, view);
			} else if (((String) actionToListenerMap.get(actionName)).equals(checkListenerName)) {
				((CheckBox) view).setOnCheckedChangeListener(widgetListeners.new CheckBoxChangeListener( actionName, actionParameter));
			} else if (((String) actionToListenerMap.get(actionName)).equals(databaseChangeListenerName)) {
			} else if (((String) actionToListenerMap.get(actionName)).equals(radioCheckListenerName)) {

				// A GnRadioGroup that itself implements OnCheckedChangeListener is skipped and
				// gets no RadioGroupListener.
				if (view instanceof GnRadioGroup && !(view instanceof RadioGroup.OnCheckedChangeListener)) {
					((GnRadioGroup) view).setOnCheckedChangeListener(widgetListeners.new RadioGroupListener( actionName, actionParameter, view));
				}

				return;
			}
			
		}           
	}
	
	/**
	 * Gives lifecycle widgets a reference to this handler; other views are ignored.
	 */
	public void setGlobalEventHandler(View view) {
		if (view instanceof GnWidgetLifeCycle) {
			((GnWidgetLifeCycle) view).setGlobalEventHandlerReference(this);
		}
	}

	/**
	 * Calls removeWidget on each lifecycle widget in the current pager page's subtree; a missing
	 * pager, or one with no children, leaves viewList null and nothing happens.
	 */
	public void removeAllWidgets(LayoutActivity context) {
		List<View> viewList = null;

		if (context.pager != null &&  context.pager.getChildCount() > 0) {
			viewList = LayoutUtils.collectSubtree((ViewGroup) context.pager.getCurrentView(), new ArrayList<View>());
		}

		if (viewList != null) {

			for (View view : viewList) {
				if (view instanceof GnWidgetLifeCycle) {
					GnWidgetLifeCycle w = (GnWidgetLifeCycle) view;
					w.removeWidget();
				}
			}
		}
	}   
	
	  
	/**
	 * Runs one action chosen by its type. Condition-style types such as queries, checks and
	 * validations store their boolean in lastResult. All other types leave it unchanged, so an if
	 * condition of such a type reads whatever the previous action stored.
	 */
	public void executeAction(ActionSet actionSet, View editTextId) {
		long time = System.currentTimeMillis();
		
		boolean isLayout = false;

		String actionResolverLogID = "not specified";

		// Outside a LayoutActivity nothing runs; the final else branch only logs the skip.
		if (StorageHandler.getInstance().getContext() != null && StorageHandler.getInstance().getContext() instanceof LayoutActivity) {
			isLayout = true;
		}

		if (isLayout) {

			 // A null set is logged and dropped before any type comparison.
			 if (actionSet == null) {
				 Logger.log(LogCategory.ACTION, logTag, "Action is null");
				 return;
			 }

			// The log ID is the widget's android:id tag value when the view has a tag, otherwise
			// "not specified".
			if (editTextId != null && editTextId.getTag() != null)
				actionResolverLogID = TagUtils.getValue("android:id", editTextId.getTag());

			// While a backup restore or a database reset is in progress, every action is skipped
			// and lastResult is left unchanged.
			if (BackupManager.restoring) {
				Logger.log(LogCategory.SERVICE, logTag, "Restore in progress, action skipped: " + actionSet.getType());
				return;
			}

			if (DatabaseManager.resetInProgress) {
				Logger.log(LogCategory.SERVICE, logTag, "Database reset in progress, action skipped: " + actionSet.getType());
				return;
			}

			// If the START log call throws, the identical call is made once more; a second failure
			// propagates out of executeAction.
			try {
				Logger.logAction(logTag, LogEvent.START, LogCategory.SESSION_TREE, actionResolverLogID, actionSet);
			} catch (Exception e) {
				Logger.logAction(logTag, LogEvent.START, LogCategory.SESSION_TREE, actionResolverLogID, actionSet);
			}

			// Elapsed time is logged in seconds, so 1234 ms appears as 1.234; at this point it
			// covers only the checks above.
			Logger.log(LogCategory.SPEED, logTag, "actionResolver START " + (actionSet.getType() != null? actionSet.getType(): "") + ": " + (System.currentTimeMillis() - time) / 1000.0);


			// Only the first matching branch runs. The click, long-click and swipe layout
			// transitions share toLayout, whose result becomes lastResult.
			if (actionSet.getType().equals("gn:act_toLayoutClick")
				|| actionSet.getType().equals("gn:act_toLayoutLongClick")
				|| actionSet.getType().equals("gn:act_toLayoutSwipe")) {
				lastResult = layoutHelper.toLayout(actionSet, editTextId);
				
			} else if (actionSet.getType().equals("gn:act_queryWiFiFingerprint")) {
				// The fingerprint queries differ only in the FingerprintType they pass; each
				// result becomes lastResult.
				lastResult = layoutHelper.queryFingerprint(actionSet, editTextId, FingerprintFilter.FingerprintType.WIFI);
			} else if (actionSet.getType().equals("gn:act_queryBTFingerprint")) {
				lastResult = layoutHelper.queryFingerprint(actionSet, editTextId, FingerprintFilter.FingerprintType.BT);
			} else if (actionSet.getType().equals("gn:act_queryBLEFingerprint")) {
				lastResult = layoutHelper.queryFingerprint(actionSet, editTextId, FingerprintFilter.FingerprintType.BLE);
			} else if (actionSet.getType().equals("gn:act_queryGSMFingerprint")) {
				lastResult = layoutHelper.queryFingerprint(actionSet, editTextId, FingerprintFilter.FingerprintType.GSM);
			} else if (actionSet.getType().equals("gn:act_developerTestingAction")) {
				layoutHelper.developerTestingAction(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_rawQueryToWidget")) {
				// The raw query and write actions store the evaluator's boolean in lastResult, so
				// they can serve as if conditions.
				lastResult = layoutHelper.rawQueryToWidget(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_rawWriteValues")) {
				lastResult = layoutHelper.rawWriteValues(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_rawQueryToWidgets")) {
				lastResult = layoutHelper.rawQueryToWidgets(actionSet, editTextId, null);
			} else if (actionSet.getType().equals("gn:act_rawUpdateValues")) {
				lastResult = layoutHelper.rawUpdateValues(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_rawBulkUpdateValues")) {
				lastResult = layoutHelper.rawBulkUpdateValues(actionSet, editTextId);

			} else if (actionSet.getType().equals("gn:act_loadPointer")) {
				layoutHelper.loadPointer(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_hasTableRights")) {
				lastResult = layoutHelper.hasTableRights(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_isChecked")) {
				lastResult = layoutHelper.isChecked(actionSet, editTextId);	
			} else if (actionSet.getType().equals("gn:act_saveToVariable")) {
				layoutHelper.saveToVariable(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_copyDropdownSelectedArrayValue")) {
				layoutHelper.copyDropdownSelectedArrayValue(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getObrolioUserNameToTarget")) {
				layoutHelper.getUserNameToTarget(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_trigger")) {
				layoutHelper.trigger(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_setAsync")) {
				layoutHelper.setAsync(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_setOnNfc")) {
				// The sensor-binding types act only when the view's tag carries the same key, so
				// editTextId must be a tagged widget; NFC also requires NFC to be available.
				if (layoutHelper.isNfcAvailable() && TagUtils.getValue("gn:act_setOnNfc", editTextId.getTag()) != null) {
					layoutHelper.setOnNfc(actionSet, editTextId);
				}
			} else if (actionSet.getType().equals("gn:act_setOnWiFi")) {
				if (TagUtils.getValue("gn:act_setOnWiFi", editTextId.getTag()) != null) {
					layoutHelper.setOnWifi(actionSet, editTextId);
				}
			} else if (actionSet.getType().equals("gn:act_setOnBT")) {
				if (TagUtils.getValue("gn:act_setOnBT", editTextId.getTag()) != null) {
					layoutHelper.setOnBt(actionSet, editTextId);
				}
			} else if (actionSet.getType().equals("gn:act_setOnBLE")) {
				if (TagUtils.getValue("gn:act_setOnBLE", editTextId.getTag()) != null) {
					layoutHelper.setOnBle(actionSet, editTextId);
				}
			} else if (actionSet.getType().equals("gn:act_setOnGSM")) {
				if (TagUtils.getValue("gn:act_setOnGSM", editTextId.getTag()) != null) {
					layoutHelper.setOnGsm(actionSet, editTextId);
				}
			} else if (actionSet.getType().equals("gn:act_setOnGps")) {
				// Event-style types carry a nested action string as their value: resolveActions
				// parses it and executeActions runs the list, or does nothing when the parse is
				// empty.
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_setOnFocusLost")) {
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_setOnQr")) {
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_toLayoutItemSelect")) {
				// editTextId must be an AdapterView whose selected item is a DropdownData; its
				// value becomes the set's value before navigating. Unlike the click variants, this
				// result is not stored in lastResult.
				actionSet.setValue(((DropdownData) ((AdapterView) editTextId).getSelectedItem()).getValue().toString());
				layoutHelper.toLayout(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_beforeLoad")) {
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_afterLoad")) {
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_setClick")) {
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_setLongClick")) {
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_setItemSelect")) {
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_setCheck")) {
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_setRadioCheck")) {
				
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_calculate")) {
				layoutHelper.calculate(actionSet, editTextId);				
			} else if (actionSet.getType().equals("gn:act_lockScreenOrientation")) {
				layoutHelper.lockScreenOrientation(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_fill_dropdown")) {
				layoutHelper.fillDropdown(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_convertTimestampToFormat")) {
				layoutHelper.convertTimestampToFormat(actionSet, editTextId);	
			} else if (actionSet.getType().equals("gn:act_copyDataFromRow")) {
				layoutHelper.copyDataFromRow(actionSet.getValue(), editTextId);
			} else if (actionSet.getType().equals("gn:act_setViewState")) {
				layoutHelper.setViewState(actionSet.getValue(), editTextId);
			} else if (actionSet.getType().equals("gn:act_showDialog")) {
				layoutHelper.showDialog(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_showDateTimeDialog")) {
				layoutHelper.showDateTimeDialog(actionSet, editTextId);	
			} else if (actionSet.getType().equals("gn:act_setSrcImage")) {
				layoutHelper.setSrcImage(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_startChrono")) {
				layoutHelper.startChrono(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_resetChrono")) {
				layoutHelper.resetChrono(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_stopChrono")) {
				layoutHelper.stopChrono(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_setChrono")) {
				layoutHelper.setChrono(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_hideKeyboard")) {
				// hideKeyboard is static and receives neither the action set nor the view.
				ExpressionEvaluator.hideKeyboard();
			} else if (actionSet.getType().equals("gn:act_reloadAutoFilledWidgets")) {
				layoutHelper.reloadAutoFilledWidgets(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_createObrolioShortcuts")) {
				layoutHelper.createShortcuts();
			} else if (actionSet.getType().equals("gn:act_setWinBgd")) {
				layoutHelper.setWindowBackground(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_cleanWidgets")) {
				layoutHelper.cleanWidgets(actionSet.getValue(), editTextId);
			} else if (actionSet.getType().equals("gn:act_updateLstRowColumnFromWidget")) {
				layoutHelper.updateListRowColumnFromWidget(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_setBack") || actionSet.getType().equals("gn:act_setGoLayoutBack")
					|| actionSet.getType().equals("gn:act_setHardwareBack")) {
				// The back actions of every scope triggerBackActions runs (ALL, LOGIC, HARDWARE).
				executeActions(resolveActions(actionSet), editTextId);	
			} else if (actionSet.getType().equals("gn:act_backLoad")) {
				executeActions(resolveActions(actionSet), editTextId);	
			} else if (actionSet.getType().equals("gn:act_setupWidget")) {
				// gn:act_setupWidget requires editTextId to be a GnWidgetLifeCycle widget; any
				// other view throws ClassCastException.
				GnWidgetLifeCycle widget = (GnWidgetLifeCycle) editTextId;
				widget.setupWidget();
			} else if (actionSet.getType().equals("gn:act_rawQueryCountToTarget")) {
				lastResult = layoutHelper.rawQueryCountToTarget(actionSet, editTextId);					
			} else if (actionSet.getType().equals(GnMediaAction.ACTION_SET_AFTER_MEDIA_TAKEN)) {
				executeActions(resolveActions(actionSet), editTextId);	
			} else if (actionSet.getType().equals(GnMediaAction.ACTION_SET_ON_MEDIA_ACTION_CLICK)) {
				executeActions(resolveActions(actionSet), editTextId);	
			} else if (actionSet.getType().equals("gn:act_setOnDeleteRowClick")) {
				executeActions(resolveActions(actionSet), editTextId);	
			} else if (actionSet.getType().equals("gn:act_setAfterRowDeleted")) {
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals(GnCaptureSignature.ACTION_SET_AFTER_SIGNATURE_TAKEN)) {
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals(GnCaptureSignatureEmbedded.ACTION_SET_AFTER_SIGNATURE_NOT_TAKEN)) {
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_toast")) {
				layoutHelper.toast(actionSet, editTextId);	
			} else if (actionSet.getType().equals("gn:act_widgetContent")) {
				lastResult = layoutHelper.widgetContent(actionSet, editTextId);			
			} else if (actionSet.getType().equals("gn:act_isIdenticalFile")) {
				lastResult = layoutHelper.isIdenticalFile(actionSet, editTextId);	
			} else if (actionSet.getType().equals("gn:act_storeFileInfo")) {
				lastResult = layoutHelper.storeFileInfo(actionSet, editTextId);	
			} else if (actionSet.getType().equals("gn:act_copyData")) {
				layoutHelper.copyData(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_goLayoutBack")) {
				layoutHelper.goLayoutBack(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_refreshEnListView")) {
				layoutHelper.refreshListView(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_hideWidgets")) {
				layoutHelper.hideWidgets(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_showWidgets")) {
				layoutHelper.showWidgets(actionSet, editTextId);	
			} else if (actionSet.getType().equals("gn:act_setSelectedItem")) {
				layoutHelper.setSelectedItem(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_break")) {
				layoutHelper.breakExecution(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_updateUIbreak")) {
				layoutHelper.updateUiBreak(actionSet, editTextId);
			} else if (actionSet.getType().contains("gn:act_validate") && !actionSet.getType().equals("gn:act_validateScreen") ) {
				lastResult = layoutHelper.validate(editTextId);
			} else if (actionSet.getType().equals("gn:act_validateScreen") ) {
				
				// Screen validation receives the set's value together with the triggering view.
				lastResult = layoutHelper.validateScreen(editTextId, actionSet.getValue());
			} else if (actionSet.getType().equals("gn:act_debug")) {
				layoutHelper.debug(actionSet, editTextId);	
			} else if (actionSet.getType().equals("gn:act_sendEmail")) {
				layoutHelper.sendEmail(actionSet, editTextId, actionSet.getValue());
			} else if (actionSet.getType().equals("gn:act_showProgressDialog")) {
				layoutHelper.showProgressDialog(editTextId, actionSet);
				// After the dialog is shown, the set's delayed sub-actions go to
				// startDelayedExecution and run about 500 ms later on the main looper; a set
				// without delays does nothing more.
				startDelayedExecution(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_hideProgressDialog")) {
				layoutHelper.hideProgressDialog();
			} else if (actionSet.getType().equals("gn:act_changeProgressDialog")) {
				// changeProgressDialog gets null as its third argument, then the set's delayed
				// actions start in the same way as for showProgressDialog.
				layoutHelper.changeProgressDialog(actionSet, editTextId, null);
				startDelayedExecution(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_widgetContentJoin")) {
				layoutHelper.widgetContentJoin(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_showSingleChoiceDialog")) {
				layoutHelper.showSingleChoiceDialog(editTextId, actionSet);
			} else if (actionSet.getType().equals("gn:act_nfcEnabled")) {
				layoutHelper.setNfcEnabled(actionSet.getValue());
			} else if (actionSet.getType().equals("gn:event_afterAlertingDialogClosed")) {
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_showYesNoDialog")) {
				layoutHelper.showYesNoDialog(actionSet, editTextId);	
			} else if (actionSet.getType().equals("gn:event_afterYesNoDialogYes")) {
				executeActions(resolveActions(actionSet), editTextId);	
			} else if (actionSet.getType().equals("gn:event_afterYesNoDialogNo")) {
				executeActions(resolveActions(actionSet), editTextId);	
			} else if (actionSet.getType().equals("gn:event_afterDropdownClosed")) {
				executeActions(resolveActions(actionSet), editTextId);		
			} else if (actionSet.getType().equals("gn:act_blockBack")) {
				backBlocked = true;
			} else if (actionSet.getType().equals("gn:act_scrollTo")) {
				layoutHelper.scrollTo(editTextId, actionSet);
			} else if (actionSet.getType().equals("gn:act_performClick")) {
				layoutHelper.performClick(editTextId, actionSet);
			} else if (actionSet.getType().equals("gn:act_disableWidget")) {
				layoutHelper.disableWidget(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_enableWidget")) {
				layoutHelper.enableWidget(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_callPhone")) {
				layoutHelper.callPhone(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_sendEmailIntent")) {
				layoutHelper.sendEmailIntent(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getVariableToWidget")
					|| actionSet.getType().equals("gn:act_getVariable")) {
				layoutHelper.getVariable(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_setVariable")) { 					
				layoutHelper.setVariable(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_resetVariables")) { 					
				layoutHelper.resetVariables(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_printVariable")) {
			} else if (actionSet.getType().equals("gn:act_setTimestampToVar")) { 
				layoutHelper.setTimestampToVariable(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_blinkView")) { 
				layoutHelper.blinkView(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_set")||( actionSet.getType().contains("gn:act_set")&&isFormatAction(actionSet.getType()))) { 
				executeActions(resolveActions(actionSet), editTextId);

			} else if (actionSet.getType().equals("gn:act_setOnTypingStart")) { 
				executeActions(resolveActions(actionSet), editTextId);

			} else if (actionSet.getType().equals("gn:act_setOnTypingEnd")) {
				 executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_setOnScrollEnd")) {
				 executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_joinTextualValues")) {
				layoutHelper.joinTextualValues(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_checkDoubleBack")) { 
				lastResult = layoutHelper.checkDoubleBack(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_playSoundFromTarget")) { 
				layoutHelper.playSoundFromTarget(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_nfcWidgetSoundChange")) { 
				layoutHelper.changeNfcWidgetSound(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_changeText")) { 
				layoutHelper.changeText(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_startFingerprint")) { 
				layoutHelper.startFingerprint(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_stopFingerprint")) { 
				layoutHelper.stopFingerprint(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_setOnDate")) { 
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_setOnDateTime")) { 
					executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_isMiddleRow")) { 
				lastResult = layoutHelper.isMiddleRow(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_isLastRow")) { 
				lastResult = layoutHelper.isLastRow(actionSet, editTextId);	
				
			} else if (actionSet.getType().equals("gn:act_rowsSize")) { 
				layoutHelper.rowsSize(actionSet, editTextId);
					
			} else if (actionSet.getType().equals("gn:act_getVariables")) { 
				layoutHelper.getVariables(actionSet, editTextId);

			} else if (actionSet.getType().equals("gn:act_getRow")) { 
				layoutHelper.getRow(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_addData")) { 
				layoutHelper.addData(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getListDifferences")) { 
				layoutHelper.getListDifferences(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_forEach")) { 
				layoutHelper.forEach(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_debug_print")) { 
				layoutHelper.debugPrint(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getRowIndex")) { 
				layoutHelper.getRowIndex(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_removeRow")) {
				layoutHelper.removeRow(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_addRow")) { 
				layoutHelper.addRow(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_updateRow")) { 
				layoutHelper.updateRow(actionSet, editTextId);
				
			} else if (actionSet.getType().equals("gn:act_getRowValues")) { 
				layoutHelper.getRowValues(actionSet, editTextId);		
			} else if (actionSet.getType().equals("gn:act_saveQuestionnaire")) { 
				lastResult = layoutHelper.saveQuestionnaire(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_loadQuestionnaire")) {
				layoutHelper.loadQuestionnaire(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_loadQuestionnaireAsync")) { 
				layoutHelper.loadQuestionnaireAsync(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_generateReport")) { 
				lastResult = layoutHelper.generateReport(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_isGPSActive")) { 
				// isGpsActive is called statically, unlike the other state checks, but its result
				// likewise becomes lastResult.
				lastResult = ExpressionEvaluator.isGpsActive(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_isWIFIActive")) { 
				lastResult = layoutHelper.isWifiActive(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_isNFCActive")) { 
				lastResult = layoutHelper.isNfcActive(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_isDATAActive")) { 
				lastResult = layoutHelper.isDataActive(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_while")) { 
				// The while loop's sub-action list is marked active before the loop runs. If its
				// key is still in activeSessions when control returns, the enclosing
				// executeActions stops at its next step and clears the set.
				markActive(actionSet.getSubActions()); 
				layoutHelper.executeWhile(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_sortListView")) { 
				layoutHelper.sortListView(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getTargetLength")) { 
				layoutHelper.getTargetLength(actionSet, editTextId);					
								
			} else if (actionSet.getType().equals("gn:act_convertDatatype")) { 
				layoutHelper.convertDatatype(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_renameMediaFile")) {
				layoutHelper.renameMediaFile(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_replaceText")) { 
				layoutHelper.replaceText(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_setDateTimeFormat")) { 
				layoutHelper.setDateTimeFormat(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_setFormat")) { 
				layoutHelper.setFormat(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getUserData")) { 
				layoutHelper.getUserData(actionSet, editTextId);

			} else if (actionSet.getType().equals("gn:act_calculateDrivingDistance")) { 
				layoutHelper.calculateDrivingDistance(actionSet, editTextId);
				
			} else if (actionSet.getType().equals("gn:act_copyDataNew")) { 	
				layoutHelper.copyDataNew(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_beep")) { 	
				layoutHelper.beep(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_vibrate")) { 	
				layoutHelper.vibrate(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_serialToTarget")) { 	
				layoutHelper.serialToTarget(actionSet, editTextId);
				
			} else if (actionSet.getType().equals("gn:act_setTextColor")) { 	
				layoutHelper.setTextColor(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getLauncherSetting")) { 	
				layoutHelper.getLauncherSetting(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_filterDistinctRows")) { 	
				layoutHelper.filterDistinctRows(actionSet, editTextId);
				
			} else if (actionSet.getType().equals("gn:act_waehlerCustomSearchScreenList")) { 	
				layoutHelper.customSearchScreenList(actionSet, editTextId);
				
			} else if (actionSet.getType().equals("gn:act_meditaClientsList")) { 	
				layoutHelper.clientsList(actionSet, editTextId);
				
			} else if (actionSet.getType().equals("gn:act_meditaHideVisitedClients")) { 	
				layoutHelper.hideVisitedClients(actionSet, editTextId);
				
			} else if (actionSet.getType().equals("gn:act_meditaFindEarliestTour")) { 	
				layoutHelper.findEarliestTour(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_rawDelete")) { 	
				lastResult = layoutHelper.rawDelete(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_service")) { 	
				layoutHelper.service(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_addServiceListener")) { 	
				layoutHelper.addServiceListener(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_removeServiceListener")) { 	
				layoutHelper.removeServiceListener(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getTextByRegex")) { 	
				layoutHelper.getTextByRegex(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_goToLoginScreen")) { 	
				layoutHelper.goToLoginScreen(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_showAndroidSetting")) { 	
				layoutHelper.showAndroidSetting(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getNominatimData")) { 	
				layoutHelper.getNominatimData(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_updateServiceListener")) { 	
				layoutHelper.updateServiceListener(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_openAttachmentWithExternalApp")) { 	
				layoutHelper.openAttachmentWithExternalApp(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_startTransactionMode")) { 	
				// Transaction mode is switched on directly on the shared queue; switching it off
				// goes through the evaluator, whose result becomes lastResult.
				StorageHandler.getInstance().getTransactionQueue().setActive(true);
			} else if (actionSet.getType().equals("gn:act_stopTransactionMode")) { 	
				lastResult = layoutHelper.stopTransactionMode(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_setFocus")) { 	
				layoutHelper.setFocus(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getGeofence")) { 
				layoutHelper.getGeofence(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_isWidgetLoaded")) {
				lastResult = layoutHelper.isWidgetLoaded(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_openGPSWithExternalApp")) { 
				layoutHelper.openGpsWithExternalApp(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_isRestoreInProgress")) {
				lastResult = layoutHelper.isRestoreInProgress(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_filterRows")) { 
				layoutHelper.filterRows(actionSet, editTextId);
		    } else if (actionSet.getType().equals("gn:act_keepScreenOn")) {
				layoutHelper.keepScreenOn(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_onResume")) { 
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_onPause")) { 
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_getAttachmentFromServer")) { 
				layoutHelper.getAttachmentFromServer(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getAttachmentUrlFromServer")) { 
				layoutHelper.getAttachmentUrlFromServer(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_createPointer")) { 
				layoutHelper.createPointer(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_addPointerToAssignment")) { 
				layoutHelper.addPointerToAssignment(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_breakPoint")) { 
				layoutHelper.breakPoint(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_resumeDeleteRow")) { 
				layoutHelper.resumeDeleteRow(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_stopMediaReproduction")) { 
				layoutHelper.stopMediaReproduction(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_convertHtmlToPdf")) { 
				layoutHelper.convertHtmlToPdf(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_onConverHtmlToPdfComplete")) { 
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_setAfterGalleryPhotoDeleted")) { 
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:event_onRowCreated")) { 
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:event_onRowUpdated")) { 
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_openGoogleMapsDriveRoute")) { 
				layoutHelper.openGoogleMapsDriveRoute(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_updateWidgetAttribute")) { 
				layoutHelper.updateWidgetAttribute(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:event_onLauncherSettingChange")) { 
				executeActions(resolveActions(actionSet), editTextId);
				
			} else if (actionSet.getType().equals("gn:act_resetWidgets")) { 
				layoutHelper.resetWidgets(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_geocode")) { 
				layoutHelper.geocode(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_setOnGeocodeFound")) { 
				
				executeActions(resolveActions(actionSet), editTextId);
			} else if (actionSet.getType().equals("gn:act_setOnGeoCodeNotFound")) { 
				
				executeActions(resolveActions(actionSet), editTextId);
				
			} else if (actionSet.getType().equals("gn:callWidgetEvent")) { 
				layoutHelper.callWidgetEvent(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_fileExists")) { 
				lastResult = layoutHelper.fileExists(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_createTimestampFromDate")) { 
				layoutHelper.createTimestampFromDate(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_sortCollection")) { 
				layoutHelper.sortCollection(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getPhoneSettings")) { 
				layoutHelper.getPhoneSettings(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_convertTimestamp")) { 
				layoutHelper.convertTimestamp(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_sortCollection")) { 
				layoutHelper.sortCollection(actionSet, editTextId);				
			} else if (actionSet.getType().equals("gn:act_getAndroidBatteryLevel")) { 
				layoutHelper.getAndroidBatteryLevel(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getCurrentScreenId")) { 
				layoutHelper.getCurrentScreenId(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getPreviousScreenId")) { 
				layoutHelper.getPreviousScreenId(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_setChecked")) { 
				layoutHelper.setChecked(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_validators")) { 
				layoutHelper.validators(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_listValidators")) { 
				layoutHelper.listValidators(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_isBLEActive")) { 
				lastResult = layoutHelper.isBleActive(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_isBLEActive")) { 
				lastResult = layoutHelper.isBleActive(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_enableTouch")) { 
				layoutHelper.enableTouch(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_increment")) { 
				layoutHelper.increment(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_enableWidgetEvent")) { 
				layoutHelper.enableWidgetEvent(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_disableWidgetEvent")) { 
				layoutHelper.disableWidgetEvent(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_loadMedia")) { 
				layoutHelper.loadMedia(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_terminateApp")) { 
				layoutHelper.terminateApp(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_addRowsColumn")) { 
				layoutHelper.addRowsColumn(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_removeRowsColumn")) { 
				layoutHelper.removeRowsColumn(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_getGeofencedRows")) { 
				layoutHelper.getGeofencedRows(actionSet, editTextId);
			} else if (actionSet.getType().equals("gn:act_isNFCLogin")) { 
				layoutHelper.isNfcLogin(actionSet, editTextId);	
			} else if (actionSet.getType().equals("gn:act_sqlQuery")) { 
				layoutHelper.sqlQuery(actionSet, editTextId);			
			} else {
				// An unknown type sets lastResult to false, is logged and shows a warning dialog
				// naming the type, then still reaches the END logs below.
				lastResult = false;
				Logger.log(LogCategory.ACTION, logTag, "No action found, actionType :" + actionSet.getType());

				DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxActionMissing") + actionSet.getType());
			}			
			
			// END timing covers the whole dispatch, including any nested actions the branch ran.
			Logger.log(LogCategory.SPEED, logTag, "actionResolver END " + actionSet.getType()  + ": " + (System.currentTimeMillis() - time) / 1000.0);
			Logger.logAction(logTag, LogEvent.END, LogCategory.SESSION_TREE, actionResolverLogID, actionSet);
			
		} else {
			Logger.log(LogCategory.ACTION, logTag, "StorageHandler.getInstance().getContext() is not LayoutActivity!");
		}
	} 
	
	
	//parses the actions contained in the action's value
	public ActionList resolveActions(ActionSet actionSet) {  
		// Parses without a shared parent; returns null when the value yields no actions.
		return resolveActionsWithParent(actionSet, null);
	}
	
	
	/**
	 * Parses the set's value into actions belonging to actionSet; when there is a shared parent,
	 * its sub-action list is passed along as well. Returns null, not an empty list, when nothing
	 * parses, and records only non-empty results in lastActions. executeActions treats null as
	 * nothing to run.
	 */
	public ActionList resolveActionsWithParent(ActionSet actionSet, ActionSet sharedParent) {
		ActionList actions = ActionParser.parseInto(actionSet.getValue(), actionSet, sharedParent, null,
			sharedParent != null ? sharedParent.getSubActions() : null);
		if (actions.size() > 0) {
			this.lastActions = actions;
			return this.lastActions;
		}
		
		return null;
	}
	
	
	/**
	 * Only the clause ACTION_QUERY has any effect: each action whose type equals it has its value
	 * replaced by that same string. Any other clause leaves the list untouched. The same list
	 * object is returned, changed in place.
	 */
	public ActionList filterActions(ActionList inputActions, String actionClause) {
		
		List arrayList = new ArrayList();
		arrayList.add("ACTION_QUERY");
		if (arrayList.contains(actionClause)) {
			Iterator iterator = inputActions.iterator();
			while (iterator.hasNext()) {
				ActionSet actionSet = (ActionSet) iterator.next();
				if (actionSet.getType().equals(actionClause)) {
					actionSet.setValue(actionClause);
				}
			}
		}
		return inputActions;
	}
	
	//evaluates the conditions as arguments of the if expression and runs the matching branch
	public void executeIfAction(ActionSet actionSet, View editTextId) {
		long startTime = System.currentTimeMillis();

		String actionResolverLogID = "not specified";
		// editTextId must be non-null, because its tag is read directly for the log ID.
		actionResolverLogID = TagUtils.getValue("android:id", editTextId.getTag());
		Logger.logAction(logTag, LogEvent.START, LogCategory.SESSION_TREE, actionResolverLogID, actionSet);

		// Each || in the expression is logged as \|\|, the same escaped pipe that the condition
		// entries use between their fields.
		Logger.logActionParameter(logTag, LogEvent.IP, LogCategory.SESSION_TREE, actionSet, "expression",
				actionSet.getExpression().replace("||", "\\|\\|"));

		// Each condition runs in order, through executeAction or recursively when it is itself an
		// if, and the lastResult it leaves becomes a 0/1 argument named by a letter. For example,
		// conditions where the first leaves true and the second false give a=1, b=0, so the
		// expression "a || b" yields 1 and the then-branch runs.
		AbstractCollection arrayList = actionSet.getConditions();
		List<Argument> arguments = new ArrayList<>();
		StringBuilder allArgumentsStr = new StringBuilder();
		// 97 is the character code of 'a'; c moves one letter on per condition, so five conditions
		// are named a, b, c, d, f.
		int c = 97;
		Iterator iter = arrayList.iterator();
		while (iter.hasNext()) {
			ActionSet actionSet2 = (ActionSet) iter.next();
			if (actionSet2.getType().equals("gn:act_if")) {
				// A nested if used as a condition contributes the lastResult it leaves, which is
				// false whenever its then-branch ran.
				executeIfAction(actionSet2, editTextId);
			} else {
				executeAction(actionSet2, editTextId);
			}

			double lastResultAsDouble = 1;
			if (lastResult) {
				lastResultAsDouble = 1;
			} else {
				lastResultAsDouble = 0;
			}
			String argumentName = String.valueOf((char) c);
			arguments.add(new Argument(argumentName, lastResultAsDouble));
			allArgumentsStr.append(" " + (char) c + " : " + actionSet2.getType() + " | " + actionSet2.getValue()
					+ " ; ");
			Logger.logActionParameter(
					logTag,
					LogEvent.IP,
					LogCategory.SESSION_TREE,
					actionSet,
					"conditions",
					(char) c + "\\|" + actionSet2.getType() + "\\|" + actionSet2.getValue() + "\\|"
							+ lastResult);

			c++;
			// skip 'e', which the expression parser reserves for Euler's number
			if (c == 101) {
				c = 102;
			}
		}

		Argument[] argumentsArray = arguments.toArray(new Argument[0]);
		// The expression is evaluated with the collected arguments; a syntax error, or a letter
		// for which no condition supplied an argument, makes calculate return NaN.
		Expression expr = new Expression(actionSet.getExpression(), argumentsArray);
		double result = expr.calculate();
		boolean evaluatedResult = result == 1 ? true : false;
		Logger.log(LogCategory.ACTION, logTag, "Evaluated if => expression: " + actionSet.getExpression()
				+ " , result: " + evaluatedResult + " , arguments: " + allArgumentsStr.toString());
		Logger.logActionParameter(logTag, LogEvent.OP, LogCategory.SESSION_TREE, actionSet, "evaluated", String.valueOf(evaluatedResult));
		// Only an exact 1 selects the then-branch; 0, NaN or any other value goes to the
		// else-branch when one exists.
		if (result == 1) {
			if (actionSet.getThenActions() != null) {
				executeActions(actionSet.getThenActions(), editTextId);
				// After a then-branch, lastResult is forced to false whatever the branch's last
				// action stored; the else path keeps whatever value it leaves.
				lastResult = false;
			}
		} else if (actionSet.getElseActions() != null) {
			executeActions(actionSet.getElseActions(), editTextId);
		}
		Logger.logAction(logTag, LogEvent.END, LogCategory.SESSION_TREE, actionResolverLogID, actionSet);
	}
	

	//executes the actions in order; actions following a break are kept in pendingActions
	public void executeActions(ActionList actionList, View editTextId) {
		// A null list, which resolveActions returns for empty input, runs nothing.
		if (actionList != null) {
			for (int i = 0; i < actionList.size(); i++) {
				// Checked before every step: if any session key is active, the set is cleared and
				// the rest of this list is abandoned.
				if (hasActiveSessions()) {
					clearActive();
					return;
				}
				// Null entries and entries without a type skip the if test and go to
				// executeAction, which logs and drops a null set.
				if (actionList.get(i) != null && actionList.get(i).getType() != null
						&& actionList.get(i).getType().equals("gn:act_if")) {
					executeIfAction(actionList.get(i), editTextId);
				} else {

					if (actionList.get(i) != null && actionList.get(i).getType() != null) {

						// Before any of these three types runs, every later action in this list is
						// appended to pendingActions, which is created on first use. The loop then
						// carries on with those same actions, so they are both queued and run
						// unless an active session stops it.
						if (actionList.get(i).getType().equals("gn:act_updateUIbreak")
							|| actionList.get(i).getType().equals("gn:act_breakPoint")
							|| actionList.get(i).getType().equals("gn:act_disableWidget")) {
							if (pendingActions == null) {
								pendingActions = new ActionList();
							}
							for (int j = i+1; j < actionList.size(); j++) {
								pendingActions.add(actionList.get(j));
							}

						}
					}

					executeAction(actionList.get(i), editTextId);
				}
			}
		}
	}
	
	/**
	 * Records the list's key so that executeActions stops at its next step; markInactive removes
	 * the key and clearActive empties the set.
	 */
	public void markActive(ActionList actionList) {
		if (actionList != null) {
			activeSessions.add(actionList.getKey());
		}
	}
	
	/**
	 * Runs the back actions declared on the widgets of the current pager page. Each scope reads
	 * exactly one tag key: ALL reads gn:act_setBack, LOGIC reads gn:act_setGoLayoutBack and
	 * HARDWARE reads gn:act_setHardwareBack, so ALL does not include the other two. Every matching
	 * widget gets a new ActionSet holding its tag value, which executeAction resolves and runs. A
	 * null scope or an empty pager does nothing, and backBlocked is not consulted.
	 */
	public void triggerBackActions(LayoutActivity context, BackScope scope) {
		List<View> viewList = null;
		View view;

		if (context.pager != null && context.pager.getChildCount() > 0) {
			viewList = LayoutUtils.collectSubtree((ViewGroup) context.pager.getCurrentView(), new ArrayList<View>());
		}


		if (scope == ActionHandler.BackScope.ALL) {
			if (viewList != null) {
				for (View var : viewList) {
					view = var;
					if (view.getTag() != null) {
						if (TagUtils.hasKey("gn:act_setBack", view.getTag())) {
							executeAction(new ActionSet("gn:act_setBack", TagUtils.getValue("gn:act_setBack", view.getTag())), view);
						}
					}
				}
			}
		} else if (scope == ActionHandler.BackScope.LOGIC) {
			if (viewList != null) {
				for (View var : viewList) {
					view = var;
					if (view.getTag() != null) {
						if (TagUtils.hasKey("gn:act_setGoLayoutBack", view.getTag())) {
							executeAction(new ActionSet("gn:act_setGoLayoutBack", TagUtils.getValue("gn:act_setGoLayoutBack", view.getTag())), view);
						}
					}
				}
			}
		}
		 else if (scope == ActionHandler.BackScope.HARDWARE) {
			if (viewList != null) {
				for (View var : viewList) {
					view = var;
					if (view.getTag() != null) {
						if (TagUtils.hasKey("gn:act_setHardwareBack", view.getTag())) {
							executeAction(new ActionSet("gn:act_setHardwareBack", TagUtils.getValue("gn:act_setHardwareBack", view.getTag())), view);
						}
					}
				}
			}
		 }
	}
	
	public void clearActive() {
		activeSessions.clear();
	}
	
	/**
	 * Removing a key that is not present has no effect.
	 */
	public void markInactive(ActionList actionList) {
		if (actionList != null) {
			activeSessions.remove(actionList.getKey());
		}
	}

	/**
	 * Runs gn:act_onPause on every widget of the layout registered for the current page; any
	 * exception, for example from a missing pager, is swallowed, so this method never throws.
	 */
	public void onPause(LayoutActivity activity) {
		try {
			executeActionsForWidgets(ViewRegistry.getView(activity.pager.getCurrentView().getId()), "gn:act_onPause", null);
		} catch (Exception e) {
		}
	}

	/**
	 * Same as onPause, but for gn:act_onResume.
	 */
	public void onResume(LayoutActivity activity) {
		try {
			executeActionsForWidgets(ViewRegistry.getView(activity.pager.getCurrentView().getId()), "gn:act_onResume", null);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Takes the set's delayed sub-actions, empties its sub-action list, and hands the delayed list
	 * to a new thread running DelayedRunnable. A null or empty delay list returns without touching
	 * the sub-actions.
	 */
	public void startDelayedExecution(ActionSet actionSet, View editTextId) {
		if ( actionSet.getDelays() == null) {
			return;
		}
		if ( actionSet.getDelays().size() == 0) {
			return;
		} else {
			
			ActionList actions = ExpressionEvaluator.extractDelayedActions(actionSet);
			
			actionSet.getSubActions().clear();

			Thread thread = new Thread(new DelayedRunnable(this, actions, editTextId));
			thread.start();
			return;
		}
	}
	
	

	/**
	 * Marks every GnEditText among view's children, and view itself, as displayed on screen. view
	 * must be a ViewGroup; a null view is logged and skipped.
	 */
	public void setupBackLoad(View view) {
		if (view == null) {
			Logger.log(LogCategory.EXCEPTION, logTag, "Skipping backload setup, view is null!");
			return;
		}
		
		List<View> viewList = LayoutUtils.collectChildViews((ViewGroup) view, new ArrayList<View>());
		viewList.add(view);

		for (View var : viewList) {
			if (var instanceof GnEditText) {
				((GnEditText) var).setDisplayedOnScreen(true);
			}
		}
	}
	
	/**
	 * Back-loads without cleaning the widgets afterwards.
	 */
	public void backLoad(LayoutActivity context, ActionSet activeParentActionSet) {
		backLoadWithAction(context, false, activeParentActionSet);
	}
	
	/**
	 * Runs in this order: each widget's own backLoad, then the gn:act_backLoad tag actions on the
	 * registered layout, then, if requested, gn:act_cleanWidgets with an empty value on that
	 * layout. Action sets created here get activeParentActionSet as their parent when one is
	 * given. Any exception is printed and the remaining steps are skipped.
	 */
	public void backLoadWithAction(LayoutActivity context, final boolean cleanWidgets, ActionSet activeParentActionSet) {
		try { 	
			View layout = ViewRegistry.getView(context.pager.getCurrentView().getId());
			
			backLoadWidgets(context);
			
		    executeActionsForWidgets(layout, "gn:act_backLoad", activeParentActionSet);
			if (cleanWidgets) {
				ActionSet cleanWidgetsAction = new ActionSet("gn:act_cleanWidgets", "");
				if (activeParentActionSet != null) {
					cleanWidgetsAction.setParent(activeParentActionSet);
				}
				
				executeAction(cleanWidgetsAction, layout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//runs the given action on every widget of the layout that declares it
	public void executeActionsForWidgets(View layout, String actionType, ActionSet activeParentActionSet) {

		// layout must be a ViewGroup and is appended after its children, so its own action runs
		// last. Each view whose tag has actionType gets a fresh ActionSet with that tag value,
		// parented to activeParentActionSet when one is given.
		List<View> viewList = LayoutUtils.collectChildViews((ViewGroup) layout, new ArrayList<View>());
		viewList.add(layout);

		ActionSet refreshWidgetsAction;
		for (View view : viewList) {
			if (view != null && view.getTag() != null && TagUtils.hasKey(actionType, view.getTag())) {
				refreshWidgetsAction = new ActionSet(actionType, TagUtils.getValue(actionType, view.getTag()));
				if (activeParentActionSet != null) {
					refreshWidgetsAction.setParent(activeParentActionSet);
				}
				executeAction(refreshWidgetsAction, view);
			}
		}
	}

	@Override
	public void processFinish(Bundle outputBundle) {
		// Async-task callback: a non-null "document" string in the bundle is shown as a warning
		// dialog, and any other bundle is ignored; outputBundle itself must not be null.
		if (outputBundle.getString("document") != null) {
			DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, outputBundle.getString("document"));
		}
	}	      
	/**
	 * For the layout and its children, tears down lifecycle widgets and drops every data-change
	 * handler registered for widgets that report data changes.
	 */
	public void removeWidgets(View layout) {
		List<ViewGroup> viewgroupList = new ArrayList<ViewGroup>();
		List<View> viewList = LayoutUtils.collectChildViews((ViewGroup) layout, new ArrayList<View>());
		viewList.add(layout);

		for (View view : viewList) {
			if (view instanceof GnWidgetLifeCycle) {
				GnWidgetLifeCycle w = (GnWidgetLifeCycle) view;
				w.removeWidget();
			}
			if (view instanceof GnWidgetDataChanges) {
				WidgetDataChangeRegistry.getInstance().removeAllHandlers(((GnWidgetDataChanges) view));
			}
		}
	}
	
	/**
	 * For each view of the layout and its children, lifecycle widgets are set up and the
	 * data-change handlers of data-change widgets are removed.
	 * ExpressionEvaluator.finishWidgetSetup runs once at the end, after every widget has been set
	 * up.
	 */
	public void setupWidgets(View layout) {
		List<ViewGroup> viewgroupList = new ArrayList<ViewGroup>();
		List<View> viewList = LayoutUtils.collectChildViews((ViewGroup) layout, new ArrayList<View>());
		viewList.add(layout);

		for (View view : viewList) {
			if (view instanceof GnWidgetLifeCycle) {
				GnWidgetLifeCycle w = (GnWidgetLifeCycle) view;
				w.setupWidget();
			}
			if (view instanceof GnWidgetDataChanges) {
				WidgetDataChangeRegistry.getInstance().removeAllHandlers(((GnWidgetDataChanges) view));
			}
		}
		
		ExpressionEvaluator.finishWidgetSetup(layout);
	}
	

	/**
	 * Selects which tag key triggerBackActions reads.
	 */
	public enum BackScope {
		HARDWARE,
		LOGIC,
		ALL
	}
	
	public ExpressionEvaluator  getLayoutHelper() {
		return layoutHelper;
	}
	
	/**
	 * Returns null when there is no pager or no current page; otherwise returns the layout
	 * registered under the current page's id.
	 */
	public View getCurrentWidgetView(LayoutActivity activity) {
		
		if (activity.pager == null || activity.pager.getCurrentView() == null) {
			return null;
		}
		return ViewRegistry.getView(activity.pager.getCurrentView().getId());
	}
	
	
	public boolean hasActiveSessions() {
		return activeSessions.size() > 0;
	}

	/**
	 * Calls backLoad on each lifecycle widget in the current page's subtree; a missing or empty
	 * pager does nothing.
	 */
	public void backLoadWidgets(LayoutActivity context) {
		List<View> viewList = null;

		if (context.pager != null && context.pager.getChildCount() > 0) {
			viewList = LayoutUtils.collectSubtree((ViewGroup) context.pager.getCurrentView(), new ArrayList<View>());
		}

		if (viewList != null) {
			for (View var : viewList) {
				View view = var;
				if (view instanceof GnWidgetLifeCycle) {
					GnWidgetLifeCycle widget = (GnWidgetLifeCycle) view;
					widget.backLoad();
				}
			}
		}
	}
}
