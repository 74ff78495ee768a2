package com.obrolio.widgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import app.diagnostics.LayoutUtils;
import app.diagnostics.TagUtils;
import app.diagnostics.DialogHelper;
import app.nfc.IntentTextExtractor;
import app.resources.ResourceManager;
import app.action.ActionHandler;

import files.AppStorage;
import files.AppDirectory;

/**
 * WidgetController for the NFC Emulator module
 * <p/>
 * This widgets allows the emulation of NFC tag setting both an ID and some content (optional)
 */

public class GnNfcEmulator extends LinearLayout implements GnWidgetLifeCycle
{
    /**
     * These names are matched against the android:id of views in a custom layout, after the
     * "@+id/" prefix is stripped, to find the id field, the content field and the dispatch button.
     */
    public static final String EDITTEXT_NFCID = "etNfcId";
    public static final String EDITTEXT_NFC_BUTTON = "btnNfcDispatch";
    public static final String EDITTEXT_NFC_CONTENT = "etNfcContent";
    /**
     * Custom Layout
     */
    public static final String CUSTOM_XML_LAYOUT = "gn:s_customLayoutXml";
    /**
     * Custom Layout Id's
     */
    Hashtable<String, Integer> allIds;
    /**
     * NFC Id and content
     */
    private EditText etNfcId;
    private EditText etNfcContent;
    /**
     * Button used to launch the simulation actions
     */
    private Button btnNfcDispatch;
    /**
     * Class to be launched in the simulation process
     */
    private Class<?> nfcLaunchClass;
    /**
     * Context reference
     */
    private Context context;
    /**
     * Custom Layout
     */
    private String customXmlLayout;

    int orientation;

    /**
     * Initializes the NFC Emulator Widget
     *
     * @param context Context sent automatically by android framework
     * @param attrs   Attribute sent automatically by android framework
     */
    public GnNfcEmulator(Context context, AttributeSet attrs)
    {
        // nfcLaunchClass is set before createView so the click listener always has a target. A
        // null tag at this point means the default layout is inflated.
        super(context, attrs);

        this.context = context;

        nfcLaunchClass = LayoutActivity.class;
        createView(getTag());
        setupWidget();
    }

