/*
 * Provides an Android form widget that lets the user take photos, videos, audio recordings or
 * signatures, or pick gallery images or documents, and keeps the collected media addresses as one
 * typed value. The layout inflater applies tag attributes through invokeObrolioMethod, and
 * gn:s_actionType there fixes the media kind and creates the matching capture service in
 * configureAction. That step writes to the counter and buttons, so onSetTagComplete, which
 * inflates the default or custom layout and finds those views, must run first. Button clicks start
 * the service, which reports back through processFinish or recordingStopped. Each result is
 * appended to storedPaths, the "#n" counter is refreshed, and an optional after-media action set
 * is scheduled.
 */
package com.obrolio.widgets;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.activities.CaptureSignature;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.MediaType;
import com.obrolio.entities.datatypes.DtAudio;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPictures;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.entities.datatypes.DtVideo;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import app.actions.AudioRecordingService;
import app.actions.DocumentPickerService;
import app.actions.PhotoCaptureService;
import app.actions.VideoCaptureService;

import logging.Logger;

import callbacks.AsyncResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import app.diagnostics.LayoutUtils;
import app.diagnostics.NumberUtils;
import app.diagnostics.PermissionHelper;
import app.diagnostics.TagUtils;
import app.diagnostics.DialogHelper;

import app.resources.ResourceManager;

import app.action.ActionHandler;
import app.action.ExpressionEvaluator;

import app.validation.ValidationRunner;

import app.model.ActionSet;

import files.AppDirectory;
import files.AppStorage;

