/*
 * A button that, when clicked, packages the application's logs from the export directory into one
 * file and opens an e-mail composer with that file attached. Both constructors store the context
 * and call setupWidget, which installs the click listener. The listener shows a wait notice, asks
 * FileExporter to package the logs and passes the result to sendEmail. sendEmail builds a send
 * intent whose subject and body come from ResourceManager and whose recipients come from
 * CrashReporter, then starts it through the stored context.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import app.action.ActionHandler;

import files.AppStorage;
import files.FileExporter;

import app.resources.ResourceManager;
import app.diagnostics.CrashReporter;
import logging.ToastHelper;

/**
 * GnLibraryWidget GnLogSender
 * It is a widget as button that packages the application logs and sends them by e-mail
 */

public class GnLogSender extends Button implements GnWidgetLifeCycle
{
    /**
     * The constructor's context, reused by the click listener to show the notice and by sendEmail
     * to start the composer.
     */
    private Context context;

    /**
     * Initialize internal fields
     * @param context
     */
    public GnLogSender(Context context)
    {
        super(context);
        this.context = context;
        setupWidget();
    }


    /**
     * Tag constructor
     *
     * @param context Context sent automatically by android framework
     * @param attrs   Attribute sent automatically by android framework
     */
    public GnLogSender(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        setupWidget();
    }

    public void sendEmail(File zipedFilePath)
    {
        // ACTION_SEND_MULTIPLE carries attachments in EXTRA_STREAM as a list of Uris rather than
        // as a single Uri.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/html");
        emailIntent.putExtra(
            android.content.Intent.EXTRA_SUBJECT,
            ResourceManager.getInstance().getString("@string/$emailLogErrorSubject"));
        emailIntent.putExtra(
            android.content.Intent.EXTRA_TEXT,
            ResourceManager.getInstance().getString("@string/$emailLogErrorBody"));
        // NEW_TASK lets startActivity succeed even when the stored context is not an Activity.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, CrashReporter.RECIPIENTS);

        ArrayList<Uri> uris = new ArrayList<Uri>();

        if (zipedFilePath.exists())
        {
            // To send as zip
            Uri u = FileExporter.INSTANCE.toContentUri(ObrolioLauncherApplication.application.getApplicationContext(), zipedFilePath);

            uris.add(u);
        }

        // When the packaged file does not exist the list stays empty and EXTRA_STREAM is left
        // unset, so the composer still opens with subject, body and recipients but no attachment.
        if (uris.size() > 0)
        {
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        context.startActivity(emailIntent);
    }

    /**
     * Sets the click listener that packages and sends the logs
     */
    @Override
    public void setupWidget()
    {
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Any failure while showing the notice is printed and swallowed, so it never stops
                // the logs from being packaged and sent.
                try
                {
                    // Show a notice while the logs are packaged, only when the activity is still alive
                    if (context != null)
                    {
                        // The notice needs a live Activity; a destroyed or non-Activity context
                        // skips it and packaging goes on.
                        if (context instanceof Activity && !((Activity)context).isDestroyed())
                        {
                            ToastHelper.showToast(
                                context,
                                "()",
                                "Please wait packaging all data for send.",
                                0);
                        }
                    }
                }
                catch (Exception cme)
                {
                    cme.printStackTrace();
                }

                // Packaging runs synchronously inside the click handler, before the composer
                // starts; the returned file may not exist, which sendEmail checks.
                File zippedFiles = FileExporter.INSTANCE.packageLogs(AppStorage.INSTANCE.getExportDirectory());

                sendEmail(zippedFiles);
            }
        });
    }

    /**
     * The remaining lifecycle hooks are empty: this widget keeps no handler, layout or storage
     * configuration, and invokeObrolioMethod reports every attribute as unhandled.
     */
    @Override
    public void setGlobalEventHandlerReference(ActionHandler actionHandlerReference)
    {
    }

    @Override
    public void backLoad()
    {
    }

    @Override
    public void onAllMethodsInvoked(View view)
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
    public void onSetTagComplete(Object attrOrTag)
    {
    }

    @Override
    public boolean invokeObrolioMethod(
        String tag,
        View viewParent,
        String attribName,
        String attrValue,
        LayoutXmlInflater layoutXmlReference)
    {
        return false;
    }

    @Override
    public void removeWidget()
    {
    }
}