    /**
     * Returns the inflated custom layout, or null when the app directory is missing, the layout
     * exists in neither the app nor "$defaultApp", its content is not found, or inflation yields
     * nothing. context must be a LayoutActivity or the cast throws.
     */
    private View checkCustomLayout()
    {
        AppStorage storageManagerInstance = AppStorage.INSTANCE;

        // Get the application root folder
        AppDirectory applicationRootDirectory = storageManagerInstance.getAppDirectory();

        // The custom layout must exist in the application or in the default application
        if (applicationRootDirectory.exists()
            && (applicationRootDirectory.getChild(customXmlLayout).exists()
                || storageManagerInstance
                    .getAppDirectoryFor(new ObrolioApp("$defaultApp"))
                    .getChild(customXmlLayout)
                    .exists()))
        {
            String customLayoutContent = ResourceManager.getInstance().findString(customXmlLayout);

            if (customLayoutContent != null)
            {
                LayoutUtils.preloadStyles(customLayoutContent);

                LayoutXmlInflater
                    layoutXmlInflater =
                    new LayoutXmlInflater((LayoutActivity)context);

                View customLayoutInflated = layoutXmlInflater.inflateLayout(
                    customXmlLayout,
                    customLayoutContent);

                if (customLayoutInflated != null)
                {
                    // Maps id names declared in the layout to the view ids the inflater assigned;
                    // lookups by name go through it.
                    allIds = layoutXmlInflater.getIds();

                    ArrayList<View> t = new ArrayList<View>();

                    View currentView;
                    // Walks every descendant. Views without a tag, without android:id, or whose id
                    // is not in allIds are skipped.
                    for (View v : (ArrayList<View>) LayoutUtils.collectSubtree((ViewGroup)customLayoutInflated, t))
                    {
                        currentView = v;

                        if (currentView.getTag() != null)
                        {
                            if (TagUtils.hasAttribute("android:id", currentView.getTag()))
                            {
                                // Get UIControlId for labeling operation
                                String uiControlId = TagUtils.getAttribute(
                                    "android:id",
                                    currentView.getTag()).replace("@+id/", "");

                                // Assure all sets contains the ID
                                if (allIds.containsKey(uiControlId))
                                {
                                    View viewIdentified = customLayoutInflated.findViewById(allIds.get(uiControlId));
                                    if (viewIdentified != null)
                                    {
                                        // The matched views must really be EditText or Button, or
                                        // these casts throw ClassCastException.
                                        if (uiControlId.equals(EDITTEXT_NFCID))
                                        {
                                            etNfcId = (EditText)viewIdentified;
                                        }
                                        else if (uiControlId.equals(EDITTEXT_NFC_CONTENT))
                                        {
                                            etNfcContent = (EditText)viewIdentified;
                                        }
                                        else if (uiControlId.equals(EDITTEXT_NFC_BUTTON))
                                        {
                                            btnNfcDispatch = (Button)viewIdentified;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    return customLayoutInflated;
                }
            }
        }

        return null;
    }

    /**
     * Two hex digits per byte: "0A1B" gives {10, 27}. An odd length runs past the end on the
     * second digit and returns null. Non-hex characters are not rejected: Character.digit gives
     * -1, so "G0" yields (-1 << 4) + 0 = -16.
     */
    private static byte[] hexStringToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        try
        {
            for (int i = 0; i < len; i += 2)
            {
                // "FF" gives (15 << 4) + 15 = 255, which the byte cast turns into -1.
                data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4)
                                     + Character.digit(s.charAt(i + 1), 16));
            }
        }
        catch (IndexOutOfBoundsException iobe)
        {
            return null;
        }
        return data;
    }

    /**
     * Any one of the five padding attributes counts, and then setupWidget keeps the declared
     * padding.
     */
    private boolean isPaddingDeclared()
    {
        return (TagUtils.hasAttribute("android:padding", this.getTag()) ||
                TagUtils.hasAttribute("android:paddingLeft", this.getTag()) ||
                TagUtils.hasAttribute("android:paddingRight", this.getTag()) ||
                TagUtils.hasAttribute("android:paddingTop", this.getTag()) ||
                TagUtils.hasAttribute("android:paddingBottom", this.getTag()));
    }

    /**
     * Simulates a NFC scan operation with the specified ID and content on the specified Activity (launching it if necessary)
     *
     * @param context       Context to create intent and contain reference to launcher
     * @param classLauncher Class to launch
     * @param id            Simulation of the origin of the scan operation
     * @param content       Content to be inserted inside the tag id simulated
     */
    public static void nfcScanSimulate(Context context, Class classLauncher, String id, String content)
    {
        // A null or empty id shows the short-id warning and sends nothing.
        if (id != null && id.length() != 0)
        {
            // Create the pending intent that launches the target activity

            PendingIntent pi = PendingIntent.getActivity(context, 0,
                new Intent(context, classLauncher).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE);

            // Populate the intent with the needed extras
            Intent nfcActionIntent = new Intent();
            byte[] byteId = hexStringToByteArray(id);

            // Odd-length hex strings are rejected
            if (byteId == null)
            {
                // Show a warning
                DialogHelper.INSTANCE.showSimpleDialog(
                    DialogHelper.DialogType.WARNING,
                    null,
                    ResourceManager.getInstance().getString("@string/$msgBoxNfcEmulateInvalidId"));
                return;
            }

            // Allowing null or empty content
            NdefMessage message = null;
            if (content != null && content.length() > 0)
            {
                // The content is wrapped into one NDEF message; null or empty content adds no
                // EXTRA_NDEF_MESSAGES.
                message = IntentTextExtractor.createNdefMessage(content);
            }

            nfcActionIntent.setAction(NfcAdapter.ACTION_TAG_DISCOVERED);
            // No real Tag object exists, so receivers get null for EXTRA_TAG and must rely on
            // EXTRA_ID.
            nfcActionIntent.putExtra(NfcAdapter.EXTRA_TAG, (Parcelable)null);
            nfcActionIntent.putExtra(NfcAdapter.EXTRA_ID, byteId);
            if (message != null)
            {
                nfcActionIntent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
            }

            // Fire the event
            try
            {

                // nfcActionIntent is merged into pi's launch intent as fill-in; the extras only
                // arrive because pi was created with FLAG_MUTABLE. With FLAG_ACTIVITY_SINGLE_TOP,
                // a target already on top receives it through onNewIntent.
                pi.send(context, Activity.RESULT_OK, nfcActionIntent);
            }
            catch (PendingIntent.CanceledException e)
            {
                // A cancelled PendingIntent only logs; the simulated scan is dropped without
                // notice.
                e.printStackTrace();
            }

        }
        else
        {
            // Show a warning
            DialogHelper.INSTANCE.showSimpleDialog(
                DialogHelper.DialogType.WARNING,
                null,
                ResourceManager.getInstance().getString("@string/$msgBoxNfcEmulateShortId"));
        }
    }

    /**
     * Three paths: a tag with a custom layout attribute, a tag without it, and no tag. The last
     * two both inflate the default layout. If the custom layout fails, a warning names it and no
     * view fields are assigned.
     */
    public void createView(Object attrOrTag)
    {
        // Check if is a custom layout and needs to inject it into the view tree to be showed
        if (attrOrTag != null)
        {
            if (TagUtils.hasAttribute(CUSTOM_XML_LAYOUT, getTag()))
            {
                customXmlLayout = TagUtils.getAttribute(CUSTOM_XML_LAYOUT, getTag());

                // Validate the not null pointer, to set the inflated values into the widget
                View customLayout = checkCustomLayout();
                if (customLayout != null)
                {
                    addView(customLayout);

                    // The custom layout must declare btnNfcDispatch, otherwise this field is null
                    // here.
                    btnNfcDispatch.setOnClickListener(new DefaultOnClickListener());
                }
                else
                {
                    DialogHelper.INSTANCE.showSimpleDialog(
                        DialogHelper.DialogType.WARNING,
                        null,
                        ResourceManager.getInstance().getString("@string/$msgBoxParserErrorNoControlXml") +
                        customXmlLayout);
                }
            }
            else
            {
                // Inflate the layout
                LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // With attachToRoot true, the returned view is this widget, so the lookups below
                // search its children.
                View v = layoutInflater.inflate(R.layout.widget_en_nfcemulator, this, true);

                // Get the instances of the personal widget
                etNfcId = (EditText)v.findViewById(R.id.etNfcId);
                etNfcContent = (EditText)v.findViewById(R.id.etNfcContent);
                btnNfcDispatch = (Button)v.findViewById(R.id.btnNfcDispatch);

                btnNfcDispatch.setOnClickListener(new DefaultOnClickListener());
            }
        }
        else
        {
            // Inflate the layout
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = layoutInflater.inflate(R.layout.widget_en_nfcemulator, this, true);

            // Get the instances of the personal widget
            etNfcId = (EditText)v.findViewById(R.id.etNfcId);
            etNfcContent = (EditText)v.findViewById(R.id.etNfcContent);
            btnNfcDispatch = (Button)v.findViewById(R.id.btnNfcDispatch);

            btnNfcDispatch.setOnClickListener(new DefaultOnClickListener());
        }


        // Hooks for making sure the format is the correct one
        if (etNfcId != null)
        {
            etNfcId.setOnFocusChangeListener(new OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    // When focus is lost trim the entered text
                    if (!hasFocus)
                    {
                        etNfcId.setText(etNfcId.getText().toString().trim());
                    }
                }
            });
        }

        if (etNfcContent != null)
        {
            etNfcContent.setOnFocusChangeListener(new OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    // When focus is lost trim the entered text
                    if (!hasFocus)
                    {
                        etNfcContent.setText(etNfcContent.getText().toString().trim());
                    }
                }
            });
        }
    }

    /**
     * When implements a GnWidget we have to do this initialization for the custom attribs too
     *
     * @param tag
     * @param viewParent
     * @param attribName
     * @param attrValue
     * @param layoutXmlReference
     * @return If the custom attribute has been performed correctly at the parse phase
     */
    @Override
    public boolean invokeObrolioMethod(String tag, View viewParent, String attribName, String attrValue, LayoutXmlInflater layoutXmlReference)
    {
        // Only the custom layout attribute is claimed here. Its value is read from the tag in
        // createView, not stored at this point.
        switch (attribName)
        {
            case CUSTOM_XML_LAYOUT:
                return true;
        }

        return false;
    }

    /**
     * Applies the default padding when none is declared
     */
    @Override
    public void setupWidget()
    {
        if (!isPaddingDeclared())
        {
            // setPadding takes pixels, so this is 25 px on the left, not dp.
            setPadding(25, 0, 0, 0);
        }
    }

    @Override
    public void backLoad()
    {
    }

    @Override
    public void onAllMethodsInvoked(View widgetV)
    {
    }

    @Override
    public Map layoutConfiguration()
    {
        return null;
    }

    @Override
    public Map storageConfiguration()
    {
        return null;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler actionHandlerReference)
    {
    }

    @Override
    public void onSetTagComplete(Object att)
    {
        // The view is rebuilt from the finished tag; only then can a custom layout attribute be
        // seen. The default layout the attribute constructor inflated is dropped first.
        removeAllViews();
        createView(att);
    }

    @Override
    public void removeWidget()
    {
    }

    /**
     * Set the class launched in NFC emulation
     *
     * @param nfcLaunchClass Class to be launched in NFC emulation
     */
    public void setNfcLaunchClass(Class<?> nfcLaunchClass)
    {
        this.nfcLaunchClass = nfcLaunchClass;
    }

    /**
     * Default OnClickListener used while a new one isn't set
     */
    class DefaultOnClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Simulate the NFC scan on the Editor
            nfcScanSimulate(
                context,
                nfcLaunchClass,
                etNfcId.getText().toString(),
                etNfcContent.getText().toString());

            // Both fields are cleared after every dispatch, even when the id was rejected with a
            // warning.
            etNfcContent.setText("");
            etNfcId.setText("");
        }
    }


    /**
     * GnNfcEmulator constructor
     *
     * @param context     Context to bind the layout to (usually the Activity)
     * @param orientation Layout orientation
     */
    public GnNfcEmulator(Context context, int orientation)
    {
        super(context);

        this.context = context;
        this.orientation = orientation;
        // This constructor creates no child views; the view fields stay null until createView
        // runs.
        nfcLaunchClass = LayoutActivity.class;
    }
}
