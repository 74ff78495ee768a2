package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import logging.Logger;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.SignUpActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.entities.TrialUser;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.receivers.BroadcastedIntentEventListener;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.storage.StorageHandler;
import com.obrolio.validation.impl.RequiredValidator;
import com.obrolio.validation.impl.TextValidator;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.GnAppManagerAdapter;
import com.obrolio.widgets.internal.ProgressDialog;

import app.actions.DeviceSerial;
import app.actions.EulaConfirmer;
import app.actions.EulaDialogHelper;
import app.actions.NfcAction;
import app.actions.NfcVariableReader;
import app.actions.ReplicationDetailsStore;
import app.actions.SsoClient;

import async.HostCheckTask;
import async.SsoLoginTask;
import async.SsoResetPasswordTask;
import async.UserLoginAndroidTask;
import async.UserLoginTask;

import app.action.ActionHandler;
import app.backup.BackupManager;
import app.backup.UserApplications;
import app.backup.UserSession;
import app.backup.UserStore;
import app.diagnostics.AclChecker;
import app.diagnostics.CommandsExecutor;
import app.diagnostics.ConnectivityUtil;
import app.diagnostics.DateFormatter;
import app.diagnostics.DialogHelper;
import app.diagnostics.DocumentFields;
import app.diagnostics.LayoutUtils;
import app.diagnostics.NetworkUtils;
import app.diagnostics.PermissionHelper;
import app.diagnostics.PrefsHelper;
import app.diagnostics.TagUtils;
import app.replication2.ReplicationSetup;
import app.replication.ReplicatorRegistry;
import app.resources.ResourceManager;
import app.security.KeyUtil;
import app.security.StringCipher;
import app.service.ServiceResult;
import app.service.ServiceResultListener;

import callbacks.GinstrWidget;
import callbacks.HostCheckListener;
import callbacks.UserListener;

import api.ApiPaths;
import util.AppStartupChecker;

import nfc.NfcServiceData;
import nfc.HapticMode;
import app.model.ActionSet;
import files.AppDirectory;
import files.AppStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as its own listener for host checks, login task results, broadcast intents and replication
 * details, so every async step started here calls back into this instance and reads and writes the
 * same fields.
 */
