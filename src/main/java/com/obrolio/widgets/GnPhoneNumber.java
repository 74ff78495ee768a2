/*
 * Shows a list of phone numbers as a one-line summary in a text view, with a button that opens a
 * full-screen dialog for editing that list. The child views come from a custom layout XML file in
 * app storage when one is found, and from the bundled resource layout otherwise. The list enters
 * through setData or setPhoneNumbers and comes back from the dialog through onDialogClosed. Each
 * path replaces the list and rebuilds the summary text. Layout attributes handled in
 * invokeObrolioMethod set the text colour and the dialog flags, which are read each time the
 * button opens a new dialog.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import logging.Logger;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.GnPhoneNumberDialog;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import app.action.ActionHandler;
import app.diagnostics.LayoutUtils;
import app.diagnostics.TagUtils;
import app.resources.ResourceManager;
import app.validation.ValidationRunner;

import files.AppDirectory;
import files.AppStorage;

public class GnPhoneNumber extends LinearLayout implements GnWidgetLifeCycle, GnWidgetDataChanges, GnPhoneNumberDialog.OnPhoneNumberDialogEventListener, GnLanguageChange, GnWidgetUIChanges, GnWidgetValidation {

    /**
     * Id names matched in a custom layout, after the "@+id/" prefix is stripped, to find the
     * summary text view and the manage button.
     */
    public static final String PHONE_NUMBER = "etPhoneNumber";
    public static final String PHONE_MANAGE = "etPhoneManage";

    private static String TAG = GnPhoneNumber.class.getName();

    /**
     * Both constructors cast the given Context, so the widget can only be created inside a
     * LayoutActivity; any other Context throws ClassCastException.
     */
    private LayoutActivity context;
    /**
     * Only the second constructor sets this, so the attribute-set constructor leaves it at 0; it
     * is passed on to each dialog that is created.
     */
    private int orientation;

    /**
     * Stays null until setData, setPhoneNumbers or the first button click; the click replaces null
     * with an empty list before handing it to the dialog.
     */
    List<PhoneNumber> phoneNumbers;

    TextView gnEtNumber;
    Button gnBtnPhoneManage;

    GnPhoneNumberDialog gnPhoneNumberDialog;

    /**
     * Read only when the manage button is clicked, so a change takes effect the next time the
     * dialog opens.
     */
    private boolean displayCallButton = false;
    private boolean readOnlyDialog = false;

    /**
     * Referenca na handler pro globální události
     */
    private ActionHandler glEvHandler;

    /**
     * Null until setupWidget or setValidationDefinitions assigns it.
     */
    List<ValidationDefinition> validationDefinitions = null;

    public GnPhoneNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = (LayoutActivity) context;
        createView();
    }

    public GnPhoneNumber(Context context, int orientation) {
        super(context);
        this.context = (LayoutActivity) context;
        this.orientation = orientation;
        createView();
    }

    /**
     * Builds "(count) " followed by comma-separated labels with no space after each comma. A label
     * is the entry's name when that is non-null and non-empty, and its number otherwise. For
     * example, entries named "Home" and "" with number "123" give "(2) Home,123". A null or empty
     * list gives just "(0)".
     */
    private String formatListContent() {

        if (phoneNumbers == null || phoneNumbers.size() == 0) {
            return "(0)";
        }

        StringBuilder ret = new StringBuilder("");
        ret.append("(" + phoneNumbers.size() + ")" + " ");

        if (phoneNumbers.get(0).getName() != null && !phoneNumbers.get(0).getName().equals(""))
            ret.append(phoneNumbers.get(0).getName());
        else
            ret.append(phoneNumbers.get(0).getPhoneNumber());

        // Starts at index 1 because the first label was appended above without a leading comma.
        for (int i = 1; i < phoneNumbers.size(); i++) {
            ret.append(",");
            if (phoneNumbers.get(i).getName() != null && !phoneNumbers.get(i).getName().equals(""))
                ret.append(phoneNumbers.get(i).getName());
            else
                ret.append(phoneNumbers.get(i).getPhoneNumber());
        }

        return ret.toString();
    }

    @Override
    public void setupWidget() {
        // Parses validation rules from the string form of the tag, so the tag must be set before
        // this runs; a null tag throws NullPointerException.
        this.setValidationDefinitions((ArrayList) ValidationRunner.parseDefinitions(getTag().toString()));
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void backLoad() {

    }

    @Override
    public GnValue getData() {
        // Wraps the current list reference, which may be null, in a new DtPhoneNumbers value.
        DtPhoneNumbers data = new DtPhoneNumbers();
        data.setPhoneNumbers(getPhoneNumbers());
        Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getAttribute("android:id", getTag()) + ", type: " + data.getDataType() + "): " + data.toString());
        return data;
    }

    @Override
    public DataType getDataType() {
        return DataType.PHONENUMBERS;
    }

    @Override
    public boolean setData(GnValue gnValue) {
        if (gnValue == null) Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getAttribute("android:id", getTag()) + ", type: NULL): NULL");
        else Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getAttribute("android:id", getTag()) + ", type: " + gnValue.getDataType() + "): " + gnValue.toString());
        if (gnValue != null) {
            // Assumes the value is a DtPhoneNumbers; any other GnValue type throws
            // ClassCastException.
            DtPhoneNumbers data = (DtPhoneNumbers) gnValue;
            setPhoneNumbers(data.getPhoneNumbers());
            return true;
        }

        // A null value leaves the current list and summary text unchanged.
        return false;
    }

    @Override
    public boolean addData(GnValue gnValue) {
        // Appending is not supported, so the caller always gets false.
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler glEvHandler) {
        this.glEvHandler = glEvHandler;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Stores the given reference and refreshes the summary; the text view must have been found
     * when the view was built.
     */
    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;

        gnEtNumber.setText(formatListContent());
    }

    @Override
    public boolean invokeObrolioMethod(final String tag, final View view, final String name, final String value, final LayoutXmlInflater parser) {
        // Returning true tells the layout parser that this widget consumed the attribute; false
        // leaves the attribute to the caller.
        String cleanAttr = name;
        switch (cleanAttr) {
            case "gn:s_contactListColor":
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                sets_ContactListColor(Color.parseColor(value));
                return true;
            case "gn:displayCallButton":
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // value gives false.
                setdisplayCallButton(Boolean.parseBoolean(value));
                return true;
            case "gn:readOnlyDialog":
                setreadOnlyDialog(Boolean.parseBoolean(value));
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onSetTagComplete(Object tag) {

    }

    public void setreadOnlyDialog(boolean _readOnlyDialog) {
        readOnlyDialog = _readOnlyDialog;
    }

    public void setdisplayCallButton(boolean _displayCallButton) {
        displayCallButton = _displayCallButton;
    }

    public void sets_ContactListColor(int _color) {
        gnEtNumber.setTextColor(_color);
    }

    /**
     * Returns the inflated root of "widget_en_phonenumber.xml", or null. The file must exist in
     * the base directory or in the default app's directory, and ResourceManager must return its
     * content. While walking the inflated subtree, each tagged android:id is mapped through the
     * parser's id table to the runtime id. A match then assigns the summary view or the manage
     * button.
     */
    private View checkCustomLayout() {

        View newControl = null;

        AppStorage generator = AppStorage.INSTANCE;

        AppDirectory baseDir = generator.getBaseDirectory();

        if (baseDir.exists() &&
                (baseDir.getFile("widget_en_phonenumber.xml").exists()
                        || generator.getAppDirectory(new ObrolioApp("$defaultApp")).getFile("widget_en_phonenumber.xml").exists()
                )) {
            String layoutXml = ResourceManager.getInstance().getLayoutXml("widget_en_phonenumber.xml");

            if (layoutXml != null) {

                // Styles declared in the XML are loaded before the layout is inflated.
                LayoutUtils.preloadStyles(layoutXml);

                LayoutXmlInflater parser = new LayoutXmlInflater(context);
                View rootView = parser.inflateLayout("widget_en_phonenumber.xml", layoutXml);

                if (rootView != null) {
                    Hashtable<String, Integer> allIds = parser.getIds();

                    ArrayList<View> views = new ArrayList<>();

                    // Casts the root to ViewGroup, so the custom layout's root must be a
                    // container.
                    views = (ArrayList<View>) LayoutUtils.collectSubtree((ViewGroup) rootView, views);

                    for (View tmpView : views) {
                        if (tmpView.getTag() != null && TagUtils.hasAttribute("android:id", tmpView.getTag())) {
                            // For example, "@+id/etPhoneNumber" becomes "etPhoneNumber", which is
                            // the key form used in the parser's id table.
                            String idValue = TagUtils.getAttribute("android:id", tmpView.getTag()).replace("@+id/", "");

                            if (allIds.containsKey(idValue)) {
                                View childView = rootView.findViewById(allIds.get(idValue));

                                if (childView != null) {
                                    if (idValue.equals(PHONE_NUMBER)) {
                                        gnEtNumber = (TextView) childView;
                                    } else if (idValue.equals(PHONE_MANAGE)) {
                                        gnBtnPhoneManage = (Button) childView;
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

    /**
     * Builds the children once from the constructor and then wires the listeners. Whichever layout
     * is used, it must provide the manage button, because the click listener is set on it without
     * a null check.
     */
    private void createView() {

        //Check if custom layout specified
        final View cView = checkCustomLayout();

        if (cView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Attaching to this widget lets the findViewById calls below search the inflated
            // children.
            inflater.inflate(R.layout.widget_en_phonenumber, this, true);

            gnBtnPhoneManage = (Button) findViewById(R.id.etPhoneManage);
            gnEtNumber = (TextView) findViewById(R.id.etPhoneNumber);
        } else {
            // The custom root becomes the single child; the two fields were already assigned by
            // checkCustomLayout.
            addView(cView);
        }

        gnBtnPhoneManage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each click creates a new dialog, configured from the current flags, this widget
                // as the close listener, and the global event handler.
                gnPhoneNumberDialog = new GnPhoneNumberDialog(context, orientation);

                gnPhoneNumberDialog.setDisplayCallButton(displayCallButton);
                gnPhoneNumberDialog.setReadOnlyDialog(readOnlyDialog);
                gnPhoneNumberDialog.setOnPhoneNumberDialogEventListener(GnPhoneNumber.this);
                gnPhoneNumberDialog.setGlEvHandler(glEvHandler);

                // Copies the dialog window's current attributes and overrides only the size, so
                // the dialog fills the screen.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(gnPhoneNumberDialog.getWindow().getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

                gnPhoneNumberDialog.getWindow().setAttributes(layoutParams);

                // Keeps the replacement in the field, so the widget and the dialog are given the
                // same list object.
                if (phoneNumbers == null) phoneNumbers = new ArrayList<>();

                gnPhoneNumberDialog.setPhoneNumbers(phoneNumbers);

                gnPhoneNumberDialog.show();
            }
        });


        // Trims whatever text the view holds when it loses focus; skipped if the view was not
        // found.
        if (gnEtNumber != null) {
            gnEtNumber.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        gnEtNumber.setText(gnEtNumber.getText().toString().trim());
                    }
                }
            });
        }
    }

    @Override
    public void onDialogClosed(List<PhoneNumber> list) {
        this.phoneNumbers = list;

        gnEtNumber.setText(formatListContent());
    }

    /**
     * Zajišťuje aktualizaci tlačítka při změně jazyka.
     */
    @Override
    public void onLanguageChange() {
        // Only a GnButton forwards the language change; a plain Button from the layout is left as
        // it is.
        if (gnBtnPhoneManage != null && gnBtnPhoneManage instanceof GnButton) {
            ((GnButton) gnBtnPhoneManage).onLanguageChange();
        }
    }

    @Override
    public void disableWidget() {
        // Disables both child views rather than this container.
        ViewUtils.Companion.disableWidget(gnEtNumber);
        ViewUtils.Companion.disableWidget(gnBtnPhoneManage);
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(gnEtNumber);
        ViewUtils.Companion.enableWidget(gnBtnPhoneManage);
    }

    @Override
    public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> _validationDefinitions) {
        this.validationDefinitions = _validationDefinitions;
    }

    @NotNull
    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        // Returns null until setupWidget or setValidationDefinitions has run.
        return this.validationDefinitions;
    }

    @NotNull
    @Override
    public View getValidatedView() {
        // Validation targets the whole compound widget, not one child view.
        return this;
    }
}
