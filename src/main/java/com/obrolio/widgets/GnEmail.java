/*
 * Email-list field: a summary text view and a manage button, laid out either from a custom
 * widget_en_email.xml or from the bundled layout. Pressing the button opens a full-screen
 * GnEmailDialog on the widget's DtEmail, and the dialog hands the edited list back through
 * onDialogClosed. setData stores cloned addresses from the incoming list, and getData returns the
 * held list only when it has entries. Each change of the list through setEmails or onDialogClosed
 * rewrites the summary text through formatListContent. Validation rules are read from the view tag
 * in setupWidget.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.ActionHandler;
import app.diagnostics.LayoutUtils;
import app.diagnostics.TagUtils;
import app.resources.ResourceManager;
import app.validation.ValidationRunner;

import logging.Logger;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.GnEmailDialog;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

import files.AppDirectory;
import files.AppStorage;

public class GnEmail extends LinearLayout implements GnWidgetLifeCycle, GnWidgetDataChanges,GnEmailDialog.OnEmailDialogEventListener,GnLanguageChange, GnWidgetUIChanges, GnWidgetValidation{

    private static String TAG = GnEmail.class.getName();
    /**
     * The host must be a LayoutActivity: both constructors cast the given Context and fail
     * otherwise. Each dialog is created with it.
     */
    private LayoutActivity context;
    /**
     * Ids matched against tag android:id values in a custom layout to find the manage button and
     * the summary view.
     */
    public static final String EMAIL_MANAGE = "etEmailManage";
    public static final String EMAIL = "etEmail";

    /**
     * The current list; null until setData, setEmails, onDialogClosed or the first button press
     * assigns it.
     */
    DtEmail emails;

    Button gnBtnEmailManage;
    TextView gnEtNumber;

    /**
     * Passed to each new dialog; the AttributeSet constructor leaves it at 0.
     */
    private int orientation;

    private ActionHandler glEvHandler;

    List<ValidationDefinition> validationDefinitions = null;



    public GnEmail(Context context, int orientation) {
        super(context);
        this.context = (LayoutActivity) context;
        this.orientation=orientation;
        createView();
    }

    public GnEmail(Context context, AttributeSet atts) {
        super(context, atts);
        this.context = (LayoutActivity) context;
        createView();
    }

    /**
     * Returns a view built from widget_en_email.xml when the custom directory exists and the file
     * is in it or in the "$defaultApp" app directory. The body comes from ResourceManager, its
     * styles are preloaded, and then it is inflated. Returns null when any of these steps yields
     * nothing, and createView then uses the bundled layout.
     */
    private View checkCustomLayout() {
        AppStorage s = AppStorage.INSTANCE;
        AppDirectory cust = s.getCustomDirectory();
        if (cust.exists()) {
                if (cust.getFile("widget_en_email.xml").exists() || s.getAppDirectory(new ObrolioApp("$defaultApp")).getFile("widget_en_email.xml").exists()){
                    String body = ResourceManager.getInstance().getLayoutContent("widget_en_email.xml");
                    if (body != null) {
                        LayoutUtils.preloadStyles(body);
                        LayoutXmlInflater lx = new LayoutXmlInflater(context);
                        View v = lx.inflateLayout("widget_en_email.xml", body);

                        if (v != null) {
                            // parse ids where they are used as tags
                            Hashtable ids = lx.getIds();
                            ArrayList list = new ArrayList();
                            // Walks every view in the inflated tree. Ids are read from the tags
                            // and looked up in the inflater's own id table, and "@+id/" is
                            // stripped so the names match that table's keys.
                            ArrayList treeList = (ArrayList) LayoutUtils.collectSubtree((ViewGroup) v, list);
                            for (View temp : (ArrayList<View>) treeList){
                                if (temp.getTag() != null && TagUtils.hasAttribute("android:id", temp.getTag())){
                                    String id = TagUtils.getAttribute("android:id", temp
                                            .getTag()).replace("@+id/","");
                                    if (ids.containsKey(id)) {
                                        // The id table maps the name to the integer id used by
                                        // findViewById. Only etEmail and etEmailManage are kept;
                                        // the click listener and setEmails use both fields, so a
                                        // custom layout needs both.
                                        View view = v.findViewById((Integer) ids.get(id));
                                        if (view != null) {
                                            if (id.equals(EMAIL)) {
                                                gnEtNumber=(TextView)view;
                                            }else{
                                                if (id.equals(EMAIL_MANAGE)) {
                                                    gnBtnEmailManage = (Button) view;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            return v;
                        }
                    }
                }
            }

        return null;
    }
    /**
     * Tries the custom layout first. The bundled widget_en_email is inflated straight into this
     * LinearLayout, while a custom view is added as a single child.
     */
    private void createView() {

        View v=checkCustomLayout();

        if (v==null){
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.widget_en_email, this, true);
            gnBtnEmailManage = (Button) findViewById(R.id.etEmailManage);
            gnEtNumber=(TextView) findViewById(R.id.etEmail);
        }else{
            this.addView(v);
        }



        gnBtnEmailManage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new dialog per click, wired to this widget for the close callback and to the
                // action handler set by setGlobalEventHandlerReference.
                gnEmailDialog = new GnEmailDialog(context, orientation);
                gnEmailDialog.setOnEmailDialogEventListener(GnEmail.this);
                gnEmailDialog.setGlEvHandler(glEvHandler);
                // Copies the dialog window's attributes and widens both dimensions to MATCH_PARENT
                // so the dialog fills the screen.
                WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                wmlp.copyFrom(gnEmailDialog.getWindow().getAttributes());
                wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                gnEmailDialog.getWindow().setAttributes(wmlp);
                // Created lazily so the dialog never receives null.
                if (emails ==null)
                    emails =new DtEmail();
                gnEmailDialog.setEmails(emails);
                gnEmailDialog.show();
            }
        });
    }

    GnEmailDialog gnEmailDialog;


    /**
     * Replaces the held list with the dialog's result and refreshes the summary.
     */
    @Override
    public void onDialogClosed(DtEmail emails) {

        this.emails =emails;
        gnEtNumber.setText(formatListContent());
    }

    /**
     * Formats the list as "(count) " followed by each entry's name, or its email when the name is
     * null or empty, joined by commas with no space. Example: two entries, the first named N and
     * the second unnamed with email E, give "(2) N,E". A null or empty list gives "(0)".
     */
    private String formatListContent(){
        if (this.emails ==null || this.emails.getEmails().size()==0)
            return "(0)";
        StringBuilder value=new StringBuilder();

        value.append("(" + this.emails.getEmails().size() + ") ");
        if (this.emails.getEmails().get(0).getName()!=null && !this.emails.getEmails().get(0).getName().equals(""))
            value.append(this.emails.getEmails().get(0).getName());
        else
            value.append(this.emails.getEmails().get(0).getEmail());

        for (int i=1;i<this.emails.getEmails().size();i++){
            value.append(",");
            if (this.emails.getEmails().get(i).getName()!=null && !this.emails.getEmails().get(i).getName().equals(""))
                value.append(this.emails.getEmails().get(i).getName());
            else
                value.append(this.emails.getEmails().get(i).getEmail());

        }
        return value.toString();
    }

    /**
     * The language change is passed on only when the manage button is a GnButton; the summary text
     * is left as it is.
     */
    @Override
    public void onLanguageChange() {
       if (this.gnBtnEmailManage!=null)
           if(this.gnBtnEmailManage instanceof GnButton){
               ((GnButton)this.gnBtnEmailManage).onLanguageChange();
           }

    }

    @Override
    public void backLoad() {

    }

    /**
     * Appending is not supported: callers get false and the list stays unchanged.
     */
    @Override
    public boolean addData(GnValue value) {
        return false;
    }

    /**
     * Both child views are toggled; the LinearLayout itself is not.
     */
    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this.gnEtNumber);
        ViewUtils.Companion.disableWidget(this.gnBtnEmailManage);

    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this.gnEtNumber);
        ViewUtils.Companion.enableWidget(this.gnBtnEmailManage);

    }

    /**
     * Returns the held DtEmail itself, and null when the list is missing or empty, so an empty
     * list and no value look the same to callers.
     */
    @Override
    public GnValue getData() {
        GnValue retVal = null;
        if (this.getEmails() != null && this.getEmails().getEmails().size() > 0) {
            retVal = this.getEmails();
        }
        if(retVal!=null){
            Logger.log(Logger.LogCategory.GNVALUE,TAG,"getData() (id: "+TagUtils.getAttribute("android:id",this.getTag())+", type: "+retVal.getDataType()+"): "+retVal.toString());
        }else{
            Logger.log(Logger.LogCategory.GNVALUE,TAG,"getData() (id: "+TagUtils.getAttribute("android:id",this.getTag())+", type: NULL): NULL");
        }

        return retVal;

    }

    @Override
    public DataType getDataType() {
        return DataType.EMAIL;
    }

    @Override
    @SneakyThrows
    public boolean setData(GnValue gnValue) {
        if(gnValue==null){
            Logger.log(Logger.LogCategory.GNVALUE,TAG,"setData() (id: "+TagUtils.getAttribute("android:id",this.getTag())+", type: NULL): NULL");
        }else{
            Logger.log(Logger.LogCategory.GNVALUE,TAG,"setData() (id: "+TagUtils.getAttribute("android:id",this.getTag())+", type: "+gnValue
                    .getDataType()+"): "+gnValue.toString());
        }


        DtEmail email = new DtEmail();
        if (gnValue != null) {
            DtEmail temp = (DtEmail)gnValue;
            for (EmailAddress e : temp.getEmails()) {
                email.getEmails().add(e.clone());
            }
        }
        this.setEmails(email);
        return true;
    }

    public DtEmail getEmails() {
        return emails;
    }

    /**
     * Stores the list as given, without copying, and redraws the summary; gnEtNumber must already
     * be set.
     */
    public void setEmails(DtEmail dtEmaile) {
        this.emails = dtEmaile;
        gnEtNumber.setText(formatListContent());
    }


    @Override
    public void onSetTagComplete(Object tag) {

    }

    /**
     * Parses rules from the tag's string form, so the tag must be set first. The local list
     * shadows the field, which is filled through setValidationDefinitions.
     */
    @Override
    public void setupWidget() {
        List<ValidationDefinition> validationDefinitions = ValidationRunner.parseDefinitions(this.getTag().toString());
        setValidationDefinitions((ArrayList<ValidationDefinition>)validationDefinitions);
    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler glEvIdHandler) {
        this.glEvHandler = glEvIdHandler;

    }

    /**
     * Handles no named methods, so it reports false for every call.
     */
    @Override
    public boolean invokeObrolioMethod(String methodName, View view, String argument, String value, LayoutXmlInflater inflater) {
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public void removeWidget() {

    }

    /**
     * No layout or storage configuration is provided.
     */
    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    /**
     * Holds null until setupWidget or setValidationDefinitions has run.
     */
    @Override
    @NotNull
    public List<ValidationDefinition> getValidationDefinitions() {
        return this.validationDefinitions;
    }

    @Override
    public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> validationDefinitions) {
        this.validationDefinitions = validationDefinitions;
    }

    /**
     * The whole compound view is the validated view, not the inner text field.
     */
    @Override
    @NotNull
    public View getValidatedView() {
        return this;
    }
}