public class GnLogin<T> extends LinearLayout implements GnWidgetLifeCycle, GinstrWidget, HostCheckListener, UserListener,
    BroadcastedIntentEventListener, ReplicationDetailsStore.ReplicationDetailsListener
{
    /** common tag for logging **/
    private static String TAG = GnLogin.class.getName();

    /**
     * Full user-endpoint URL, rebuilt by every createView from the user path plus query parameters
     * for launcher version, device serial and Android API level. Because it is static, the most
     * recently created login widget sets the address that iwLogin and the background follow-up
     * login both use.
     */
    public static String ACTIVE_SERVER;
    /**
     * Boolean extra, set to true on the sign-up intent, that marks the sign-up screen as opened
     * from this widget.
     */
    public static final String INTENT_EXTRA_FROM_LOGIN     = "comingFromLoginScreen";
    /**
     * Name of the attribute looked up in this widget's tag; its value is the layout that the
     * gn:act_toLayoutClick action opens after a successful login.
     */
    public static String ACTION_TO_LAYOUT_LOGIN = "gn:act_toLayoutLogin";
    public static final String AG_API_SERVER_PING = "api/ping";

    /**
     * Relative path of the user endpoint; createView turns it into ACTIVE_SERVER through
     * ApiPaths.builder.
     */
    public static final String AG_API_SERVER_USER = "api/ag/user";

    public static final int AG_SERVER_API_PORT = 443;
    /**
     * Id under which setupNfcLoginService registers the NFC reader with the activity through
     * addWidget.
     */
    public static final int NFCLOGIN = -1;
	
    /**
     * Id of the username field, taken from whichever layout supplied it.
     */
    private int internalWidgetId;
    
    //
    // Controls
    //
    GnEditText etUserName;
    /**
     * These controls are bound either by findViewById on the bundled layout or by
     * checkCustomLayout matching tag ids. In both cases createView dereferences them directly
     * afterwards, so each one must be bound before the listener setup runs.
     */
    GnEditText etPassword;
    Button bLogin;
    TextView tvCreateUser;
    CheckBox chkShowPwd;
    private NfcVariableReader nfcService;

    /**
     * Action handler supplied by setGlobalEventHandlerReference. It is passed to the validators
     * and runs the navigation actions, so it stays null until the host sets it.
     */
    ActionHandler globalEvent;
    /**
     * Orientation value handed to every login task; the constructor that takes an attribute set
     * leaves it at 0.
     */
    int orientation;
    /**
     * Set to the username field id in onSetTagComplete.
     */
    int classID;

    private Context context;
    /**
     * True from the first-run branch of afterIwLoginSuccess until a first-run completion or
     * failure broadcast, and reset by offlineStart. newBroadcastIntentArrived uses it to choose
     * between the full first-run handlers and the handler that only tracks reindex progress.
     */
    private boolean isFirstLaunch = false;
    /**
     * NFC tag id of the current attempt. A non-null value selects NFC login and skips form
     * validation; a button click resets it to null so that typed credentials take over.
     */
    String nfcReading = null;
    /**
     * Credentials of the current attempt. They are captured at click time (username lower-cased
     * and trimmed) or read from preferences during auto-login, and every later callback reuses
     * them to build LoginData.
     */
    String username = "";
    String password = "";
    /**
     * Static, so isLoginStatus reports the last attempt. loginProcessStart clears it; a successful
     * AG user result or an accepted offline check sets it true. afterIwLoginSuccess does nothing
     * while it is false.
     */
    private static boolean loginStatus;
    /**
     * Keeps follow-up checks from overlapping: callers clear it just before calling
     * checkfollowUpUserData, and onUserReceived sets it back to true.
     */
    private boolean isFollowUpCheckComplete = true;
    /**
     * Volatile because the broadcast handler writes it while
     * waitForReindexingThenNavigateToLoggedInScreen polls it from a worker thread.
     */
    private volatile boolean isReindexingInProgress = false;
    /**
     * Allows at most one online role re-check per login; loginProcessStart resets it for each
     * attempt.
     */
    boolean onlineRoleChecked = false;
    /**
     * Progress dialog shared by showDialog, hideDialog and the first-run progress updates; each
     * showDialog call replaces the reference.
     */
    ProgressDialog pDialog;
    /**
     * Built with Handler's no-argument constructor, so it is bound to the looper of the thread
     * that constructs the widget; it delays showing the reindex dialog.
     */
    GnLogin<T>.RefreshReindexingDialog refreshReindexingDialog = new RefreshReindexingDialog();
    /**
     * Last totalDocuments value received during reindexing, used to fill the bar when a progress
     * broadcast reports -1.
     */
    int dbReindexingMax = 0;
    ProgressDialog dbHouseKeepingDialog = null;
    ProgressDialog dbResetDialog = null;
    ProgressDialog dbReindexingDialog = null;
    ProgressDialog restoreProgressDialog = null;
    /**
     * Overlay and spinner animation created by displayProgressScreen and removed by
     * stopProgressScreen.
     */
    LinearLayout llProgressHolder = null;
    AnimationDrawable animation = null;
    /** Currently logged in user. */
    public static AgUserAndroid loggedInUser;

    /**
     * Constructor used by XML inflation; orientation keeps its default of 0.
     */
    public GnLogin(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        createView();
    }

    /**
     * Constructor for creating the widget in code with an explicit orientation, which is then
     * passed to every login task.
     */
    public GnLogin(Context context, int orientation)
    {
        super(context);
        this.context  = context;
        this.orientation = orientation;
        createView();
    }

    /**
     * Builds and wires the UI in a fixed order. It clears the static logged-in user, registers
     * listeners and refreshes ACTIVE_SERVER, inflates a layout, starts NFC reading, and only then
     * attaches input filters, the auto-login prefill and the click handlers, which need every
     * control field bound.
     */
    private void createView()
    {
        // A new widget starts with no logged-in user, so a user object from an earlier session is
        // not visible on this screen.
        loggedInUser = null;
        // These registrations are undone in removeWidget.
        ReplicationDetailsStore.addListener(this);
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);
        // Example: with launcher version v, serial s and API level 30, the user path gets the
        // query ?launcherVersion=v&deviceSerialNumber=s&androidApiVersion=30.
        ACTIVE_SERVER = ApiPaths.builder(AG_API_SERVER_USER + "?launcherVersion=" + ConnectivityUtil.getLauncherVersion() + "&deviceSerialNumber=" + DeviceSerial.getSerial() + "&androidApiVersion=" + Build.VERSION.SDK_INT).build();

        // A non-null result means checkCustomLayout has already bound the control fields to the
        // custom views, so only the root still needs to be added.
        View inflated = checkCustomLayout();
        if (inflated == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_en_login, this, true);
            // init controls
            etUserName = (GnEditText) findViewById(R.id.etUserName);
            etPassword = (GnEditText) findViewById(R.id.etPassword);
            bLogin = (Button) this.findViewById(R.id.bLogin);
            chkShowPwd = (CheckBox) findViewById(R.id.chkShowPw);
            tvCreateUser = (TextView) findViewById(R.id.tvCreateUser);
            // Android's inflater does not tag the fields: build their inner EditText here
            if (etUserName.getEditText() == null) etUserName.onSetTagComplete(etUserName.getTag());
            if (etPassword.getEditText() == null) etPassword.onSetTagComplete(etPassword.getTag());
            internalWidgetId = etUserName.getId();
        } else {
            addView(inflated);
        }

        // The reader starts during construction, so a tag scan can call loginProcessStart as soon
        // as the widget exists.
        setupNfcLoginService();

        etUserName.getEditText().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s)
            {
                String strFilter = s.toString().replaceAll(" ", "");
                if(!s.toString().equals(strFilter)) {
                    etUserName.getEditText().setText(strFilter);
                    etUserName.getEditText().setSelection(strFilter.length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {

            }
        });

        // Applies the same space stripping to the password, so a space typed into this field never
        // reaches the login data.
        etPassword.getEditText().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s)
            {
                String strFilter = s.toString().replaceAll(" ", "");
                if(!s.toString().equals(strFilter)) {
                    etPassword.getEditText().setText(strFilter);
                    etPassword.getEditText().setSelection(strFilter.length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {

            }
        });

        // When auto-login is on, both fields are filled from preferences so that the stored
        // credentials are on screen before startAutoLogin reads them again.
        if (PrefsHelper.getDefaultBoolean("PREF_KEY_AUTO_LOGIN", false)){
            etUserName.getEditText().setText(PrefsHelper.getDefaultString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", ""));
            // A password an earlier version stored in plain text is read as it is.
            String storedPassword = PrefsHelper.getDefaultString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", "");
            etPassword.getEditText().setText(Objects.toString(StringCipher.INSTANCE.decrypt(storedPassword), storedPassword));
            // A null or blank decrypted tag leaves nfcReading null, so the automatic attempt uses
            // username and password rather than an empty tag id.
            String nfcTemp = StringCipher.INSTANCE.decrypt(PrefsHelper.getDefaultString("PREF_KEY_LOGIN_NFC", null));
            if (nfcTemp == null || nfcTemp.trim().equals("")){
                nfcReading = null;
            } else {
                nfcReading = nfcTemp;
            }
        }

        // event listeners
        if (!isInEditMode()) {
            // Form validation is skipped while an NFC reading is pending. Otherwise the username
            // check runs first, and because of the short-circuit && the password is checked only
            // if the username passes.
            bLogin.setOnClickListener(v -> {
                if (nfcReading == null &&
                        !(checkUsernameValidation(etUserName.getEditText(), globalEvent) &&
                                checkPasswordValidation(etPassword.getEditText(), globalEvent)))
                {
                    bLogin.setEnabled(true);
                    return;
                }
                // Disabled to block repeated taps while the login runs; the failure paths here and
                // in the callbacks turn it back on.
                bLogin.setEnabled(false);
                // If the app cannot be brought up first, the button is unlocked and the attempt
                // stops.
                if (!AppStartupChecker.ensureAppStarted(getLayoutActivity())) {
                    bLogin.setEnabled(true);
                    return;
                }
                // The typed values become the attempt's credentials. Clearing nfcReading makes
                // this a credential login even when an earlier scan set a tag.
                username = etUserName.getText().toLowerCase().trim();
                password = etPassword.getText().trim();
                nfcReading = null;
                // Manual logins switch kiosk mode off and NfcScanListener switches it on;
                // loginProcessStart reads this flag when wifi is required but missing.
                ObrolioLauncherApplication.setKioskEnabled(false);
                loginProcessStart();
            });
        }

        if (ResourceManager.getInstance().isRightToLeft()) {
            etPassword.setGravity(Gravity.RIGHT);
        }

        // show login password as plain text
        if (chkShowPwd.isChecked()){
            etPassword.getEditText().setTransformationMethod(null);
        } else {
            etPassword.getEditText().setTransformationMethod(new PasswordTransformationMethod());
        }

        chkShowPwd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The cursor position is saved because swapping the transformation method can move the
            // selection; it is restored once the swap is done.
            int start = etPassword.getEditText().getSelectionStart();
            if (isChecked){
                etPassword.getEditText().setTransformationMethod(null);
            } else {
                etPassword.getEditText().setTransformationMethod(new PasswordTransformationMethod());
            }
            etPassword.getEditText().setSelection(start);
        });

        // Opens sign-up as single-top, with the from-login flag and the current app id as extras;
        // any failure is only printed.
        tvCreateUser.setOnClickListener(v -> {
            try {
                Intent startSignUpIntent = new Intent(getLayoutActivity(), SignUpActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startSignUpIntent.putExtra(INTENT_EXTRA_FROM_LOGIN, true);
                startSignUpIntent.putExtra("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
                getLayoutActivity().startActivity(startSignUpIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Gives the activity's special views a reference to this widget when they exist.
        if(getLayoutActivity().specialViews != null) {
            getLayoutActivity().specialViews.setLoginWidget(this);
        }
    }

    /**
     * Returns the root of a custom login layout, or null so that createView inflates the bundled
     * one. The app directory must exist and widget_en_login.xml must be present in it or in the
     * $defaultApp directory. Each view whose tag carries android:id is matched by name against the
     * inflater's id table and assigned to the control field with that name. Example: a tag id
     * "@+id/bLogin" becomes "bLogin", ids maps that to the generated int, and root.findViewById
     * with it yields the button.
     */
    private View checkCustomLayout()
    {
        View root = null;
        AppStorage storage = AppStorage.INSTANCE;
        AppDirectory appDir = storage.getAppDirectory();
        // custom layout check
        if (appDir.exists() && ((appDir.getFile("widget_en_login.xml").exists()) || storage.getAppDirectory(new ObrolioApp("$defaultApp")).getFile("widget_en_login.xml").exists())) {
            ResourceManager rm = ResourceManager.getInstance();
            String xml = rm.readFile("widget_en_login.xml");
            if (xml != null) {
                // load styles to cache for faster access later
                LayoutUtils.preloadStyles(xml);
                // inflate
                LayoutXmlInflater xmlInflater = new LayoutXmlInflater((LayoutActivity) context);
                root = xmlInflater.inflateLayout("widget_en_login.xml", xml);
                if (root != null) {
                    // init control references using IDS
                    Hashtable<String, Integer> ids = xmlInflater.getIds();
                    ArrayList<View> allViews = new ArrayList<View>();

                    // Gathers the views under root, so controls nested at any depth are
                    // considered.
                    allViews = (ArrayList<View>) LayoutUtils.collectSubtree((ViewGroup) root, allViews);
                    for (View view : allViews) {
                        if (view.getTag() == null || !TagUtils.hasAttribute("android:id", view.getTag())) continue;
                        String component = TagUtils.getAttribute("android:id", view.getTag()).replace("@+id/", "");
                        // An id missing from the inflater's table, or not found under root, leaves
                        // the matching field unchanged.
                        if (ids.containsKey(component)) {
                            int idReal = ids.get(component);
                            View resultComponent = root.findViewById(idReal);
                            if (resultComponent != null) {
                                switch (component) {
                                    case "etUserName":
                                        etUserName = (GnEditText)resultComponent;
                                        internalWidgetId = etUserName.getId();
                                        break;
                                    case "etPassword":
                                        etPassword = (GnEditText)resultComponent;
                                        break;
                                    case "bLogin":
                                        bLogin = (Button)resultComponent;
                                        break;
                                    case "tvCreateUser":
                                        tvCreateUser = (TextView)resultComponent;
                                        break;
                                    case "chkShowPw":
                                        chkShowPwd = (CheckBox)resultComponent;
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return root;
    }

    /**
     * Records the username field's id as classID once tagging is complete.
     */
    @Override public void onSetTagComplete(Object tag) { classID = etUserName.getId(); }
    /**
     * Shows the form again if displayProgressScreen hid it, and unregisters the
     * replication-details and broadcast listeners added in createView.
     */
    @Override public void removeWidget() {
        if (getChildAt(0) != null) {
            getChildAt(0).setVisibility(VISIBLE);
        }
        ReplicationDetailsStore.removeListener(this);
        BroadcastsIntentHandler.getInstance().removeBroadcastedIntentEventListener(this);
    }
    /**
     * These lifecycle hooks do nothing here: no storage or layout configuration, no invocable
     * methods, and no action when replication details arrive.
     */
    @Override public Map storageConfiguration() { return null; }
    @Override public boolean invokeObrolioMethod(String componentId, View o, String type, String method, LayoutXmlInflater self) { return false; }
    @Override public void onAllMethodsInvoked(View root) { }
    @Override public Map layoutConfiguration() { return null; }
    @Override public void onReplicationDetailsRetrieved() { }
    /**
     * Stores the action handler that validation and navigation rely on.
     */
    @Override public void setGlobalEventHandlerReference(ActionHandler globalEvent) {this.globalEvent = globalEvent;}

    /**
     * Prepares the widget once it is on screen. It starts command replication, shows the spinner
     * when auto-login is on and briefly shows the reindexing dialog. A worker thread then runs
     * APPSTART commands and, if permissions allow and the app has started, begins auto-login.
     */
    @Override
    public void setupWidget()
    {
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);
        StorageHandler.getInstance().getDataService().startCommandsReplication();
        if (PrefsHelper.getDefaultBoolean("PREF_KEY_AUTO_LOGIN", false)) {
            displayProgressScreen();
        }

        // Skipped when a reindex dialog already exists or the activity is finishing, so no dialog
        // is attached to a closing window.
        if (dbReindexingDialog == null) {
            try {
                if (!((Activity) context).isFinishing()) {
                    dbReindexingDialog = DialogHelper.INSTANCE.showProgressDialog(ResourceManager.getInstance().getString("@string/$msgBoxDatabaseIndexingMessage"), 1, false, 0, 0, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The worker dismisses the reindex dialog straight away and drops any delayed show that
        // RefreshReindexingDialog still has queued.
        new Thread(() -> {
            DialogHelper.INSTANCE.dismissProgressDialog(dbReindexingDialog);
            dbReindexingDialog = null;
            refreshReindexingDialog.removeMessages(0);

            // APPSTART commands run on their own thread, so the auto-login decision does not wait
            // for them.
            new Thread(() -> new CommandsExecutor().runCommands("APPSTART")).start();

            // Continues when the launcher has no PREF_KEY_VIRGIN_LAUNCHER entry at all, or when
            // the configured permissions are granted.
            if (
                !PrefsHelper.hasDefaultPrefix("PREF_KEY_VIRGIN_LAUNCHER")
                || PermissionHelper.checkConfiguredPermissions()
            ) {
                // Auto-login also requires the current app to be running; otherwise the user logs
                // in by hand.
                if (PrefsHelper.getDefaultBoolean("PREF_KEY_AUTO_LOGIN", false) &&
                    AppStartupChecker.isAppStarted(getLayoutActivity(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))
                {
                    startAutoLogin();
                }
            }
        }).start();
    }

    /** Logs in with the locally stored user, or continues with onlineStart() where needed.
     * @param showFirstTimeMessage show the "at least one login" message when no local user exists
     */
    private void offlineStart(LoginData loginData,boolean showFirstTimeMessage)
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "offlineStart() showFirstTimeMessage==" + String.valueOf(showFirstTimeMessage));
        // Stays 0 when no SSO data can be read, which sends the attempt down the online path
        // below.
        int passwordDaysLeft = 0;
        isFirstLaunch = false;
        // The form check is skipped for auto-login and NFC attempts, where the fields may be
        // empty.
        if (!PrefsHelper.getDefaultBoolean("PREF_KEY_AUTO_LOGIN", false) && nfcReading == null && !(checkUsernameValidation(etUserName.getEditText(), globalEvent) && checkPasswordValidation(etPassword.getEditText(), globalEvent))) {
            bLogin.setEnabled(true);
            return;
        }

        // The local user is looked up by name only, and that name is saved as lastLoggedUser even
        // if the login later fails.
        UserSession localUser = UserStore.findUserByName(loginData.getUsername());
        PrefsHelper.putDefaultString("lastLoggedUser", loginData.getUsername());
        SsoUser ssoUserL;
        if (localUser != null) {
            Logger.log(Logger.LogCategory.INFO, TAG, "offlineStart() user exists!");

            try {
                // The stored user JSON is parsed into the AG user. If there is no user, or the
                // user lacks this app, one follow-up online check starts, the app-disabled message
                // is shown and the attempt ends.
                AgUserAndroid agUser = ObrolioLauncherApplication.objectMapper.readValue(localUser.getUserJson(), AgUserAndroid.class);
                if (agUser == null || !isObrolioAppExisting(agUser)) {
                    if (isFollowUpCheckComplete) {
                        isFollowUpCheckComplete = false;
                        checkfollowUpUserData();
                    }
                    msgObrolioAppDisabledForUser();
                    bLogin.setEnabled(true);
                    Logger.log(Logger.LogCategory.INFO, TAG, "offlineStart() user NOT exists or app disabled for user!");
                    return;
                }
                // The session's getServerUrl value holds the SSO user as JSON; it is published to
                // the activity together with the AG user.
                SsoUser ssoUser = ObrolioLauncherApplication.objectMapper.readValue(localUser.getServerUrl(), SsoUser.class);
                getLayoutActivity().setSsoUser(ssoUser);
                loggedInUser = agUser;
                getLayoutActivity().onUserLoaded(agUser);
            } catch (IOException | IllegalArgumentException e) {
                Logger.log(Logger.LogCategory.DATABASE, TAG, "User will be deleted (invalid mapping 1): " + loginData.getUsername());
                UserStore.deleteUser(loginData.getUsername());
                e.printStackTrace();
            }

            // Parsed again to read the password-validity count. On failure the local user is
            // deleted and ssoUserL becomes null, which leaves passwordDaysLeft at 0.
            try{
                ssoUserL = ObrolioLauncherApplication.objectMapper.readValue(localUser.getServerUrl(), SsoUser.class);
            }
            catch (Exception e){
                Logger.log(Logger.LogCategory.DATABASE, TAG, "User will be deleted (invalid mapping 2): " + loginData.getUsername());
                UserStore.deleteUser(loginData.getUsername());
                e.printStackTrace();
                ssoUserL = null;
            }

            if (ssoUserL != null) {
                passwordDaysLeft = ssoUserL.getPasswordDaysLeft();
            }
            // Offline credential check: the SHA-1 hex of the session's getRefreshToken value
            // followed by its email is compared with the login data's getEncryptedUPCredentials.
            String userPwHash = KeyUtil.INSTANCE.sha1Hex(localUser.getRefreshToken() + localUser.getEmail());
            String passwordHash = localUser.getDisplayName();
            Logger.log(Logger.LogCategory.INFO, TAG, "offlineStart() user validity == " + passwordDaysLeft);

            // With zero days left the attempt always goes online. With days left, a null
            // getDisplayName value together with a hash mismatch also goes online. The accepting
            // branch marks the special views as offline and continues in afterIwLoginSuccess.
            if (passwordDaysLeft != 0) {
                if (passwordHash == null && (userPwHash == null || !loginData.getEncryptedUPCredentials().equals(userPwHash))) {
                    if (!loginData.getEncryptedUPCredentials().equals(userPwHash)) {
                        Logger.log(Logger.LogCategory.INFO, TAG, "offlineStart(): enter onlineStart()");
                        onlineStart();
                    }
                    else{
                        Logger.log(Logger.LogCategory.INFO, TAG, "offlineStart(): enter checkfollowUpUserData()");
                        checkfollowUpUserData();
                        DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.ERROR, "" + DocumentFields.stringValues.get("@string/$msgBoxInvalidUserName"), ResourceManager.getInstance().getString("@string/$msgBoxInvalidUserName"));
                    }
                } else {
                    loginStatus = true;
                    getLayoutActivity().getSpecialViews().setIsOfflineLogin(true);
                    Logger.log(Logger.LogCategory.INFO, TAG, "offlineStart(): enter afterIwLoginSuccess()");
                    afterIwLoginSuccess();
                }
            } else {
                Logger.log(Logger.LogCategory.INFO, TAG, "offlineStart(): enter onlineStart() 2");
                onlineStart();
            }
        }
        else {
            // With no local user, the first-time message appears only when the caller asks for it.
            // When offlineStart is the fallback after a failed AG lookup, it only logs that the
            // servers are unavailable.
            Logger.log(Logger.LogCategory.INFO, TAG, "offlineStart() user NOT exists!");
            bLogin.setEnabled(true);
            if (showFirstTimeMessage)
            {
                Logger.log(Logger.LogCategory.INFO, TAG, "offlineStart(): need at least one online login");
                stopProgressScreen();
                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.ERROR, "" + DocumentFields.stringValues.get("@string/$msgBoxAtLeastOneLogin"), ResourceManager.getInstance().getString("@string/$msgBoxAtLeastOneLogin"));
            }
            else {
                Logger.log(Logger.LogCategory.INFO, TAG, "offlineStart(): server unavailable");
                Logger.log(Logger.LogCategory.EXCEPTION, TAG, DocumentFields.stringValues.get("@string/$msgBoxObrolioServersUnavailable") + " " + ResourceManager.getInstance().getString("@string/$msgBoxObrolioServersUnavailable"));
            }
        }
    }

    /**
     * Pings the host before any SSO call; HostCheckTask reports the result to onHostChecked. The
     * guard repeats offlineStart's check so that an incomplete form never reaches the network.
     */
    private void onlineStart()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "onlineStart() ENTER");
        if (!PrefsHelper.getDefaultBoolean("PREF_KEY_AUTO_LOGIN", false) && nfcReading == null && !(checkUsernameValidation(etUserName.getEditText(), globalEvent) && checkPasswordValidation(etPassword.getEditText(), globalEvent))) {
            bLogin.setEnabled(true);
            return;
        }
        // Shows the cancelable authenticating dialog; onHostChecked later closes it with a
        // non-forced hideDialog.
        showDialog(ResourceManager.getInstance().getString("@string/$gnLoginAuthenticatingToast"));
        AsyncTask asyncHostCheck = new HostCheckTask(getContext(), this, false);
        try {
            Logger.log(Logger.LogCategory.INFO, TAG, "onlineStart() asyncHostCheck execute");
            asyncHostCheck.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new String[]{""});
        } catch (Exception e) {
            // If the task cannot be started, the button is unlocked and the attempt ends.
            bLogin.setEnabled(true);
            e.printStackTrace();
        }
    }

    /**
     * Starts a host check with its follow-up flag set; offline starts and failed app checks use it
     * to re-run the login against the server in the background.
     */
    public void checkfollowUpUserData()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "checkfollowUpUserData() ENTER");
        new HostCheckTask(getContext(), this, true).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), "");
    }

    public boolean isFollowUpCheckComplete() {return isFollowUpCheckComplete;}

    @Override
    public void isFollowUpCheck(Integer responseCode)
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "isFollowUpCheck(): " + responseCode);
        boolean serverStat = responseCode == 200;
        LoginData loginData = new LoginData(username, password, nfcReading);
        if (serverStat) {
            if (loginData.getNfc().equals("")){
                if (loginData.getUsername() != null && !loginData.getUsername().equals("") && loginData.getPassword() != null && !loginData.getPassword().equals("")) {
                    Logger.log(Logger.LogCategory.INFO, TAG, "isFollowUpCheck(): execute AsyncSsoLogin USERPASS");
                    new SsoLoginTask(SsoLoginTask.LoginType.USERPASS, this, orientation, true, true).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), loginData);
                } else {
                    Logger.log(Logger.LogCategory.INFO, TAG, "isFollowUpCheck(): password is '', aborting.");
                }
            } else {
                Logger.log(Logger.LogCategory.INFO, TAG, "isFollowUpCheck(): execute AsyncSsoLogin NFC");
                new SsoLoginTask(SsoLoginTask.LoginType.NFC, this, orientation, true, true).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), loginData);
            }
            getLayoutActivity().getSpecialViews().setIsOfflineLogin(false);
        } else {
            Logger.log(Logger.LogCategory.CONNECTION, TAG, "5. isFollowUpCheck ERROR: GnLogin.isFollowUpCheck() | serverResponseCode = " + responseCode);
            msgReplicationPushDisabled(String.valueOf(responseCode));
        }
    }

    @Override
    public <T> void processFinish(T output, String identifier) {
        Logger.log(Logger.LogCategory.INFO, TAG, "processFinish()");

        if (identifier.equals("CALLBACK_RESET_SSO_PW") && output instanceof SsoUser && ((SsoUser)output).getCode().equals("0")){
            Logger.log(Logger.LogCategory.INFO, TAG, "processFinish(): LOGIN RESET PASSWORD SUCCESS");
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.ERROR, null, ResourceManager.getInstance().getString("@string/$msgBoxResetPasswordSuccess"));
            PrefsHelper.putDefaultString("resPwApp", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        }
    }

    @Override
    public <T> void processFinish(T output)
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() ENTER");

        if (output instanceof AgUserAndroid){
            Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() output instanceof AgUserAndroid");
            hideDialog(false);
            AgUserAndroid agUser = (AgUserAndroid) output;
            // A user id marks a successful lookup. The typed username replaces the server's before
            // the JSON is saved, and the typed password and the NFC id are stored with it as well.
            if (agUser.getUserId() != null){
                agUser.setUserName(username);
                loginStatus = true;
                String saveJSONStr = null;
                try {
                    saveJSONStr = ObrolioLauncherApplication.objectMapper.writeValueAsString(agUser);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }

                // Insert or update by user id, so repeated logins keep a single local row per
                // user.
                if (UserStore.findUserById(agUser.getUserId()) == null){
                    UserStore.insertUser(agUser.getUserId(), agUser.getUserName(), password, nfcReading, null, saveJSONStr);
                } else {
                    UserStore.updateUser(agUser.getUserId(), agUser.getUserName(), password, nfcReading, null, saveJSONStr);
                }
                loggedInUser = agUser;

                // Without this app among the user's applications, one follow-up check starts and
                // the app-disabled message is shown; otherwise the login continues.
                if( ! isObrolioAppExisting(agUser) ) {
                    if (isFollowUpCheckComplete){
                        isFollowUpCheckComplete = false;
                        checkfollowUpUserData();
                    }
                    msgObrolioAppDisabledForUser();
                }
                else {
                    afterIwLoginSuccess();
                    // The role check is posted to the main looper because it may show a dialog. It
                    // warns only when the first-run flag already exists for this user and app.
                    Handler handler = new Handler(Looper.getMainLooper());
                    final GnLogin gnLoginClass = this;

                    handler.post(() -> {
                        if (!AclChecker.hasRequiredAccess(gnLoginClass.getLayoutActivity().getAgUser()) && StorageHandler.getInstance().getDataService().hasFirstRunFlag(loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                            Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() NO matching role!");
                            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.ERROR, "" + DocumentFields.stringValues.get("@string/$msgBoxMissingRole"), ResourceManager.getInstance().getString("@string/$msgBoxMissingRole"));
                        }
                    });
                }
            } else {
                // A user with no id and company "Err" ends the attempt silently; any other result
                // without an id falls back to offline login without the first-time message.
                if (agUser.getCompany().equals("Err")) {
                    return;
                }
                LoginData data = new LoginData(username, password, nfcReading);
                Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() enter offlineStart()");
                offlineStart(data, false);
                return;
            }
        }
        if (output instanceof SsoUser){
            Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() output instanceof SsoUser");
            SsoUser ssoUser = (SsoUser) output;
            // An error field that is non-null and not "fail" means success; a null error counts as
            // failure. The server's username is written into the form, the SSO JSON is stored as
            // the fifth UserStore argument, and a pending EULA state is sent to the server as
            // confirmed when the terms are not yet accepted.
            if (ssoUser.getError() != null && !ssoUser.getError().equals("fail")){
                if (!ssoUser.getUserName().isEmpty()){
                    setUsernameText(ssoUser.getUserName());
                }
                Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser correct: " + ssoUser.getCode());
                String saveJSONStr = null;
                try {
                    saveJSONStr = ObrolioLauncherApplication.objectMapper.writeValueAsString(ssoUser);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                PrefsHelper.putDefaultString("lastLoggedUser", ssoUser.getUserName());
                if (UserStore.findUserById(ssoUser.getUserId().toString()) == null){
                    UserStore.insertUser(ssoUser.getUserId().toString(), ssoUser.getUserName(), password, nfcReading, saveJSONStr, null);
                } else {
                    UserStore.updateUser(ssoUser.getUserId().toString(), ssoUser.getUserName(), password, nfcReading, saveJSONStr, null);
                }
                if (!ssoUser.isObrolioGtcAccepted()){
                    Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() ObrolioGtc NOT accepted");
                    if (ssoUser.getObrolioGtc() != null && PrefsHelper.getDefaultString("xyml" + ssoUser.getUserName(),"").equals("pending")){
                        Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() EulaService.sendEulaConfirmation");
                        EulaConfirmer.confirmEula(ssoUser.getUserName(), ssoUser.getUserId(), ssoUser.getTicket(), true);
                    }
                }
            } else {
                ((LayoutActivity)context).checkPasswordChange(ssoUser);
                Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser in error: " + ssoUser.getCode());
                LoginData data = new LoginData(username, password,  nfcReading);
                // remove user in case sync in background failed
                if (!data.getUsername().equals("")){
                    Logger.log(Logger.LogCategory.DATABASE, TAG, "User will be deleted (SSoUser error): " + data.getUsername());
                    UserStore.deleteUser(data.getUsername());
                } else {
                    Logger.log(Logger.LogCategory.DATABASE, TAG, "User will be deleted (SSoUser error): " + data.getNfc());
                    UserStore.deleteUserByNfc(data.getNfc());
                }
            }
        }

        if ((output instanceof SsoUser && !((SsoUser) output).isFollowUp())) {
            Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() output instanceof SsoUser && !((SsoUser) output).isFollowUp()");

            SsoUser enUser = (SsoUser)output;
            if (enUser != null && enUser.getError() != null && !enUser.getError().equals("fail")) {
                Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser correct: " + enUser.getCode());

                String saveJSONStr = null;
                try {
                    saveJSONStr = ObrolioLauncherApplication.objectMapper.writeValueAsString(enUser);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                // For NFC logins that return a name, the tag id is saved with the user; the
                // server's name then becomes the attempt's username.
                if (nfcReading != null && enUser.getUserName() != null && !enUser.getUserName().equals("")){
                    if (UserStore.findUserById(enUser.getUserId().toString()) == null){
                        UserStore.insertUser(enUser.getUserId().toString(), enUser.getUserName(), null, nfcReading, saveJSONStr, null);
                    } else {
                        UserStore.updateUser(enUser.getUserId().toString(), null, null, nfcReading, saveJSONStr, null);
                    }
                }
                username = enUser.getUserName() != null ? enUser.getUserName() : "";
            }

            // replication diabled/bad server response
            if (enUser == null || enUser.getError() == null || enUser.getError().equals("fail")){
                Logger.log(Logger.LogCategory.CONNECTION, TAG, "1. GnLogin.processFinish() ERROR: (enUser == null || enUser.getError() == null || enUser.getError().equals(fail))");
                // check for specific error codes
                try {
                    // Error codes map to messages. Code "4" with account status DISABLED or
                    // DELETED shows the disabled dialog, and any other "4" shows the
                    // too-many-attempts dialog; "3" means wrong credentials, "1" user not found
                    // and "30" an expired password. A missing code is only logged, and any other
                    // code shows nothing. Exceptions here are printed, and the UI is still
                    // unlocked below.
                    if (enUser.getCode() == null){
                        Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser error: UNKNOWN ERROR!");
                        msgBadResponseShowReplicationDown();
                    } else {
                        if (enUser.getCode().equals("4")){
                            if (enUser.getAccStatus().equals("DISABLED") || enUser.getAccStatus().equals("DELETED")) {
                                Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser error: DISABLED!");
                                msgDisabledSSoUser();
                            } else {
                                Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser error: TOO MANY LOGIN ATTEMPTS!");
                                msgDisabledSSoUserLoginAttempts();
                            }
                        }else if(enUser.getCode().equals("3")) {
                            Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser error: WRONG CREDENTIALS!");
                            msgInvalidLoginData();
                        }else if(enUser.getCode().equals("1")){
                            Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser error: NOT FOUND!");
                            msgLoginUserNotFound();
                        }else if(enUser.getCode().equals("30")){
                            Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser error: PASSWORD EXPIRED!");
                            msgLoginPasswordExpired();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                hideDialog(false);
                stopProgressScreen();
                bLogin.setEnabled(true);
            } else {
                // A valid SSO user continues to the AG lookup. afterIwLoginSuccess acts only if
                // loginStatus is already true, and loginProcessStart clears it at the start of
                // each attempt.
                afterSsoLogin(enUser);
                afterIwLoginSuccess();
            }
        }
        else if (output instanceof SsoUser && ((SsoUser) output).isFollowUp()){
            Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() output instanceof SsoUser && ((SsoUser) output).isFollowUp()");

            // The old username is kept so that a "user not found" answer can still delete its
            // local record after the field below is overwritten.
            String localUsername = this.username;
            SsoUser ssoUserFollowUp = (SsoUser)output;
            this.username = ssoUserFollowUp.getUserName() != null ? ssoUserFollowUp.getUserName() : "";
            setEnUser(ssoUserFollowUp);
            if (getEnUser() != null && getEnUser().getError() != null && !getEnUser().getError().equals(SsoClient.failure) && getEnUser().getUserId() != null && getEnUser().getUserId() != SsoClient.defaultUserId){
                Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser correct: " + getEnUser().getCode());

                // True only in wifi-only mode without a wifi connection, and then the background
                // sync is skipped. Example: wifi-only on with mobile data gives true && !(true &&
                // false), so the method returns.
                if (PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && !(PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && ConnectivityUtil.isWifiConnected())){
                    return;
                }

                // sync with AG backend in background
                new UserLoginAndroidTask(context, this, orientation, getEnUser().getTicket(), true).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), ACTIVE_SERVER);
            } else {
                // user disabled
                if (getEnUser() != null && getEnUser().getCode() != null && getEnUser().getCode().equals("4")){
                    Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser error: ACCOUNT DISABLED!");
                    msgDisabledSSoUser();
                }
                // wrong credentials
                else if (getEnUser() != null && getEnUser().getCode() != null && getEnUser().getCode().equals("3")){
                    Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser error: WRONG CREDENTIALS!");
                    Logger.log(Logger.LogCategory.CONNECTION, TAG, "2. GnLogin.processFinish() ERROR: (getEnUser() != null && getEnUser().getCode().equals(3)) == true");
                    msgReplicationPushDisabled(getEnUser().getCode());
                }
                // user not found
                else if (getEnUser() != null && getEnUser().getCode() != null && getEnUser().getCode().equals("1")){
                    Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser error: NOT FOUND!");
                    msgLoginUserNotFound();
                    // When screens are stacked, the widget navigates back to @+id/start; the local
                    // record for the previous name is then deleted and the password cleared.
                    if (((LayoutActivity) StorageHandler.getInstance().getContext()).screenStack.size() > 0){
                        Logger.log(Logger.LogCategory.INFO, TAG, "user not found, goto: @+id/start");
                        ActionSet actionSet = new ActionSet("gn:act_goLayoutBack", "@+id/start");
                        globalEvent.executeAction(actionSet, (View)this);
                    }
                    // delete the local user
                    if (UserStore.findUserByName(localUsername) != null) {
                        Logger.log(Logger.LogCategory.DATABASE, TAG, "User will be deleted (CODE_USER_NOT_FOUND): " + localUsername);
                        UserStore.deleteUser(localUsername);
                    }
                    password = "";
                } else {
                    Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() SsoUser error: UNKNOWN ERROR!");
                    if (loginStatus)
                    {
                        Logger.log(Logger.LogCategory.CONNECTION, TAG, "3. GnLogin.processFinish() ERROR: else");
                    }
                    msgReplicationPushDisabled(getEnUser().getCode());
                }
            }
        } else if (output == null) {
            // No result came back. The form is unlocked first, and an offline attempt follows only
            // if the activity is not paused and a usable local user exists; the first-run and
            // $defaultApp conditions match those in loginProcessStart.
            Logger.log(Logger.LogCategory.INFO, TAG, "processFinish() output == null");
            hideDialog(false);
            stopProgressScreen();
            bLogin.setEnabled(true);
            msgBadResponseShowReplicationDown();
            LoginData data = new LoginData(this.username, password,  nfcReading);
            if (!getLayoutActivity().isPaused && checkIfLocalUserExistsAndCanUseApp(data)) {
                // no internet or wifi is denied
                if (!NetworkUtils.isNetworkConnected() || (PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && !ConnectivityUtil.isWifiConnected())) {
                    UserSession user = UserStore.findUserByName(data.getUsername());
                    // no first launch done, cannot offline login
                    if (user == null || StorageHandler.getInstance().getDataService().hasFirstRunFlag(user.getAccessToken(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()) || ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                        offlineStart(data, true);
                    } else {
                        msgAtLeastOneLoginNecessary();
                        stopProgressScreen();
                        bLogin.setEnabled(true);
                    }
                }
                else {
                    offlineStart(data,true);
                }
            }
        }
    }

    /**
     * Entry point for button, auto-login and NFC attempts. It resets per-attempt state, runs LOGIN
     * commands on a background thread, hands the login data to the activity and then picks a path.
     * Without a usable local user it needs the network: wifi-only without wifi warns, no
     * connection asks for a first online login, and otherwise onlineStart runs. With a usable
     * local user it goes to offlineStart, unless the device is offline and no first-run flag
     * exists.
     */
    public void loginProcessStart()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "loginProcessStart() ENTER");

        if (!PermissionHelper.checkConfiguredPermissions()) {
            bLogin.setEnabled(true);
            Logger.log(Logger.LogCategory.INFO, TAG, "PermissionUtils.checkAndAskCriticalActionsPermissions() == FALSE!");
            return;
        }

        // Clears the replication details so that the first-run wait in afterIwLoginSuccess only
        // accepts details produced by this attempt.
        ReplicationDetailsStore.setReplicationDetails(null);

        // reset online role check flag with every new login
        onlineRoleChecked = false;

        new Thread(() -> {
            Logger.log(Logger.LogCategory.INFO, TAG, "loginProcessStart(): CommandsExecutor: process LOGIN commands");
            new CommandsExecutor().runCommands("LOGIN");
        }).start();

        // Cleared so that afterIwLoginSuccess stays inert until this attempt succeeds.
        loginStatus = false;
        getLayoutActivity().setLoginWidget((GnLogin) this);
        LoginData data = new LoginData(username, password, nfcReading);
        Logger.log(Logger.LogCategory.INFO, TAG, "loginProcessStart()");
        getLayoutActivity().setLoginData(data);
        if (!checkIfLocalUserExistsAndCanUseApp(data)){
            Logger.log(Logger.LogCategory.INFO, TAG, "loginProcessStart(): checkIfLocalUserExistsAndCanUseApp() == FALSE");
            boolean wifiOnlyAndNotOnWifi = PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && !ConnectivityUtil.isWifiConnected();
            boolean isOnline = NetworkUtils.isNetworkConnected();

            // no internet or wifi is denied
            if (wifiOnlyAndNotOnWifi) {
                // kioskmode
                if (ObrolioLauncherApplication.isKioskEnabled()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxWifiRequired"));
                    return;
                }
                // With valid input the spinner stops and the wifi warning appears; invalid input
                // just unlocks the button and leaves the validation errors on the fields.
                if (checkUsernameValidation(etUserName.getEditText(), globalEvent) && checkPasswordValidation(etPassword.getEditText(), globalEvent)) {
                    stopLoginProcessNoInternet();
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxWifiRequired"));
                    return;
                }
                bLogin.setEnabled(true);
            } else {
                if (!isOnline) {
                    msgAtLeastOneLoginNecessary();
                    stopLoginProcessNoInternet();
                }
                else {
                    onlineStart();
                }
            }
        } else {
            Logger.log(Logger.LogCategory.INFO, TAG, "loginProcessStart(): checkIfLocalUserExistsAndCanUseApp() == TRUE");
            // user exists locally, no internet or wifi is denied
            if (!NetworkUtils.isNetworkConnected() || (PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && !ConnectivityUtil.isWifiConnected())) {
                UserSession user = UserStore.findUserByName(data.getUsername());
                // no first launch done, cannot offline login
                if (user == null || StorageHandler.getInstance().getDataService().hasFirstRunFlag(user.getAccessToken(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()) || ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                    offlineStart(data,true);
                } else {
                    msgAtLeastOneLoginNecessary();
                    stopProgressScreen();
                    bLogin.setEnabled(true);
                    Logger.log(Logger.LogCategory.INFO, TAG, "loginProcessStart(): no internet connection, isFirstRunFlagForUserAppSet==FALSE, stop offline login process");
                }
            }
            else {
                offlineStart(data,true);
            }
        }
    }

    /**
     * Runs once an attempt is marked successful and splits into a returning-user path and a
     * first-run path. The returning path needs both a usable local user and the first-run
     * preference for this user and app; otherwise the first-run path sets up server tables and
     * replication and then waits for broadcasts. The EULA check can end the attempt before either
     * path starts, and both paths stop early when a database reset begins.
     */
    public void afterIwLoginSuccess()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess() ENTER");
        if (loginStatus)
        {
            Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): CommandsExecutor: process APPSTART/LOGIN commands");
            // APPSTART and then LOGIN commands run in that order on one thread.
            new Thread(() -> {
                CommandsExecutor ce = new CommandsExecutor();
                ce.runCommands("APPSTART");
                ce.runCommands("LOGIN");
            }).start();

            LoginData data = new LoginData(username, password, nfcReading);

            // A false result ends the attempt with the form unlocked; eulaCheck itself shows the
            // EULA dialog when acceptance is still needed.
            if (!eulaCheck(data)){
                bLogin.setEnabled(true);
                stopProgressScreen();
                return;
            }

            // The first-run preference key is derived from the AG user id and the app id.
            String firstRunKey = ReplicationSetup.firstRunKey(getAgUser().getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            boolean localUserOk = checkIfLocalUserExistsAndCanUseApp(data);
            boolean firstRunFlagExists = PrefsHelper.hasDefaultPrefix(firstRunKey);

            if (localUserOk && firstRunFlagExists) {
                if (!isFirstLaunch) {
                    Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): NOT obrolio app first launch");
                    try {
                        // When a reset is due, this returns and the login does not continue.
                        if (checkIfResetDatabase()) {
                            return;
                        }

                        getAgUser().setUserName(data.getUsername());
                        saveIWUserToPrefs();

                        trialExpirationCheck(getLayoutActivity().ssoUser, data);
                        UserSession local = UserStore.findUserByName(data.getUsername());
                        if (local != null) {
                            AgUserAndroid agUser = null;
                            try {
                                agUser = ObrolioLauncherApplication.objectMapper.readValue(local.getUserJson(), AgUserAndroid.class);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            loggedInUser = agUser;
                            getLayoutActivity().onUserLoaded(agUser);

                            // The auid entry for this app only changes here when it was already
                            // set and names a different user.
                            String lastAccessedUserId = PrefsHelper.getDefaultString("auid" + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), "");
                            if (getAgUser() != null && getAgUser().getUserName() != null && !lastAccessedUserId.equals("") && !lastAccessedUserId.equals(getAgUser().getUserName())) {
                                PrefsHelper.putDefaultString("auid" + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), getAgUser().getUserName());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): replicatePreparedCommandsCompanyToLocal()");
                    // Company commands are refreshed on every returning login; full push and pull
                    // start only for apps other than $defaultApp and only when the wifi rules
                    // allow.
                    StorageHandler.getInstance().getDataService().refreshCompanyCommands();
                    final String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
                    if (!appId.equals("$defaultApp")) {
                        Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): startContinuousReplication()");
                        if (!PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) || PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && ConnectivityUtil.isWifiConnected()) {
                            StorageHandler.getInstance().getDataService().pushAllData();
                            StorageHandler.getInstance().getDataService().startAllPulls();
                        }
                    }
                    hideDialog(false);
                    // check role here also
                    if (AclChecker.hasRequiredAccess(getLayoutActivity().getAgUser())) {
                        Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): matching role exists 2!");
                        if (BackupManager.hasStack(getLayoutActivity())) {
                            DialogHelper.INSTANCE.showRestoreDialog();
                        } else {
                            Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 3");
                            BackupManager.deleteBackup(getLayoutActivity());
                            BackupManager.restoreEnabledCache = false;
                        }
                        new Thread(() -> {
                            while (BackupManager.restoreEnabledCache == null) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            Handler h = new Handler(Looper.getMainLooper());
                            h.post(() -> {
                                if (BackupManager.restoreEnabledCache != null && BackupManager.restoreEnabledCache) {
                                    restoreProgressDialog = DialogHelper.INSTANCE.showProgressDialog(ResourceManager.getInstance().getString("@string/$msgBoxRestorationMessage"), 0, false, 0, 0, null);
                                }
                                new Thread(() -> {
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // The restore is posted as a separate step after the pause, so
                                    // the progress dialog shown above can appear before the
                                    // restore runs on the main thread.
                                    h.post(() -> {
                                        if (BackupManager.restoreEnabledCache != null && BackupManager.restoreEnabledCache) {
                                            Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.restore 2");
                                            BackupManager.restore(getLayoutActivity(), GnLogin.this);
                                            try {
                                                if (restoreProgressDialog != null && !((Activity)StorageHandler.getInstance().getContext()).isDestroyed()) {
                                                    restoreProgressDialog.dismiss();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 4");
                                            BackupManager.deleteBackup(getLayoutActivity());
                                            DialogHelper.INSTANCE.dismissProgressDialog(dbReindexingDialog);
                                            dbReindexingDialog = null;
                                            refreshReindexingDialog.removeMessages(0);
                                            bLogin.setEnabled(true);
                                            // A declined EULA state skips navigation and leaves
                                            // the user on the login screen; one follow-up check
                                            // still runs.
                                            if (PrefsHelper.getDefaultString("xyml" + getEnUser().getUserName(), "").equals("declined")) {
                                                BackupManager.restoreEnabledCache = null;
                                                if (isFollowUpCheckComplete) {
                                                    isFollowUpCheckComplete = false;
                                                    checkfollowUpUserData();
                                                }
                                                return;
                                            }
                                            Logger.log(Logger.LogCategory.INFO, TAG, "login1 success, goto: " + TagUtils.getAttribute(ACTION_TO_LAYOUT_LOGIN, getTag()));
                                            ActionSet actionSet = new ActionSet("gn:act_toLayoutClick", TagUtils.getAttribute(ACTION_TO_LAYOUT_LOGIN, getTag()));
                                            globalEvent.executeAction(actionSet, this);
                                        }
                                        BackupManager.restoreEnabledCache = null;
                                        if (isFollowUpCheckComplete) {
                                            isFollowUpCheckComplete = false;
                                            checkfollowUpUserData();
                                        }
                                    });
                                }).start();
                            });
                        }).start();
                    } else {
                        Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): NO matching role!");
                        // Without a matching role, one online re-check per login may bring updated
                        // roles; a second miss stays on the login screen.
                        if (!onlineRoleChecked) {
                            // re-check user roles against server
                            onlineStart();
                            onlineRoleChecked = true;
                        }
                    }
                }
            }
            // first app launch
            else {
                // First-run path: reached when the local user is not usable or the first-run
                // preference is missing.
                Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): obrolio app first launch — localUserOk=" + localUserOk + ", firstRunFlagExists=" + firstRunFlagExists + ", key=" + firstRunKey);

                if (checkIfResetDatabase()) {
                    return;
                }

                String lastAccessedUserId = PrefsHelper.getDefaultString("auid" + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), "");
                // When the app was last used by someone else, or by nobody, the running data
                // replicators are stopped before this user's first run.
                if (lastAccessedUserId.equals("") || !lastAccessedUserId.equals(getAgUser().getUserName())) {
                    Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): enter stopDataReplication()");
                    StorageHandler.getInstance().getDataService().stopDataReplicators();
                }

                PrefsHelper.putDefaultString("auid" + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), getAgUser().getUserName());

                // From here on, broadcasts are handled as first-run events.
                isFirstLaunch = true;
                if (!ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                    // Resets the first-run progress state and, when wifi rules allow, shows a
                    // non-cancelable dialog at progress 1 of 1; because its progress is not 0,
                    // only a forced hideDialog closes it.
                    ReplicationSetup.firstRunState = 0;
                    if (checkIfWifiRequired()) {
                        showDialog(Html.fromHtml(ResourceManager.getInstance().getString("@string/$msgBoxLoginFirstTime") + "\n\n" + ResourceManager.getInstance().getString("@string/$dbLoadingDataToast")).toString(), 1, false, 1, 1);
                    }
                }

                // save current user
                loggedInUser = getAgUser();
                saveIWUserToPrefs();

                if (!PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) || PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && ConnectivityUtil.isWifiConnected()) {
                    Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): start command replicators");
                    // replicate company scripts to local
                    if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                        // get all company commands
                        StorageHandler.getInstance().getDataService().refreshCompanyCommands();
                        // push up unsent commands
                        StorageHandler.getInstance().getDataService().pushPreparedCommands();
                    }
                }

                // Passing null makes the trial check read the SSO user from the local store.
                trialExpirationCheck(null, data);

                if (!ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                    if (PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && ConnectivityUtil.isWifiConnected() || !PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && NetworkUtils.isNetworkConnected()) {
                        // The worker logs in to SSO again to get a fresh ticket, publishes that
                        // user to the activity and creates the server tables, then waits for
                        // replication details before starting push and pull on the main thread.
                        // Any failure on the way shows the servers-unavailable dialog and unlocks
                        // the form.
                        new Thread(() -> {
                            SsoUser enUser;
                            if (data.getNfc().equals("")) {
                                Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): SsoService.loginJson");
                                enUser = SsoClient.login(new SsoUser(), data);
                            } else {
                                Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): SsoService.loginNfc");
                                enUser = SsoClient.loginNfc(new SsoUser(), data);
                            }

                            if (enUser != null) {
                                ((LayoutActivity) context).setSsoUser(enUser);

                                Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): generateServerTables");
                                if (GnAppManagerAdapter.generateServerTables((LayoutActivity) context, enUser.getTicket(), ObrolioLauncherApplication.getInstance().getObrolioApp())) {
                                    long startTime = System.currentTimeMillis();
                                    long waitTimeout = 20000;
                                    // Waits at most 20000 ms, checking every 300 ms, which is
                                    // about 67 checks before a timeout.
                                    while (ReplicationDetailsStore.getReplicationDetails() == null && System.currentTimeMillis() - startTime < waitTimeout) {
                                        try {
                                            Thread.sleep(300);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (ReplicationDetailsStore.getReplicationDetails() == null) {
                                        Logger.log(Logger.LogCategory.CONNECTION, TAG, "afterIwLoginSuccess(): timed out waiting for replication details");
                                        showFirstLoginFailedAndUnlock();
                                    } else {
                                        new Handler(((LayoutActivity) context).getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): generateServerTables - start push/pull replicators");
                                                StorageHandler.getInstance().getDataService().pushAllData();
                                                StorageHandler.getInstance().getDataService().startAllPulls();
                                            }
                                        });
                                    }
                                } else {
                                    Logger.log(Logger.LogCategory.OTHER, TAG, "afterIwLoginSuccess: generateServerTables returned false!");
                                    showFirstLoginFailedAndUnlock();
                                }
                            } else {
                                Logger.log(Logger.LogCategory.OTHER, TAG, "afterIwLoginSuccess: enUser is NULL!");
                                showFirstLoginFailedAndUnlock();
                            }
                        }).start();
                    }
                    // no internet: first login in offline mode not possible
                    else {
                        Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): no internet connection");
                        hideDialog(false);
                    }
                    // For apps other than $defaultApp, the login finishes through the first-run
                    // completion or failure broadcast, not here.
                    return;
                }

                // $defaultApp has no first-run replication, so the role check and the restore
                // handshake run at once; the password field is cleared before navigating.
                hideDialog(false);
                if (AclChecker.hasRequiredAccess(getLayoutActivity().getAgUser())) {
                    Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): matching role exists!");
                    if (BackupManager.hasStack(getLayoutActivity())) {
                        DialogHelper.INSTANCE.showRestoreDialog();
                    } else {
                        Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 2");
                        BackupManager.deleteBackup(getLayoutActivity());
                        BackupManager.restoreEnabledCache = false;
                    }
                    new Thread(() -> {
                        while (BackupManager.restoreEnabledCache == null) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(() -> {
                            if (BackupManager.restoreEnabledCache != null && BackupManager.restoreEnabledCache) {
                                restoreProgressDialog = DialogHelper.INSTANCE.showProgressDialog(ResourceManager.getInstance().getString("@string/$msgBoxRestorationMessage"), 0, false, 0, 0, null);
                            }
                            new Thread(() -> {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                h.post(() -> {
                                    if (BackupManager.restoreEnabledCache != null && BackupManager.restoreEnabledCache) {
                                        Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.restore");
                                        BackupManager.restore(getLayoutActivity(), GnLogin.this);
                                        try {
                                            if (restoreProgressDialog != null && !((Activity)StorageHandler.getInstance().getContext()).isDestroyed()) {
                                                restoreProgressDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration");
                                        bLogin.setEnabled(true);
                                        BackupManager.deleteBackup(getLayoutActivity());
                                        if (PrefsHelper.getDefaultString("xyml" + getEnUser().getUserName(), "").equals("declined")) {
                                            BackupManager.restoreEnabledCache = null;
                                            return;
                                        }
                                        etPassword.getEditText().setText("");
                                        Logger.log(Logger.LogCategory.INFO, TAG, "login3 success, goto: " + TagUtils.getAttribute(ACTION_TO_LAYOUT_LOGIN, getTag()));
                                        ActionSet actionSet = new ActionSet("gn:act_toLayoutClick", TagUtils.getAttribute(ACTION_TO_LAYOUT_LOGIN, getTag()));
                                        globalEvent.executeAction(actionSet, this);
                                    }
                                    BackupManager.restoreEnabledCache = null;
                                });
                            }).start();
                        });
                    }).start();
                    return;
                }
                Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): NO matching role!");
            }
        }
    }

    /**
     * True only when a local record matches the attempt, its SSO JSON is not in the "fail" state,
     * its AG user JSON parses and has a replication details URL, and a user-application entry
     * exists for the current app. For NFC attempts, the record found by tag supplies the username
     * (its getRefreshToken value), and that name is written into the caller's LoginData.
     */
    private boolean checkIfLocalUserExistsAndCanUseApp(LoginData data)
    {
        UserSession user;
        if (nfcReading != null) {
            user = UserStore.findUserByNfc(nfcReading);
            if (user != null){
                data.setUsername(user.getRefreshToken());
            }
        }

        // NFC attempts must match name and tag together; credential attempts must match name and
        // password.
        if(nfcReading != null) user = UserStore.findUserByNameAndNfc(data.getUsername(), nfcReading);
        else user = UserStore.findUserByCredentials(data.getUsername(), data.getPassword());

        if (user != null && user.getUserJson() != null) {
            SsoUser ssoUser = null;
            boolean result = false;
            // Stored SSO JSON that cannot be mapped causes the user to be deleted, but the check
            // still goes on to the AG JSON.
            if (user.getServerUrl() != null){
                try {
                    ssoUser = ObrolioLauncherApplication.objectMapper.readValue(user.getServerUrl(), SsoUser.class);
                } catch (Exception e) {
                    Logger.log(Logger.LogCategory.DATABASE, TAG, "User will be deleted (invalid mapping 3): " + data.getUsername());
                    UserStore.deleteUser(data.getUsername());
                    e.printStackTrace();
                }
                if (ssoUser != null && ssoUser.getError() != null && ssoUser.getError().equals("fail")){
                    Logger.log(Logger.LogCategory.INFO, TAG, "checkIfLocalUserExistsAndCanUseApp(): user in error: " + ssoUser.getCode());
                    return false;
                }
            }

            AgUserAndroid agUser = null;
            try {
                agUser = ObrolioLauncherApplication.objectMapper.readValue(user.getUserJson(), AgUserAndroid.class);
            } catch (Exception e) {
                return result;
            }

            // The user-application lookup is keyed by the session's getAccessToken value and the
            // current app id.
            if (agUser != null && agUser.getReplicationDetails() != null && agUser.getReplicationDetails().getUrl() != null && UserApplications.INSTANCE.userApplicationExists(user.getAccessToken(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())){
                result = true;
            }
            return result;
        } else {
            Logger.log(Logger.LogCategory.INFO, TAG, "checkIfLocalUserExistsAndCanUseApp(): user NOT exists!");
            return false;
        }
    }

    /**
     * Returns true once a full reset of the local database has started, which tells the caller to
     * stop the login. The check runs only online and when the wifi rules allow. A reset is due 30
     * days after PREF_KEY_LAST_SYNC: with a last sync 31 days ago, now exceeds resetTime plus 30
     * days, so the reset starts unless no apps are installed or the launcher is in the
     * virginSuccess state, both of which only re-stamp the sync time.
     */
    private boolean checkIfResetDatabase()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "checkIfResetDatabase() ENTER");
        if (NetworkUtils.isNetworkConnected() &&
                (!PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) || ConnectivityUtil.isWifiConnected())) {

            long resetTime = PrefsHelper.getDefaultLong("PREF_KEY_LAST_SYNC", 0L);
            if (resetTime == 0){
                // A missing timestamp falls back to a fixed past value, so a reset can be due at
                // once.
                resetTime = 1496275200000L; // 01.06.2017.
            }

            // For an app other than $defaultApp without a first-run flag for the logged-in user,
            // the clock restarts now, so a fresh install is not reset on its first login;
            // loggedInUser must already be set here.
            if (!ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")
                    && !PrefsHelper.hasDefaultPrefix(ReplicationSetup.firstRunKey(loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))) {
                resetTime = new Date().getTime();
                PrefsHelper.putDefaultLong("PREF_KEY_LAST_SYNC", resetTime);
            }

            long now = new Date().getTime();
            if (now > DateFormatter.addDays(resetTime, 30)) {
                if (checkCountOfAppsInstalled() == 0){
                    Logger.log(Logger.LogCategory.DATABASE, TAG, "No apps installed skipping reset database");
                    PrefsHelper.putDefaultLong("PREF_KEY_LAST_SYNC", new Date().getTime());
                    return false;
                }
                if (PrefsHelper.hasDefaultPrefix("PREF_KEY_VIRGIN_LAUNCHER")) {
                    if (PrefsHelper.getDefaultString("PREF_KEY_VIRGIN_LAUNCHER", "").equals("virginSuccess")){
                        Logger.log(Logger.LogCategory.DATABASE, TAG, "No apps installed skipping reset database");
                        PrefsHelper.putDefaultLong("PREF_KEY_LAST_SYNC", new Date().getTime());
                        return false;
                    }
                }

                dbResetDialog = DialogHelper.INSTANCE.showProgressDialog(ResourceManager.getInstance().getString("@string/$msgBoxDbResetProgress"), 0, false, 0, 0, null);
                Logger.log(Logger.LogCategory.INFO, TAG, "checkIfResetDatabase(): redeployAppsAndDropDatabaseAndSettings()");
                // tryBeginReset refuses a reset that is already running; in that case the dialog
                // is closed and the login continues.
                if (!StorageHandler.getInstance().getDatabase().tryBeginReset()) {
                    Logger.log(Logger.LogCategory.INFO, TAG, "checkIfResetDatabase(): reset already in progress, skipping this cycle");
                    DialogHelper.INSTANCE.dismissProgressDialog(dbResetDialog);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if wifi is not required or wifi is connected
     */
    private boolean checkIfWifiRequired()
    {
        return !PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) || (PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && ConnectivityUtil.isWifiConnected());
    }

    /**
     * Returns true when the EULA state lets the login continue: a stored preference of confirmed
     * or pending, or acceptance recorded in the local SSO JSON. Otherwise it returns false at
     * once. When online, a worker thread also refreshes and saves the SSO user, then on the main
     * thread either shows the EULA dialog (no state yet, or declined) or confirms a pending
     * acceptance.
     */
    private boolean eulaCheck(LoginData data)
    {

        Logger.log(Logger.LogCategory.INFO, TAG, "eulaCheck() ENTER");

        SsoUser ssoUser = null;
        try {
            UserSession user = null;
            user = UserStore.findUserByName(data.getUsername());
            // When no user matches the name, the current tag id is tried; with neither, the check
            // fails.
            if (user == null) {
                Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Unable to find local user for username: " + data.getUsername() + ". Trying by nfc...");
                user = UserStore.findUserByNfc(nfcReading);
                if (user == null) {
                    Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Unable to find local user for nfc: " + nfcReading);
                    return false;
                }
            }
            // An IOException while mapping leaves ssoUser null, which fails the acceptance test
            // below.
            ssoUser = ObrolioLauncherApplication.objectMapper.readValue(user.getServerUrl(), SsoUser.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String eulaPref = PrefsHelper.getDefaultString("xyml" + data.getUsername(), null);
        if (eulaPref != null &&
                (eulaPref.equals("confirmed") ||
                        eulaPref.equals("pending"))
        ){
            return true;
        }

        if (ssoUser != null && ssoUser.isObrolioGtcAccepted()) {
            return true;
        } else if (NetworkUtils.isNetworkConnected() && ssoUser != null && !ssoUser.isObrolioGtcAccepted()) {
            new Thread(() -> {
                try {
                    SsoUser enUser;
                    if (nfcReading != null && nfcReading.length() > 0) {
                        enUser = SsoClient.loginNfc(new SsoUser(), data);
                    } else {
                        enUser = SsoClient.login(new SsoUser(), data);
                    }
                    if (enUser != null) {
                        String saveJSONStr = null;
                        try {
                            saveJSONStr = ObrolioLauncherApplication.objectMapper.writeValueAsString(enUser);
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                        if (UserStore.findUserById(enUser.getUserId().toString()) == null) {
                            UserStore.insertUser(enUser.getUserId().toString(), enUser.getUserName(), password, nfcReading, saveJSONStr, null);
                        } else {
                            UserStore.updateUser(enUser.getUserId().toString(), enUser.getUserName(), password, nfcReading, saveJSONStr, null);
                        }
                        // A code "4" answer gets no EULA prompt.
                        if (!enUser.getCode().equals("4") && (!enUser.isObrolioGtcAccepted() || enUser.getObrolioGtc() != null)) {
                            new Handler(context.getMainLooper()).post(() -> {
                                String eulaPref1 = PrefsHelper.getDefaultString("xyml" + enUser.getUserName(), null);
                                if (eulaPref1 == null || eulaPref1.equals("declined")) {
                                    EulaDialogHelper.INSTANCE.showEulaDialog(
                                            enUser,
                                            ResourceManager.getInstance().getString("@string/$msgBoxEulaAccept"),
                                            ResourceManager.getInstance().getString("@string/$msgBoxEulaDecline")
                                    );
                                } else if (eulaPref1.equals("pending")) {
                                    EulaConfirmer.confirmEula(enUser.getUserName(), enUser.getUserId(), enUser.getTicket(), true);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
        return false;
    }

    /**
     * The SSO user is held by the hosting activity; these two wrappers cast the context to reach
     * it.
     */
    private void setEnUser(SsoUser user)
    {
        ((LayoutActivity) context).setSsoUser(user);
    }

    private SsoUser getEnUser()
    {
        return ((LayoutActivity)context).getSsoUser();
    }

    /** Saves the current AG user to the local user store.
     * @see UserStore */
    private void saveIWUserToPrefs()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "saveIWUserToPrefs() ENTER");
        // A JSON failure leaves saveJSONStr null but does not stop the save.
        String saveJSONStr = null;
        AgUserAndroid agUser = getAgUser();
        try {
            saveJSONStr = ObrolioLauncherApplication.objectMapper.writeValueAsString(agUser);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // without replication details no data can be replicated, so the user is not saved.
        if(agUser != null && agUser.getReplicationDetails() == null){
            String msg = "User not saved to local db, no replication details.";
            Logger.log(Logger.LogCategory.OTHER, TAG, msg);
            return;
        }
        // An id that is null or the literal text "null" is never stored.
        if(agUser.getUserId() != null && !agUser.getUserId().equals("null")) {
            if (UserStore.findUserById(agUser.getUserId()) == null){
                UserStore.insertUser(agUser.getUserId(), agUser.getUserName(), null, null, null, saveJSONStr);
            } else {
                UserStore.updateUser(agUser.getUserId(), agUser.getUserName(), null, null, null, saveJSONStr);
            }
            // The isApk flag comes from the first application whose name equals the current app
            // id, and is 0 when none matches.
            int isApk = 0;
            for (AgAppAndroid app : agUser.getApplications()) {
                if (app.getName().equals(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                    isApk = app.isApk() ? 1 : 0;
                    break;
                }
            }
            UserApplications.INSTANCE.saveUserApplication(agUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), isApk);
        }
    }

    private AgUserAndroid getAgUser()
    {
        return ((LayoutActivity)context).getAgUser();
    }

    /**
     * Assumes the widget's context is a LayoutActivity; any other context fails this cast.
     */
    private LayoutActivity getLayoutActivity()
    {
        return (LayoutActivity) context;
    }

    /**
     * Finds user by credentials in local storage.
     * Replaces the username in data if the user was found by nfc.
     * @see UserSession
     */
    private UserSession getLocalUser(LoginData data)
    {
        UserSession user;
        if (nfcReading != null) {
            user = UserStore.findUserByNfc(nfcReading);
            if (user != null){
                data.setUsername(user.getRefreshToken());
            }
        }

        if(nfcReading != null) user = UserStore.findUserByNameAndNfc(data.getUsername(), nfcReading);
        else user = UserStore.findUserByCredentials(data.getUsername(), data.getPassword());

        return user;
    }

    /**
     * Accepts a plain EditText or a GnEditText wrapper, writing to the wrapper's inner EditText;
     * any other view type fails the cast.
     */
    private void setEditTextText(View view, String text)
    {
        if (view instanceof  EditText) {
            ((EditText) view ).setText(text);
        } else {
            ((GnEditText) view).getEditText().setText(text);
        }
    }

    public void setPasswordText(String text)
    {
        setEditTextText(this.etPassword, text);
    }

    public void setUsernameText(String newUserName)
    {
        setEditTextText(this.etUserName, newUserName);
    }

    /**
     * Replaces the form with a centred spinner: the first child is hidden and a full-size holder
     * is added after it. Ten 50 ms frames make a 500 ms loop; if a drawable is missing, the
     * remaining frames are silently skipped and the loop is shorter. The start call is posted so
     * that it runs from the view's message queue.
     */
    private void displayProgressScreen()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "displayProgressScreen() ENTER");
        if (getChildAt(0) != null) {
            getChildAt(0).setVisibility(GONE);
        }
        llProgressHolder = new LinearLayout(context);
        animation = new AnimationDrawable();

        try {
            animation.addFrame(ResourceManager.getInstance().getDrawableRef("@drawable/spinner1").getDrawable(), 50);
            animation.addFrame(ResourceManager.getInstance().getDrawableRef("@drawable/spinner2").getDrawable(), 50);
            animation.addFrame(ResourceManager.getInstance().getDrawableRef("@drawable/spinner3").getDrawable(), 50);
            animation.addFrame(ResourceManager.getInstance().getDrawableRef("@drawable/spinner4").getDrawable(), 50);
            animation.addFrame(ResourceManager.getInstance().getDrawableRef("@drawable/spinner5").getDrawable(), 50);
            animation.addFrame(ResourceManager.getInstance().getDrawableRef("@drawable/spinner6").getDrawable(), 50);
            animation.addFrame(ResourceManager.getInstance().getDrawableRef("@drawable/spinner7").getDrawable(), 50);
            animation.addFrame(ResourceManager.getInstance().getDrawableRef("@drawable/spinner8").getDrawable(), 50);
            animation.addFrame(ResourceManager.getInstance().getDrawableRef("@drawable/spinner9").getDrawable(), 50);
            animation.addFrame(ResourceManager.getInstance().getDrawableRef("@drawable/spinner10").getDrawable(), 50);
        } catch (Exception e) {

        }

        animation.setOneShot(false);
        ImageView spinner = new ImageView(context);
        spinner.setBackgroundDrawable(animation);
        spinner.post(() -> animation.start());
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llProgressHolder.addView(spinner, spinnerParams);
        llProgressHolder.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(llProgressHolder, progressParams);
    }

    /**
     * Undoes displayProgressScreen when it has run and shows the form again. The password field is
     * then cleared whenever a stored auto-login password exists, so it is not left in the field;
     * exceptions are only printed.
     */
    public void stopProgressScreen()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "stopProgressScreen() ENTER");
        try {
            if (llProgressHolder != null) {
                animation.stop();
                removeView(llProgressHolder);
                if (getChildAt(0) != null) {
                    getChildAt(0).setVisibility(VISIBLE);
                }
            }
        } catch (Exception e) {e.printStackTrace();}

        if (!PrefsHelper.getDefaultString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", "").equals("")) {
            etPassword.getEditText().setText("");
        }
    }

    /**
     * Clears the password field when backLoad is called.
     */
    @Override
    public void backLoad()
    {
        etPassword.getEditText().setText("");
    }

    public static boolean checkPasswordValidation(EditText etPassword, ActionHandler globalEvent) {
        return checkPasswordValidation(null, etPassword, globalEvent);
    }

    /**
     * Checks only that a password is present. Focus is requested first because the error text is
     * set only while the field has focus; if focus cannot be taken, the method returns false with
     * no visible error.
     */
    public static boolean checkPasswordValidation(ResourceManager resourceManager, EditText etPassword, ActionHandler globalEvent)
    {
        if (!etPassword.hasFocus()) etPassword.requestFocus();

        // password - required
        RequiredValidator requiredValidator = new RequiredValidator(globalEvent);
        ValidationDefinition passwordValidationDef = new ValidationDefinition();
        passwordValidationDef.setValidationErrorMsg("@string/$msgBoxLoginPasswordResetValidationRequired");
        if (!requiredValidator.validate(etPassword, passwordValidationDef)) {
            if (etPassword.hasFocus()) {
                etPassword.setError(ResourceManager.getInstance().getString(passwordValidationDef.getValidationErrorMsg()));
            }
            return false;
        }

        return true;
    }

    /**
     * Validates in two stages: required first, then an email-shaped pattern through TextValidator,
     * with the localized message passed as REGEXErrMsg. The first failing stage sets its message
     * and returns false. Example: "abc" passes the required check but fails the pattern, so the
     * email-format error shows with the cursor at the end.
     */
    public static boolean checkUsernameValidation(EditText etUsername, ActionHandler globalEvent)
    {
        if (!etUsername.hasFocus()) etUsername.requestFocus();

        // email - required
        RequiredValidator requiredValidator = new RequiredValidator(globalEvent);
        ValidationDefinition emailValidationDef = new ValidationDefinition();
        emailValidationDef.setValidationErrorMsg("@string/$msgBoxLoginUserNameValidationRequired");
        if (!requiredValidator.validate(etUsername, emailValidationDef)) {
            if (etUsername.hasFocus()) {
                etUsername.setError(ResourceManager.getInstance().getString(emailValidationDef.getValidationErrorMsg()));
            }
            return false;
        }

        // email - valid format regex
        TextValidator txtValidator = new TextValidator(globalEvent);
        ValidationDefinition emailValDef = new ValidationDefinition();
        emailValDef.setValidationErrorMsg("@string/$msgBoxLoginUserNameValidationEmail");
        HashMap<String, String> regexAttr = new HashMap<>();
        regexAttr.put("inputType", "REGEX");
        regexAttr.put("pattern", "^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");
        regexAttr.put("REGEXErrMsg", ResourceManager.getInstance().getString("@string/$msgBoxLoginUserNameValidationEmail"));
        emailValDef.setAttributes(regexAttr);
        if (!txtValidator.validate(etUsername, emailValDef)) {
            if (etUsername.hasFocus()) {
                etUsername.setError(ResourceManager.getInstance().getString(emailValDef.getValidationErrorMsg()));
                etUsername.setSelection(etUsername.getText().length());
            }
            return false;
        }

        return true;
    }

    /**
     * Cancelable variant with style, value and maximum all 0, used for the authenticating message.
     */
    private void showDialog(String message)
    {
        showDialog(message, 0, true, 0, 0);
    }

    /**
     * Any previous dialog goes through hideDialog(false) before pDialog is replaced.
     */
    private void showDialog(String message, int progressStyle, boolean cancelable, int value, int maxValue)
    {
        hideDialog(false);

        pDialog = DialogHelper.INSTANCE.showProgressDialog(message, progressStyle, cancelable, value, maxValue, null);
    }

    /**
     * Dismisses when there is no dialog, when its progress is 0, or when forced. Example: the
     * first-run dialog created at progress 1 of 1 survives hideDialog(false) and closes only
     * through hideDialog(true) on completion or failure.
     */
    public void hideDialog(boolean stopProgressScreen) {
        if (pDialog == null || pDialog.getProgress() == 0 || stopProgressScreen) {
            DialogHelper.INSTANCE.dismissProgressDialog(pDialog);
        }
    }

    /**
     * Used when the device serial is empty; shows an exit dialog instead of a simple one.
     */
    private void msgTalrovikSerialImeiError()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "msgTalrovikSerialImeiError()");
        DialogHelper.INSTANCE.showExitDialog(DialogHelper.DialogType.ERROR, "" + DocumentFields.stringValues.get("@string/$msgBoxSerialImeiMissing"), ResourceManager.getInstance().getString("@string/$msgBoxSerialImeiMissing"));
    }

    private void msgInvalidLoginData()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "msgInvalidLoginData()");
        DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.ERROR, "" + DocumentFields.stringValues.get("@string/$msgBoxInvalidUserName"), ResourceManager.getInstance().getString("@string/$msgBoxInvalidUserName"));
    }

    /**
     * Shows the same invalid-user-name text as msgInvalidLoginData.
     */
    private void msgLoginUserNotFound()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "msgLoginUserNotFound()");
        DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.ERROR, "" + DocumentFields.stringValues.get("@string/$msgBoxInvalidUserName"), ResourceManager.getInstance().getString("@string/$msgBoxInvalidUserName"));
    }

    private void msgLoginPasswordExpired()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "msgLoginPasswordExpired()");
        DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.ERROR, "" + DocumentFields.stringValues.get("@string/$msgBoxLoginPasswordExpired"), ResourceManager.getInstance().getString("@string/$msgBoxLoginPasswordExpired"));
    }

    /**
     * Also unlocks the button and removes the spinner, so callers do not have to.
     */
    private void msgObrolioAppDisabledForUser()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "msgObrolioAppDisabledForUser()");
        bLogin.setEnabled(true);
        stopProgressScreen();
        DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.ERROR, "" + DocumentFields.stringValues.get("@string/$msgBoxAppNotEnabledForUser"), ResourceManager.getInstance().getString("@string/$msgBoxAppNotEnabledForUser"));
    }

    /**
     * Disabled or deleted account: shows a restart dialog whose title includes the message code.
     */
    private void msgDisabledSSoUser()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "msgDisabledSSoUser()");
        DialogHelper.INSTANCE.showRestartDialog(DialogHelper.DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxCodeTitle") + " (" + DocumentFields.stringValues.get("@string/$msgBoxDisabledUserException") + ")", ResourceManager.getInstance().getString("@string/$msgBoxDisabledUserException"));
    }

    /**
     * Same title as the disabled-account dialog, with the body for too many login attempts.
     */
    private void msgDisabledSSoUserLoginAttempts()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "msgDisabledSSoUserLoginAttempts()");
        DialogHelper.INSTANCE.showRestartDialog(DialogHelper.DialogType.ERROR, ResourceManager.getInstance().getString("@string/$msgBoxCodeTitle") + " (" + DocumentFields.stringValues.get("@string/$msgBoxDisabledUserException") + ")", ResourceManager.getInstance().getString("@string/$msgBoxDisabledUserLoginAttemptsException"));
    }

    /**
     * When the wifi rules allow a connection, the message says a first online login is needed;
     * otherwise the wifi-required warning is shown instead.
     */
    private void msgAtLeastOneLoginNecessary()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "msgAtLeastOneLoginNecessary()");
        if (checkIfWifiRequired()){
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.ERROR, "" + DocumentFields.stringValues.get("@string/$msgBoxAtLeastOneLogin"), ResourceManager.getInstance().getString("@string/$msgBoxAtLeastOneLogin"));
        } else {
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxWifiRequired"));
        }
    }

    /**
     * Only writes the localized I/O error to the log; no dialog is shown.
     */
    private void msgBadResponseShowReplicationDown()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "msgBadResponseShowReplicationDown()");
        Logger.log(Logger.LogCategory.EXCEPTION, TAG, DocumentFields.stringValues.get("@string/$msgBoxLoginIoException") + " " + ResourceManager.getInstance().getString("@string/$msgBoxLoginIoException"));
    }

    /**
     * Logs the push-disabled text with the server code appended, and only while the device is
     * online.
     */
    private void msgReplicationPushDisabled(String serverResponseCode)
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "msgReplicationPushDisabled(" + serverResponseCode + ")");
        try {
            if (!NetworkUtils.isNetworkConnected() || getLayoutActivity() == null || ResourceManager.getInstance() == null) {
                return;
            }

            Logger.log(Logger.LogCategory.EXCEPTION, TAG, DocumentFields.stringValues.get("@string/$msgBoxErrorReplicationPushDisabled") + " " + ResourceManager.getInstance().getString("@string/$msgBoxErrorReplicationPushDisabled") + serverResponseCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the applications of the activity's AG user, other than $defaultApp, whose files the
     * storage locator finds. Returns 0 when the storage context is not a LayoutActivity or on any
     * exception, such as a missing AG user or application list. Example: applications
     * [$defaultApp, a, b] with only a on storage give 1.
     */
    public static int checkCountOfAppsInstalled()
    {
        int count = 0;
        try {
            if (StorageHandler.getInstance().getContext() instanceof LayoutActivity) {
                Iterator agUser = ((LayoutActivity)StorageHandler.getInstance().getContext()).getAgUser().getApplications().iterator();
                AgAppAndroid app;
                while (agUser.hasNext()) {
                    app = (AgAppAndroid)agUser.next();
                    if ((app.getName().equals("$defaultApp"))) continue;
                    if (AppStorage.INSTANCE.getLocator().locate(app.getName()).exists()) {
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return count;
    }

    /**
     * Posts to the main looper, polls the activity's isPaused flag on a worker thread, and then on
     * the UI thread reloads the stored credentials and calls loginProcessStart.
     */
    private void startAutoLogin()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "startAutoLogin() ENTER");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!((LayoutActivity) context).isPaused) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    ((LayoutActivity) context).runOnUiThread(() -> {
                        // Stored values replace the form values; the password is decrypted, falls
                        // back to the stored text when decryption yields null, and is then
                        // trimmed.
                        username = PrefsHelper.getDefaultString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", "").trim();
                        String storedPassword = PrefsHelper.getDefaultString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", "");
                        password = Objects.toString(StringCipher.INSTANCE.decrypt(storedPassword), storedPassword).trim();
                        nfcReading = StringCipher.INSTANCE.decrypt(PrefsHelper.getDefaultString("PREF_KEY_LOGIN_NFC", null));
                        // A blank tag becomes null. In every other case, including no tag at all,
                        // the matching local user's name is shown in the username field.
                        if (nfcReading != null && nfcReading.trim().equals("")){
                            nfcReading = null;
                        } else {
                            // retrieve & display username from local storage
                            UserSession user = getLocalUser(new LoginData(username, password,  nfcReading));
                            if(user != null){
                                setUsernameText(user.getRefreshToken());
                            }
                        }
                        ObrolioLauncherApplication.setKioskEnabled(false);
                        loginProcessStart();
                    });
                }
            }).start();
        });
    }

    /**
     * Shared cleanup when no network is available: the spinner is removed and the button unlocked.
     */
    private void stopLoginProcessNoInternet()
    {
        stopProgressScreen();
        bLogin.setEnabled(true);
        Logger.log(Logger.LogCategory.INFO, TAG, "loginProcessStart(): no internet connection, stop online login process");
    }

    /**
     * Null-safe wrappers around the show-password checkbox; getCheckBoxState returns false when
     * there is no checkbox.
     */
    public void setCheckBoxChecked(boolean value)
    {
        if (chkShowPwd != null) {
            chkShowPwd.setChecked(value);
        }
    }

    public Boolean getCheckBoxState()
    {
        if (chkShowPwd != null) {
            return chkShowPwd.isChecked();
        }
        return false;
    }

    public boolean isLoginStatus() {
        return loginStatus;
    }

    /**
     * Creates the NFC reader that drives tag logins: it reads every 5 seconds, has reprocessing
     * turned off, vibrates as feedback and sends results to NfcScanListener. It is registered with
     * the activity under NFCLOGIN before start2 is called.
     */
    private void setupNfcLoginService()
    {
        nfcService =  new NfcVariableReader(getLayoutActivity());
        NfcAction.localizeNfcService(nfcService);
        nfcService.setReadIntervalSeconds(5);
        nfcService.setReading(true);
        nfcService.setReprocess(false);
        nfcService.setFeedbackMode(HapticMode.VIBRATE);
        nfcService.addResultListener(new NfcScanListener());
        getLayoutActivity().addWidget(NFCLOGIN, nfcService);
        nfcService.start2();
    }

    /**
     * Keeps the SSO user on the activity. When the user is valid (error not the failure value,
     * user id present and not the default id), the AG lookup starts with its ticket; otherwise the
     * invalid-credentials message is shown.
     */
    private void afterSsoLogin(SsoUser enUser)
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "afterSsoLogin() ENTER");
        setEnUser(enUser);
        if (getEnUser() != null && getEnUser().getError() != null && !getEnUser().getError().equals(SsoClient.failure) && getEnUser().getUserId() != null && getEnUser().getUserId() != SsoClient.defaultUserId){
            iwLogin(getEnUser().getTicket());
        } else {
            // wrong credentials
            msgInvalidLoginData();
        }
    }

    /**
     * Handles NFC tag scans: looks up the local user for the tag and starts the login.
     */
    class NfcScanListener implements ServiceResultListener
    {
        /**
         * If the app has not started, the scan is dropped and startup is tried 100 ms later on the
         * main looper. Otherwise a non-empty tag id becomes nfcReading, the stored user's name is
         * shown, the typed credentials are cleared so that only the tag identifies the user, kiosk
         * mode is switched on and loginProcessStart runs.
         */
        @Override
        public void onServiceResult(ServiceResult result)
        {
            if (!AppStartupChecker.isAppStarted(getLayoutActivity(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppStartupChecker.ensureAppStarted(getLayoutActivity());
                    }
                },100);
            } else {
                NfcServiceData nfcData = (NfcServiceData) result.getData();
                if (nfcData.getTagId() != null && !nfcData.getTagId().equals("")) {
                    nfcReading = nfcData.getTagId();

                    // retrieve & display username from local storage
                    UserSession user = getLocalUser(new LoginData(username, password,  nfcReading));
                    if(user != null){
                        setUsernameText(user.getRefreshToken());
                    }

                    username = "";
                    password = "";

                    Logger.log(Logger.LogCategory.ACTION, TAG, "nfc id:" + nfcReading);
                    Logger.log(Logger.LogCategory.INFO, TAG, "NfcScanListener(): loginProcessStart()");
                    ObrolioLauncherApplication.setKioskEnabled(true);
                    loginProcessStart();
                }
            }
        }
    }

    private void initiateCommandsReplication()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "initiateCommandsReplication() ENTER");
        try {
            StorageHandler.getInstance().getDataService().startCommandsPull();
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Tells whether the AG user has the current app. $defaultApp always passes and a null
     * application list fails; otherwise an application is needed whose file name without ".zip"
     * equals the app id, so "sales.zip" matches app id "sales".
     */
    private boolean isObrolioAppExisting(AgUserAndroid user)
    {
        boolean isObrolioApp = false;

        if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
            return true;
        }
        if (user.getApplications() == null) {
            Logger.log(Logger.LogCategory.OTHER, TAG, "isObrolioAppExisting FAILED for AgUser: " + user.toString());
            return isObrolioApp;
        }

        for (AgAppAndroid agApp : user.getApplications() ) {
            if (agApp.getFilename().replace(".zip","").equals(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                isObrolioApp = true;
                break;
            }
        }
        if( ! isObrolioApp) {
            Logger.log(Logger.LogCategory.OTHER, TAG, "isObrolioAppExisting FAILED for AgUser: " + user.toString());
        }
        return isObrolioApp;
    }

    /**
     * Outside a first run, only reindex progress is handled. During a first run the handler also
     * reacts to first-run failure, completion and progress, and to reindex start, idle and
     * progress, housekeeping and reset events. Completion runs the same role check and restore
     * handshake as afterIwLoginSuccess and then starts continuous replication.
     */
    @Override public void newBroadcastIntentArrived(Intent intent)
    {
        if (!isFirstLaunch) {
            switch (intent.getAction()) {
                case "com.obrolio.DB_REINDEXING_PROGRESS":
                    if (dbReindexingDialog != null) {
                        DialogHelper.INSTANCE.updateProgress(dbReindexingDialog, intent.getIntExtra("currentDocument", 0), intent.getIntExtra("totalDocuments", 0));
                    }
                    break;
            }
        } else {
            switch (intent.getAction()) {
                // Failure leaves first-run mode and unlocks the form with the servers-unavailable
                // dialog.
                case "com.obrolio.FIRST_RUN_REPLICATION_FAILED":
                    Logger.log(Logger.LogCategory.CONNECTION, TAG, "newBroadcastIntentArrived(): first-run replication failed, server has no data for this app");
                    isFirstLaunch = false;
                    showFirstLoginFailedAndUnlock();
                    break;
                case "com.obrolio.FIRST_RUN_REPLICATION_COMPLETE":
                    // The forced hide closes the first-run dialog, which non-forced hides leave
                    // open.
                    hideDialog(true);
                    if (AclChecker.hasRequiredAccess(getLayoutActivity().getAgUser())) {
                        Logger.log(Logger.LogCategory.INFO, TAG, "newBroadcastIntentArrived() matching role exists");
                        if (BackupManager.hasStack(getLayoutActivity())) {
                            DialogHelper.INSTANCE.showRestoreDialog();
                        } else {
                            Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 5");
                            BackupManager.deleteBackup(getLayoutActivity());
                            BackupManager.restoreEnabledCache = false;
                        }
                        new Thread(() -> {
                            while (BackupManager.restoreEnabledCache == null) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            Handler h = new Handler(Looper.getMainLooper());
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (BackupManager.restoreEnabledCache != null && BackupManager.restoreEnabledCache) {
                                        restoreProgressDialog = DialogHelper.INSTANCE.showProgressDialog(ResourceManager.getInstance().getString("@string/$msgBoxRestorationMessage"), 0, false, 0, 0, null);
                                    }
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            h.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (BackupManager.restoreEnabledCache != null && BackupManager.restoreEnabledCache) {
                                                        Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.restore 3");
                                                        BackupManager.restore(getLayoutActivity(), GnLogin.this);
                                                        try {
                                                            if (restoreProgressDialog != null && !((Activity)StorageHandler.getInstance().getContext()).isDestroyed()) {
                                                                restoreProgressDialog.dismiss();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        Logger.log(Logger.LogCategory.INFO, TAG, "afterIwLoginSuccess(): start RestoreService.deleteRestoration 6");
                                                        BackupManager.deleteBackup(getLayoutActivity());
                                                        bLogin.setEnabled(true);
                                                        // With a declined EULA state, replication still
                                                        // starts but navigation is skipped.
                                                        if (PrefsHelper.getDefaultString("xyml" + getEnUser().getUserName(), "").equals("declined")) {
                                                            BackupManager.restoreEnabledCache = null;
                                                            if (NetworkUtils.isNetworkConnected()) {
                                                                if (!PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) || PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && ConnectivityUtil.isWifiConnected()) {
                                                                    Logger.log(Logger.LogCategory.INFO, TAG, "newBroadcastIntentArrived() start replicatePreparedCommandsCompanyToLocal()");
                                                                    StorageHandler.getInstance().getDataService().refreshCompanyCommands();
                                                                }
                                                            }
                                                            if (!"$defaultApp".equals(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                                                                Logger.log(Logger.LogCategory.INFO, TAG, "newBroadcastIntentArrived() startContinuousReplication()");
                                                                StorageHandler.getInstance().getDataService().pushAllData();
                                                                StorageHandler.getInstance().getDataService().startAllPulls();
                                                            }
                                                            isFirstLaunch = false;

                                                            return;
                                                        }
                                                        // Any running reindex gets up to 3 s to finish
                                                        // before navigating.
                                                        waitForReindexingThenNavigateToLoggedInScreen();
                                                    }
                                                    // The cache is reset so the next login waits again;
                                                    // company commands are refreshed when the network
                                                    // and wifi rules allow, push and pull start for apps
                                                    // other than $defaultApp, and first-run mode ends.
                                                    BackupManager.restoreEnabledCache = null;
                                                    if (NetworkUtils.isNetworkConnected()) {
                                                        if (!PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) || PrefsHelper.getDefaultBoolean("PREF_KEY_WIFI_ONLY", false) && ConnectivityUtil.isWifiConnected()) {
                                                            Logger.log(Logger.LogCategory.INFO, TAG, "newBroadcastIntentArrived() start replicatePreparedCommandsCompanyToLocal()");
                                                            StorageHandler.getInstance().getDataService().refreshCompanyCommands();
                                                        }
                                                    }
                                                    if (!ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
                                                        Logger.log(Logger.LogCategory.INFO, TAG, "newBroadcastIntentArrived() startContinuousReplication()");
                                                        StorageHandler.getInstance().getDataService().pushAllData();
                                                        StorageHandler.getInstance().getDataService().startAllPulls();
                                                    }
                                                    isFirstLaunch = false;
                                                }
                                            });
                                        }
                                    }).start();

                                }
                            });
                        }).start();
                    } else {
                        Logger.log(Logger.LogCategory.INFO, TAG, "newBroadcastIntentArrived() NO matching role!");
                        DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, "" + DocumentFields.stringValues.get("@string/$msgBoxMissingRole"), ResourceManager.getInstance().getString("@string/$msgBoxMissingRole"));
                    }
                    break;
                case "com.obrolio.FIRST_RUN_PROGRESS_CHANGED":
                    if (pDialog != null) {
                        // The values are read on the spot and the dialog update is posted to this
                        // view's queue.
                        final int processed = intent.getIntExtra("INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_PROCESSED", 0);
                        final int total = intent.getIntExtra("INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_TOTAL", 0);
                        post(() -> {
                            DialogHelper.INSTANCE.updateProgress(pDialog, processed, total);
                        });
                    }
                    break;
                case "com.obrolio.DB_REINDEXING_PROGRESS":
                    if (dbReindexingDialog != null) {
                        // A total of -1 fills the bar to the last known total; any other total is
                        // remembered. Example: a total of 800 followed by -1 sets the bar to 800
                        // of 800, after which the update below is skipped because the bar is full.
                        if (intent.getIntExtra("totalDocuments", 0) == -1) {
                            DialogHelper.INSTANCE.updateProgress(dbReindexingDialog, dbReindexingMax, dbReindexingMax);
                        } else {
                            dbReindexingMax = intent.getIntExtra("totalDocuments", 0);
                        }
                        if (dbReindexingDialog != null && dbReindexingDialog.getProgress() != dbReindexingDialog.getMax()) {
                            DialogHelper.INSTANCE.updateProgress(dbReindexingDialog, intent.getIntExtra("currentDocument", 0), intent.getIntExtra("totalDocuments", 0));
                        }
                    }
                    break;
                case "com.obrolio.DB_REINDEXING_START":
                    // A reindex start schedules the dialog 500 ms later; another start within that
                    // window pushes it back.
                    isReindexingInProgress = true;
                    refreshReindexingDialog.sleep(500);
                    break;
                case "com.obrolio.DB_REINDEXING_IDLE":
                    // Idle clears the flag that the navigation wait polls, dismisses the dialog
                    // and cancels any pending show.
                    isReindexingInProgress = false;
                    DialogHelper.INSTANCE.dismissProgressDialog(dbReindexingDialog);
                    dbReindexingDialog = null;
                    refreshReindexingDialog.removeMessages(0);
                    break;
                case "com.obrolio.DB_HOUSEKEEPING_START":
                    // The housekeeping dialog stays up from START until the matching STOP
                    // broadcast.
                    dbHouseKeepingDialog = DialogHelper.INSTANCE.showProgressDialog(ResourceManager.getInstance().getString("@string/$msgBoxHousekeeping"), 0, false, 0, 0, null);
                    break;
                case "com.obrolio.DB_HOUSEKEEPING_STOP":
                    DialogHelper.INSTANCE.dismissProgressDialog(dbHouseKeepingDialog);
                    break;
                case "com.obrolio.DB_RESET_FINISHED":
                    DialogHelper.INSTANCE.dismissProgressDialog(dbResetDialog);
                    break;
            }
        }
    }

    /**
     * Delays the reindex dialog. Only message 0 is used, and each sleep call removes a pending
     * message before scheduling a new one. Example: starts at 0 ms and 300 ms with a 500 ms delay
     * show the dialog once, at about 800 ms.
     */
    class RefreshReindexingDialog extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is created from a new worker thread after the main progress dialog is
            // forced closed; an existing reindex dialog is kept.
            new Thread(() -> {
                try {
                    hideDialog(true);
                    if (dbReindexingDialog == null) {
                        dbReindexingDialog = DialogHelper.INSTANCE.showProgressDialog(ResourceManager.getInstance().getString("@string/$msgBoxDatabaseIndexingMessage"), 1, false, 0, 0, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }

        public void sleep(long delayInMiliseconds) {
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delayInMiliseconds);
        }
    }

    /**
     * Polls every 200 ms for at most 3000 ms (about 15 checks) while reindexing runs, then
     * navigates on the main thread whether or not reindexing has finished.
     */
    private void waitForReindexingThenNavigateToLoggedInScreen()
    {
        new Thread(() -> {
            long startTime = System.currentTimeMillis();
            while (isReindexingInProgress && System.currentTimeMillis() - startTime < 3000) {
                Logger.log(Logger.LogCategory.INFO, TAG, "waitForReindexingThenNavigateToLoggedInScreen(): waiting for reindexing to finish");
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                Logger.log(Logger.LogCategory.INFO, TAG, "login2 success, goto: " + TagUtils.getAttribute(ACTION_TO_LAYOUT_LOGIN, getTag()));
                ActionSet actionSet = new ActionSet("gn:act_toLayoutClick", TagUtils.getAttribute(ACTION_TO_LAYOUT_LOGIN, getTag()));
                globalEvent.executeAction(actionSet, (View)GnLogin.this);
            });
        }).start();
    }

    /**
     * Called from worker threads and broadcast handling, so it posts to the main looper. There it
     * force-hides the dialog, removes the spinner, unlocks the button and shows a restart dialog
     * saying the servers are unavailable.
     */
    private void showFirstLoginFailedAndUnlock()
    {
        new Handler(((LayoutActivity) context).getMainLooper()).post(() -> {
            hideDialog(true);
            stopProgressScreen();
            bLogin.setEnabled(true);
            DialogHelper.INSTANCE.showRestartDialog(
                DialogHelper.DialogType.ERROR,
                "" + DocumentFields.stringValues.get("@string/$msgBoxObrolioServersUnavailable"),
                ResourceManager.getInstance().getString("@string/$msgBoxObrolioServersUnavailable")
            );
        });
    }

    /**
     * Called on host check result from HostCheckTask http call.
     */
    @Override
    public void onHostChecked(Integer responseCode)
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "onHostChecked(): " + responseCode);
        // A non-forced hide closes the authenticating dialog from onlineStart.
        hideDialog(false);

        LoginData loginData = new LoginData(username, password, nfcReading);

        // Only 200 continues to the SSO login, and only for auto-login, NFC or valid input; any
        // other code logs the I/O message and unlocks the form.
        if( responseCode == 200 ) {
            if (PrefsHelper.getDefaultBoolean("PREF_KEY_AUTO_LOGIN", false) || nfcReading != null || (checkUsernameValidation(etUserName.getEditText(), globalEvent) && checkPasswordValidation(etPassword.getEditText(), globalEvent))) {
                ssoLogin(loginData);
            }
        }else {
            if (responseCode != 200){
                msgBadResponseShowReplicationDown();
                stopProgressScreen();
                bLogin.setEnabled(true);
            }else {
                if (!checkIfLocalUserExistsAndCanUseApp(loginData)){
                    msgAtLeastOneLoginNecessary();
                    stopProgressScreen();
                    bLogin.setEnabled(true);
                }
            }
        }
    }

    private void ssoLogin(LoginData data)
    {
        // An empty NFC value selects the username/password login; in both cases the session is
        // marked as online.
        if (data.getNfc().equals("")){
            Logger.log(Logger.LogCategory.INFO, TAG, "ssoLogin() USERPASS");
            new SsoLoginTask(SsoLoginTask.LoginType.USERPASS, this, orientation).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), data);
        } else {
            Logger.log(Logger.LogCategory.INFO, TAG, "ssoLogin() NFC");
            new SsoLoginTask(SsoLoginTask.LoginType.NFC, this, orientation).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), data);
        }
        getLayoutActivity().getSpecialViews().setIsOfflineLogin(false);
    }

    private void resetPassword()
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "resetPassword() ENTER");
        LoginData[] loginData = {new LoginData(username, password, nfcReading)};
        try {
            new SsoResetPasswordTask(this, orientation).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), loginData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @see UserLoginTask
     */
    private void iwLogin(String ticket) {
        Logger.log(Logger.LogCategory.INFO, TAG, "iwLogin() ENTER");
        // ACTIVE_SERVER sends the serial as a query parameter; with an empty serial the login
        // stops and an exit dialog is shown.
        if (DeviceSerial.getSerial().equals("")) {
            msgTalrovikSerialImeiError();
            return;
        }
        Logger.log(Logger.LogCategory.INFO, TAG, "iwLogin() execute AsyncAgLogin");
        // The AG lookup targets ACTIVE_SERVER with the SSO ticket.
        new UserLoginTask(this, orientation, ticket).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), ACTIVE_SERVER);
    }

    @Override
    public void onUserReceived(AgUserAndroid user)
    {
        Logger.log(Logger.LogCategory.INFO, TAG, "onUserReceived() ENTER");
        if (user == null || user.getUserId() == null)
        {
            Logger.log(Logger.LogCategory.CONNECTION, TAG, "4. GnLogin.onUserReceived() ERROR: (user == null || user.getUserId() == null)");
            isFollowUpCheckComplete = true;
            msgReplicationPushDisabled("5");
        }
        else
        {
            saveIWUserToPrefs();
            //Check is username coming from server field username is equals to username coming from user data
            if(!user.getUserName().equals(etUserName.getText().toLowerCase().trim())){
                UserSession localUser = UserStore.findUserByName(etUserName.getText().toLowerCase().trim());
                if (localUser == null) {
                    return;
                } else {
                    try {
                        user = ObrolioLauncherApplication.objectMapper.readValue(localUser.getUserJson(), AgUserAndroid.class);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                }
            }
            loggedInUser = user;
            getLayoutActivity().onUserLoaded(user);

            // start the pulls only if no continuous pull replicator is registered
            boolean continuousPullRunning = false;
            // Iterates over a copy of the registry map, so changes to the registry during the loop
            // do not affect it; any replicator whose name ends in replicatorPullAllDataContinuous
            // counts.
            Iterator replicators = new HashMap<>(ReplicatorRegistry.getInstance().getReplicators()).values().iterator();
            while (replicators.hasNext()) {
                if (((app.replication.ReplicationManager) replicators.next()).getReplicatorName().endsWith("replicatorPullAllDataContinuous")) {
                    continuousPullRunning = true;
                    break;
                }
            }

            if (!continuousPullRunning) {
                StorageHandler.getInstance().getDataService().startAllPulls();
            }

            isFollowUpCheckComplete = true;
        }
    }

    /**
     * Looks up the SSO user (passed in, or read from the local store by name and then by tag) and
     * requests user.json with its ticket as the Authorization header. For an active trial customer
     * whose trial ends within the next 5 days, it shows an information dialog with the end date.
     * The call is queued on OkHttp's dispatcher, so the dialog is built in a Handler post to the
     * main looper; failures are only logged and non-200 answers are ignored.
     */
    private void trialExpirationCheck(SsoUser user, LoginData data)
    {
        // user not passed in: read it from the local store
        if (user == null){
            UserSession local = UserStore.findUserByName(data.getUsername());
            if (local == null){
                local = UserStore.findUserByNfc(nfcReading);
                if (local == null){
                    Logger.log(Logger.LogCategory.EXCEPTION, TAG,"Local user is null!");
                    return;
                }
            }
            try {
                // An IOException leaves user null, and the null check below then aborts.
                user = ObrolioLauncherApplication.objectMapper.readValue(local.getServerUrl(), SsoUser.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (user == null){
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "SsoUser is null! TrialExpirationCheck aborted!");
            return;
        }

        HttpUrl url = HttpUrl.parse(ApiPaths.url("user.json"));
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", user.getTicket())
                .url(url)
                .build();

        Logger.log(Logger.LogCategory.CONNECTION, TAG, "auth confirming user with sso");
        ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log(Logger.LogCategory.EXCEPTION, TAG, "auth user confirmation fail: " + e.getMessage());
            }

            @Override public void onResponse(Call call, Response response) {
                if (response.code() == 200){
                    try {
                        String resStr = response.body().string();
                        TrialUser trialUser = ObrolioLauncherApplication.objectMapper.readValue(resStr, TrialUser.class);
                        // Example: a trial ending 3 days from now falls before now plus 5 days, so
                        // the dialog shows; one ending 10 days away does not, while an end date
                        // already past also qualifies.
                        if (trialUser.getTrialCustomer() != null && trialUser.getTrialCustomer() &&
                            trialUser.getAccountStatus() != null && trialUser.getAccountStatus().equals("ACTIVE") &&
                            (new Date(DateFormatter.addDays(System.currentTimeMillis(), 5))).after(trialUser.getTrialEnd())
                        ) {
                            // The English locale shows month first; any other locale shows day
                            // first.
                            String datePattern = PrefsHelper.getDefaultString("PREF_KEY_LOCALE","en").equals("en") ? "MM.dd.yyyy" : "dd.MM.yyyy";
                            String datePrint = DateFormatter.formatDate(trialUser.getTrialEnd().getTime(), datePattern, null, null);
                            // handler on ui
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    TextView tv = new TextView(context);
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                    int dips = 15;
                                    // 15 dp of side padding, converted to pixels for the screen
                                    // density.
                                    int pixelsPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
                                    tv.setPadding(pixelsPadding,0,pixelsPadding,0);
                                    tv.setTextColor(Color.WHITE);

                                    String okText = ResourceManager.getInstance().getString("@string/$msgBoxErrorDialogOk");
                                    // A result that still starts with "@string/" is treated as
                                    // unresolved, and the bundled string resource is used instead.
                                    if (okText.startsWith("@string/")){
                                        okText = context.getString(R.string.msgBoxErrorDialogOk);
                                    }

                                    // The localized template is filled with the formatted end date
                                    // and parsed as HTML.
                                    SpannableString spanString = new SpannableString(
                                            Html.fromHtml(
                                                    String.format(
                                                            ResourceManager.getInstance().getString("@string/$msgBoxTrialExpirationContent"),
                                                            datePrint
                                                    )
                                            )
                                    );

                                    ClickableSpan clickableSpan = new ClickableSpan()
                                    {
                                        @Override
                                        public void onClick(View widget) {
                                            // The tapped span's text is dialled as a tel: URI
                                            // through ACTION_CALL.
                                            Spanned s = (Spanned) ((TextView) widget).getText();
                                            int start = s.getSpanStart(this);
                                            int end = s.getSpanEnd(this);
                                            String action = Intent.ACTION_CALL;
                                            String phone = "tel:" + spanString.subSequence(start, end).toString();
                                            Intent intent = new Intent(action);
                                            intent.setData(Uri.parse(phone));
                                            getLayoutActivity().startActivity(intent);
                                        }
                                    };

                                    try {
                                        // The span bounds come from two string resources parsed as
                                        // integers; bounds that fall outside the text drop back to
                                        // the first character.
                                        spanString.setSpan(
                                                clickableSpan,
                                                Integer.valueOf(ResourceManager.getInstance().getString("@string/$msgBoxTrialExpirationPhoneSpanStart")),
                                                Integer.valueOf(ResourceManager.getInstance().getString("@string/$msgBoxTrialExpirationPhoneSpanEnd")),
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                        );
                                    // do this to avoid crash
                                    } catch (IndexOutOfBoundsException e) {
                                        spanString.setSpan(
                                                clickableSpan,
                                                0,
                                                1,
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                        );
                                        Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Trial expiration phone spans are out of bounds, fix in strings.xml");
                                        e.printStackTrace();
                                    }

                                    // Email addresses in the text become links as well, and the
                                    // link movement method makes both kinds of link tappable.
                                    Linkify.addLinks(spanString, Linkify.EMAIL_ADDRESSES);
                                    tv.setText(spanString);
                                    tv.setLinkTextColor(Color.parseColor("#12b9ff"));
                                    tv.setMovementMethod(LinkMovementMethod.getInstance());

                                    DialogHelper.INSTANCE.showDialogWithButton(
                                        DialogHelper.DialogType.INFORMATION,
                                        ResourceManager.getInstance().getString("@string/$msgBoxTrialExpirationTitle"),
                                        null,
                                        okText,
                                        (DialogInterface.OnClickListener) (dialog, which) -> {
                                            try {
                                                dialog.cancel();
                                            } catch (Exception e) {e.printStackTrace();}
                                        },
                                        tv
                                    );
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