/**
 * <p>
 * Enables user to take photos, videos, audio, documents or signatures from widget. Multiple entries may be added
 * </p>
 * 
 * <p>
 * Supported bindings:
 * <li>
 * <ul>gn:s_actionType - photo/video/audio/gallery/photogallery/document/signature
 * <ul>gn:singleValueMode - boolean
 * <ul>gn:act_onMediaActionClick - action id
 * <ul>gn:act_setAfterMediaTaken - action id
 * <ul>gn:act_setAfterGalleryPhotoDeleted - action id
 * <ul>gn:buttonText - String
 * <ul>gn:controlLayout - layout file name
 * <ul>gn:fileNameColumn - String
 * <ul>gn:maxMediaTaken - number or number target
 * <ul>gn:photoGPSandTimestampShow - boolean
 * <ul>gn:photoGPSandTimestampFontSize - number
 * <ul>gn:forceGpsReception - boolean
 * <ul>gn:gpsMaximumWaitingTime - number
 * <ul>gn:layoutSignature - string
 * <ul>gn:hidePhotoText - boolean
 * <ul>gn:hideCounter - boolean
 * <ul>gn:maxFileSize - int
 * <ul>gn:minRequiredItems - number or number target
 * </li>
 * </p>
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GnMediaAction extends LinearLayout implements GnWidgetLifeCycle,
    AsyncResponse, GnWidgetDataChanges, AudioRecordingService.RecordingCallback,
    GnLanguageChange, GnWidgetUIChanges, GnWidgetValidation {

    /**
     * Log tag, the fully qualified class name.
     */
    private static String TAG = GnMediaAction.class.getName();

    /**
     * Resource reference behind the first button's text, kept so onLanguageChange can resolve it
     * again; null leaves the text alone on a language change.
     */
    String buttonStringReferenceId;
    /**
     * Resource reference behind the second button's text, used the same way as
     * buttonStringReferenceId.
     */
    String button2StringReferenceId;
    /**
     * Text resolved from gn:buttonText; the signature branch of configureAction checks it so that
     * text is not replaced by the default signature label.
     */
    String buttonText;

    /**
     * Elapsed-realtime stamp of the last accepted click. It lives on the widget, not on the
     * listener, so both buttons share one debounce window.
     */
    private long lastClickTime = 0;

    /**
     * Id names that a custom control layout must use for the counter and the two buttons;
     * checkCustomLayout and DefaultOnClickListener match views by them.
     */
    public static String TEXT_COUNTER = "enMediaActionTextView";
    public static String BUTTON_ONE = "enMediaActionButton";
    public static String BUTTON_TWO = "enMediaActionButton2";
    /**
     * Tag attribute names whose values are action sets run on button-one click, after media is
     * taken and after a gallery photo is deleted.
     */
    public static String ACTION_SET_ON_MEDIA_ACTION_CLICK = "gn:act_onMediaActionClick";
    public static String ACTION_SET_AFTER_MEDIA_TAKEN = "gn:act_setAfterMediaTaken";
    public static final String ACTION_SET_AFTER_GALLERYPHOTO_DELETED = "gn:act_setAfterGalleryPhotoDeleted";

    public static final String LAYOUT_SIGNATURE_VARIABLE_ID = "LAYOUT_SIGNATURE_VARIABLE_ID";

    /**
     * Accepted gn:s_actionType strings; layoutConfiguration maps them to the SOURCE_VAL_* numbers.
     */
    private static String SOURCE_TYPE_AUDIO = "audio";
    private static String SOURCE_TYPE_VIDEO = "video";
    private static String SOURCE_TYPE_PHOTO = "photo";
    private static String SOURCE_TYPE_GALLERY = "gallery";
    private static String SOURCE_TYPE_PHOTO_OR_GALLERY = "photogallery";
    private static String SOURCE_TYPE_DOCUMENT = "document";

    /**
     * Values actionType can hold. Photo, gallery and photogallery all store pictures.
     */
    public static final int SOURCE_VAL_PHOTO = 0;
    public static final int SOURCE_VAL_VIDEO = 1;
    public static final int SOURCE_VAL_AUDIO = 2;

    public static final int SOURCE_VAL_GALLERY = 3;
    public static final int SOURCE_VAL_PHOTO_OR_GALLERY = 4;
    public static final int SOURCE_VAL_DOCUMENT = 5;

    /**
     * Its string key, "signature", is written inline in layoutConfiguration.
     */
    public static final int SOURCE_VAL_SIGNATURE = 6;

    /**
     * Held until setupWidget combines both into a pressed-state selector, then cleared.
     */
    private Drawable backgroundPhoto;
    private Drawable backgroundPhotoPressed;

    /**
     * Only the service that matches actionType is created in configureAction, and the others stay
     * null. Photo, gallery and photogallery share photoService.
     */
    private AudioRecordingService audioService;
    private VideoCaptureService videoService;
    private PhotoCaptureService photoService;
    private DocumentPickerService documentService;

    private DataType dataType;

    /**
     * Created lazily with the DtMedia subclass for actionType; the counter text always shows the
     * size of its address list.
     */
    private DtMedia storedPaths; //media taken

    /**
     * Starts at 0, which is SOURCE_VAL_PHOTO, until gn:s_actionType is applied, so getDataType and
     * setData treat an unconfigured widget as a photo widget.
     */
    private int actionType;

    /**
     * Set through sethidePhotoText, which only ever turns it on.
     */
    private boolean hidePhotoText;
    /**
     * Cast to LayoutActivity on the signature and custom-layout paths and to Activity when
     * starting the signature screen, so it must be one.
     */
    private Context context;
    /**
     * Runs every action set this widget triggers; it must be set through
     * setGlobalEventHandlerReference before any click or media result arrives.
     */
    private ActionHandler glEvHandler;

    /**
     * Either found in the built-in layout or picked out of a custom layout by id name.
     */
    Button button;
    Button button2;
    TextView textView;

    /**
     * Built once in the constructor, so sets_actionType and checkCustomLayout can translate type
     * strings.
     */
    Map layoutConfigurationMap;

    boolean isRequired = false;
    /**
     * Single-value mode: when true, each new media item replaces the stored list instead of
     * extending it.
     */
    boolean mode = false;

    /**
     * Kept as text because it may be a number literal or an expression target; getMinRequiredItems
     * resolves it on each call.
     */
    String minRequiredItems = "-1";
    private int maxFileSize = 100;
    /**
     * Kept as text like minRequiredItems. The default "1" allows one item, and a resolved value of
     * 0 turns the limit off in isMaximumMediaReached.
     */
    String maxMediaTaken = "1";
    String fileNameColumn = null;

    /**
     * Parsed from the tag string in setupWidget.
     */
    List<ValidationDefinition> validationDefinitions = null;

    /**
     * Address of the recording in progress. It is already in storedPaths when recordAudio adds it,
     * and recordingStopped fills in its duration and start time on that same object.
     */
    MediaAddress singleAudioRecoringHolder = null;

    /**
     * Settings recorded from tag attributes and passed to photoService in onAllMethodsInvoked.
     * forceGpsReception and gpsMaximumWaitingTime also decide in buttonOneActions whether a photo
     * may be taken without a location.
     */
    boolean isPhotoGPSAndTimestampEmbedded;
    float photoGPSAndTimestampFontSize;
    boolean forceGpsReception;
    long gpsMaximumWaitingTime;

    /**
     * Passed to each capture service; it stays 0 when the widget comes from the attribute-set
     * constructor.
     */
    private int orientation;

    /**
     * Used when inflating from attributes; the views themselves are only added later in
     * onSetTagComplete.
     */
    public GnMediaAction(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    public GnMediaAction(final Context context,int orientation) {
        super(context);
        this.context = context;
        this.orientation=orientation;
        createView();
    }

    /**
     * Parses the validation rules from the tag text, clears the button text when hidePhotoText is
     * on, and builds the pressed-state background. The instanceof check stops a repeated call from
     * wrapping a selector inside another one.
     */
    @Override
    public void setupWidget() {
        setValidationDefinitions((ArrayList) ValidationRunner.parseDefinitions(this.getTag().toString()));
        if (hidePhotoText) {
            this.buttonStringReferenceId = null;
            button.setText("");
        }
        // The pressed state is added first because WILD_CARD matches every state, so any entry
        // after it would never be chosen.
        if (backgroundPhoto != null && backgroundPhotoPressed != null && !(button.getBackground() instanceof StateListDrawable)) {
            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[]{android.R.attr.state_pressed}, backgroundPhotoPressed);
            selector.addState(StateSet.WILD_CARD, backgroundPhoto);
            button.setBackground(selector);
            backgroundPhoto = null;
            backgroundPhotoPressed = null;
        }
    }

    /**
     * Only the type map is built here, because which layout gets inflated depends on the tag,
     * which is known only in onSetTagComplete.
     */
    private void createView() {
        layoutConfigurationMap = layoutConfiguration();
    }

    @Override
    public void removeWidget() {
    }

    @Override
    public void backLoad() {
    }

    /**
     * Maps each type string to its number, for example "video" to 1 and "signature" to 6. Keys are
     * case-sensitive, so "Video" is not found.
     */
    @Override
    public Map layoutConfiguration() {
        Map layoutConfigurationMap;
        layoutConfigurationMap = new HashMap();

        layoutConfigurationMap.put(SOURCE_TYPE_PHOTO, SOURCE_VAL_PHOTO);
        layoutConfigurationMap.put(SOURCE_TYPE_VIDEO, SOURCE_VAL_VIDEO);
        layoutConfigurationMap.put(SOURCE_TYPE_AUDIO, SOURCE_VAL_AUDIO);
        layoutConfigurationMap.put(SOURCE_TYPE_GALLERY, SOURCE_VAL_GALLERY);
        layoutConfigurationMap.put(SOURCE_TYPE_PHOTO_OR_GALLERY, SOURCE_VAL_PHOTO_OR_GALLERY);
        layoutConfigurationMap.put(SOURCE_TYPE_DOCUMENT, SOURCE_VAL_DOCUMENT);
        layoutConfigurationMap.put("signature", SOURCE_VAL_SIGNATURE);

        return layoutConfigurationMap;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    /**
     * Uses the custom layout when checkCustomLayout returns one; otherwise it inflates the
     * built-in layout and finds the counter and buttons by resource id.
     */
    @Override
    public void onSetTagComplete(Object sourceView) {

        View customLayout = checkCustomLayout();

        if (customLayout == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_en_mediaaction, this, true);

            textView = (TextView) findViewById(R.id.enMediaActionTextView);
            button = (Button) findViewById(R.id.enMediaActionButton);
            button2 = (Button) findViewById(R.id.enMediaActionButton2);
        } else {
            addView(customLayout);
        }

        // The flag tells the listener whether to match buttons by layout id name (custom) or by
        // resource id (built-in).
        button.setOnClickListener(new DefaultOnClickListener(customLayout != null));
        button2.setOnClickListener(new DefaultOnClickListener(customLayout != null));
    }

    /**
     * invokeObrolioMethod only stores the GPS and timestamp values in fields, and photoService
     * exists only after gn:s_actionType is handled. These settings are therefore re-read from the
     * tag here, once every attribute has been applied. A false or missing show flag never clears
     * an earlier true.
     */
    @Override
    public void onAllMethodsInvoked(View sourceView) {
        String gpsShow = TagUtils.getTagValue("gn:photoGPSandTimestampShow", this.getTag());
        if (gpsShow != null && Boolean.parseBoolean(gpsShow)) {
            isPhotoGPSAndTimestampEmbedded = true;
            if (photoService != null) {
                photoService.setEmbedGpsAndTimestamp(true);
            }
        }

        String fontSize = TagUtils.getTagValue("gn:photoGPSandTimestampFontSize", this.getTag());
        // The font size is applied only after the show flag above has switched embedding on in
        // photoService.
        if (fontSize != null && photoService != null && photoService.isEmbedding()) {
            photoGPSAndTimestampFontSize = Float.parseFloat(fontSize);
            photoService.setFontSize(photoGPSAndTimestampFontSize);
        }

        // Unlike the show flag, an explicit "false" here is passed on to photoService as well.
        String receivementGps = TagUtils.getTagValue("gn:forceGpsReception", this.getTag());
        if (receivementGps != null && photoService != null) {
            forceGpsReception = Boolean.parseBoolean(receivementGps);
            photoService.setForceGpsReception(forceGpsReception);
        }

        String waitingTime = TagUtils.getTagValue("gn:gpsMaximumWaitingTime", this.getTag());
        if (waitingTime != null && photoService != null) {
            gpsMaximumWaitingTime = Long.parseLong(waitingTime);
            photoService.setGpsWaitingTime(gpsMaximumWaitingTime);
        }
    }

    /**
     * Returns true when the attribute belongs to this widget, false otherwise. Several attributes
     * are only accepted here because their values are read straight from the tag elsewhere.
     */
    @Override
    public boolean invokeObrolioMethod(String attVerified, View sourceView, String attName, String value, LayoutXmlInflater lxi) {

        switch (attName) {
            case "gn:fileNameColumn":
                setFileNameColumn(value);
                return true;
            // configureAction sets its own label for every type except signature, so for those
            // types a gn:buttonText applied before gn:s_actionType is overwritten.
            case "gn:buttonText":
                this.buttonStringReferenceId = value;
                this.buttonText = ResourceManager.getInstance().getString(buttonStringReferenceId);
                this.button.setText(this.buttonText);
                return true;
            case "gn:controlLayout":
                return true;
            // These four only record the value; onAllMethodsInvoked passes them to photoService
            // once it exists.
            case "gn:photoGPSandTimestampShow":
                isPhotoGPSAndTimestampEmbedded = Boolean.parseBoolean(value);
                return true;
            case "gn:photoGPSandTimestampFontSize":
                photoGPSAndTimestampFontSize = Float.parseFloat(value);
                return true;
            case "gn:forceGpsReception":
                forceGpsReception = Boolean.parseBoolean(value);
                return true;
            case "gn:gpsMaximumWaitingTime":
                gpsMaximumWaitingTime = Long.parseLong(value);
                return true;
            // Wrapped only to match the setter's parameter type; the setter reads it back with
            // toString.
            case "gn:s_actionType":
                sets_actionType(new SpannableStringBuilder(value));
                return true;
            case "gn:maxFileSize":
                setMaxFileSize(Integer.parseInt(value));
                return true;
            // Stored raw, so a target expression is resolved again on every getMaxMediaTaken call.
            case "gn:maxMediaTaken":
                maxMediaTaken = value;
                return true;
            case "gn:minRequiredItems":
                minRequiredItems = value;
                return true;
            case "gn:hideCounter":
                sethideCounter(Boolean.parseBoolean(value));
                return true;
            case "gn:hidePhotoText":
                sethidePhotoText(Boolean.parseBoolean(value));
                return true;
            // This case has no return of its own, so control continues into the gn:layoutSignature
            // case and returns true.
            case "gn:singleValueMode":
                setsingleValueMode(Boolean.parseBoolean(value));
            case "gn:layoutSignature":
                return true;
            case ACTION_SET_AFTER_GALLERYPHOTO_DELETED:
                return true;
        }

        return false;
    }

    /**
     * Returns the inflated custom control layout, or null to fall back to the built-in one. The
     * name comes from gn:controlLayout or, failing that, from a default per type; for example
     * audio gives "widget_en_mediaaction_audio.xml". The file must exist in the current app
     * directory or in the "$defaultApp" one.
     */
    private View checkCustomLayout() {
        // Null when gn:s_actionType is missing or is not a known key; then only an explicit
        // gn:controlLayout can give a layout name.
        Integer type = (Integer) layoutConfigurationMap.get(TagUtils.getTagValue("gn:s_actionType", getTag()));
        final AppDirectory appDirectory = AppStorage.INSTANCE.getAppDirectory();

        String layoutName = TagUtils.getTagValue("gn:controlLayout", getTag());

        if (layoutName == null && type != null) {
            if (type == GnMediaAction.SOURCE_VAL_PHOTO) {
                layoutName = "widget_en_mediaaction_photo.xml";
            } else if (type == GnMediaAction.SOURCE_VAL_VIDEO) {
                layoutName = "widget_en_mediaaction_video.xml";
            } else if (type == GnMediaAction.SOURCE_VAL_AUDIO) {
                layoutName = "widget_en_mediaaction_audio.xml";
            } else if (type == GnMediaAction.SOURCE_VAL_GALLERY) {
                layoutName = "widget_en_mediaaction_gallery.xml";
            } else if (type == GnMediaAction.SOURCE_VAL_PHOTO_OR_GALLERY) {
                layoutName = "widget_en_mediaaction_photo_or_gallery.xml";
            } else if (type == GnMediaAction.SOURCE_VAL_DOCUMENT) {
                layoutName = "widget_en_mediaaction_document.xml";
            } else if (type == GnMediaAction.SOURCE_VAL_SIGNATURE) {
                layoutName = "widget_en_mediaaction_signature.xml";
            }
        }

        if (layoutName != null && appDirectory.exists() &&
                (appDirectory.getFile(layoutName).exists() ||
                        AppStorage.INSTANCE.getAppDirectory(new ObrolioApp("$defaultApp"))
                                .getFile(layoutName).exists())) {

            ResourceManager.getInstance();
            String layout = ResourceManager.getInstance().getLayoutContent(layoutName);

            if (layout != null) {
                LayoutUtils.preloadStyles(layout);

                LayoutXmlInflater lxi = new LayoutXmlInflater((LayoutActivity) context);
                View customLayout = lxi.inflateLayout(layoutName, layout);

                if (customLayout != null) {
                    // getIds maps id names to the generated view ids, and collectSubtree gathers
                    // every descendant view so each one can be checked.
                    Hashtable<String, Integer> identifiers = lxi.getIds();
                    ArrayList<View> subViews = (ArrayList<View>) LayoutUtils.collectSubtree((ViewGroup) customLayout, new ArrayList<View>());

                    // pick the counter and buttons out of the custom layout by their ids
                    for (View v : subViews) {
                        if (v.getTag() != null && TagUtils.hasTag("android:id", v.getTag())) {
                            // Strips the declaration prefix, so "@+id/enMediaActionButton" becomes
                            // "enMediaActionButton" and can match BUTTON_ONE.
                            String id = TagUtils.getTagValue("android:id", v.getTag()).replace("@+id/", "");
                            if (identifiers.containsKey(id)) {
                                View view = customLayout.findViewById(identifiers.get(id));
                                if (view != null) {
                                    if (id.equals(GnMediaAction.BUTTON_ONE)) {
                                        button = (Button) view;
                                    } else if (id.equals(GnMediaAction.BUTTON_TWO)) {
                                        button2 = (Button) view;
                                    } else if (id.equals(GnMediaAction.TEXT_COUNTER)) {
                                        textView = (TextView) view;
                                    }
                                }
                            }
                        }
                    }

                    return customLayout;
                }
            }
        }

        return null;
    }

    /**
     * Photo, gallery and photogallery store pictures. Non-null data must be a DtMedia. Null data
     * stores an empty list, and the counter shows "#0".
     */
    @Override
    public boolean setData(GnValue data) {
        if (data == null) {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getTagValue("android:id", this.getTag()) + ", type: " + 
                    "NULL" + "): " + "NULL");
        } else {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getTagValue("android:id", this.getTag()) + ", type: " + 
                    data.getDataType() + "): " + data.toString());
        }

        // A new container of the type that matches actionType; the incoming addresses are added
        // into it one by one.
        DtMedia tmp = null;

        if (getActionType() == GnMediaAction.SOURCE_VAL_VIDEO) {
            tmp = new DtVideo();
        } else if (getActionType() == GnMediaAction.SOURCE_VAL_AUDIO) {
            tmp = new DtAudio();
        } else if (getActionType() == GnMediaAction.SOURCE_VAL_DOCUMENT) {
            tmp = new DtDocuments();
        } else if (getActionType() == GnMediaAction.SOURCE_VAL_PHOTO || getActionType() == GnMediaAction.SOURCE_VAL_GALLERY
                || getActionType() == GnMediaAction.SOURCE_VAL_PHOTO_OR_GALLERY) {
            tmp = new DtPictures();
        } else if (getActionType() == GnMediaAction.SOURCE_VAL_SIGNATURE) {
            tmp = new DtSignatures();
        }

        if (data != null && tmp != null) {
            // The cast throws ClassCastException when data is not a DtMedia.
            for (MediaAddress pth : ((DtMedia) data).getMediaAddress()) {
                tmp.getMediaAddress().add(pth);
            }
        }

        if (tmp != null) {
            setStoredPaths(tmp);
            // An empty bundle matches none of processFinish's keys, so nothing is added twice, but
            // the after-media-taken action set is still scheduled.
            processFinish(new Bundle());
            return true;
        }
        // Reached only when actionType matches none of the known types.
        return false;
    }

    /**
     * Adding to the value is not supported, and stored media stay unchanged.
     */
    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    /**
     * Returns null when nothing is stored. Otherwise it wraps the stored paths in the matching
     * type and attaches gn:maxFileSize, only if it is an integer, and gn:fileNameColumn, both read
     * straight from the tag. For example gn:maxFileSize="abc" is left out.
     */
    @Override
    public GnValue getData() {
        GnValue tmp = null;

        if (getStoredPaths() != null && getStoredPaths().getMediaAddress().size() != 0) {
            if (getActionType() == GnMediaAction.SOURCE_VAL_VIDEO) {
                tmp = new DtVideo(getStoredPaths());
            } else if (getActionType() == GnMediaAction.SOURCE_VAL_AUDIO) {
                tmp = new DtAudio(getStoredPaths());
            } else if (getActionType() == GnMediaAction.SOURCE_VAL_DOCUMENT) {
                tmp = new DtDocuments(getStoredPaths());
            } else if (getActionType() == GnMediaAction.SOURCE_VAL_PHOTO ||
                    getActionType() == GnMediaAction.SOURCE_VAL_GALLERY ||
                    getActionType() == GnMediaAction.SOURCE_VAL_PHOTO_OR_GALLERY) {
                tmp = new DtPictures(getStoredPaths());
            } else if (getActionType() == GnMediaAction.SOURCE_VAL_SIGNATURE) {
                tmp = new DtSignatures(getStoredPaths());
            }

            String maxSize = TagUtils.getTagValue("gn:maxFileSize", this.getTag());
            if (maxSize != null && NumberUtils.isInteger(maxSize)) {
                tmp.addXmlSetting("gn:maxFileSize", maxSize);
            }

            String fileColumn = TagUtils.getTagValue("gn:fileNameColumn", this.getTag());

            if (fileColumn != null) {
                tmp.addXmlSetting("gn:fileNameColumn", fileColumn);
            }
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getTagValue("android:id", this.getTag()) + ", type: " + 
                    tmp.getDataType() + "): " + tmp.toString());
        } else {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getTagValue("android:id", this.getTag()) + ", type: " + 
                    "NULL" + "): " + "NULL");
        }
        return tmp;
    }

    /**
     * Photo, gallery and photogallery all fall to PICTURES, and so does an unconfigured widget,
     * whose actionType is 0.
     */
    @Override
    public DataType getDataType() {
        DataType type;
        switch (getActionType()) {
            case SOURCE_VAL_VIDEO:
                type = DataType.VIDEO;
                break;
            case SOURCE_VAL_AUDIO:
                type = DataType.AUDIO;
                break;
            case SOURCE_VAL_DOCUMENT:
                type = DataType.DOCUMENTS;
                break;
            case SOURCE_VAL_SIGNATURE:
                type = DataType.SIGNATURES;
                break;
            case SOURCE_VAL_PHOTO_OR_GALLERY:
                type = DataType.PICTURES;
                break;
            default: {
                type = DataType.PICTURES;
            }
        }

        return type;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler glEvHandler) {
        this.glEvHandler = glEvHandler;
    }

    /**
     * A literal such as "3" returns 3. Any other text is resolved as an expression target that
     * must be a NUMBER, and intValue drops its fraction, so 2.7 gives 2. A missing or non-number
     * target logs the problem and returns -1.
     */
    public int getMinRequiredItems() {
        if (NumberUtils.isDecimal(minRequiredItems)) {
            return Integer.valueOf(minRequiredItems);
        } else {
            GnValue target = ExpressionEvaluator.resolveValue(null, this, minRequiredItems);
            if (target == null) {
                Logger.log(Logger.LogCategory.EXCEPTION, TAG, "minRequiredItems target is not found. Returning -1.");
                return -1;
            } else if (target.getDataType() != DataType.NUMBER) {
                Logger.log(Logger.LogCategory.EXCEPTION, TAG,
                        "Invalid target provided, target must be of type NUMBER. Returning -1.");
                return -1;
            } else {
                return ((DtNumber) target).getNumber().intValue();
            }
        }
    }

    /**
     * Resolved the same way as getMinRequiredItems, but falls back to 1, which allows a single
     * item, when the target is missing or is not a number.
     */
    public int getMaxMediaTaken() {
        if (NumberUtils.isDecimal(maxMediaTaken)) {
            return Integer.valueOf(maxMediaTaken);
        } else {
            GnValue target = ExpressionEvaluator.resolveValue(null, this, maxMediaTaken);
            if (target == null) {
                Logger.log(Logger.LogCategory.EXCEPTION, TAG, "maxMediaTaken target is not found. Returning 1.");
                return 1;
            } else if (target.getDataType() != DataType.NUMBER) {
                Logger.log(Logger.LogCategory.EXCEPTION, TAG,
                        "Invalid target provided, target must be of type NUMBER. Returning 1.");
                return 1;
            } else {
                return ((DtNumber) target).getNumber().intValue();
            }
        }
    }

    public PhotoCaptureService getPhotoService() {
        return this.photoService;
    }

    public DtMedia getStoredPaths() {
        return this.storedPaths;
    }

    /**
     * Acts on all three views, including a button that configureAction has hidden.
     */
    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(textView);
        ViewUtils.Companion.disableWidget(button);
        ViewUtils.Companion.disableWidget(button2);
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(textView);
        ViewUtils.Companion.enableWidget(button);
        ViewUtils.Companion.enableWidget(button2);
    }

    /**
     * The value must be one of the layoutConfiguration keys; any other string makes the lookup
     * null, and unboxing it throws NullPointerException.
     */
    public void sets_actionType(SpannableStringBuilder _s_actionType) {
        this.actionType = (Integer) layoutConfigurationMap.get(_s_actionType.toString());
        this.configureAction();
    }

    /**
     * Resets the counter to "#0", labels and shows only the buttons the type uses, and creates the
     * matching service. Gallery uses only button two, photogallery uses both, and every other type
     * uses only button one. Signature creates no service and instead registers this widget with
     * the activity.
     */
    private void configureAction() {
        if (actionType == SOURCE_VAL_PHOTO) {
            textView.setText("#0");
            this.buttonStringReferenceId = "@string/$gnMediaActionTakePhoto";
            button.setText(ResourceManager.getInstance().getString(buttonStringReferenceId));
            button2.setVisibility(GONE);
            photoService = new PhotoCaptureService(context, this,this.orientation);
        } else if (actionType == SOURCE_VAL_SIGNATURE) {
            ((LayoutActivity) context).setMediaAction(this);
            textView.setText("#0");

            // Keeps any text set by gn:buttonText or by a custom layout, and falls back to the
            // default signature label only when both are empty.
            if (button.getText().length() == 0 && buttonText == null) {
                this.buttonStringReferenceId = "@string/$gnMediaActionTakeSignature";
                button.setText(ResourceManager.getInstance().getString(buttonStringReferenceId));
            }

            button2.setVisibility(GONE);
        } else if (actionType == SOURCE_VAL_VIDEO) {
            textView.setText("#0");
            this.buttonStringReferenceId = "@string/$gnMediaActionTakeVideo";
            button.setText(ResourceManager.getInstance().getString(buttonStringReferenceId));
            button2.setVisibility(GONE);
            videoService = new VideoCaptureService(context, this, this.getId(),this.orientation);
        } else if (actionType == SOURCE_VAL_AUDIO) {
            audioService = new AudioRecordingService(context, this,this.orientation);
            textView.setText("#0");
            this.buttonStringReferenceId = "@string/$gnMediaActionTakeAudio";
            button.setText(ResourceManager.getInstance().getString(buttonStringReferenceId));
            button2.setVisibility(GONE);
        } else if (actionType == SOURCE_VAL_GALLERY) {
            textView.setText("#0");
            button.setVisibility(GONE);
            this.button2StringReferenceId = "@string/$gnMediaActionPickPhoto";
            button2.setText(ResourceManager.getInstance().getString(button2StringReferenceId));
            photoService = new PhotoCaptureService(context, this,this.orientation);
        } else if (actionType == SOURCE_VAL_PHOTO_OR_GALLERY) {
            textView.setText("#0");
            this.buttonStringReferenceId = "@string/$gnMediaActionTakePhoto";
            button.setText(ResourceManager.getInstance().getString(buttonStringReferenceId));
            this.button2StringReferenceId = "@string/$gnMediaActionPickPhoto";
            button2.setText(ResourceManager.getInstance().getString(button2StringReferenceId));
            photoService = new PhotoCaptureService(context, this,this.orientation);
        } else if (actionType == SOURCE_VAL_DOCUMENT) {
            textView.setText("#0");
            this.buttonStringReferenceId = "@string/$gnMediaActionPickDocument";
            button.setText(ResourceManager.getInstance().getString(buttonStringReferenceId));
            button2.setVisibility(GONE);
            documentService = new DocumentPickerService(context,this,this.orientation);
        }

        // Only photo, gallery and photogallery get the size limit; for example
        // gn:maxFileSize="500" sets 500 on photoService. Video, audio and document services do not
        // receive it.
        if (photoService != null) {
            String maxFileSize = TagUtils.getTagValue("gn:maxFileSize", this.getTag());
            if (maxFileSize != null && NumberUtils.isDecimal(maxFileSize)) {
                this.maxFileSize = Integer.valueOf(maxFileSize);
                photoService.setMaxFileSize(this.maxFileSize);
            }
        }
    }

    public int getActionType() {
        return this.actionType;
    }

    /**
     * A false value never clears an earlier true.
     */
    public void sethidePhotoText(boolean _hidePhotoText) {
        if (_hidePhotoText) {
            this.hidePhotoText = _hidePhotoText;
        }
    }

    /**
     * Hides the counter view at once, so textView must already exist when the attribute is
     * applied.
     */
    public void sethideCounter(boolean _hideCounter) {
        if (_hideCounter) {
            textView.setVisibility(GONE);
        }
    }

    public void setsingleValueMode(boolean _mode) {
        this.mode = _mode;
    }

    /**
     * The normal background is shown immediately; setupWidget later combines it with the pressed
     * variant.
     */
    public void setbackgroundPhoto(Drawable res) {
        if (res != null) {
            this.backgroundPhoto = res;
            button.setBackground(this.backgroundPhoto);
        }
    }

    public void setbackgroundPhotoPressed(Drawable res) {
        if (res != null) {
            this.backgroundPhotoPressed = res;
        }
    }

    /**
     * Creates the container lazily for actionType, then gives it the address list of storedPaths.
     * For example, 3 addresses show "#3"; null gives an empty list and "#0".
     */
    public void setStoredPaths(DtMedia storedPaths) {
        if (this.storedPaths == null) {
            if (getActionType() == GnMediaAction.SOURCE_VAL_VIDEO) {
                this.storedPaths = new DtVideo();
            } else if (getActionType() == GnMediaAction.SOURCE_VAL_AUDIO) {
                this.storedPaths = new DtAudio();
            } else if (getActionType() == GnMediaAction.SOURCE_VAL_DOCUMENT) {
                this.storedPaths = new DtDocuments();
            } else if (getActionType() == GnMediaAction.SOURCE_VAL_PHOTO || getActionType() == GnMediaAction.SOURCE_VAL_GALLERY
                    || getActionType() == GnMediaAction.SOURCE_VAL_PHOTO_OR_GALLERY) {
                this.storedPaths = new DtPictures();
            } else if (getActionType() == GnMediaAction.SOURCE_VAL_SIGNATURE) {
                this.storedPaths = new DtSignatures();
            }
        }
        if (storedPaths != null) {
            this.storedPaths.setMediaAddress(storedPaths.getMediaAddress());
            textView.setText("#" + this.storedPaths.getMediaAddress().size());
        } else {
            this.storedPaths.setMediaAddress(new ArrayList<MediaAddress>());
            textView.setText("#" + 0);
        }
    }

    /**
     * Creates the container on first use. In single-value mode the list is emptied first, so with
     * 2 items stored, adding one shows "#1"; otherwise it shows "#3".
     */
    private void addTakenMedia(MediaAddress adr) {
        if (this.storedPaths == null) {
            switch (getActionType()) {
                case SOURCE_VAL_PHOTO:
                case SOURCE_VAL_GALLERY:
                case SOURCE_VAL_PHOTO_OR_GALLERY:
                    this.storedPaths = new DtPictures();
                    break;
                case SOURCE_VAL_VIDEO:
                    this.storedPaths = new DtVideo();
                    break;
                case SOURCE_VAL_AUDIO:
                    this.storedPaths = new DtAudio();
                    break;
                case SOURCE_VAL_DOCUMENT:
                    this.storedPaths = new DtDocuments();
                    break;
                case SOURCE_VAL_SIGNATURE:
                    this.storedPaths = new DtSignatures();
                    break;
                default:
                    break;
            }
        }

        if (mode) {
            this.storedPaths.getMediaAddress().clear();
            this.storedPaths.getMediaAddress().add(adr);
        } else {
            this.storedPaths.getMediaAddress().add(adr);
        }

        Logger.log(Logger.LogCategory.OTHER, TAG, "MODE : " + mode + " , PATHS : " + storedPaths.toString());
        textView.setText("#" + this.storedPaths.getMediaAddress().size());
    }

    /**
     * Shows the current list size again; does nothing while nothing is stored.
     */
    public void updateCountOfStoredPaths() {
        if (storedPaths != null && storedPaths.getMediaAddress() != null) {
            textView.setText("#" + this.storedPaths.getMediaAddress().size());
        }
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setFileNameColumn(String fileNameColumn) {
        this.fileNameColumn = fileNameColumn;
    }

    /**
     * Resolves each stored text reference again in the new language; a button whose reference is
     * null keeps its current text.
     */
    @Override
    public void onLanguageChange() {
        if (button != null && buttonStringReferenceId != null) {
            button.setText(ResourceManager.getInstance().getString(buttonStringReferenceId));
        }

        if (button2 != null && button2StringReferenceId != null) {
            button2.setText(ResourceManager.getInstance().getString(button2StringReferenceId));
        }
    }

    /**
     * Checks the keys in the order STRING_DATA, VIDEO_URI, DOCUMENT_DATA, SIGNATURE_DATA, and only
     * the first one present becomes a new address. A null bundle does nothing at all; an empty
     * bundle adds nothing but still schedules the after-media action.
     */
    @Override
    public void processFinish(Bundle data) {
        if (data != null) {
            if (data.getString("STRING_DATA") != null) {
                addTakenMedia(new MediaAddress(data.getString("STRING_DATA")));
            } else if (data.getString("VIDEO_URI") != null) {
                MediaMetadataRetriever md = new MediaMetadataRetriever();
                long duration;
                try {
                    md.setDataSource(context, Uri.parse(data.getString("VIDEO_URI")));
                    // A null or non-numeric duration makes parseLong throw, and the finally block
                    // still releases the retriever.
                    duration = Long.parseLong(md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } finally {
                    try {
                        md.release();
                    } catch (Exception e) {
                        Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Releasing metadata retriever failed: " + e.getMessage());
                    }
                }

                MediaAddress adr = new MediaAddress(data.getString("VIDEO_URI"));
                adr.setMediaType(MediaType.VIDEO);
                // The retriever gives milliseconds, stored here as whole seconds, so 12500 becomes
                // 12.
                adr.setDuration(duration / 1000);
                adr.setTimeOfCreation(new Date().getTime());

                addTakenMedia(adr);
            } else if (data.getString("DOCUMENT_DATA") != null) {
                addTakenMedia(new MediaAddress(data.getString("DOCUMENT_DATA")));
            } else if (data.getString("SIGNATURE_DATA") != null) {
                addTakenMedia(new MediaAddress(data.getString("SIGNATURE_DATA")));
            }

            if (TagUtils.hasTag(ACTION_SET_AFTER_MEDIA_TAKEN, getTag())) {
                final ActionSet action = new ActionSet(ACTION_SET_AFTER_MEDIA_TAKEN,
                        TagUtils.getTagValue(ACTION_SET_AFTER_MEDIA_TAKEN, getTag()));

                // The action runs on the main thread half a second later, after this call has
                // already updated storedPaths and the counter.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        glEvHandler.executeAction(action, GnMediaAction.this);
                    }
                }, 500);
            }
        }
    }

    /**
     * Runs the configured action set at once, with no delay, when the tag defines one.
     */
    public void onGalleryPhotoDeleted() {
        if (TagUtils.hasTag(ACTION_SET_AFTER_GALLERYPHOTO_DELETED, getTag())) {

            final ActionSet action = new ActionSet(ACTION_SET_AFTER_GALLERYPHOTO_DELETED,
                    TagUtils.getTagValue(ACTION_SET_AFTER_GALLERYPHOTO_DELETED, getTag()));

            glEvHandler.executeAction(action, GnMediaAction.this);
        }
    }

    /**
     * Called right after the recorder starts. While it is recording, the output file is added as
     * an audio address straight away, so the counter includes it during recording, and the button
     * switches to the stop label unless its text is hidden.
     */
    private void recordAudio() {
        if (audioService.isRecording()) {
            File source = new AppDirectory(new File(audioService.getFilePath()));

            if (source.exists()) {
                singleAudioRecoringHolder = new MediaAddress(source.getAbsolutePath());
                singleAudioRecoringHolder.setMediaType(MediaType.AUDIO);

                addTakenMedia(singleAudioRecoringHolder);
            }

            if (!hidePhotoText) {
                this.buttonStringReferenceId = "@string/$gnMediaActionStopAudio";
                button.setText(ResourceManager.getInstance().getString(buttonStringReferenceId));
            }
        }
    }

    /**
     * Recorder callback: restores the record label and completes the held address with duration
     * and start time. The empty bundle then adds nothing and only schedules the after-media
     * action.
     */
    @Override
    public void recordingStopped() {
        if (!hidePhotoText) {
            this.buttonStringReferenceId = "@string/$gnMediaActionTakeAudio";
            button.setText(ResourceManager.getInstance().getString(buttonStringReferenceId));
        }

        if (singleAudioRecoringHolder != null) {
            singleAudioRecoringHolder.setDuration(audioService.getDuration());
            singleAudioRecoringHolder.setTimeOfCreation(audioService.getStartTime());
        }

        processFinish(new Bundle());
    }

    private LayoutActivity getLayoutActivity() {
        return (LayoutActivity) context;
    }

    /**
     * The click action set runs before any limit or permission check, so it fires even when the
     * limit is reached or permission is refused. Each type then checks the limit and, where
     * needed, permissions before starting its service.
     */
    private void buttonOneActions() {
        if (TagUtils.hasTag(GnMediaAction.ACTION_SET_ON_MEDIA_ACTION_CLICK, getTag())) {
            final ActionSet action = new ActionSet(GnMediaAction.ACTION_SET_ON_MEDIA_ACTION_CLICK,
                    TagUtils.getTagValue(GnMediaAction.ACTION_SET_ON_MEDIA_ACTION_CLICK, getTag()));
            glEvHandler.executeAction(action, GnMediaAction.this);
        }

        if (actionType == GnMediaAction.SOURCE_VAL_PHOTO) {
            if (!isMaximumMediaReached("@string/$msgBoxMaxPhotosTaken")
                    && PermissionHelper.requestPermissions(102, new String[]{Manifest.permission.CAMERA})) {

                // With && binding tighter than ||, a photo is taken when a location is available,
                // or when GPS is neither forced nor waited for. For example, forceGpsReception
                // false with waiting time 0 captures without a location, but a waiting time of 30
                // shows the GPS dialog instead.
                if (ExpressionEvaluator.isLocationAvailable(null, null) || !forceGpsReception && gpsMaximumWaitingTime <= 0) {
                    photoService.captureImage();
                } else {
                    DialogHelper.INSTANCE.showGpsDialog();
                }
            }
        } else if (actionType == GnMediaAction.SOURCE_VAL_VIDEO) {
            if (!isMaximumMediaReached("@string/$msgBoxMaxVideosTaken")
                    && PermissionHelper.requestPermissions(105, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
                videoService.startRecording();
            }
        } else if (actionType == GnMediaAction.SOURCE_VAL_AUDIO) {
            // A click during a recording fails the isRecording check, so no second recording
            // starts here.
            if (audioService != null && !(audioService.isRecording()) && !isMaximumMediaReached("@string/$msgBoxMaxAudiosTaken")) {
                if (PermissionHelper.requestPermissions(104, new String[]{Manifest.permission.RECORD_AUDIO})) {
                    audioService.setKeepAlive(true);

                    audioService.start();
                    recordAudio();
                }
            }
        } else if (actionType == GnMediaAction.SOURCE_VAL_GALLERY) {
            if (!isMaximumMediaReached("@string/$msgBoxMaxGalleryTaken")) {
                photoService.pickFromGallery();
            }
        } else if (actionType == GnMediaAction.SOURCE_VAL_PHOTO_OR_GALLERY) {
            // Unlike plain photo, this path starts the camera without the GPS availability check.
            if (!isMaximumMediaReached("@string/$msgBoxMaxPhotosTaken")
                    && PermissionHelper.requestPermissions(102, new String[]{Manifest.permission.CAMERA})) {
                photoService.captureImage();
            }
        } else if (actionType == GnMediaAction.SOURCE_VAL_DOCUMENT) {
            if (!isMaximumMediaReached("@string/$msgBoxMaxDocumentsTaken")) {
                documentService.pickDocument();
            }
        } else if (actionType == GnMediaAction.SOURCE_VAL_SIGNATURE) {
            if (!isMaximumMediaReached("@string/$msgBoxMaxSignaturesTaken")) {
                // With gn:layoutSignature, the signature is taken on that layout through a
                // toLayoutClick action; otherwise the widget registers itself with the activity
                // and opens the signature screen for a result.
                if (TagUtils.hasTag("gn:layoutSignature", this.getTag())) {
                    final ActionSet action = new ActionSet();
                    action.setName("gn:act_toLayoutClick");
                    action.setValue(TagUtils.getTagValue("gn:layoutSignature", this.getTag()));

                    glEvHandler.executeAction(action, GnMediaAction.this);
                } else {
                    ((LayoutActivity) context).setMediaAction(this);

                    ((Activity) context).startActivityForResult(new Intent(context, CaptureSignature.class)
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 6);
                }
            }
        }
    }

    /**
     * Only gallery and photogallery use button two; for other types the click does nothing.
     */
    private void buttonTwoActions() {
        boolean checkPicks = actionType == GnMediaAction.SOURCE_VAL_PHOTO_OR_GALLERY
                || actionType == GnMediaAction.SOURCE_VAL_GALLERY;
        if (checkPicks && !isMaximumMediaReached("@string/$msgBoxMaxGalleryTaken")) {
            photoService.pickFromGallery();
        }
    }

    /**
     * False while nothing is stored. Otherwise a count at or above the limit shows the given
     * warning and returns true, unless the limit is 0. For example, with a limit of 1 and one item
     * stored, the dialog appears and capture is blocked.
     */
    private boolean isMaximumMediaReached(String msg) {
        if (storedPaths != null) {
            if (storedPaths.getMediaAddress().size() >= getMaxMediaTaken() && getMaxMediaTaken() != 0) {
                ResourceManager res = ResourceManager.getInstance();
                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null,
                        res.getString(msg));
                return true;
            }
        }
        return false;
    }

    @Override
    @NotNull
    public List<ValidationDefinition> getValidationDefinitions() {
        return this.validationDefinitions;
    }

    @Override
    public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> arrayList) {
        this.validationDefinitions = arrayList;
    }

    @NotNull
    @Override
    public View getValidatedView() {
        return this;
    }

    /**
     * Dispatches a click to the actions of button one or button two. Custom layouts are matched by
     * layout id name, because their views get generated ids rather than the resource ids of the
     * built-in layout.
     */
    class DefaultOnClickListener implements View.OnClickListener {
        private boolean isCustomLayout;

        public DefaultOnClickListener(boolean isCustomLayout) {
            this.isCustomLayout = isCustomLayout;
        }

        @Override
        public void onClick(View v) {
            // ignore clicks that follow the previous one within a second
            if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                // Updated only for accepted clicks, so rapid repeated taps do not push the window
                // forward.
                lastClickTime = SystemClock.elapsedRealtime();

                if (isCustomLayout) {
                    if (LayoutUtils.isViewWithLayoutId(GnMediaAction.BUTTON_ONE, v)) {
                        buttonOneActions();
                    } else if (LayoutUtils.isViewWithLayoutId(GnMediaAction.BUTTON_TWO, v)) {
                        buttonTwoActions();
                    }
                } else {
                    switch (v.getId()) {
                        case R.id.enMediaActionButton:
                            buttonOneActions();
                            break;
                        case R.id.enMediaActionButton2:
                            buttonTwoActions();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
