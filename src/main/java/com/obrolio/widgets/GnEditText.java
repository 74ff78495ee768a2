package com.obrolio.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import logging.Logger;
import logging.ToastHelper;

import ble.BleFingerprint;
import ble.BleFingerprintSet;
import ble.BleMatcher;

import bluetooth.BtFingerprint;
import bluetooth.BtFingerprintSet;
import bluetooth.BtMatcher;

import gsm.GsmFingerprint;
import gsm.GsmFingerprintSet;
import gsm.GsmMatcher;

import wifi.WifiFingerprint;
import wifi.WifiFingerprintSet;
import wifi.WifiMatcher;

import files.AppDirectory;
import files.AppStorage;

import nfc.NfcServiceData;

import nfc.HapticMode;

import app.model.ActionSet;

import callbacks.AsyncResponse;

import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.android.nfcservice.NfcService;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.InstanceUtils;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import app.actions.DeviceSerial;
import app.actions.GpsLocationTracker;
import app.actions.NfcAction;
import app.actions.NfcVariableReader;
import app.actions.QrService;

import app.action.ActionHandler;
import app.action.ExpressionEvaluator;

import app.columns.ColumnDefinitions;

import app.diagnostics.AppShortcuts;
import app.diagnostics.ConnectivityUtil;
import app.diagnostics.DialogHelper;
import app.diagnostics.LayoutUtils;
import app.diagnostics.NumberUtils;
import app.diagnostics.PermissionHelper;
import app.diagnostics.PrefsHelper;
import app.diagnostics.RowHelper;
import app.diagnostics.TagUtils;
import utils.ResourceParser;

import app.resources.ResourceManager;

import app.service.ServiceResult;
import app.service.ServiceResultListener;
import app.service.ServiceResumeListener;

import app.validation.ValidationRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the widget contracts for life cycle, data exchange, validation, language change and
 * UI changes, and receives async service bundles through AsyncResponse.processFinish.
 */
public class GnEditText extends LinearLayout implements GnWidgetLifeCycle, GnWidgetDataChanges, AsyncResponse, GnLanguageChange, GnWidgetUIChanges, LayoutActivity.LifecycleListener, GnWidgetValidation {

	/**
	 * Upper bound used both as the LengthFilter on every inner EditText and as the default cut-off
	 * in setData.
	 */
	static final int MAX_LENGTH = 100000;
	/**
	 * setData cuts longer strings to this many characters before display, so a 100005-character
	 * value shows only its first 100000 characters.
	 */
	public int customMaxLength = MAX_LENGTH;
	public static String AG_USER = "aguser";
	public static String AG_VERSION = "agversion";
	public static String BLE = "ble";
	public static String BT = "bt";
	/**
	 * Same key that onSetTagComplete looks up to decide between a custom layout and the bundled
	 * one.
	 */
	public static final String CUSTOM_XML_LAYOUT = "gn:s_customLayoutXml";
	/**
	 * Id names of the inner field and button; checkCustomLayout matches the same names as literals
	 * after stripping the "@+id/" prefix.
	 */
	public static final String EDITTEXT = "enEditText";
	public static final String EDITTEXT_BUTTON = "enEditTextButton";
	public static String GPS = "gps";
	public static String GSM = "gsm";
	public static String INPUT = "input";
	public static String NFC = "nfc";

	/**
	 * Compared against the upper-cased gn:dataType value in getData.
	 */
	public static String NUMBER = "NUMBER";
	public static String QR = "qr";
	private static String SERIAL = "serial";
	public static String TIMESTAMP = "time";
	public static String WIFI = "wifi";
	private static String NFC_CONTENT_EMBEDDED = "embedded";
	private static String TAG = GnEditText.class.getName();
	/**
	 * Numeric source codes; layoutConfiguration maps each source name to one of them, and
	 * sourceType holds the chosen code.
	 */
	public static Integer SOURCE_VAL_AGUSER = 7;
	public static Integer SOURCE_VAL_AGVERSION = 6;
	public static Integer SOURCE_VAL_BLE = 11;
	public static Integer SOURCE_VAL_BT = 9;
	public static Integer SOURCE_VAL_GPS = 3;
	public static Integer SOURCE_VAL_GSM = 10;
	private static Integer SOURCE_VAL_INPUT = 0;
	public static Integer SOURCE_VAL_NFC = 1;
	public static Integer SOURCE_VAL_TIMESTAMP = 5;
	public static Integer SOURCE_VAL_WIFI = 8;
	private static Integer SOURCE_VAL_QR = 2;
	private static Integer SOURCE_VAL_SERIAL = 4;

	/**
	 * Id-name to view-id table returned by the custom layout inflater; stays null with the bundled
	 * layout, so DefaultOnClickListener checks it before using it.
	 */
	Hashtable<String, Integer> allIds;
	/**
	 * Id given to the inner EditText and key under which the NFC reader is registered with and
	 * removed from the LayoutActivity.
	 */
	int classID;

	public BleMatcher bleLocationService;
	public BtMatcher btLocationService;

	Button button;
	/**
	 * Values kept from the last setData so getData can carry the contact name and info over to the
	 * value it builds from the edited text.
	 */
	public DtEmail dbEmails;
	public DtPhoneNumbers dbPhoneNumbers;
	public DtPointer dbPointer;
	public String dbRowId;

	EditText editText;
	/**
	 * 1x1 EditText added by setupWidget when actionSetOnFocusLost is set; clearFocus hands focus
	 * to it so the inner field really loses focus and the focus-lost action fires.
	 */
	EditText editTextForLooseFocus;
	boolean focusable = true;

	private String customXmlLayout;
	private String hint;

	ActionHandler globalEvent;
	GpsLocationTracker gpsServiceLauncher;
	public GsmMatcher gsmLocationService;
	public WifiMatcher wifiLocationService;

	/**
	 * Built lazily by setupImeOptionsMap; maps the gn:imeOptions names to EditorInfo action
	 * constants.
	 */
	Map imeOptionsMap;

    /**
     * Returns the list installed by setupWidget; it is null until setupWidget or
     * setValidationDefinitions has run.
     */
    @NotNull
    @Override
    public List<ValidationDefinition> getValidationDefinitions()
    {
        return validationDefinitions;
    }

