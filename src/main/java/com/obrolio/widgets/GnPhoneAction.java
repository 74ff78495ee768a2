/*
 * An image view that, on click, runs one action chosen by actionType: dialing or texting a phone
 * number, composing an e-mail, opening a web page or checking a download address. Layout
 * attributes set the type and target through invokeObrolioMethod and the sets_ setters, and data
 * binding sets them through setData. Both constructors install DefaultOnClickListener, which
 * dispatches on actionType through package-level static trigger helpers to the private action
 * methods. Each action checks its target against a pattern and starts an intent through the stored
 * context. For phone, SMS and e-mail, an unset target opens the app without a recipient.
 */
package com.obrolio.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;

import app.diagnostics.TagUtils;
import app.diagnostics.DialogHelper;
import app.resources.ResourceManager;

/**
 * GnLibraryWidget GnPhoneAction
 * It is an image widget that triggers a phone, SMS, e-mail or web page action on click
 */

public class GnPhoneAction extends GnImageView
{

    /**
     * phoneIntent compares its action argument with == against these same static references, so
     * callers must pass these fields (for example through getIntentCall or getIntentSms), not
     * equal strings built elsewhere.
     */
    private static String INTENT_CALL = "tel:";
    private static String INTENT_SMS = "sms:";

    /**
     * Action codes held in actionType; -1 means no attribute or data has chosen an action yet,
     * which the click listener reports as a warning.
     */
    private static Integer DEFAULT_ACTION = -1;
    private static Integer DOWNLOAD_ACTION = 4;

    private static Integer WEBPAGE_ACTION = 3;

    public static Integer PHONE_ACTION = 0;
    public static Integer SMS_ACTION = 1;
    public static Integer EMAIL_ACTION = 2;

    public static final String ATTRIB_PHONE = "gn:s_phone";

    private String phoneNumber;
    private String emailAddress;
    private String webPageAddress;
    private String downloadUrl;
    private int orientation;
    private Context context;
    /**
     * actionType is an int, so comparing it with the Integer constants unboxes them and compares
     * values. The last setter called wins: gn:s_phone followed by gn:s_email leaves EMAIL_ACTION.
     */
    private int actionType = DEFAULT_ACTION;

    /**
     * GnPhoneAction constructor
     *
     * @param context     Context to bind the layout to (usually the Activity)
     * @param orientation Layout orientation
     */
    public GnPhoneAction(Context context, int orientation)
    {
        super(context, orientation);

        this.orientation = orientation;
        this.context = context;

        setOnClickListener(new DefaultOnClickListener());
    }

