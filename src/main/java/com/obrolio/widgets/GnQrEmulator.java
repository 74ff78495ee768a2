/*
 * Provides a text field and a dispatch button that pass typed text to the host LayoutActivity as a
 * QR scan result. The text is sent as request code 1 with RESULT_OK and a "resultDisplayValue"
 * extra. The children are built in onSetTagComplete rather than the constructor. They use the
 * layout file named by the gn:s_customLayoutXml tag attribute when it can be loaded, and the
 * bundled layout otherwise. A click runs the tag's gn:act_setClick action set through the global
 * event handler when that attribute is present, and otherwise sends the trimmed text. setupWidget
 * hides the whole widget unless the inputs-automation preference is true.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import app.action.ActionHandler;
import app.diagnostics.DialogHelper;
import app.diagnostics.LayoutUtils;
import app.diagnostics.PrefsHelper;
import app.diagnostics.TagUtils;
import app.resources.ResourceManager;

import app.model.ActionSet;

import files.AppDirectory;
import files.AppStorage;

public class GnQrEmulator extends LinearLayout implements GnWidgetLifeCycle, GnWidgetDataChanges {

    /**
     * The attribute is consumed in invokeObrolioMethod with no other effect, because createView
     * reads it straight from the tag.
     */
    public static final String CUSTOM_XML_LAYOUT = "gn:s_customLayoutXml";
    /**
     * Id names matched in a custom layout, after the "@+id/" prefix is stripped, to find the text
     * field and the dispatch button.
     */
    public static final String EDITTEXT_QR_ID = "etQrId";
    public static final String EDITTEXT_QR_BUTTON = "btnQrDispatch";

    private final String TAG = GnQrEmulator.class.getName();

    /**
     * Holds the file name read from the tag in createView, before checkCustomLayout uses it.
     */
    private String customXmlLayout;

    int orientation;

    private EditText etQrId;

    private Button btnQrDispatch;

    private Context context;

    /**
     * Referenca na handler pro globální události
     */
    private ActionHandler globalEventHandler = null;

    /**
     * Holds the parser's id table from the last custom layout inflation; it stays null when the
     * bundled layout is used.
     */
    Hashtable<String, Integer> allIds;

    /**
     * Builds no child views, so the getters return null until onSetTagComplete has run.
     */
    public GnQrEmulator(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
    }

    public EditText getEditText() {
        return etQrId;
    }

    @Override
    public void setupWidget() {

        // Padding
        if (!isPaddingDeclared()) {
            // The default horizontal padding of 25 px applies only when the tag declares none of
            // the five padding attributes.
            setPadding(25, 0, 25, 0);
        }
        setClickable(false);

        // The preference defaults to false, so the widget is GONE unless inputs automation is
        // switched on.
        if (!PrefsHelper.getDefaultBoolean("PREF_KEY_INPUTS_AUTOMATION", Boolean.FALSE))
            setVisibility(GONE);
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void backLoad() {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler _glEvHandler) {
        globalEventHandler = _glEvHandler;
    }

    @Override
    public boolean invokeObrolioMethod(String tagName, View widget, String propertyName, String propertyValue, LayoutXmlInflater parser) {
        String cleanAttr = propertyName;

        switch (cleanAttr) {
            case CUSTOM_XML_LAYOUT:
                return true;
            default:
                return false;
        }
    }

    private boolean isPaddingDeclared() {

        return TagUtils.hasAttribute("android:" + "padding", getTag()) ||
                TagUtils.hasAttribute("android:" + "paddingLeft", getTag()) ||
                TagUtils.hasAttribute("android:" + "paddingRight", getTag()) ||
                TagUtils.hasAttribute("android:" + "paddingTop", getTag()) ||
                TagUtils.hasAttribute("android:" + "paddingBottom", getTag());

    }

    private boolean actionSetClickExists() {
        return TagUtils.hasAttribute("gn:act_setClick", getTag());
    }

    @Override
    public void onAllMethodsInvoked(View widget) {

    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public void onSetTagComplete(Object tag) {
        // The tag is needed to choose between the custom and the bundled layout.
        createView(tag);
    }


    /**
     * Requires customXmlLayout to be set first. Returns the inflated root only if the base
     * directory exists, the file exists there or in the default app's directory, and
     * ResourceManager returns its content. Each tagged id in the subtree is mapped through the
     * parser's id table to its runtime view, and matching ids fill etQrId and btnQrDispatch.
     */
    private View checkCustomLayout() {

        View newControl = null;

        AppStorage generator = AppStorage.INSTANCE;

        AppDirectory baseDir = generator.getBaseDirectory();

        if (baseDir.exists() &&
                (baseDir.getFile(customXmlLayout).exists()
                        || generator.getAppDirectory(new ObrolioApp("$defaultApp")).getFile(customXmlLayout).exists()
                )) {
            String layoutXml = ResourceManager.getInstance().getLayoutXml(customXmlLayout);

            if (layoutXml != null) {

                LayoutUtils.preloadStyles(layoutXml);

                LayoutXmlInflater parser = new LayoutXmlInflater((LayoutActivity) context);
                View rootView = parser.inflateLayout(customXmlLayout, layoutXml);

                if (rootView != null) {
                    allIds = parser.getIds();

                    ArrayList<View> views = new ArrayList<>();

                    // Casts the root to ViewGroup, so the custom layout's root must be a
                    // container.
                    views = (ArrayList<View>) LayoutUtils.collectSubtree((ViewGroup) rootView, views);

                    for (View tmpView : views) {
                        if (tmpView.getTag() != null && TagUtils.hasAttribute("android:id", tmpView.getTag())) {
                            String idValue = TagUtils.getAttribute("android:id", tmpView.getTag()).replace("@+id/", "");

                            if (allIds.containsKey(idValue)) {
                                View childView = rootView.findViewById(allIds.get(idValue));

                                if (childView != null) {
                                    if (idValue.equals(EDITTEXT_QR_ID)) {
                                        etQrId = (EditText) childView;
                                    } else if (idValue.equals(EDITTEXT_QR_BUTTON)) {
                                        btnQrDispatch = (Button) childView;
                                    }
                                }
                            }
                        }
                    }

                    newControl = rootView;
                }
            }
        }

        return newControl;
    }

    public void createView(Object tag) {

        // Kontrola definice vizuálního stromu uživatelem
        if (tag != null && TagUtils.hasAttribute(CUSTOM_XML_LAYOUT, getTag())) {
            customXmlLayout = TagUtils.getAttribute(CUSTOM_XML_LAYOUT, getTag());

            final View cView = checkCustomLayout();

            if (cView != null) {
                addView(cView);

                // Assumes the custom layout contains a view with the id btnQrDispatch.
                btnQrDispatch.setOnClickListener(new DefaultOnClickListener());
            } else {
                // When the custom layout cannot be loaded, nothing is added and a warning shows
                // the message followed by the file name; etQrId stays null, so the focus listener
                // below is skipped.
                DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxParserErrorNoControlXml") + customXmlLayout);
            }
        } else {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true, the returned view is this widget, so the lookups search the
            // inflated children.
            View view = inflater.inflate(R.layout.widget_en_qremulator, this, true);

            etQrId = (EditText) view.findViewById(R.id.etQrId);

            btnQrDispatch = (Button) view.findViewById(R.id.btnQrDispatch);
            btnQrDispatch.setOnClickListener(new DefaultOnClickListener());
        }


        if (etQrId != null) {
            etQrId.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        etQrId.setText(etQrId.getText().toString().trim());
                    }
                }
            });
        }
    }

    @Override
    public GnValue getData() {
        return null;
    }

    @Override
    public boolean setData(GnValue gnValue) {
        return false;
    }

    @Override
    public DataType getDataType() {
        return null;
    }

    @Override
    public boolean addData(GnValue gnValue) {
        return false;
    }

    public static void qrScanSimulate(LayoutActivity context, String qrContent) {

        // The text passed from the click handler is already trimmed, so input made only of
        // whitespace also shows this warning.
        if (qrContent == null || qrContent.isEmpty()) {
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxQrEmulateShortId"));
        } else {
            // Builds a result intent with the same action as the intent that launched the host,
            // then passes it to the host's dispatchActivityResult with request code 1 and
            // RESULT_OK.
            Intent i = new Intent(context.getIntent().getAction());
            i.putExtra("resultDisplayValue", qrContent);
            context.dispatchActivityResult(1, Activity.RESULT_OK, i);
        }
    }

    public Button getBtnQrDispatch() {
        return btnQrDispatch;
    }

    public EditText getEtQrId() {
        return etQrId;
    }

    /**
     * Shared click handler for both layouts. It needs globalEventHandler to have been set whenever
     * the tag carries gn:act_setClick.
     */
    class DefaultOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            if (actionSetClickExists()) {

                // The action set is built from the attribute's value and stamped with this
                // widget's id.
                ActionSet tmpActionSet = new ActionSet("gn:act_setClick", TagUtils.getAttribute("gn:act_setClick", getTag()));
                tmpActionSet.setWidgetId(TagUtils.getAttribute("android:id", GnQrEmulator.this.getTag()));

                globalEventHandler.executeAction(tmpActionSet, v);
            } else {
                // Sends null when the text field was not found, which leads to the empty-input
                // warning.
                qrScanSimulate((LayoutActivity) context, etQrId != null ? etQrId.getText().toString().trim() : null);
            }
        }
    }
}