    @Override
    public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> validationDefinitions) {
        this.validationDefinitions = validationDefinitions;
    }

    /**
     * Source-name to source-code table built once in createView; sets_sourceType looks names up
     * here.
     */
    Map layoutConfigurationMap;
    
	/**
	 * Created by showMultipleAddressResult; its tag holds the raw address string it was built
	 * from, so an identical later result is recognised and no new spinner is added.
	 */
	Spinner multipleAddressSpinner;
	/**
	 * When it equals "embedded", NfcScanListener writes the tag's embedded value instead of its
	 * value text.
	 */
	String nfcContentType;
	int nfcIntSequence;

	NfcVariableReader nfcService;
	private boolean trimDecimalPlaces;
	QrService qrServiceLauncher;
	/**
	 * Debounce handler for the typing-end action, created by checkTypingTimeAction when a typing
	 * interval is set.
	 */
	RefreshHandler rhTypingEnd;

	DeviceSerial serialImeiService;
	/**
	 * -1 until sets_sourceType finds a known source name; no SOURCE_VAL code is negative, so every
	 * isXxxWidget check is false until then.
	 */
	int sourceType = -1;
	private Context context;

	public boolean isAutoCapitalize = false;

	private int numberOfDecimalDigits = -1;
	private boolean disableMinDistanceCheck = true;

	/**
	 * Constructor used by Android's XML inflation; it builds the inner views immediately when no
	 * tag map was set.
	 */
	public GnEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		createView();
		// Android's own inflation (a bundled layout) sets no tag map, and the inner EditText is
		// built once the tag is complete.
		if (getTag() == null) {
			// An empty map makes every gn: lookup miss, so onSetTagComplete falls through to the
			// bundled layout with default settings.
			setTag(new HashMap<String, String>());
			onSetTagComplete(getTag());
		}
	}



	/**
	 * Programmatic constructor; it builds no inner views, so the caller must set the tag map and
	 * call onSetTagComplete, or call setEditText, before anything touches editText or button.
	 */
	public GnEditText(Context context, int orientation) {
		super(context);
		this.context = context;
		this.orientation = orientation;
		createView();
	}

	int orientation;
	int buttonHeight;
	private boolean isButtonTextVisible = true;
	/**
	 * Pattern handed to DtNumber in getData and setData; up to fifteen fractional digits, and
	 * getData switches it to "#" for the serial source.
	 */
	String decimalFormat = "#.###############";
	View inflatedHierarchy = null;
	private boolean isQrTorchEnabled = false;

	private boolean isGetPointerValue = false;
	boolean isDisplayedOnScreen = false;
     boolean isMasked = false;
     boolean visibilityButton = false;
     boolean visibilityEditText = false;
	/**
	 * -10 is a marker for no explicit style: setTypeFace then applies the typeface without a style
	 * argument.
	 */
	int textStyle = -10;
	boolean isVisible= true; //initially widgets are visible
	boolean isRequired = false;
	boolean showAddress = false;
	boolean isNoServiceOnUpdate = false;
     String nfcAlertType = null;
     // pause between read operations
     int nfcReadingsTime = 5;
     boolean isReadingIntervalForSameNfcContent = true;
     // read tag with or without additional info
     boolean isNfcReadingAdditionalInfo = false;

     /**
      * Makes setupEditTextPadding add the configured extra padding only once, even if setupWidget
      * runs again on the same widget.
      */
     boolean isPaddingSet = false;
     String nfcSoundPathAssets = null;
     boolean isCleanAction = false;
     /**
      * When not -1, reloadAutoFilledServices writes this value instead of the current time into an
      * empty timestamp field.
      */
     long timestampValue = -1L;


	private boolean isAutoloadTimestamp = true;

	private boolean isAutoLoadLocation = true;
	private boolean isDisableFocusTrigger = false;
	private Integer[] editTextPadding;

	/**
	 * Delay in milliseconds before the typing-end action runs; null means no typing watcher is
	 * installed.
	 */
	private Long typingTimeInterval = null;
	private String onTypingEndAction = null;
	/**
	 * When false, edits that leave the field empty do not schedule the typing-end action.
	 */
	private boolean triggerOnTypingEndEmptyItem = true;

	private boolean gpsPrecision = true;
	private boolean isContinuousLocationService = false;


	private boolean isInteger = false;

    /**
     * Action run once at the start of a typing burst; typingStartActionExecuted stays true until
     * the typing-end handler fires.
     */
    private String onTypingStartAction = null;
    private boolean typingStartActionExecuted = false;
    private int paddingLeft = 0;
    private  int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom=0;
    boolean nfcActionLostFocus = false;
    boolean actionSetOnFocusLost = false;
    /**
     * Parsed from the tag string in setupWidget by ValidationRunner.
     */
    List<ValidationDefinition> validationDefinitions = null;

    /**
     * Address candidates from the last "|||"-separated geocode result; the spinner adapter uses
     * this array.
     */
    String[] splitAddresses = null;

    private boolean autoAdjustHeight = false;

	public DtEmail getDbEmails() {
		return dbEmails;
	}

	public DtPhoneNumbers getDbPhoneNumbers() {
		return dbPhoneNumbers;
	}

	public DtPointer getDbPointer() {
		return dbPointer;
	}

	/**
	 * NFC sequencing state: nfcNextTarget names the widget that should take the next scan,
	 * nfcScanDone marks that this widget consumed one, and isNfcStartScreen lets the first scan on
	 * a screen land here while no pending target exists.
	 */
	private String nfcNextTarget = null;
	private boolean isNfcStart = false;
	public boolean nfcScanDone= false;
	private boolean isNfcStartScreen = false;


	/**
	 * Inflates a user-supplied layout as this widget's content and picks out the children with ids
	 * enEditText and enEditTextButton; returns null when the file or its XML is missing, when
	 * inflation fails, or when the layout would contain GnEditText itself.
	 */
	private View checkCustomLayout(String layoutName) {
		AppStorage farmer = AppStorage.INSTANCE;
		AppDirectory userLayouts = farmer.getRootDirectory();

		// The file must exist in the root directory or in the "$defaultApp" app directory, and the
		// root directory itself must exist.
		if (userLayouts.exists() && (userLayouts.getFile(layoutName).exists()
				|| farmer.getAppDirectory(new ObrolioApp("$defaultApp")).getFile(layoutName).exists())) {

			String rawXml = ResourceManager.getInstance().getLayoutXml(layoutName);

			if ( rawXml != null)
			{
				LayoutUtils.preloadStyles(rawXml);
				// The cast assumes this widget lives in a LayoutActivity; any other context throws
				// ClassCastException here.
				LayoutActivity container = (LayoutActivity) this.context;
				LayoutXmlInflater viewInflater = new LayoutXmlInflater(container);

				//If any custom layout contains this widget, stop
				if (rawXml.contains(GnEditText.class.getName())) {
					Logger.log(Logger.LogCategory.EXCEPTION, TAG,"Layout : " + layoutName + " can not contain widget: " + GnEditText.class.getName() + " to avoid circular dependency.");
					return null;
				}

				View inflatedHierarchy = viewInflater.inflateLayout(layoutName, rawXml);

				if (inflatedHierarchy != null)
				{
					// Kept for DefaultOnClickListener, which resolves the custom button id through
					// this table.
					allIds = viewInflater.getIds();

					ArrayList<View> children = new ArrayList<>();
					// Flattens the inflated tree so each descendant can be checked for an
					// android:id tag.
					children = (ArrayList<View>) LayoutUtils.collectSubtree((ViewGroup) inflatedHierarchy, children);

					for (View child : children)
					{
						if (child.getTag() == null)
							continue;

						if (TagUtils.hasTag("android:id", child.getTag()))
						{
							String idName = TagUtils.getTagValue("android:id", child.getTag());
							// Tag values look like "@+id/enEditText"; stripping the prefix gives
							// the key used in allIds.
							idName = idName.replace("@+id/", "");

							if (allIds.containsKey(idName))
							{
								int elementId = allIds.get(idName);
								View subChild = inflatedHierarchy.findViewById(elementId);

								if (subChild != null)
								{
									if (idName.equals("enEditText"))
									{
										if (subChild instanceof EditText) {
											editText = (EditText) subChild;
											// A child with the field id that is not an EditText is
											// skipped, leaving editText unassigned.
											editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
										}
										// Records the custom field's own padding so
										// onAllMethodsInvoked can restore it later.
										savePaddings();

									} else if (idName.equals("enEditTextButton"))
										button = (Button) subChild;
								}
							}
						}
					}
					return inflatedHierarchy;
				}
			}
		}

		return null;
	}

	/**
	 * Loads the global autoCapitalize setting when the widget has not enabled it itself, then, if
	 * a typing interval is known, creates the debounce handler and attaches a watcher; each such
	 * call adds one more watcher and replaces rhTypingEnd.
	 */
	private void checkTypingTimeAction(){
		if (!isAutoCapitalize)
		{
			// Reads the autoCapitalize value from common.xml in the global directory; any text
			// other than "true" (ignoring case) leaves the flag false.
			isAutoCapitalize = Boolean.parseBoolean( ResourceParser.readStringFromFile(AppStorage.INSTANCE.getGlobalDirectory().getFile("common.xml"),"autoCapitalize"));
		}
		if(typingTimeInterval!=null) {
			rhTypingEnd = new RefreshHandler();
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					// Only user edits on a focused field count; text written while the field lacks
					// focus, for example by a scan result, schedules nothing.
					boolean hasLength = editable.toString().length() > 0;
					if (editText.isFocused() && (triggerOnTypingEndEmptyItem || hasLength)) {
						// The start action runs at the first qualifying edit of a burst and is
						// blocked until RefreshHandler.handleMessage clears
						// typingStartActionExecuted.
						if (!typingStartActionExecuted && onTypingStartAction != null && !onTypingStartAction.equals(""))
							executeTypingStartAction();
						// Each edit restarts the delay: with an interval of 800 ms and edits at 0,
						// 300 and 500 ms, the end action runs once at 1300 ms.
						rhTypingEnd.sleep(typingTimeInterval);

					}
				}

			});
		}
	}


	/**
	 * Creates the service that feeds the chosen source, hides or shows the button to suit it, and
	 * pre-fills fields whose value is known at once; requires editText and button to be assigned.
	 */
	private void configureSource() {
		// only EditText should be shown when source type is keyboard
		visibilityEditText = true;
		if (sourceType == SOURCE_VAL_INPUT) {
			button.setVisibility(View.GONE);
		}
		else if (sourceType == SOURCE_VAL_NFC) {

			nfcService = new NfcVariableReader(this.context);

			// Scan results reach NfcScanListener, which decides whether this widget takes the
			// value.
			nfcService.addResultListener(new NfcScanListener());
			NfcAction.localizeNfcService(nfcService);

			// hide button and show edittext
			button.setVisibility(View.GONE);
		} else if (sourceType == SOURCE_VAL_QR) {
			// This widget is passed as the AsyncResponse, so the scanned code comes back in
			// processFinish under the key "QR".
			qrServiceLauncher = new QrService(context, "qrcode", 1, this);
			// the bundled layout starts the scan button hidden: the QR source shows it
			button.setVisibility(View.VISIBLE);
			// Reads the tag here as well as in invokeObrolioMethod, so the button text rule holds
			// whatever order the attributes are applied in.
			if (TagUtils.hasTag("gn:isButtonTextVisible", getTag()))
				isButtonTextVisible = Boolean.valueOf(TagUtils.getTagValue("gn:isButtonTextVisible", getTag()));
			if (isButtonTextVisible)
				button.setText(ResourceManager.getInstance().getString("@string/$editTextTakeQR"));
			((LayoutActivity) context).setNfcService(qrServiceLauncher);
		} else if (sourceType == SOURCE_VAL_GPS) {
			// hide take_location button
			button.setVisibility(View.GONE);
			// The tracker is built with showAddress, gpsPrecision and disableMinDistanceCheck as
			// they stand now; later changes reach it only through setReverseGeocode in
			// reloadAutoFilledServices and startLocationService.
			this.gpsServiceLauncher = new GpsLocationTracker(context, showAddress, this, gpsPrecision, PrefsHelper.getDefaultBoolean("PREF_KEY_GPS_MOCK", Boolean.FALSE), new String[]{ "gps" }, null, null, null, disableMinDistanceCheck);
		} else if (sourceType == SOURCE_VAL_TIMESTAMP) {
			// hide button and show edittext
			button.setVisibility(View.GONE);
			// Returning here leaves the field empty for reloadAutoFilledServices to fill, and also
			// skips the setVisible call at the end of this method.
			if (!isAutoloadTimestamp)
				return;
			// The field holds the epoch time in milliseconds as plain digits, which getData turns
			// back into a DtDateTime.
			Calendar c = Calendar.getInstance();
			editText.setText(String.valueOf(c.getTimeInMillis()));

		} else if (sourceType == SOURCE_VAL_SERIAL) {
			serialImeiService = new DeviceSerial(this);
			editText.setText(DeviceSerial.getSerial());
			button.setVisibility(View.GONE);
		} else if (sourceType == SOURCE_VAL_AGVERSION) {
			// hide button and show edittext
			button.setVisibility(View.GONE);
			editText.setText(ConnectivityUtil.getAppVersion());
		} else if (sourceType == SOURCE_VAL_AGUSER) {
			button.setVisibility(View.GONE);
			editText.setText(((LayoutActivity) context).getAgUser().getUserName());

		} else if (sourceType == SOURCE_VAL_WIFI) {
			button.setVisibility(View.GONE);

			wifiLocationService = new WifiMatcher(context, "obrolioLauncher");

			wifiLocationService.setEnabled(true);
			wifiLocationService.addResultListener(new GnEditText.WiFiLocationListener());
		} else if (sourceType == SOURCE_VAL_BLE) {
			button.setVisibility(View.GONE);

			bleLocationService = new BleMatcher(context, "obrolioLauncher");

			bleLocationService.setEnabled(true);
			// BLE scans run once per cycle with a 3000 ms interval between them.
			bleLocationService.setRepeatCount(1L);
			bleLocationService.setIntervalMillis(3000L);

			bleLocationService.addResultListener(new GnEditText.BLELocationListener());

		} else if (sourceType == SOURCE_VAL_BT) {
			button.setVisibility(View.GONE);

			btLocationService = new BtMatcher(context, "obrolioLauncher");

			btLocationService.setEnabled(true);
			btLocationService.addResultListener(new GnEditText.BTLocationListener());

		} else if (sourceType == SOURCE_VAL_GSM) {
			button.setVisibility(View.GONE);

			gsmLocationService = new GsmMatcher(context, "obrolioLauncher");

			gsmLocationService.setEnabled(true);
			gsmLocationService.addResultListener(new GnEditText.GSMLocationListener());

		}
		// Re-applies the current visibility after the button changes above, so a widget hidden
		// earlier stays hidden.
		setVisible(isVisible);

	}



	/**
	 * Runs from both constructors; the map must exist before sets_sourceType can resolve a source
	 * name.
	 */
	private void createView() {
		layoutConfigurationMap = layoutConfiguration();

		setOrientation(LinearLayout.VERTICAL);

	}
	/**
	 * Marks the burst as started before the action runs so further edits do not fire the start
	 * action again.
	 */
	private void executeTypingStartAction(){
		typingStartActionExecuted=true;
		ActionSet action = new ActionSet();
        action.setName("gn:act_setOnTypingStart");
        action.setParameter(onTypingStartAction);
        globalEvent.executeAction(action, this );
    }


    public String getText() {
		String value = this.editText.getText().toString();

		return value;
	}

	// Gets Data Type and tries to parse it
	@Override
	public GnValue getData() {
		GnValue outData = null;

		String inString = getEditText().getText().toString();
		// An unknown gn:dataType only raises a warning dialog; the method still goes on and tries
		// to parse the value.
		String dataTypeForCheck = TagUtils.getTagValue("gn:dataType", getTag());
		//Check if the attribute value is a known data type
		if (dataTypeForCheck != null && !ColumnDefinitions.definitions.containsKey(dataTypeForCheck))
		{
			DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxShandlerErrorInvalidAtt") + "gn:dataType" + "\n\n For widget: \n" + getTag().toString());
		}
            // Without gn:dataType the type follows the source: input, qr and nfc give TEXT, time
            // gives DATETIME, gps gives TEXT when addresses are shown and GPS otherwise, and every
            // other source gives TEXT.
            String SOURCE_TYPE = TagUtils.getTagValue("gn:s_sourceType", getTag());
			String dataTypeString = TagUtils.getTagValue("gn:dataType", getTag());
			if (dataTypeString == null) {
                if(SOURCE_TYPE.equals(INPUT) || SOURCE_TYPE.equals(QR) || SOURCE_TYPE.equals(NFC)){
                    if (dataTypeString != null && dataTypeString.toUpperCase().equals(NUMBER))
                        dataTypeString = DataType.NUMBER.getValue();
                    else
                        dataTypeString = DataType.TEXT.getValue();
                }
                else if (SOURCE_TYPE.equals(TIMESTAMP)) {
                    dataTypeString = DataType.DATETIME.getValue();
                }else if(SOURCE_TYPE.equals(GPS)){
                    if (showAddress) {
                        dataTypeString = DataType.TEXT.getValue();
                    } else {
                        dataTypeString = DataType.GPS.getValue();
                    }
                }else {
                    dataTypeString = DataType.TEXT.getValue();
                }
			}

		// getDataType uses the same mapping, so both methods agree on the type for a given tag
		// map.
		switch (DataType.getDataTypeByValue(dataTypeString))
		{
			case TEXT:
				DtText dt_o = new DtText();

				dt_o.setText(inString.trim());

				outData = dt_o;
				break;
			case NUMBER:

				DtNumber dn_o = null;
				// Upper-casing lets a lower-case exponent match too: "1.5e+3" becomes "1.5E+3" and
				// parses to 1500; an exponent without a sign such as "1E5" fails the pattern and
				// takes the plain path below.
				inString = inString.trim().toUpperCase();
				if (inString.contains("E") && inString.matches("[0-9]+(\\.[0-9]+)?([Ee][+-][0-9]+)?"))
				{
					dn_o = new DtNumber(Double.valueOf(inString), decimalFormat);
					outData = dn_o;
				}
				else if (inString.length() != 0) {


                    // A comma is read as the decimal separator: "3,14" becomes "3.14" and parses
                    // to 3.14.
                    if (inString.contains(",")) {
                        String intermediate = inString.replace(",", ".");
                        if (NumberUtils.isDecimal(intermediate)) {
                            dn_o = new DtNumber(Double.valueOf(intermediate), decimalFormat);
                            outData = dn_o;
                        }
                    } else {
                        // Serial numbers are shown without a fractional part; the change to
                        // decimalFormat stays for later calls too.
                        if (SERIAL.equals(SOURCE_TYPE))
                            decimalFormat = "#";
                        if (NumberUtils.isDecimal(inString)) {
                            dn_o = new DtNumber(Double.valueOf(inString), decimalFormat);
                            outData = dn_o;
                        }
                    }
                }

                // Trimming is switched on by the mere presence of the tag, whatever its value.
                if(outData != null && TagUtils.getTagValue("gn:trimDecimalPlaces", getTag())!=null){
                    outData.getValue(DtNumber.class).setTrim(true);
                }

                break;
			case DATETIME:
                // The text must be a millisecond count; any other text leaves outData null.
                if (NumberUtils.isDecimal(inString)) {

                    DtDateTime dt_o2 = new DtDateTime(Long.valueOf(NumberUtils.parseLong(inString)));
                    outData = dt_o2;

                }
				break;
			case GPS:
				// setData writes coordinates as "lat,\nlng"; removing the newline restores
				// "lat,lng", so "48.1,\n11.5" gives latitude 48.1 and longitude 11.5, while fewer
				// than two parts or bad numbers give null.
				inString = inString.trim().replace("\n", "");
				ArrayList<String> coordinates = TagUtils.splitValues(inString, ",");
				DtGps dg_o = new DtGps();


				try
				{
					double lat = Double.valueOf(coordinates.get(0));
					double lng = Double.valueOf(coordinates.get(1));

					dg_o.setLatitude(lat);
					dg_o.setLongitude(lng);
					outData = dg_o;
				} catch (Exception ex)
				{
					outData = null;
				}

				break;
			case POINTER:
				// A pointer typed by hand uses the same text as id and value; an empty field gives
				// null.
				DtPointer dp_t = new DtPointer();

				if (!inString.equals("")) {
					dp_t.setId(new DtText(inString));

					dp_t.setValue(new DtText(inString));

					outData = dp_t;
				}
				break;
			case LOOKUP:
				// Unlike pointer, a lookup is built even for an empty field, with empty reference
				// and value.
				DtLookup dp_o = new DtLookup();

				DtText dp_o_ref = new DtText();
				dp_o_ref.setText(inString);

				DtText dp_o_val = new DtText();
				dp_o_val.setText(inString);

				dp_o.setReference(dp_o_ref);

				dp_o.setValue(dp_o_val);

				outData = dp_o;
				break;
			case EMAIL:
               // An empty field gives null; otherwise one address is built, taking the name from
               // the first address of the last value passed to setData.
               if(inString.length()>0) {
                   DtEmail dbEmail = new DtEmail();
                   EmailAddress emailData = new EmailAddress();
					if(getDbEmails()!=null)
						// keeping the name of email added recently
						emailData.setName(getDbEmails().getEmails().get(0).getName());
                   emailData.setEmail(inString);
                   dbEmail.getEmails().add(emailData);
                   outData = dbEmail;
               }
               break;
           case PHONENUMBERS:
               // Builds one phone number from the field text, carrying name and info over from the
               // first number of the last value passed to setData.
               if(inString.length()>0) {
                   DtPhoneNumbers dbPhoneNumbers = new DtPhoneNumbers();
                   PhoneNumber phoneNumber = new PhoneNumber();
					if(getDbPhoneNumbers()!=null) {
						// keeping the name of phone number added recently
						phoneNumber.setName(getDbPhoneNumbers().getPhoneNumbers().get(0).getName());
						phoneNumber.setInfo(getDbPhoneNumbers().getPhoneNumbers().get(0).getInfo());
					}
					phoneNumber.setPhoneNumber(getText());
                   dbPhoneNumbers.getPhoneNumbers().add(phoneNumber);
                   outData = dbPhoneNumbers;
               }

				break;
            // Types with no branch here, such as COUNTER or ENUM, always read back as null even
            // though setData can display them.
            default:
                Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", type: NULL): NULL");
                return null;
		}


		// Every read is logged with the widget id, type and value.
		if (outData != null)
			Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", type: " + outData.getDataType() + "): " + outData.toString());
		else
			Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", type: null)");
		return outData;
	}

	/**
	 * Resolves the widget's data type without reading the field, using the same source-based
	 * defaults as getData.
	 */
	@Override
	public DataType getDataType() {
		DataType type = null;
		String dataTypeString = TagUtils.getTagValue("gn:dataType", getTag());
		String SOURCE_TYPE =  TagUtils.getTagValue("gn:s_sourceType", getTag());
		if (dataTypeString == null) {
			if(SOURCE_TYPE.equals(INPUT) || SOURCE_TYPE.equals(QR) || SOURCE_TYPE.equals(NFC)){
				dataTypeString = DataType.TEXT.getValue();
			}
			else if (SOURCE_TYPE.equals(TIMESTAMP)) {
				dataTypeString = DataType.DATETIME.getValue();
			}else if(SOURCE_TYPE.equals(GPS)){
				if (showAddress) {
					dataTypeString = DataType.TEXT.getValue();
				} else {
					dataTypeString = DataType.GPS.getValue();
				}
			}else {
				dataTypeString = DataType.TEXT.getValue();
			}
		}
		// dataTypeString is never null here because every branch above assigns it; the TEXT
		// fallback applies only if that changes.
		if(dataTypeString != null)
			type = DataType.getDataTypeByValue(dataTypeString);
		else
			return DataType.TEXT;

		return type != null ? type : null;
	}

	public String getDbRowId() {
		return dbRowId;
	}

	public String getDecimalFormat(){
		return decimalFormat;
	}

	/**
	 * Copies this layout's content description onto the inner field each time it is fetched.
	 */
	public EditText getEditText() {
		if (getContentDescription() != null)
			editText.setContentDescription(getContentDescription());


		return editText != null ? editText : null;

	}

	public Spinner getAddressSpinner() {
		return multipleAddressSpinner;
	}

	public Button getButton() {
		return button != null ? button : null;
	}

	public GpsLocationTracker getGpsServiceLauncher() {
		return gpsServiceLauncher;
	}

	public String getHint() {
		return hint;
	}

	public String getNextNfcTarget() {
		return nfcNextTarget;
	}

    public int getNfcIntSequence() {
        return nfcIntSequence;
    }

    public NfcVariableReader getNfcService()
    {
        return nfcService;
    }

    public String getNfcSoundPathAssets() {
		return nfcSoundPathAssets;
	}

	public int getNumberOfDecimalDigits() {
		return numberOfDecimalDigits;
	}

	public boolean getShowAddress() {
		return showAddress;
	}


	public int gets_sourceType() {
		return sourceType;
	}

	/**
	 * Applies one gn: attribute from the layout XML; returns true when the attribute was handled
	 * here and false for unknown names so other handlers can apply it.
	 */
	@Override
	public boolean invokeObrolioMethod(String appId, View currentView, String attr, String val, LayoutXmlInflater vInflater)
	{
		Object value = null;

		switch (attr)
		{
			case "gn:s_hint":
			{
				// The value is first looked up as a string resource of the app; when no string is
				// found it is used literally, and either way it is parsed as HTML.
				value = ResourceManager.getInstance().getStringForApp( new ObrolioApp( appId ), val );

				if(value != null)
				{
					value = Html.fromHtml((String)value);

					sets_Hint((SpannableStringBuilder) value);
				}
				else
				{
					value = Html.fromHtml(val);
					sets_Hint((SpannableStringBuilder) value);
				}

				return true;
			}
			case "gn:visible":
			case "gn:Visible":
			{
				// Both spellings of the attribute are accepted.
				setVisible(Boolean.parseBoolean(val));

				return true;
			}
			case "gn:s_gravity":
			{
				sets_Gravity(new SpannableStringBuilder(val));

				return true;
			}
			case "gn:s_sourceType":
			{
				// Choosing the source creates its service at once, so editText and button must
				// already exist.
				sets_sourceType(new SpannableStringBuilder(val));

				return true;
			}
			case "gn:s_text":
			{
				value = ResourceManager.getInstance().getStringForApp( new ObrolioApp( appId ), val );

				if (value != null)
				{
					value = Html.fromHtml((String) value);

					sets_Text((SpannableStringBuilder) value);
				}
				else
				{
					value = Html.fromHtml(val);

					sets_Text((SpannableStringBuilder) value);
				}

				return true;
			}
			case "gn:nfcRequired":
			{
				// Asks the NFC service to check the adapter, unless the inputs-automation
				// preference forces the requirement off.
				setNfcRequired(Boolean.parseBoolean((val)));

				return true;
			}
			case "gn:isButtonTextVisible":
			{
				isButtonTextVisible = Boolean.parseBoolean((val));

				return true;
			}
			case "gn:ellipsize":
			{
				// Unknown values fall back to truncating at the start.
				TextUtils.TruncateAt truncate = TextUtils.TruncateAt.START;

				switch (val)
				{
					case "start":  truncate = TextUtils.TruncateAt.START; break;
					case "marquee": truncate = TextUtils.TruncateAt.MARQUEE; break;
					case "middle": truncate = TextUtils.TruncateAt.MIDDLE; break;
					case "end": truncate = TextUtils.TruncateAt.END; break;
				}

				setEllipsize(truncate);

				return true;
			}
			case "gn:singleLine":
			{
				// Ends in break rather than return, so the method reaches its final return true.
				setSingleLine(Boolean.parseBoolean((val)));

				break;
			}
			case "gn:minLines":
			{
				setMinLines(Integer.parseInt(val));

				return true;
			}
			case "gn:maxLines":
			{
				// The inflater converts the text, so dimension-like or resource values become a
				// plain int.
				setMaxLines((Integer) vInflater.convertValue(currentView, attr, val, int.class));

				return true;
			}
			case "gn:paddingTop":
			{
				// Padding attributes are only stored here; setupWidget adds them on top of the
				// field's padding.
				setPaddingTop((Integer) vInflater.parseDimension((val)));

				return true;
			}
			case "gn:paddingBottom":
			{
				setPaddingBottom((Integer) vInflater.parseDimension((val)));

				return true;
			}
			case "gn:paddingLeft":
			{
				setPaddingLeft((Integer) vInflater.parseDimension((val)));

				return true;
			}
			case "gn:paddingRight":
			{
				setPaddingRight((Integer) vInflater.parseDimension((val)));

				return true;
			}
			case "gn:textStyle":
			{
				// Unknown style names fall back to NORMAL.
				int toValue = Typeface.NORMAL;

				switch (val)
				{
					case "italic":  toValue = Typeface.ITALIC; break;
					case "bold":     toValue = Typeface.BOLD;  break;
					case "normal": toValue = Typeface.NORMAL; break;
				}

				setTextStyle(toValue);

				return true;
			}
			case "gn:textColor":
			{
				// Color.parseColor throws IllegalArgumentException for an unknown color string.
				setTextColor(Color.parseColor(val));

				break;
			}
			// Values joined by "|" are each resolved to an InputType constant and OR-ed, so two
			// names whose constants are 1 and 131072 give 131073; a single name is resolved
			// directly.
			case "gn:inputType":
			{
				String[] parts = null;
				if (val.contains("|"))
					value = parts = val.split("\\|");

				if (value != null)
				{
					int tmpVal = 0;


					for (int i = 0; i < parts.length; i++)
					{
						tmpVal|=Integer.valueOf(String.valueOf(vInflater.findConstant(InputType.class, parts[i])));
					}

					value = tmpVal;

				}

				setInputType(value == null ? (Integer) vInflater.findConstant(InputType.class, val) : (Integer) value);

				return true;
			}
			case "gn:isMasked":
			{
				setisMasked(Boolean.parseBoolean(val));

				return true;
			}
			case "gn:gpsPrecision":
			{
				// Accepted here but read in onSetTagComplete, before the GPS tracker is built.
				return true;
			}
			case "gn:noServiceOnUpdate":
			{
				setNoServiceOnUpdate(Boolean.parseBoolean(val));

				return true;
			}
			case "gn:showAddress":
			{
				setShowAddress(Boolean.parseBoolean(val));

				return true;
			}
			case "gn:maxNumberOfDecimals":
			{
				numberOfDecimalDigits = Integer.parseInt(val);

				return true;
			}
			case "gn:autoLoadLocation":
			{
				setAutoLoadLocation( Boolean.parseBoolean( val ) );

				return true;
			}
			case "gn:s_nfcAlertType":
			{
				sets_NfcAlertType( new SpannableStringBuilder( val ) );

				return true;
			}
			case "gn:nfcReadingsInterval":
			{
				setNfcReadingsInterval( Integer.parseInt( val ) );

				return true;
			}
			case "gn:s_nfcContentType":
			{
				sets_NfcContentType( new SpannableStringBuilder( val ) );

				return true;
			}
			case "gn:nfcIntSequence":
			{
				setNfcIntSequence(Integer.parseInt((val)));

				return true;
			}
			case "gn:focusable":
			{
				setFocusableWidget( Boolean.parseBoolean( val ) );

				return true;
			}
			case "gn:decimalFormat":
			{
				sets_DecimalFormat( new SpannableStringBuilder( val ) );

				return true;
			}
			case "gn:s_decimalFormat":
			{
				sets_DecimalFormat( new SpannableStringBuilder( val ) );

				return true;
			}
			case "gn:getPointerValue":
			{
				 // Any value turns pointer-value lookup on, including "false".
				 setGetPointerValue(true);

				return true;
			}
			case "gn:imeOptions":
			{
			   setImeOptions(val);

				return true;
			}
			case "gn:autoloadTimestamp":
			{
				setAutoloadTimestamp(Boolean.parseBoolean(val));

				return true;
			}
			case "gn:isInteger":
			{
				setIsInteger(Boolean.parseBoolean(val));

				return true;
			}
			case "gn:actionSetOnFocusLost":
			{
                setActionSetOnFocusLost(Boolean.parseBoolean(val));

                return true;
            }
			case "gn:disableMinDistanceCheck":
			{
				disableMinDistanceCheck=Boolean.parseBoolean(val);

				return true;
			}
			case "gn:nfcPlaySoundAssetsFileName":
			{
				setNfcSoundPathAssets(new SpannableStringBuilder(val));

				return true;
			}
			case "gn:autoCapitalize":
			{
				// Re-runs the typing setup so the autoCapitalize value and any known typing
				// interval take effect.
				isAutoCapitalize = Boolean.parseBoolean( val );
				checkTypingTimeAction();

				return true;
			}
			case "gn:qrAutoEnableTorch":
			{
				setqrAutoEnableTorch(Boolean.parseBoolean(val));

				return true;
			}
			case "gn:autoAdjustHeight":
			{
				// Any value turns auto height on.
				setAutoAdjustHeight();

				return true;
			}
			// these are read in onSetTagComplete because of the autocapitalize value
			case "gn:typingTimeInterval":
			// Returning true keeps these attributes from being treated as unknown;
			// onSetTagComplete reads them.
			case "gn:triggerOnTypingEndEmptyItem":
			{
				return true;
			}
			case"gn:s_customLayoutXml":
			{
				// The setter does nothing; the custom layout is loaded in onSetTagComplete.
				sets_customLayoutXml(new SpannableStringBuilder(val));

				return true;
			}
			case "gn:continuousLocationService":
			{
				setContinuousLocationService(Boolean.parseBoolean(val));

				return true;
			}
			// Unknown attribute: the caller may handle it elsewhere.
			default:
			{
				return false;
			}
		}

		// Reached only by the cases that end in break.
		return true;
	}

    public boolean isActionSetOnFocusLost() {
        return actionSetOnFocusLost;
    }

	public boolean isAutoAdjustHeight() {
		return autoAdjustHeight;
	}

	public boolean isBLEWidget() {
		return this.sourceType == SOURCE_VAL_BLE;
	}

	public boolean isBTWidget() {
		return this.sourceType == SOURCE_VAL_BT;
	}

    public boolean isCleanAction() {
        return isCleanAction;
    }

    public boolean isDisableFocusTrigger() {
		return isDisableFocusTrigger;
	}

	public boolean isFocusableWidget() {
        return this.focusable;
    }

    public boolean isGPSWidget() {
        return this.sourceType == SOURCE_VAL_GPS;
    }

	public boolean isGSMWidget() {
		return this.sourceType == SOURCE_VAL_GSM;
	}

	public boolean isGetPointerValue() {
		return isGetPointerValue;
	}

	public boolean isNfcActionLostFocus() {
		return nfcActionLostFocus;
	}

	/**
	 * True only when the flag is set and the field already has text; service results are ignored
	 * while it holds.
	 */
	public boolean isNoServiceOnUpdate() {
		return isNoServiceOnUpdate && editText.getText().length() > 0;
	}

	public boolean isWIFIWidget() {
	    return this.sourceType == SOURCE_VAL_WIFI;
    }


	/**
	 * Source-name table used by sets_sourceType; each name maps to one SOURCE_VAL code.
	 */
	@Override
	public Map layoutConfiguration() {
		Map configurationMap = new HashMap();

		// SOURCES
		configurationMap.put(INPUT, SOURCE_VAL_INPUT);
		configurationMap.put(NFC, SOURCE_VAL_NFC);
		configurationMap.put(QR, SOURCE_VAL_QR);
		configurationMap.put(GPS, SOURCE_VAL_GPS);
		configurationMap.put(SERIAL, SOURCE_VAL_SERIAL);
		configurationMap.put(TIMESTAMP, SOURCE_VAL_TIMESTAMP);
		configurationMap.put(AG_USER, SOURCE_VAL_AGUSER);
		configurationMap.put(AG_VERSION, SOURCE_VAL_AGVERSION);
		configurationMap.put(WIFI, SOURCE_VAL_WIFI);
		configurationMap.put(BT, SOURCE_VAL_BT);
		configurationMap.put(GSM, SOURCE_VAL_GSM);
		configurationMap.put(BLE, SOURCE_VAL_BLE);

		return configurationMap;
	}

	/**
	 * Re-arms services when returning to this screen: with mock GPS the tracker is stopped and
	 * switched to mock data, and a QR widget gets a fresh scanner registered with the activity.
	 */
	@Override
	public void backLoad() {
		if (PrefsHelper.getDefaultBoolean("PREF_KEY_GPS_MOCK", Boolean.FALSE)) {
			if (gpsServiceLauncher != null) {
				gpsServiceLauncher.stop();
				gpsServiceLauncher.setMockLocation(true);
			}
		}
		if (sourceType == SOURCE_VAL_QR) {
			qrServiceLauncher = new QrService(context, "qrcode", 1, this);
			if (isButtonTextVisible)
				button.setText(ResourceManager.getInstance().getString("@string/$editTextTakeQR"));
			((LayoutActivity) context).setNfcService(qrServiceLauncher);
		}
	}

	/**
	 * Moving focus to the hidden helper field first makes the inner EditText report focus loss, so
	 * DefaultOnFocusListener runs its focus-lost actions.
	 */
	@Override
	public void clearFocus() {
		if (editTextForLooseFocus != null)
			editTextForLooseFocus.requestFocus();
		super.clearFocus();
	}

	/**
	 * Clears focus on the first NFC-source GnEditText found among the widgets under the activity's
	 * roots, then stops searching.
	 */
	public void clearFocusOnNfcWidget() {
		for (View child : (ArrayList<View>) LayoutUtils.getChildrenOfAncestor(((LayoutActivity) context).getRootIds(), this)) {
			if (child instanceof GnEditText && TagUtils.getTagValue("gn:s_sourceType", child.getTag()).equals("nfc")) {
				((GnEditText) child).getEditText().clearFocus();
				break;
			}
		}
	}

	/**
	 * Disables both the field and the button through ViewUtils.
	 */
	@Override
	public void disableWidget() {
		ViewUtils.Companion companion = ViewUtils.Companion;
		companion.disableWidget(editText);
		companion.disableWidget(button);
	}

	@Override
	public void enableWidget() {
		ViewUtils.Companion companion = ViewUtils.Companion;
		companion.enableWidget(editText);
		companion.enableWidget(button);
	}

    /**
     * Refreshes texts after a language change: errors are cleared, numbers are rewritten in the
     * new format, the hint is re-resolved from its key and the QR or GPS button labels are
     * reloaded.
     */
    @Override
    public void onLanguageChange()
	{
		this.editText.setError(null);

		HashMap temp = (HashMap) getTag();
		String htmlHint = (String) temp.get("gn:s_hint");
        String dtType = TagUtils.getTagValue("gn:dataType", temp);
        DataType type = null;
        if (dtType != null) {
            type = DataType.getDataTypeByValue(dtType);
        }

        // when language is changed reload the widget to show number in new format
        if (type != null && type == DataType.NUMBER) {
            // A read-and-write round trip re-formats the number; an empty or unparsable field
            // reads as null and setData then clears it.
            setData(getData());
        }

		// The tag keeps the hint's resource key, so it is resolved again in the new language.
		if (htmlHint != null) {
			String hint = ResourceManager.getInstance().getString(htmlHint);

			sets_Hint(new SpannableStringBuilder(Html.fromHtml(hint)));
		}

		if (sourceType == SOURCE_VAL_QR) {
			if (isButtonTextVisible)
				button.setText(ResourceManager.getInstance().getString("@string/$editTextTakeQR"));
			if (qrServiceLauncher != null)
				qrServiceLauncher.refresh();
		} else if (sourceType == SOURCE_VAL_GPS) {
			if (showAddress) {
				if(button.getVisibility()==View.VISIBLE) {
					button.setText(ResourceManager.getInstance().getString("@string/$gnEditTextChooseLocation"));
					// 50 dp converted to pixels for the current density; at density 2.0 this gives
					// 100 px.
					buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
					button.setHeight(buttonHeight);
				}
			}
		}

    	NfcAction.localizeNfcService(nfcService);
    }

    /**
     * Reads the typing, timestamp and GPS settings from the tag, then builds the inner views: a
     * custom layout when gn:s_customLayoutXml is set, otherwise the bundled widget_en_edittext
     * layout.
     */
    @Override
	public void onSetTagComplete(Object tag) {
		 // A parse error, such as a non-numeric typing interval, is printed and the remaining
		 // reads in this block are skipped.
		 if(tag!=null) {
            try {
				if (TagUtils.getTagValue("gn:autoloadTimestamp", getTag()) != null)
					this.isAutoloadTimestamp = Boolean.valueOf(TagUtils.getTagValue("gn:autoloadTimestamp", getTag()));

                if (TagUtils.getTagValue("gn:typingTimeInterval", getTag()) != null)
                    this.typingTimeInterval = Long.parseLong(TagUtils.getTagValue("gn:typingTimeInterval", getTag()));

                if(TagUtils.getTagValue("gn:triggerOnTypingEndEmptyItem", getTag())!=null)
                    this.triggerOnTypingEndEmptyItem = Boolean.parseBoolean(TagUtils.getTagValue("gn:triggerOnTypingEndEmptyItem", getTag()));

                this.onTypingStartAction = TagUtils.getTagValue("gn:act_setOnTypingStart", getTag());
                this.onTypingEndAction = TagUtils.getTagValue("gn:act_setOnTypingEnd", getTag());

                if(TagUtils.getTagValue("gn:gpsPrecision", getTag())!=null)
                    this.gpsPrecision = Boolean.parseBoolean(TagUtils.getTagValue("gn:gpsPrecision", getTag()));

            }catch(Exception e){
            	e.printStackTrace();
            }
        }

		// The custom layout is used only when the tag names one; a failed load only shows a
		// warning dialog and leaves editText and button unassigned.
		if (tag != null && TagUtils.hasTag("gn:s_customLayoutXml", getTag())) {
			String customAlias = null;
			customAlias = TagUtils.getTagValue("gn:s_customLayoutXml", getTag());
			View customView = checkCustomLayout(customAlias);

			if (customView != null) {
				// With a custom layout the field keeps the id it was inflated with, and that id
				// becomes classID.
				this.classID = editText.getId();
				addView(customView);

				if (button != null)
					button.setOnClickListener(new DefaultOnClickListener());

				editText.setOnFocusChangeListener(new DefaultOnFocusListener());
			} else {
				DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxParserErrorNoControlXml") + customAlias);
			}
		} else {

			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflates the bundled layout straight into this LinearLayout.
			inflatedHierarchy = li.inflate(R.layout.widget_en_edittext, this,true);

			// A random id between 0 and 999999998 is given to the inner field and used as the NFC
			// registration key.
			this.classID = (int) (Math.random() * 999999999);

			editText = (EditText) inflatedHierarchy.findViewById(R.id.enEditText);
			// Caps user input at MAX_LENGTH characters.
			editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
            savePaddings();
            button = (Button) inflatedHierarchy.findViewById(R.id.enEditTextButton);
			this.editText.setId(this.classID);
			if (button != null)
				button.setOnClickListener(new DefaultOnClickListener());

			this.editText.setOnFocusChangeListener(new DefaultOnFocusListener());

		}

		// Right-to-left languages align the field text to the right.
		if (ResourceManager.getInstance().isRtl())
		{
			this.editText.setGravity(Gravity.RIGHT);
		}
		// Runs after the tag values are read, so the typing interval is known when the watcher is
		// attached.
		checkTypingTimeAction();
	}

	/**
	 * Receives async results: a "QR" scan, geocoded addresses, coordinates and the device serial;
	 * the QR text is written even while isNoServiceOnUpdate holds.
	 */
	@Override
	public void processFinish(final Bundle output) {
		if (output == null)
			return;
		// check for service result; depending on service type, set the result
		// into specific EditText


		if (output.get("QR") != null) {
            // The scanned text replaces the field content and then gn:act_setOnQr runs with its
            // configured action.
            editText.setText(output.getString("QR"));
			if (globalEvent != null && TagUtils.hasTag("gn:act_setOnQr", getTag())) {
				ActionSet action = new ActionSet("gn:act_setOnQr", TagUtils.getTagValue("gn:act_setOnQr", getTag()));
				globalEvent.executeAction(action, this);
			}
		}
		// Location results are dropped while the widget already has content and noServiceOnUpdate
		// is set; the tracker is still stopped.
		if (!isNoServiceOnUpdate()) {
			// ASYNC_ADDRESS counts only when the widget shows addresses; ASYNC_ADDRESS_LEGACY is
			// used regardless.
			if ((output.get("ASYNC_ADDRESS") != null && this.getShowAddress()) || output.get("ASYNC_ADDRESS_LEGACY") != null)
			{
				String address = output.getString("ASYNC_ADDRESS") != null ? output.getString("ASYNC_ADDRESS") : output.getString("ASYNC_ADDRESS_LEGACY");
				// Several candidates come joined by "|||" and are offered in a spinner; a single
				// address goes straight into the field and hides the button.
				if(address.contains("|||")){
					showMultipleAddressResult(address);
				}else {
					button.setVisibility(View.GONE);
					editText.setText(address);
				}
				// Unless continuous tracking is on, the first result stops the tracker.
				if(!isContinuousLocationService)
					stopLocationService();
			}
			else if (output.get("ASYNC_ADDRESS_ERROR") != null) {
				if(!isContinuousLocationService)
					stopLocationService();

            }
			else if (output.get("ASYNC_LATITUDE") != null && !this.getShowAddress())
			{
                // Writes "lat,\nlng", the form the GPS branch of getData parses back.
                editText.setText(output.getString("ASYNC_LATITUDE") + ",\n" + output.getString("ASYNC_LONGITUDE"));
				if(!isContinuousLocationService)
					stopLocationService();

            }

			// gn:act_setOnGps runs for every bundle that reaches this block, whatever key it
			// carries.
			if (globalEvent != null && TagUtils.hasTag("gn:act_setOnGps", getTag()))
			{
				ActionSet action = new ActionSet("gn:act_setOnGps", TagUtils.getTagValue("gn:act_setOnGps", getTag()));
				globalEvent.executeAction(action, this);
			}
		}
		else {
			if(!isContinuousLocationService)
				stopLocationService();
		}

		// Posted to the main looper so the text change runs on the UI thread.
		if (serialImeiService != null && !isNoServiceOnUpdate())
		{

			// ASYNC_SERIAL wins; without it the serial cached by DeviceSerial is shown.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run()
				{
					if (output.getString("ASYNC_SERIAL") != null)
						editText.setText(output.getString("ASYNC_SERIAL"));
					else
                        editText.setText(DeviceSerial.getSerial());
				}
			});
		}
	}

	public void reloadAutoFilledServices()
	{
		reloadAutoFilledServices(true);
	}

	/**
	 * Fills auto-sourced fields: starts GPS or feeds it mock data, requests the serial, and writes
	 * time, app version or user name into empty fields; forceTimestamp fills an empty timestamp
	 * even when autoload is off.
	 */
	public void reloadAutoFilledServices(boolean forceTimestamp)
	{
		if (gpsServiceLauncher != null && isAutoLoadLocation) {
			// With mock GPS the activity's stored address or coordinates are written and also sent
			// through processFinish, so the same stop and action logic runs as for a real fix.
			if (PrefsHelper.getDefaultBoolean("PREF_KEY_GPS_MOCK", Boolean.FALSE)) {
				Bundle bundle = new Bundle();
				if (showAddress) {
					String address = ((LayoutActivity) context).dataHandler.getAddress();
					if (address.contains("|||"))
						showMultipleAddressResult(address);
					else
						editText.setText(address);
					bundle.putString("ASYNC_ADDRESS", address);
				} else {
					editText.setText(((LayoutActivity) context).dataHandler.getLatitude() + ",\n"
							+ ((LayoutActivity) context).dataHandler.getLongitude());
					bundle.putString("ASYNC_LATITUDE", Double.toString(((LayoutActivity) context).dataHandler.getLatitude()));
					bundle.putString("ASYNC_LONGITUDE", Double.toString(((LayoutActivity) context).dataHandler.getLongitude()));
				}
				// Returning skips the real tracker start and the other sources below.
				processFinish(bundle);
				return;
			}
			// The tracker starts only if it is not ready, which keeps a running tracker from being
			// started twice.
			if (!gpsServiceLauncher.isReady()) {
				gpsServiceLauncher.setReverseGeocode(showAddress);
				gpsServiceLauncher.start();
				((LayoutActivity) context).addGpsListener(gpsServiceLauncher);
			}
		}

		// Without gn:useEntry the serial is shown at once when known, otherwise requested from the
		// service; with it the button requests the serial on demand.
		if (serialImeiService != null && !TagUtils.hasTag("gn:useEntry", getTag())) {
			if (!DeviceSerial.getSerial().equals("")) {
				editText.setText(DeviceSerial.getSerial());
			} else {
				button.setVisibility(View.GONE);
				serialImeiService.requestSerialFromService();
			}
		} else if (serialImeiService != null) {
			// Label for the button that requests the serial when gn:useEntry is set.
			button.setText("Get Serial");
			if (button != null) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						serialImeiService.requestSerialFromService();
					}
				});
			}
		}

		// The current time is written first and then replaced when a fixed timestampValue was set.
		if (sourceType == SOURCE_VAL_TIMESTAMP && editText.getText().length() == 0) {
			if (!forceTimestamp && !isAutoloadTimestamp)
				return;
			Calendar c = Calendar.getInstance();
			editText.setText(String.valueOf(c.getTimeInMillis()));
			if (timestampValue != -1L)
				editText.setText(String.valueOf(timestampValue));
		}
		if (sourceType == SOURCE_VAL_AGVERSION && editText.getText().length() == 0) {
			editText.setText(ConnectivityUtil.getAppVersion());
		}
		if (sourceType == SOURCE_VAL_AGUSER && editText.getText().length() == 0) {
			editText.setText(((LayoutActivity) context).getAgUser().getUserName());
		}
	}

    /**
     * Detaches the widget from the activity: drops the life-cycle listener, clears errors and
     * focus, unregisters the NFC reader and stops every location and scan service.
     */
    @Override
	public void removeWidget() {
		if (context instanceof LayoutActivity)
			((LayoutActivity) context).removeLifecycleListener(this);

		if (this.getEditText() != null && this.getEditText().getError() != null)
		{
			this.getEditText().setError(null);
		}

		// Clearing focus here can fire the focus-lost action before the expression state is reset.
		if (this.hasFocus())
		{
			clearFocus();
			ExpressionEvaluator.resetState();
		}

		((LayoutActivity) context).pendingSettings = null;

		// Scan listeners check this flag, so results arriving after removal are ignored.
		isDisplayedOnScreen = false;
		// remove Nfc widget
		if (nfcService != null) {
			((LayoutActivity) context).removeWidget(classID);
		}
        // Stops GPS and then stops and releases each scan matcher that was created.
        stopLocationService();
        if (wifiLocationService != null)
        {
            wifiLocationService.stop();
            wifiLocationService.release();
        }
        if (btLocationService != null)
        {
            btLocationService.stop();
            btLocationService.release();
        }
        if (bleLocationService != null)
        {
            bleLocationService.stop();
            bleLocationService.release();
        }
        if (gsmLocationService != null)
        {
            gsmLocationService.stop();
            gsmLocationService.release();
        }
	}

	/**
	 * Records which children are visible so setLastVisibilitySettings can restore them after the
	 * widget is shown again.
	 */
	public void savelastVisibilitySettings(){
		if(button.getVisibility()==View.VISIBLE)
			visibilityButton = true;
		else
			visibilityButton=false;
		if(editText.getVisibility()==View.VISIBLE)
			visibilityEditText = true;
		else
			visibilityEditText=false;
	}

    public void setActionSetOnFocusLost(boolean actionSetOnFocusLost) {
        this.actionSetOnFocusLost = actionSetOnFocusLost;
    }

	public void setAutoAdjustHeight()
	{
		autoAdjustHeight=true;
	}

	public void setAutoLoadLocation(boolean autoload) {
		this.isAutoLoadLocation = autoload;
	}

	public void setAutoloadTimestamp(boolean autoload){
		this.isAutoloadTimestamp=autoload;
	}


	public void setBackground(int backgroundColor) {
		editText.setBackgroundColor(backgroundColor);
	}

    public void setCleanAction(boolean l) {
        this.isCleanAction = l;
    }

    public void setContinuousLocationService(boolean continuousLocationService) {
		this.isContinuousLocationService = continuousLocationService;
	}

	/**
	 * Shows a GnValue as text in the field and returns true only when text was produced; null,
	 * values that give no text and exceptions clear the field or leave it unchanged and return
	 * false.
	 */
	@Override
	public boolean setData(GnValue data) {

		String outString = null;

		try
		{
			Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", type: " + (data == null ? "NULL" : data.getDataType()) + "): " + (data == null ? "NULL" : data.toString()));

			// Null clears the field.
			if(data==null){
                sets_Text(new SpannableStringBuilder(""));

				return false;
			}
			// POINTERs can be filled with text too
			if (this.getDataType() == DataType.POINTER && data.getDataType() == DataType.TEXT)
			{
				DtPointer p = new DtPointer();
				DtText a = data.getValue(DtText.class);

				p.setId(a);
				data= p;
			}

			switch (data.getDataType())
			{
				case TEXT:
					if (InstanceUtils.checkIfValueIsValid(data, DtText.class))
					{
						outString = data.getValue(DtText.class).getText();
						break;
					}
					else
						outString = null;

					break;
				case NUMBER:
					// The value is formatted with this widget's pattern, so 2.5 with "#.###" shows
					// "2.5".
					if (InstanceUtils.checkIfValueIsValid(data, DtNumber.class))
					{
						DtNumber dn = data.getValue(DtNumber.class);
						dn.setFormat(decimalFormat);

						outString = dn.toString();
						break;
					}
					else
						outString = null;
					break;
				case DATETIME:
					if (InstanceUtils.checkIfValueIsValid(data, DtDateTime.class))
					{
						DtDateTime da = data.getValue(DtDateTime.class);

						outString = String.valueOf(da.getDateTime());
						break;
					}
					else
						outString = null;
					break;
				case GPS:
					// With addresses shown, GPS values produce no text and the field is cleared
					// below.
					if(!this.getShowAddress()) {
						if (!(data instanceof Map)) {
							if (InstanceUtils.checkIfValueIsValid(data, DtGps.class))
							{
								DtGps dg = data.getValue(DtGps.class);

								outString = String.valueOf(dg.getLatitude()) + ",\n" + String.valueOf(dg.getLongitude());
							} else
								outString = null;
						}
					}
					break;
				case POINTER:
					DtPointer dp = data.getValue(DtPointer.class);

					if (dp == null)
						break;

					if(isGetPointerValue()){

						// use valueAsString if present, else query the value

						if(dp.getValueAsString()!=null && !dp.getValueAsString().equals("NULL")){
							// A stored display string other than "NULL" is used; otherwise the
							// value is queried from storage.
							outString = dp.getValueAsString();
						}
						else {
							String query = TagUtils.getTagValue("gn:data_source_request", getTag());
							String fieldId = TagUtils.getTagValue("gn:data_source_field", getTag());
							String tableId = TagUtils.getTagValue("gn:data_source_table", getTag());

							// Queries the data-source table with the pointer id and shows the
							// given field of the first row; the id is kept as dbRowId.
							if (query != null && fieldId != null && dp.getId() != null) {
								ArrayList<Object> where = new ArrayList<>();
								where.add(dp.getId());
								// get pointer value by query
								GnValue res = RowHelper.getValueAt(0, StorageHandler.getInstance().createFileStorage(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).queryRowsByFields(tableId, new ArrayList<>(), where, null, QueryType.REGULAR, 0, 0, null), fieldId);

								if (res != null) {
									setDbRowId(dp.getId().getText());
									outString = res.toString();
								}
							}
						}

					}
					else {
						// Without value lookup the pointer shows its value, or nothing when it has
						// none.
						if (dp.getValue() != null)
							outString = dp.getValue().toString();
						else
							outString = "";
					}
					break;
				case LOOKUP:
					DtLookup dp_look = data.getValue(DtLookup.class);

					if (dp_look == null)
						break;

					if(isGetPointerValue()){

						// use valueAsString if present, else query the value

						if(dp_look.getValueAsString()!=null){
							outString = dp_look.getValueAsString();
						}
						else {
							String query = TagUtils.getTagValue("gn:data_source_request", getTag());
							String fieldId = TagUtils.getTagValue("gn:data_source_field", getTag());
							String tableId = TagUtils.getTagValue("gn:data_source_table", getTag());

							if (query != null && fieldId != null && dp_look.getReference() != null) {
								ArrayList<Object> where = new ArrayList<>();
								where.add(dp_look.getReference());
								// get lookup value by query
								GnValue res = RowHelper.getValueAt(0, StorageHandler.getInstance().createFileStorage(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).queryRowsByFields(tableId, new ArrayList<>(), where, null, QueryType.REGULAR, 0, 0, null), fieldId);

								if (res != null) {
									setDbRowId(dp_look.getReference().getText());
									outString = res.toString();
								}
							}
						}

					}
					else {
						outString = dp_look.getValue().toString();
					}
					break;
				case EMAIL:
					if (InstanceUtils.checkIfValueIsValid(data, DtEmail.class))
					{
						DtEmail e = data.getValue(DtEmail.class);
						// Only the first address is shown; the whole value is kept so getData can
						// reuse its name.
						if (e!=null  && e.getEmails().size() >0) {
							setDbEmails(e);
							outString = e.getEmails().get(0).getEmail();
						}
					}
					break;
				case PHONENUMBERS:
					if (InstanceUtils.checkIfValueIsValid(data, DtPhoneNumbers.class))
					{
						DtPhoneNumbers e = data.getValue(DtPhoneNumbers.class);
						if (e!=null  && e.getPhoneNumbers().size() >0) {
							setDbPhoneNumbers(e);
							// Spaces are removed from the first number, so "12 34 56" shows as
							// "123456".
							outString = e.getPhoneNumbers().get(0).getPhoneNumber().replace(" ","");
						}
					}
					break;
				case COUNTER:
					// Counters are shown as plain long integers.
					if (InstanceUtils.checkIfValueIsValid(data, DtCounter.class))
						outString = Long.toString(data.getValue(DtCounter.class).getLongNumber());

					break;
                case ENUM:
                    DtEnum dtEnum = data.getValue(DtEnum.class);
                    outString = dtEnum.getCurrentLocalizedValue();
                    break;
                // Any other type is shown through its toString.
                default:
					outString = data.toString();

					break;
			}

			String resString = null;
			if (outString != null) // Set Value to Edittext
			{
				resString = outString;


				// Text longer than customMaxLength is cut before display.
				int currentLength = resString.length();

				if(currentLength > this.customMaxLength)
					resString = resString.substring(0, this.customMaxLength);

				// sets_Text parses the string as HTML, so markup in the value is rendered and
				// newlines survive as line breaks.
				sets_Text(new SpannableStringBuilder(resString));

				return true;
			} else {


				// No text was produced, so the field is cleared and the method returns false.
				sets_Text(new SpannableStringBuilder(""));
			}

		} catch (Exception e) {
		    // Exceptions are printed and reported as false.
		    e.printStackTrace();

			return false;
		}
		return false;
	}

	public void setDbEmails(DtEmail dbEmails) {
		this.dbEmails = dbEmails;
	}

	public void setDbPhoneNumbers(DtPhoneNumbers dbPhoneNumbers) {
		this.dbPhoneNumbers = dbPhoneNumbers;
	}

	public void setDbPointer(DtPointer dbPointer) {
		this.dbPointer = dbPointer;
	}

	public void setDbRowId(String dbRowId) {
		this.dbRowId = dbRowId;
	}

	public void setDisableFocusTrigger(boolean disable) {
		this.isDisableFocusTrigger = disable;
	}

	public void setDisplayedOnScreen(boolean displayedOnScreen) {
		this.isDisplayedOnScreen = displayedOnScreen;
	}

	/**
	 * Swaps in an external field, applying the same length cap and recording its paddings.
	 */
	public void setEditText(EditText editText) {
		this.editText = editText;
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
		savePaddings();
	}

	private void setEllipsize(TextUtils.TruncateAt where) {
		editText.setEllipsize(where);
	}

	private void setSingleLine(boolean singleLine) {
		editText.setSingleLine(singleLine);
	}

    /**
     * Stored and applied to the field's touch focus, key focus and cursor.
     */
    public void setFocusableWidget(boolean focusable) {
        this.focusable = focusable;
        this.editText.setFocusableInTouchMode(focusable);
        this.editText.setFocusable(focusable);
        this.editText.setCursorVisible(focusable);

    }

	public void setGetPointerValue(boolean getPointerValue){
		isGetPointerValue = getPointerValue;
	}



	@Override
	public void setGlobalEventHandlerReference(ActionHandler actionHandler) {
		globalEvent = actionHandler;
	}

    /**
     * Search direction from gn:imeActionNext; -1 means no direction chosen.
     */
    private int imeActionNext = -1;
    /**
     * With IME_NEXT the attribute gn:imeActionNext names the direction (FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT,
     * FOCUS_RIGHT, FOCUS_FORWARD, FOCUS_BACKWARD) in which the next view to focus is searched.
     * */
    private static final String IME_NEXT = "actionNext";

    private static final String IME_GO = "actionGo";
	private static final String IME_SEND = "actionSend";
	private static final String IME_DONE = "actionDone";

    public void setImeActionNext(int dir){
        this.imeActionNext=dir;
    }

	/**
	 * Applies a known IME action name; unknown names are ignored.
	 */
	public void setImeOptions(String optionName) {
        setupImeOptionsMap();
		if(imeOptionsMap.containsKey(optionName)){
			setupImeListener();
			// A plain multi-line text field loses its multi-line flag so the keyboard shows the
			// action key instead of a newline key.
			if(editText.getInputType()==(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)){
                // remove multi line flag if IME options defined
                editText.setRawInputType( InputType.TYPE_CLASS_TEXT);
            }
			editText.setImeOptions((Integer)imeOptionsMap.get(optionName));
		}
	}

    /**
     * Built on first use.
     */
    private void setupImeOptionsMap() {
        if(imeOptionsMap==null) {
            imeOptionsMap = new HashMap();
            imeOptionsMap.put(IME_GO, EditorInfo.IME_ACTION_GO);
            imeOptionsMap.put(IME_SEND, EditorInfo.IME_ACTION_SEND);
            imeOptionsMap.put(IME_NEXT, EditorInfo.IME_ACTION_NEXT);
            imeOptionsMap.put(IME_DONE, EditorInfo.IME_ACTION_DONE);
        }
    }

    /**
     * Installs the editor-action handler once gn:imeOptions is in the tag; each action, or Enter
     * when the matching gn:imeAction* tag exists, runs the configured action.
     */
    private void setupImeListener() {
		if(TagUtils.hasTag("gn:imeOptions", getTag()) && !(editText instanceof TextView.OnEditorActionListener))
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String action = null;
                // gn:act_toLayoutClick runs with the gn:imeActionGo value; without the tag the key
                // is consumed and nothing runs.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_DOWN && TagUtils.hasTag("gn:imeActionGo", getTag()))) {
                    if (TagUtils.hasTag("gn:imeActionGo", getTag())) {
                        action = TagUtils.getTagValue("gn:imeActionGo", getTag());
                    }
                    if(action!=null) {
                        ActionSet action1 = new ActionSet("gn:act_toLayoutClick", action);
                        globalEvent.executeAction(action1, GnEditText.this);
                    }
                }   else if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_DOWN && TagUtils.hasTag("gn:imeActionNext", getTag()))) {
                    // Without a direction tag the key is not consumed, so the default IME handling
                    // applies.
                    action = TagUtils.getTagValue("gn:imeActionNext", getTag());
                    if (action == null)
                        return false;

                    int searchDirection = 0;
                    switch (action) {
                        case "FOCUS_DOWN":
                            searchDirection = View.FOCUS_DOWN;
                            break;
                        case "FOCUS_UP":
                            searchDirection = View.FOCUS_UP;
                            break;
                        case "FOCUS_RIGHT":
                            searchDirection = View.FOCUS_RIGHT;
                            break;
                        case "FOCUS_LEFT":
                            searchDirection = View.FOCUS_LEFT;
                            break;
                        case "FOCUS_FORWARD":
                            searchDirection = View.FOCUS_FORWARD;
                            break;
                        case "FOCUS_BACKWARD":
                            searchDirection = View.FOCUS_BACKWARD;
                            break;
                    }

                    setImeActionNext(searchDirection);
                    if (imeActionNext != -1) {

                        // Searches from this layout in the chosen direction and focuses the target
                        // when it is a TextView, showing its cursor if it is an EditText.
                        View target = focusSearch(imeActionNext);
                        if (target instanceof TextView) {
                            TextView aimTarget = ((TextView) target);
                            aimTarget.requestFocus();
                            if (target instanceof EditText) {
                                 ((EditText) aimTarget).setCursorVisible(true);
                            }
                        }
                    } else {
                        return false;
                    }
                }else if (actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_DOWN && TagUtils.hasTag("gn:imeActionSend", getTag()))) {
                    if (TagUtils.hasTag("gn:imeActionSend", getTag())) {
                        action = TagUtils.getTagValue("gn:imeActionSend", getTag());
                    }
                    if(action!=null) {
                        ActionSet action1 = new ActionSet("gn:act_setClick", action);
                        globalEvent.executeAction(action1, GnEditText.this);
                    }
                }else if (actionId == EditorInfo.IME_ACTION_DONE ||
                                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                        event.getAction() == KeyEvent.ACTION_DOWN && TagUtils.hasTag("gn:imeActionDone", getTag()))) {
                    if (TagUtils.hasTag("gn:imeActionDone", getTag())) {
                        action = TagUtils.getTagValue("gn:imeActionDone", getTag());
                    }
                    if (action != null) {
                        ActionSet action1 = new ActionSet("gn:act_setClick", action);
                        globalEvent.executeAction(action1, GnEditText.this);
                    }
                }
               // The key is consumed for every branch that reaches here.
               return true;
            }
        });
	}

     /**
      * Restores the field's original padding after the attributes were applied, undoing padding
      * changes such as those made by a new background.
      */
     @Override
     public void onAllMethodsInvoked(View created) {
         restorePaddings();
     }

	/**
	 * Stops the GPS tracker and stops and releases each scan matcher that was created.
	 */
	@Override
	public void onDestroy() {
		stopLocationService();
        if (wifiLocationService != null) {
            wifiLocationService.stop();
            wifiLocationService.release();
        }

        if (btLocationService != null) {
            btLocationService.stop();
            btLocationService.release();
        }

        if (bleLocationService != null) {
            bleLocationService.stop();
            bleLocationService.release();
        }

        if (gsmLocationService != null) {
            gsmLocationService.stop();
            gsmLocationService.release();
        }
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	/**
	 * Writes back the padding recorded by savePaddings.
	 */
	private void restorePaddings()
	{
		editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

	}

    /**
     * Records the field's current padding for restorePaddings.
     */
    private void savePaddings() {
        paddingTop = editText.getPaddingTop();
        paddingLeft = editText.getPaddingLeft();
        paddingRight = editText.getPaddingRight();
        paddingBottom = editText.getPaddingBottom();
    }

	/**
	 * Uses setBackground from API 16 and setBackgroundDrawable before it.
	 */
	@SuppressLint("NewApi")
	public void setImgBackground(Drawable value) {
		if (value != null){
            if (AppShortcuts.isSdkAtLeast(16)) {
				editText.setBackground(value);
            } else {
				editText.setBackgroundDrawable(value);
            }
		}
	}


	/**
	 * Applies an input type while keeping the line limits; decimal number types also get a digit
	 * key listener that accepts both "." and "," as separators.
	 */
	@TargetApi(16)
	public void setInputType(int type) {

		// Line limits are read first because changing the input type can reset them.
		int min1 = editText.getMinLines();
		int max1 = editText.getMaxLines();

		// A bare decimal flag is combined with the number class and limited to digits, "." and
		// ",".
		if(type == InputType.TYPE_NUMBER_FLAG_DECIMAL) {
			this.editText.setInputType(type | InputType.TYPE_CLASS_NUMBER);
			KeyListener listener =  DigitsKeyListener.getInstance("0123456789.,");
			this.editText.setKeyListener(listener);
		}else if(type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED)){
			// The signed decimal type only swaps the key listener, adding "-" to the accepted
			// characters.
			KeyListener listener = DigitsKeyListener.getInstance("0123456789.,-");
			this.editText.setKeyListener(listener);
		}else {
			this.editText.setInputType(type);
		}

		// Forces multi-line mode before restoring the line limits read above.
		this.editText.setSingleLine(false);
		// restore the line limits read before changing the input type
		this.editText.setMinLines(min1);
		this.editText.setMaxLines(max1);

	}

	public void setIsInteger(boolean isInteger) {
		this.isInteger = isInteger;
	}

	/**
	 * Reapplies the visibility recorded by savelastVisibilitySettings.
	 */
	public void setLastVisibilitySettings(){
		if(visibilityButton)
			button.setVisibility(View.VISIBLE);
        else
			button.setVisibility(View.GONE);
		if(visibilityEditText)
			editText.setVisibility(View.VISIBLE);
		else
			editText.setVisibility(View.GONE);
	}

	public void setLines(int lines) {
		editText.setLines(lines);
	}

	public void setMaxLines(int maxLines) {
		editText.setMaxLines(maxLines);
	}

	public void setMinLines(int minLines) {
		editText.setMinLines(minLines);
	}

    /**
     * Finds the first NFC widget that consumed a scan and makes its next target the activity's
     * pending target, clearing its scan mark.
     */
    public void setNextNfcTargetWidget(){

        for (View child :(ArrayList<View>) LayoutUtils.getChildrenOfAncestor(((LayoutActivity) context).getRootIds(), this)) {
            if (child instanceof GnEditText) {
                if (TagUtils.getTagValue("gn:s_sourceType", child.getTag()).equals("nfc")) {
                    GnEditText nfcWidget = (GnEditText) child;
                    // Only a widget that just took a scan passes its next target on.
                    if (nfcWidget.nfcScanDone) {
						((LayoutActivity) context).pendingSettings = nfcWidget.getNextNfcTarget();
						nfcWidget.nfcScanDone = false;
						break;
					}
                }
            }
        }
    }

	public void setNfcActionLostFocus(boolean nfcActionLostFocus) {
		this.nfcActionLostFocus = nfcActionLostFocus;
	}

	public void setNfcIntSequence(int nfcIntSequence) {
		this.nfcIntSequence = nfcIntSequence;
	}

	public void setNfcReadingGetAdditionalInfo(boolean isAdditionalInfo) {
		this.isNfcReadingAdditionalInfo = isAdditionalInfo;
	}

	/**
	 * Set run nfc reading intervals for same read tag
	 * @param isSame Default is true
	 */
	public void setNfcReadingIntervalForSameContent(boolean isSame) {
		this.isReadingIntervalForSameNfcContent = isSame;
	}

	public void setNfcReadingsInterval(int seconds) {
		this.nfcReadingsTime = seconds;
	}

	/**
	 * With the inputs-automation preference on, NFC is never required.
	 */
	public void setNfcRequired(boolean required) {
		boolean nfcAutomationOn = PrefsHelper.getDefaultBoolean("PREF_KEY_INPUTS_AUTOMATION", Boolean.FALSE);

		if (nfcAutomationOn)
			required = false;

		NfcService.isNfcReady(context, required);
	}

	public void setNfcSequence (String widget){
        this.nfcNextTarget=widget;
    }

	public void setNfcSoundPathAssets(SpannableStringBuilder pathToSound) {
		this.nfcSoundPathAssets = pathToSound != null ? pathToSound.toString() : null;
	}

	/**
	 * Same as setNfcSequence, but also lets this widget take the first scan on the screen.
	 */
	public void setNfcStartSequence (String widget){
        this.nfcNextTarget=widget;
        isNfcStart = true;
        isNfcStartScreen = true;

    }

	/**
     * Ignore service results while the widget already has content.
	 *
	 * @param noService Disable service on widget update
     */
    public void setNoServiceOnUpdate(boolean noService)
    {
        this.isNoServiceOnUpdate = noService;
    }

    public void setNumberOfDecimalDigits(int decimalDigits)
    {
        this.numberOfDecimalDigits = decimalDigits;
    }


    /**
     * The padding array is ordered left, top, right, bottom; unset entries become 0 in
     * setupEditTextPadding.
     */
    public void setPaddingBottom(int paddingBottom)
    {
        if(editTextPadding==null)
            editTextPadding = new Integer[4];

        editTextPadding[3] = paddingBottom;

    }

    public void setPaddingLeft(int paddingLeft)
    {
        if(editTextPadding==null)
            editTextPadding = new Integer[4];

        editTextPadding[0] = paddingLeft;

    }

    public void setPaddingRight(int paddingRight)
    {
        if(editTextPadding==null)
            editTextPadding = new Integer[4];

        editTextPadding[2] = paddingRight;

    }

    public void setPaddingTop(int paddingTop)
    {
        if(editTextPadding==null)
            editTextPadding = new Integer[4];

        editTextPadding[1] = paddingTop;

    }



    // change appearance of GnEditText depending on camera availability
	// e.g. if no camera available don't show any buttons
	public void setQrCameraRequired(boolean required) {
		// if doesn't have camera
		if(required) {
			// Without a camera the scan button is hidden.
			if(!AppShortcuts.hasCamera()) {
				// hide button
				button.setVisibility(View.GONE);
			}
		}
	}
	

	public void setServerTableGenerator(Boolean serverTableGenerator) { }

	public void setShowAddress(boolean addresses) { this.showAddress = addresses; }

	public void setTextColor(int color) { editText.setTextColor(color); }

	public void setTextColorHint(int color) { editText.setHintTextColor(color); }

	public void setTextSize(float size) { editText.setTextSize(size); }

	public void setTextStyle(int style) {
		this.textStyle = style;
		editText.setTypeface(null, style);
	}
	public void setTrimDecimalPlaces(boolean trim){
        this.trimDecimalPlaces = trim;
    }

    /**
     * Keeps the style set by setTextStyle when a typeface is applied.
     */
    public void setTypeFace(Typeface tf) {
        if (textStyle == -10) {
            editText.setTypeface(tf);
        } else
            editText.setTypeface(tf, textStyle);
    }

	/**
	 * Showing a hidden widget sets this layout back to VISIBLE and restores its children's
	 * visibility saved when it was hidden. Hiding saves that visibility and sets the layout and
	 * both children to GONE.
	 */
	public void setVisible(boolean visible){
		// Hiding records the children's visibility and sets this layout and both children to GONE;
		// showing restores that record only when the layout was not visible.
		this.isVisible = visible;
		if(visible) {
			if (getVisibility() != VISIBLE) { // when widget is hidden but becomes visible - widget with contents
				setVisibility(VISIBLE);
				setLastVisibilitySettings();
			}
		}
		else {
			// Records state only from a visible widget, so hiding twice does not overwrite the
			// saved state with GONE.
			if (getVisibility() == VISIBLE)
				savelastVisibilitySettings();
			setVisibility(GONE);  //sets visibility of parent layout GnEditText
			editText.setVisibility(GONE);
			button.setVisibility(GONE);
		}
	}

    /**
     * Only true is stored, so masking stays on once set; setupWidget applies it.
     */
    public void setisMasked(boolean masked){
		if(masked)
        	this.isMasked = masked;
    }

	public void setnfcActionLostFocus(boolean l) {
		this.nfcActionLostFocus = l;
	}

	// QR Torch Enable
	public void setqrAutoEnableTorch(boolean autoEnableTorch) {
		this.isQrTorchEnabled = autoEnableTorch;
	}

    /**
     * Null leaves the current pattern.
     */
    public void sets_DecimalFormat( SpannableStringBuilder decimalFormat) {
        if( decimalFormat != null)
            this.decimalFormat = decimalFormat.toString();
    }

    /**
     * Only "CENTER_HORIZONTAL" and "top|left" are recognised; other values leave the gravity
     * unchanged.
     */
    public void sets_Gravity(SpannableStringBuilder newG) {
        String g = newG.toString();

        if(g.equals("CENTER_HORIZONTAL"))
            editText.setGravity(Gravity.CENTER_HORIZONTAL);
		else if(g.equals("top|left"))
			editText.setGravity(Gravity.TOP|Gravity.LEFT);
    }

	/**
	 * The hint is parsed as HTML again and stored as plain text.
	 */
	public void sets_Hint(SpannableStringBuilder hint) {
		this.hint = Html.fromHtml(hint.toString()).toString();
		editText.setHint(this.hint);
	}

	public void sets_NfcAlertType(SpannableStringBuilder newNfcAlert) {
		nfcAlertType = newNfcAlert.toString();
	}

    public void sets_NfcContentType(SpannableStringBuilder newNfcType) {
        this.nfcContentType = newNfcType != null ? newNfcType.toString() : "";
    }

    /**
     * Writes text with newlines turned into HTML breaks; null clears the field.
     */
    public void sets_Text(SpannableStringBuilder text) {
        // "a\nb" becomes "a<br/>b", which Html.fromHtml renders as two lines.
        Spanned res = text != null ? Html.fromHtml(text.toString().replace("\n", "<br/>")) : new SpannableString("");
		editText.setText(res);
	}

	/**
	 * Maps the source name to its code and configures the source; an unknown name shows an error
	 * dialog and leaves sourceType unchanged.
	 */
	public void sets_sourceType(SpannableStringBuilder newSource) {
		String source = newSource.toString();

		if (layoutConfigurationMap.containsKey(source)) {
			sourceType = (Integer) layoutConfigurationMap.get(source);
			configureSource();
			return;
		}

		// Shows an error dialog naming this class.
		DialogHelper.INSTANCE.showDialogWithTitle(DialogHelper.DialogType.ERROR, "@string/$msgBoxGnEditTextErrorInvalidValueAtt",
				"Class : " + getClass().getName() + "\n" + ResourceManager.getInstance().getString("@string/$msgBoxGnEditTextErrorInvalidValueAtt"));
	}

	public void sets_customLayoutXml(SpannableStringBuilder layoutName) { }

	/**
	 * Final set-up once the widget is on screen: registers life-cycle listening, validation, the
	 * focus helper, padding and masking, then starts NFC, auto-fill and scan services.
	 */
	@Override
	public void setupWidget() {
		if (context instanceof LayoutActivity)
			((LayoutActivity) context).addLifecycleListener(this);

		// Validation rules are parsed from the tag's string form.
		setValidationDefinitions((ArrayList) ValidationRunner.parseDefinitions(getTag().toString()));

		if (PrefsHelper.getDefaultBoolean("PREF_KEY_GPS_MOCK", Boolean.FALSE)) {
			if (gpsServiceLauncher != null) {
				gpsServiceLauncher.stop();
				gpsServiceLauncher.setMockLocation(true);
			}
		}

		// hidden EditText which takes the focus on clearFocus()
		if (actionSetOnFocusLost && editTextForLooseFocus == null) {
			// Helper field added at 1x1 so it can take focus away from the inner field.
			editTextForLooseFocus = new EditText(this.context);
			addView(editTextForLooseFocus, 1, 1);
		}

		// Adds the configured extra padding once.
		setupEditTextPadding();
		isDisplayedOnScreen = true;

		if (isMasked)
			editText.setTransformationMethod(new PasswordTransformationMethod());

		// For NFC widgets the button is hidden and the reader is registered with the activity
		// under classID.
		if (nfcService != null) {
			nfcService.setSequence(nfcIntSequence);
			button.setVisibility(View.GONE);
			// Each new showing starts a fresh sequence when this widget is the start target.
			isNfcStartScreen = isNfcStart;
			((LayoutActivity) this.context).addWidget(classID, nfcService);

			// Starts the reader when it is not running and restarts it on resume.
			if (!nfcService.isRunning()) {
				nfcService.start2();
				nfcService.addResumeListener(new ServiceResumeListener() {
					@Override
					public void onServiceOnResume() {
						if (!nfcService.isRunning())
							nfcService.start2();
					}
				});
			}

			if (nfcSoundPathAssets != null)
				nfcService.setSoundFile(AppStorage.INSTANCE.getAssetsDirectory().getFile(nfcSoundPathAssets).getAbsolutePath());

			// Read interval, same-content rule and additional-info flag are passed from the stored
			// settings.
			nfcService.setReadIntervalSeconds(nfcReadingsTime);
			nfcService.setReading(isReadingIntervalForSameNfcContent);
			nfcService.setReprocess(isNfcReadingAdditionalInfo);

			// Only "sound", "vibrate" and "none" change the feedback mode.
			if (nfcAlertType != null) {
				if (nfcAlertType.equals("sound"))
					nfcService.setFeedbackMode(HapticMode.SOUND);
				if (nfcAlertType.equals("vibrate"))
					nfcService.setFeedbackMode(HapticMode.VIBRATE);
				if (nfcAlertType.equals("none"))
					nfcService.setFeedbackMode(HapticMode.NONE);
			}
		}

		// false keeps an empty timestamp empty when autoload is off.
		reloadAutoFilledServices(false);

		// Starts Wi-Fi scanning and shows a toast when the service is not active; the activity
		// must not be destroyed.
		if (wifiLocationService != null) {
			wifiLocationService.start();
			if (!wifiLocationService.isServiceActive()) {
				try {
					if (context != null && context instanceof Activity && !((Activity) context).isDestroyed())
						ToastHelper.show(context, "()", ResourceManager.getInstance().getString("@string/$gnEditTextWifiNotActive"), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (btLocationService != null) {
			btLocationService.start();
			if (!btLocationService.isServiceActive()) {
				try {
					if (context != null && context instanceof Activity && !((Activity) context).isDestroyed())
						ToastHelper.show(context, "()", ResourceManager.getInstance().getString("@string/$gnEditTextBluetoothNotActive"), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (bleLocationService != null) {
			bleLocationService.start();
			if (!bleLocationService.isServiceActive()) {
				try {
					if (context != null && context instanceof Activity && !((Activity) context).isDestroyed())
						ToastHelper.show(context, "()", ResourceManager.getInstance().getString("@string/$gnEditTextBluetoothLENotActive"), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (gsmLocationService != null) {
			gsmLocationService.start();
			if (!gsmLocationService.isServiceActive()) {
				try {
					if (context != null && context instanceof Activity && !((Activity) context).isDestroyed())
						ToastHelper.show(context, "()", ResourceManager.getInstance().getString("@string/$gnEditTextGsmNotActive"), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts the tracker with the current address setting when it is not ready.
	 */
	public void startLocationService() {
		if (gpsServiceLauncher != null && !gpsServiceLauncher.isReady()) {
			gpsServiceLauncher.setReverseGeocode(showAddress);
			gpsServiceLauncher.start();
			((LayoutActivity) context).addGpsListener(gpsServiceLauncher);
		}
	}

	/**
	 * Stops GPS; with mock GPS the tracker is also switched to mock data.
	 */
	public void stopLocationService() {
		if (PrefsHelper.getDefaultBoolean("PREF_KEY_GPS_MOCK", Boolean.FALSE)) {
			if (gpsServiceLauncher != null) {
				gpsServiceLauncher.stop2();
				gpsServiceLauncher.setMockLocation(true);
			}
		}
		// Only a ready tracker is stopped and removed from the activity's listeners.
		if (gpsServiceLauncher != null && gpsServiceLauncher.isReady()) {
			gpsServiceLauncher.stop2();
			((LayoutActivity) context).removeGpsListener(gpsServiceLauncher);
		}
	}

	/**
	 * Offers several geocoded addresses: "A|||B|||C" splits into three entries shown in a hidden
	 * spinner that the button opens.
	 */
	private void showMultipleAddressResult(String addresses) {
		splitAddresses = addresses.split("\\|\\|\\|");

		// The same result again: only an empty field gets the first entry back.
		if (multipleAddressSpinner != null && addresses.equals(multipleAddressSpinner.getTag())) {
			if (editText.getText().length() == 0) {
				button.setVisibility(View.VISIBLE);
				multipleAddressSpinner.setSelection(0, false);
				editText.setText(splitAddresses[0]);
			}
		} else {
			// The button is relabelled and resized to 50 dp only when it was not already visible.
			if (button.getVisibility() != View.VISIBLE) {
				button.setText(ResourceManager.getInstance().getString("@string/$gnEditTextChooseLocation"));
				button.setVisibility(View.VISIBLE);
				buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				button.setHeight(buttonHeight);
			}

			// invisible spinner that opens the address choice when the button is clicked
			multipleAddressSpinner = new Spinner(context);
			multipleAddressSpinner.setTag(addresses);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
			addView(multipleAddressSpinner, params);
			multipleAddressSpinner.setVisibility(View.INVISIBLE);

			ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.lst_item_choose_location, android.R.id.text1, splitAddresses);
			multipleAddressSpinner.setAdapter(adapter);
			multipleAddressSpinner.setOnItemSelectedListener(new OnGeoSpinnerChange());

			// The button opens the spinner's dropdown.
			if (button != null)
				button.setOnClickListener(view -> multipleAddressSpinner.performClick());
		}
	}

	/**
	 * Adding data is not supported and always reports false.
	 */
	@Override
	public boolean addData(GnValue value) {
		return false;
	}

	@Override
	@NotNull
	public View getValidatedView() {
		return this;
	}

	/**
	 * No storage configuration.
	 */
	@Override
	public Map storageConfiguration() {
		return null;
	}

	/**
	 * Starts a QR scan when the bundled or custom button is clicked, the scanner exists and camera
	 * permission is granted.
	 */
	class DefaultOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Requests the camera permission with request code 1022.
			if (((v.getId() == R.id.enEditTextButton) || (allIds != null && (v.getId() == LayoutUtils.getResourceId("@+id/enEditTextButton", allIds)))) && qrServiceLauncher != null && PermissionHelper.requestPermissions(1022, new String[]{"android.permission.CAMERA"}))
			{
				((LayoutActivity) context).setNfcService(qrServiceLauncher);

				if (isQrTorchEnabled)
					qrServiceLauncher.setAutoTorch(true);

				qrServiceLauncher.start2();
			}
		}
	}
    /**
     * Runs the focus-lost actions unless the activity suppresses focus handling; gaining focus
     * shows the cursor and clears a pending focus-trigger block.
     */
    class DefaultOnFocusListener implements OnFocusChangeListener {
        @SuppressLint("NewApi")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // A context that is not a LayoutActivity never suppresses focus handling.
            if( !( context instanceof LayoutActivity ) || !((LayoutActivity) context).suppressFocusHandling)
            {

                if (hasFocus) {
					if(isDisableFocusTrigger){
                        setDisableFocusTrigger(false);
                    }

                    editText.setCursorVisible(true);

                } else {
                    // With the clean flag, a leftover "." placeholder is removed.
                    if (nfcActionLostFocus && isCleanAction) {

                        if(editText.getText().toString().equals("."))
                            editText.setText("");

					} else if (nfcActionLostFocus && !isCleanAction) {

                        // An empty field becomes ".", so gn:act_setOnNfc always receives non-empty
                        // text.
                        if (editText.getText().length() == 0)
                            editText.setText(".");

						ActionSet gns1 = new ActionSet("gn:act_setOnNfc", editText.getText().toString());
						globalEvent.executeAction(gns1, GnEditText.this);
                        if (isCleanAction)
                            isCleanAction = false;

                    } else if (actionSetOnFocusLost && !isCleanAction) {
                        // A pending block skips this one focus loss and is cleared.
                        if(isDisableFocusTrigger){
                            //don't trigger action on focus lost and return
                            setDisableFocusTrigger(false);
                            return;
                        }

						// The cursor is shown on focus gain and hidden here, so the focus-lost
						// action runs once per gain.
						if (editText.isCursorVisible())
                        {
                            editText.setCursorVisible(false);
                            ActionSet gns1 = new ActionSet("gn:act_setOnFocusLost", TagUtils.getTagValue("gn:act_setOnFocusLost", getTag()));

							if (gns1.getValue() != null) {
								globalEvent.executeAction(gns1, GnEditText.this);
							}

							if (isCleanAction)
								isCleanAction = false;
						}
                    }
                }
            }
        }
	}

	/**
	 * Decides whether an NFC scan belongs to this widget, writes its value and runs
	 * gn:act_setOnNfc.
	 */
	class NfcScanListener implements ServiceResultListener {
		@Override
		public void onServiceResult( ServiceResult result )
		{

			NfcServiceData nfcData = ( NfcServiceData )result.getData();

			String tag = TagUtils.getTagValue( "android:id", getTag() );

			// Scans are ignored while the widget has content with noServiceOnUpdate set, or when
			// it is not on screen.
			if ( !isNoServiceOnUpdate() && isDisplayedOnScreen )
			{
				// When another NFC widget is focused, only that widget takes the scan.
				if(chkIfAnyNfcWidgetHasFocus() && !editText.isFocused()){
					return;
				}


				// The scan is taken when no next target is set, when this is the screen's first
				// target with nothing pending, when the pending target resolves to this widget's
				// id, or when this field is focused.
				if (nfcNextTarget == null ||
						(isNfcStartScreen && ((LayoutActivity) context).pendingSettings == null)
						|| (((LayoutActivity) context).pendingSettings != null && LayoutUtils.getResourceId( ( ( LayoutActivity ) context ).pendingSettings, ( ( LayoutActivity ) context ).getScreenIds() ) == getId() )
						|| editText.isFocused() )
				{
					nfcScanDone = true;
					if(isNfcStartScreen) {
						isNfcStartScreen = false;
					}

					// Embedded mode writes the embedded value, or clears the field when it is
					// missing.
					if( nfcContentType != null && nfcContentType.equals(NFC_CONTENT_EMBEDDED))
					{
						if( nfcData.getEmbeddedValue() != null )
						{
							editText.setText(nfcData.getEmbeddedValue());

							tag.contains( "serial_number" );
						}
						else
							editText.setText( "" );
					}
					else
						editText.setText( nfcData.getValueText() );

					if( globalEvent != null && TagUtils.hasTag( "gn:act_setOnNfc", getTag() ) )
					{
						// The action gets the scan's value text even in embedded mode, and
						// navigation is reset before it runs.
						ActionSet action = new ActionSet( "gn:act_setOnNfc", nfcData.getValueText() );
						( ( LayoutActivity ) context ).resetNavigation();
						globalEvent.executeAction( action, GnEditText.this );

					}

					Logger.log(Logger.LogCategory.GNVALUE, TAG, "NFC READ : " + nfcData.getValueText() + "WIDGET: " + getTag());
				}



				// During back navigation focus is cleared from the NFC widget and the next target
				// is queued.
				if (((LayoutActivity) context).navigatingBack) {
					clearFocusOnNfcWidget(); //clear it's focus
					setNextNfcTargetWidget(); // and set pending settings to the next nfc target
				}

			}
		}
	}

    /**
     * Writes each Wi-Fi fingerprint as one "ssid;bssid;level" line and runs gn:act_setOnWiFi with
     * the same text.
     */
    class WiFiLocationListener implements ServiceResultListener
    {
        @Override
        public void onServiceResult(ServiceResult result)
        {
            if (isDisplayedOnScreen)
            {
                WifiFingerprintSet wifiFingerprintSet	= (WifiFingerprintSet) result.getData();

                if (wifiFingerprintSet != null)
                {
                    String text = "";

                    for( WifiFingerprint fingerprint : wifiFingerprintSet )
                    {
						// Two networks give two lines, each ending in a newline.
						text += fingerprint.ssid + ";" + fingerprint.bssid + ";" + fingerprint.level + "\n";
                    }

                    editText.setText( text );
                    // event onWiFi
                    if( globalEvent != null && TagUtils.hasTag( "gn:act_setOnWiFi", getTag() ) )
                    {
						ActionSet action = new ActionSet( "gn:act_setOnWiFi", text );
						globalEvent.executeAction( action, GnEditText.this );
                    }

                }
            }
        }
    }
      /**
       * Writes each BLE fingerprint as a "name;address;level;txPower" line and runs
       * gn:act_setOnBLE with the same text.
       */
      class BLELocationListener implements ServiceResultListener
      {
          @Override
          public void onServiceResult(ServiceResult result)
          {
              if (isDisplayedOnScreen)
              {
                  BleFingerprintSet bleFingerprintSet = (BleFingerprintSet) result.getData();

                  if (bleFingerprintSet != null)
                  {
                      String text = "";

                      for (BleFingerprint fingerprint : bleFingerprintSet)
                      {
                          // txPower is the extra field compared with the Bluetooth listener.
                          text += fingerprint.name + ";" + fingerprint.address +
                                  ";" + fingerprint.level + ";" + fingerprint.txPower + "\n";
                      }

                      editText.setText(text);
                      //trigger OnBLE event
                      if (globalEvent != null && TagUtils.hasTag("gn:act_setOnBLE", getTag()))
                      {
                          ActionSet action = new ActionSet("gn:act_setOnBLE", text);
                          globalEvent.executeAction(action, GnEditText.this);
                      }
                  }
              }
          }
      }

    /**
     * Writes each Bluetooth fingerprint as a "name;address;level" line and runs gn:act_setOnBT
     * with the same text.
     */
    class BTLocationListener implements ServiceResultListener
    {
        @Override
        public void onServiceResult(ServiceResult result)
        {
            if (isDisplayedOnScreen)
            {
                BtFingerprintSet btFingerprintSet = (BtFingerprintSet) result.getData();

                if (btFingerprintSet != null)
                {
                    String text = "";

                    for (BtFingerprint fingerprint : btFingerprintSet)
                    {
                        text += fingerprint.name + ";" + fingerprint.address + ";" + fingerprint.level + "\n";
                    }

                    editText.setText(text);

					if (globalEvent != null && TagUtils.hasTag("gn:act_setOnBT", getTag())) {
						ActionSet action = new ActionSet("gn:act_setOnBT", text);
						globalEvent.executeAction(action, GnEditText.this);
					}
                }
            }
        }
    }

    /**
     * Writes each GSM cell as a "cid;lac;level" line and runs gn:act_setOnGSM with the same text.
     */
    class GSMLocationListener implements ServiceResultListener
    {
        @Override
        public void onServiceResult(ServiceResult result)
        {
            if (isDisplayedOnScreen)
            {
				GsmFingerprintSet gsmFingerprintSet = (GsmFingerprintSet) result.getData();
				if (gsmFingerprintSet != null) {
                    String text = "";

					for (GsmFingerprint fingerprint : gsmFingerprintSet) {
					    // One line per cell, ending in a newline.
					    text += fingerprint.cid + ";" + fingerprint.lac + ";" + fingerprint.level + "\n";
                    }

					editText.setText(text);

					if (globalEvent != null && TagUtils.hasTag("gn:act_setOnGSM", getTag())) {
						ActionSet action = new ActionSet("gn:act_setOnGSM", text);
						globalEvent.executeAction(action, GnEditText.this);
					}
                }
            }
        }
    }

	/**
	 * Writes the chosen address into the field and resets this widget to wrap height and full
	 * width.
	 */
	private class OnGeoSpinnerChange implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			editText.setText((String) multipleAddressSpinner.getSelectedItem());
			// Handles linear, relative and other parents with the matching parameter type.
			if(getLayoutParams() instanceof LinearLayout.LayoutParams){
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
				params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				params.width = LinearLayout.LayoutParams.MATCH_PARENT;
				setLayoutParams(params);
			}else if(getLayoutParams() instanceof RelativeLayout.LayoutParams){
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
				params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				params.width =RelativeLayout.LayoutParams.MATCH_PARENT;
				setLayoutParams(params);
			}else{
				ViewGroup.LayoutParams params = getLayoutParams();
				params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				params.width =RelativeLayout.LayoutParams.MATCH_PARENT;
				setLayoutParams(params);
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Adds the padding set by the gn:padding attributes to the field's current padding, once.
	 */
	private void setupEditTextPadding()
	{
		if(editTextPadding!=null && !isPaddingSet)
		{
			// Unset entries become 0, so only set sides change.
			for(int i = 0; i < editTextPadding.length; i++)
			{
				if(editTextPadding[i]==null)
					editTextPadding[i] = 0;
			}
			// Adds to the current values: a left padding of 10 on a field with 8 gives 18.
			editText.setPadding(editText.getPaddingLeft()+editTextPadding[0],editText.getPaddingTop()+editTextPadding[1], editText.getPaddingRight()+editTextPadding[2],editText.getPaddingBottom()+editTextPadding[3]);
			isPaddingSet = true;
		}
	}

    /**
     * True when any NFC-source GnEditText under the activity's roots, this one included, has a
     * focused field.
     */
    public boolean chkIfAnyNfcWidgetHasFocus(){
		for (View child :(ArrayList<View>) LayoutUtils.getChildrenOfAncestor(((LayoutActivity) context).getRootIds(), this)) {
			if (child instanceof GnEditText) {
				if (TagUtils.getTagValue("gn:s_sourceType", child.getTag()).equals("nfc")) {
					GnEditText nfcWidget = (GnEditText) child;
					if (nfcWidget.getEditText().isFocused()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Debounces the typing-end action: sleep delays a message, and a new edit replaces the pending
	 * one; created on the thread that runs checkTypingTimeAction.
	 */
	class RefreshHandler extends Handler
	{
		int layoutAtStartOfSleep = -1;

		@Override
		public void handleMessage( Message msg )
		{
			// skip the action if the layout changed while waiting
			if( getCurrentLayout() != layoutAtStartOfSleep )
				return;

			// Runs gn:act_setOnTypingEnd with the configured action, then allows the next burst to
			// fire the start action.
			ActionSet action = new ActionSet();
			action.setName("gn:act_setOnTypingEnd");
			action.setParameter(onTypingEndAction);
			globalEvent.executeAction(action, GnEditText.this );

			typingStartActionExecuted = false;
		}

		/**
		 * Stores the current layout id, then replaces any pending message so only the last edit's
		 * delay counts.
		 */
		public void sleep( long delay )
		{
			layoutAtStartOfSleep =  getCurrentLayout();

			// Message code 0 is the only one this handler uses.
			removeMessages( 0 );
			sendMessageDelayed( obtainMessage( 0 ), delay );
		}
	}

	/**
	 * Id of the pager's current view, or -1 when it cannot be read; two -1 values still count as
	 * the same layout.
	 */
	private int getCurrentLayout() {
		try {
			return (((LayoutActivity)context).pager.getCurrentView().getId());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
}
