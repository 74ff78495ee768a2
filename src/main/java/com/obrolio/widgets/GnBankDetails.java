/*
 * Builds a bank details form from three text fields (IBAN, BIC, bank name) and converts between
 * their text and a DtBankDetails value. When the tag arrives, onSetTagComplete calls
 * checkCustomLayout. That method inflates a layout file from app storage if one exists, or the
 * bundled layout if not, and binds the three fields. setData and getData move the first bank
 * details entry into and out of those fields. The enable and disable methods are passed on to each
 * child field, and setupWidget reads validation definitions from the tag.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import logging.Logger;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

import app.action.ActionHandler;
import app.resources.ResourceManager;
import app.validation.ValidationRunner;

import app.diagnostics.LayoutUtils;
import app.diagnostics.TagUtils;

import files.AppStorage;
import files.AppDirectory;

public class GnBankDetails extends FrameLayout implements GnWidgetLifeCycle, GnWidgetDataChanges,
        GnWidgetUIChanges, GnWidgetValidation {
    private static String TAG = GnBankDetails.class.getName();
    /**
     * android:id values in a custom layout, after the "@+id/" prefix is cut, that
     * checkCustomLayout binds to the three fields. They match the resource id names in the bundled
     * layout.
     */
    private static final String IBANWIDGETID = "internalIbanInputField";
    private static final String BICWIDGETID = "internalBicInputField";
    private static final String BANKNAMEID = "internalBankNameField";

    private Context context;
    private int orientation;
    /**
     * IBAN and BIC are dereferenced without a null check, so any layout must provide them. Bank
     * name is checked for null everywhere it is used.
     */
    GnEditText gnEditTextIBAN;
    GnEditText gnEditTextBankName;
    GnEditText gnEditTextBIC;
    /**
     * Null until setupWidget parses the definitions from the tag.
     */
    List<ValidationDefinition> validationDefinitions = null;

    public GnBankDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    public GnBankDetails(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
    }

    /**
     * inflates the layout named in the gn:controlLayout tag value (or the default bank details layout)
     * if that layout file exists, and binds the IBAN, BIC and bank name fields found in it; else the
     * bundled layout with the same three fields
     */
    private View checkCustomLayout() {
        AppStorage appStorage = AppStorage.INSTANCE;
        AppDirectory systemfiles = appStorage.getDirectory();
        String filename;
        // The tag value names the layout file. Without it, the default file name is tried.
        if (TagUtils.getTagValue("gn:controlLayout", getTag()) != null) {
            filename = TagUtils.getTagValue("gn:controlLayout", getTag());
        } else {
            filename = "widget_en_bankdetails.xml";
        }
        View retView = null;

        // The file layout is used only if the storage directory exists and the file is in it or in
        // the default app's directory. Otherwise retView stays null and the bundled layout is used
        // below.
        if (systemfiles.exists() &&
                (systemfiles.getFile(filename).exists() ||
                        appStorage.getAppDirectory(new ObrolioApp("$defaultApp"))
                                .getFile(filename).exists())) {

            String layout = ResourceManager.getInstance().getLayoutContent(filename);
            if (layout != null) {
                // Styles referenced by the layout are preloaded before it is inflated.
                LayoutUtils.preloadStyles(layout);
                // The context must be a LayoutActivity for this cast to succeed.
                LayoutXmlInflater inflater = new LayoutXmlInflater(((LayoutActivity) context));
                View inflaterRoot = inflater.inflateLayout(filename, layout);
                // Set before the null check, so a null from inflateLayout falls through to the
                // bundled layout.
                retView = inflaterRoot;
                if (inflaterRoot != null) {
                    // ids maps each string id declared in the layout to the int view id the
                    // inflater assigned it. For example, a view tagged
                    // "@+id/internalBicInputField" becomes "internalBicInputField", is looked up
                    // through ids, and is bound to gnEditTextBIC. Views with any other id are
                    // ignored, and a field with no matching view keeps its previous value.
                    Hashtable<String, Integer> ids = inflater.getIds();
                    List<View> subtree = new ArrayList<>();
                    subtree = LayoutUtils.collectSubtree((ViewGroup) inflaterRoot, subtree);
                    for (View v : subtree) {
                        if (v.getTag() != null && TagUtils.hasTagValue("android:id", v.getTag())) {
                            String id = TagUtils.getTagValue("android:id", v.getTag()).replace("@+id/", "");
                            if (ids.containsKey(id)) {
                                View view = inflaterRoot.findViewById(ids.get(id));
                                if (view != null) {
                                    if (id.equals(IBANWIDGETID)) {
                                        this.gnEditTextIBAN = (GnEditText) view;
                                    } else if (id.equals(BICWIDGETID)) {
                                        this.gnEditTextBIC = (GnEditText) view;
                                    } else if (id.equals(BANKNAMEID)) {
                                        this.gnEditTextBankName = (GnEditText) view;
                                    }
                                }
                            }
                        }
                    }

                }

            }
        }
        // No layout found or inflated: the bundled one, since onSetTagComplete passes this
        // straight to addView.
        if (retView == null) {
            // Inflated with attachToRoot false, so the single addView in onSetTagComplete attaches
            // it.
            retView = LayoutInflater.from(context).inflate(R.layout.widget_en_bankdetails, this, false);
            this.gnEditTextIBAN = retView.findViewById(R.id.internalIbanInputField);
            this.gnEditTextBIC = retView.findViewById(R.id.internalBicInputField);
            this.gnEditTextBankName = retView.findViewById(R.id.internalBankNameField);
        }
        return retView;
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
    public void backLoad() {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler handler) {

    }

    /**
     * Only gn:controlLayout is reported as handled. Its value is read from the tag later in
     * checkCustomLayout, not here. Every other attribute returns false.
     */
    @Override
    public boolean invokeObrolioMethod(String packageName, View view, String name, String value, LayoutXmlInflater inflater) {
        boolean handled = false;
        switch (name) {
            case "gn:controlLayout":
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public void disableWidget() {
        // Fails if the layout did not bind IBAN or BIC. Bank name is optional.
        gnEditTextIBAN.disableWidget();
        gnEditTextBIC.disableWidget();
        if (gnEditTextBankName != null) {
            gnEditTextBankName.disableWidget();
        }
    }

    @Override
    public void enableWidget() {
        gnEditTextIBAN.enableWidget();
        gnEditTextBIC.enableWidget();
        if (gnEditTextBankName != null) {
            gnEditTextBankName.enableWidget();
        }

        // After each child enables itself, ViewUtils enable is applied to the same child views as
        // well.
        ViewUtils.Companion.enableWidget(gnEditTextIBAN);
        ViewUtils.Companion.enableWidget(gnEditTextBIC);
        if (gnEditTextBankName != null) {
            ViewUtils.Companion.enableWidget(gnEditTextBankName);
        }
    }

    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    @Override
    public DataType getDataType() {
        return DataType.BANKDETAILS;
    }

    @SneakyThrows
    @Override
    public boolean setData(GnValue newData) {
        // A null value is only logged. The method returns true and leaves the fields untouched.
        if (newData == null) {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", type: NULL): NULL");
        } else {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", type: " + newData.getDataType() + "): " + newData.toString());
        }
        if (newData != null) {
            // Each entry is cloned into a new DtBankDetails before any text is set, so later
            // changes to the caller's entries do not reach this copy.
            DtBankDetails bankDetailsDataType = newData.getValue(DtBankDetails.class);
            DtBankDetails bankDetailsDataTypeCloned = new DtBankDetails();
            for (BankDetails bankDetails : bankDetailsDataType.getBankDetails()) {
                bankDetailsDataTypeCloned.getBankDetails().add(bankDetails.clone());
            }
            // An empty list returns true and keeps the current field text. With more than one
            // entry, a message is logged and only index 0 is shown.
            if (bankDetailsDataTypeCloned.getBankDetails().size() == 0) {
                Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", type: " + newData.getDataType() + "): No data to set. Empty list.");
                return true;
            } else if (bankDetailsDataTypeCloned.getBankDetails().size() > 1) {
                Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", type: " + newData.getDataType() + "): " + "widget supports single bank details. Data you provided contains multiple bank details, only first entry will be shown.");

            }
            this.gnEditTextIBAN.getEditText().setText(bankDetailsDataTypeCloned.getBankDetails().get(0).getIban());
            this.gnEditTextBIC.getEditText().setText(bankDetailsDataTypeCloned.getBankDetails().get(0).getBic());
            if (gnEditTextBankName != null) {
                this.gnEditTextBankName.getEditText().setText(bankDetailsDataTypeCloned.getBankDetails().get(0).getBankName());
            }
        }

        return true;
    }

    @Override
    public GnValue getData() {
        DtBankDetails bankDetailsDataType = null;
        // Returns null unless both IBAN and BIC have text; a bank name alone produces no value.
        // Every non-alphanumeric character is removed from the IBAN, so "DE12 3456-78" becomes
        // "DE12345678". The BIC is stored as typed.
        if (gnEditTextIBAN.getText().length() > 0 && gnEditTextBIC.getText().length() > 0) {
            BankDetails bankDetails = new BankDetails();
            bankDetails.setIban(gnEditTextIBAN.getText().replaceAll("[^0-9a-zA-Z]*", ""));
            bankDetails.setBic(gnEditTextBIC.getText());
            if (gnEditTextBankName != null) {
                bankDetails.setBankName(gnEditTextBankName.getText().toString());
            }
            bankDetailsDataType = new DtBankDetails();
            bankDetailsDataType.getBankDetails().add(bankDetails);
        }
        if (bankDetailsDataType == null) {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", type: NULL): NULL");
        } else {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", type: " + bankDetailsDataType.getDataType() + "): " + bankDetailsDataType.toString());
        }
        return bankDetailsDataType;
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void setupWidget() {
        // The whole tag string is parsed into validation definitions. The tag must already be set
        // when this runs.
        setValidationDefinitions((ArrayList) ValidationRunner.parseDefinitions(this.getTag().toString()));
    }

    @Override
    public void onSetTagComplete(Object tag) {
        // Must run after the tag is set, because checkCustomLayout reads gn:controlLayout from it
        // and binds the BIC field used just below.
        addView(checkCustomLayout());
        //set all caps filter to BIC field
        InputFilter[] oldFilters = gnEditTextBIC.getEditText().getFilters();
        // Existing filters are kept. With 2 filters already present, the new array has length 3
        // and AllCaps goes at index 2.
        InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
        System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
        newFilters[oldFilters.length] = new InputFilter.AllCaps();
        gnEditTextBIC.getEditText().setFilters(newFilters);
    }

    public GnEditText getGnEditTextIBAN() {
        return gnEditTextIBAN;
    }

    public GnEditText getGnEditTextBIC() {
        return gnEditTextBIC;
    }

    @NotNull
    @Override
    public View getValidatedView() {
        // Validation targets the whole compound view, not a single field.
        return this;
    }

    @Override
    public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> validationDefinitions) {
        this.validationDefinitions = validationDefinitions;
    }

    @NotNull
    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return validationDefinitions;
    }
}