    /**
     * Custom default listener for handling the onClick action
     */
    class DefaultOnClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // No actions setted
            if (actionType == getDefaultAction())
            {
                // getClass() here is the listener's own class, whose name prefixes the warning
                // text.
                DialogHelper.INSTANCE.showSimpleDialog(
                    DialogHelper.DialogType.WARNING,
                    null,
                    getClass().getName() + ResourceManager.getInstance().getString("@string/$msgBoxGnPhoneActionErrorActions"));
            }
            else if (actionType == PHONE_ACTION)
            {
                // Phone and SMS share one path and differ only in the scheme prefix passed down.
                triggerPhoneNumberAction(GnPhoneAction.this, getIntentCall());
            }
            else if (actionType == SMS_ACTION)
            {
                triggerPhoneNumberAction(GnPhoneAction.this, getIntentSms());
            }
            else if (actionType == EMAIL_ACTION)
            {
                triggerEmailAction(GnPhoneAction.this);
            }
            else if (actionType == getWebPageAction())
            {
                triggerWebPageAction(GnPhoneAction.this);
            }
            else if (actionType == getDownloadAction())
            {
                triggerDownloadFile(GnPhoneAction.this);
            }
        }
    }

    private void downloadFileAction()
    {
        // Validate the download URL
        String urlTest = downloadUrl;
        String regex = "\\b(https?|ftp)://([-A-Za-z0-9.]+)(/[-A-Za-z0-9+&@#/%=~_|!:,.;]*)?(\\?[A-Za-z0-9+&@#/%=~_|!:,.;]*)?";
        if (TagUtils.matches(regex, urlTest))
        {
            // No download is performed
        }
    }

    private void emailAction()
    {
        // With no stored address, the mail is composed without a recipient; a stored address that
        // fails the pattern does nothing at all, and no warning is shown.
        if (emailAddress != null)
        {
            // Validate the e-mail address format
            String emailTest = emailAddress;
            String regex = "^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$";
            if (TagUtils.matches(regex, emailTest))
            {
                sendEmail();
            }
        }
        else
        {
            sendEmail();
        }
    }

    private String formatPhoneNumber(String phoneNumber)
    {
        // Strips only +, /, - and spaces so the digit check can run; "+34 600-123" becomes
        // "34600123".
        return phoneNumber
               .replace("+", "")
               .replace("/", "")
               .replace("-", "")
               .replace(" ", "");
    }

    private void phoneIntent(String phoneNumber, String action)
    {
        // The URI is the prefix plus the number exactly as given, so "tel:" with "+34 600-123"
        // gives tel:+34 600-123.
        String scheme = action + phoneNumber;

        Intent phoneIntent = null;

        // Intent of call
        if (action == INTENT_CALL)
        {
            // ACTION_CALL dials directly, which Android allows only with the CALL_PHONE
            // permission; ACTION_VIEW with an sms: URI opens messaging addressed to the number.
            phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse(scheme));
        }
        // Intent of SMS
        else if (action == INTENT_SMS)
        {
            phoneIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
        }

        context.startActivity(phoneIntent);
    }

    private void phoneIntent(String action)
    {
        Intent phoneIntent = null;

        // Intent of call
        if (action == INTENT_CALL)
        {
            // Without a number, the call path opens the dial screen and the SMS path opens a bare
            // sms: URI.
            phoneIntent = new Intent(Intent.ACTION_CALL_BUTTON);
        }
        // Intent of SMS
        else if (action == INTENT_SMS)
        {
            phoneIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(INTENT_SMS));
        }

        context.startActivity(phoneIntent);
    }

    private void phoneNumberAction(String phoneIntent)
    {
        if (phoneNumber != null)
        {
            String regex = "[0-9]+";

            String phoneNumberClean = formatPhoneNumber(phoneNumber);

            // The check runs on the cleaned copy, but the original is dialed, so "+34 600-123"
            // passes and the intent carries the + and separators. Letters or other symbols make
            // the click do nothing.
            if (phoneNumberClean.matches(regex) && phoneNumberClean.length() > 0)
            {
                phoneIntent(phoneNumber, phoneIntent);
            }
        }
        else
        {
            // A null number, which sets_phone stores for an empty attribute, opens the dialer or
            // messaging screen without a recipient.
            phoneIntent(phoneIntent);
        }
    }

    private void sendEmail()
    {
        Intent intent = new Intent(Intent.ACTION_SEND);

        // message/rfc822 asks the chooser for apps that handle e-mail messages.
        intent.setType("message/rfc822");

        // Sending with the stored email address
        if (emailAddress != null)
        {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
        }
        // Sending only with the subject
        else
        {
            intent.putExtra(Intent.EXTRA_SUBJECT, "subject of email");
            intent.putExtra(Intent.EXTRA_TEXT, "body of email");
        }

        try
        {
            // If no app can handle the chooser intent, the exception is printed and nothing is
            // shown.
            context.startActivity(Intent.createChooser(intent, "Send mail..."));
        }
        catch (ActivityNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    private void webPageAction()
    {
        // Validate the web page address before opening it
        try
        {
            if (webPageAddress != null)
            {
                String regex = "\\b(https?|ftp)://([-A-Za-z0-9.]+)(/[-A-Za-z0-9+&@#/%=~_|!:,.;]*)?(\\?[A-Za-z0-9+&@#/%=~_|!:,.;]*)?";

                // A non-matching address is ignored silently. Any exception shows a warning and is
                // then logged.
                if (TagUtils.matches(regex, webPageAddress))
                {
                    // Redirection to the phone web browser
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A null address skips this block; a failure to start the browser lands in the
                    // catch below.
                    intent.setData(Uri.parse(webPageAddress));
                    context.startActivity(intent);
                }
            }
        }
        catch (Exception ex)
        {
            DialogHelper.INSTANCE.showSimpleDialog(
                DialogHelper.DialogType.WARNING,
                null,
                ResourceManager.getInstance().getString("@string/$msgBoxGnPhoneActionErrorInvalidUrl"));

            ex.printStackTrace();
        }
    }

    public int getActionType()
    {
        return actionType;
    }

    public String getValue()
    {
        // Returns the first non-null target in the fixed order phone, e-mail, web page, download.
        // Fields are never cleared when the action changes, so a widget given a phone number and
        // later an e-mail still returns the phone number.
        if (phoneNumber != null)
        {
            return this.phoneNumber;
        }
        else if (emailAddress != null)
        {
            return this.emailAddress;
        }
        else if (webPageAddress != null)
        {
            return this.webPageAddress;
        }
        else if (downloadUrl != null)
        {
            return this.downloadUrl;
        }

        return null;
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
        // Each recognised attribute sets both the target and actionType and returns true; unknown
        // names return false.
        switch (attribName)
        {
            case "gn:s_downloadFile":
                sets_downloadFile(new SpannableStringBuilder(attrValue));
                return true;

            case "gn:s_email":
                sets_email(new SpannableStringBuilder(attrValue));
                return true;

            case ATTRIB_PHONE:
                sets_phone(new SpannableStringBuilder(attrValue));
                return true;

            case "gn:s_sms":
                sets_sms(new SpannableStringBuilder(attrValue));
                return true;

            case "gn:s_webpage":
                sets_webpage(new SpannableStringBuilder(attrValue));
                return true;

            default:
                return false;
        }
    }

    /**
     * UI widget interactions with the widget
     *
     * @param value Value to bind
     * @return true if success and false if something went wrong
     */
    @Override
    public boolean setData(GnValue value)
    {
        // A widget with no action yet becomes a phone action. Only the first number or address in
        // the value is used; an empty list stores nothing and returns false.
        if (actionType == PHONE_ACTION || actionType == DEFAULT_ACTION)
        {
            actionType = PHONE_ACTION;

            if (value.getValue(DtPhoneNumbers.class).getPhoneNumbers().isEmpty()) return false;
            phoneNumber = value.getValue(DtPhoneNumbers.class)
                .getPhoneNumbers()
                .get(0)
                .getPhoneNumber();
        }
        else if (actionType == SMS_ACTION)
        {
            if (value.getValue(DtPhoneNumbers.class).getPhoneNumbers().isEmpty()) return false;
            phoneNumber = value.getValue(DtPhoneNumbers.class)
                .getPhoneNumbers()
                .get(0)
                .getPhoneNumber();
        }
        else if (actionType == EMAIL_ACTION)
        {
            if (value.getValue(DtEmail.class).getEmails().isEmpty()) return false;
            emailAddress = value.getValue(DtEmail.class)
                .getEmails()
                .get(0)
                .getEmail();
        }
        else if (actionType == WEBPAGE_ACTION)
        {
            // Web page and download targets take the value's string form unchecked; the pattern
            // check happens only on click.
            webPageAddress = value.toString();
        }
        else if (actionType == DOWNLOAD_ACTION)
        {
            downloadUrl = value.toString();
        }

        // Returns true for every other action type, including ones that stored nothing.
        return true;
    }

    public void sets_downloadFile(SpannableStringBuilder webAddress)
    {
        actionType = DOWNLOAD_ACTION;

        this.downloadUrl = webAddress.toString();
    }

    public void sets_email(SpannableStringBuilder email)
    {
        actionType = EMAIL_ACTION;

        this.emailAddress = email.toString();
    }

    public void sets_phone(SpannableStringBuilder phoneNumber)
    {
        actionType = PHONE_ACTION;

        // An empty string becomes null, so phoneNumberAction takes the no-number path instead of
        // failing the digit check.
        this.phoneNumber = phoneNumber.toString().equals("") ? null : phoneNumber.toString();
    }

    public void sets_sms(SpannableStringBuilder phoneNumber)
    {
        // sets_phone forces PHONE_ACTION, so actionType must be overwritten afterwards; swapping
        // these two lines would leave the widget dialing.
        sets_phone(phoneNumber);

        actionType = SMS_ACTION;
    }

    public void sets_webpage(SpannableStringBuilder webAddress)
    {
        actionType = WEBPAGE_ACTION;

        this.webPageAddress = webAddress.toString();
    }

    /**
     * Gets the default action value
     */
    static Integer getDefaultAction()
    {
        return DEFAULT_ACTION;
    }

    /**
     * The static trigger helpers forward to the private action methods of the given instance,
     * letting package code start an action on any widget.
     */
    static void triggerDownloadFile(GnPhoneAction action)
    {
        action.downloadFileAction();
    }

    static void triggerEmailAction(GnPhoneAction action)
    {
        action.emailAction();
    }

    static void triggerPhoneNumberAction(GnPhoneAction action, String phoneIntent)
    {
        action.phoneNumberAction(phoneIntent);
    }

    /**
     * Tag constructor
     *
     * @param context Context sent automatically by android framework
     * @param attrs   Attribute sent automatically by android framework
     */
    public GnPhoneAction(Context context, AttributeSet attrs)
    {
        // Unlike the orientation constructor, this one does not store orientation, so the field
        // stays 0.
        super(context, attrs);
        this.context = context;

        setOnClickListener(new DefaultOnClickListener());
    }

    static Integer getDownloadAction()
    {
        return DOWNLOAD_ACTION;
    }

    static String getIntentCall()
    {
        return INTENT_CALL;
    }

    static String getIntentSms()
    {
        return INTENT_SMS;
    }

    static Integer getWebPageAction()
    {
        return WEBPAGE_ACTION;
    }

    static void triggerWebPageAction(GnPhoneAction action)
    {
        action.webPageAction();
    }
}
