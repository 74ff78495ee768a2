/*
 * Shows a one-screen prompt that moves the user to a separately installed app, chosen by the
 * launching intent's "isAppStoreGoogle" and "appId" extras. onCreate picks one of two prompts.
 * Each prompt fills the message view with HTML built from a template and the app's name, and wires
 * the single button either to opening a market page or to an over-the-air download. The download
 * path keeps its receiver on the activity until onDestroy, and DownloadStateListener relabels the
 * same button as the download and the install begin.
 */
package com.obrolio.activities

import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.R
import com.obrolio.entities.ObrolioApp
import com.obrolio.storage.StorageHandler
import com.obrolio.utils.update.DownloadOtaManager
import com.obrolio.utils.update.UpdateStatesListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import app.diagnostics.AppShortcuts
import logging.Logger
import logging.Logger.LogCategory.EXCEPTION
import org.apache.commons.lang3.StringEscapeUtils
import app.resources.ResourceManager

class MigrateToApkActivity : AppCompatActivity() {

    companion object {
        private val TAG: String = MigrateToApkActivity::class.java.name

        /**
         * Does nothing unless checkPermissions returns true. A receiver is registered only while
         * none is held, so repeated taps never register a second one; the listener built on later
         * taps goes unused. The check starts only when appId is non-null.
         */
        private fun onOtaButtonClick(activity: MigrateToApkActivity, view: View) {
            val listener = DownloadStateListener(activity, view)
            if (DownloadOtaManager.checkPermissions(activity)) {
                if (activity.downloadReceiver == null) {
                    activity.downloadReceiver = DownloadOtaManager.registerDownloadCompleteReceiver(activity, listener)
                }
                if (activity.appId != null) {
                    Logger.log(EXCEPTION, TAG, "Starting app download check for ${activity.appId}")
                    (view as MaterialButton).setText(ResourceManager.getManager().loadString("@string/\$migrateToApkButtonChecking"))
                    // The button label switches to the "checking" text just before this call.
                    DownloadOtaManager.check(activity)
                }
            }
        }

        private fun onGoogleButtonClick(activity: MigrateToApkActivity, view: View) {
            // The package name is "com.obrolio." plus appId; for example, appId "timesheet" opens
            // "com.obrolio.timesheet".
            AppShortcuts.openMarketPage(activity, "com.obrolio.${activity.appId}")
        }
    }

    /**
     * Each callback posts to the UI thread before touching the button. The view passed in must be
     * a MaterialButton, or the cast throws.
     */
    private class DownloadStateListener(val activity: MigrateToApkActivity, val view: View) : UpdateStatesListener {
        override fun onDownloadStart() {
            activity.runOnUiThread { showDownloadingState(view) }
        }

        private fun showDownloadingState(view: View) {
            (view as MaterialButton).setText(ResourceManager.getManager().loadString("@string/\$migrateToApkButtonDownloading"))
        }

        override fun onInstallStart() {
            activity.runOnUiThread { showInstallingState(view) }
        }

        private fun showInstallingState(view: View) {
            (view as MaterialButton).setText(ResourceManager.getManager().loadString("@string/\$migrateToApkButtonInstalling"))
        }
    }

    private var messageView: MaterialTextView? = null
    private var actionButton: MaterialButton? = null
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Defaults to true to match the intent default, so the Google prompt shows unless the extra is
     * explicitly false.
     */
    private var appStoreGoogle = true
    /**
     * Stays null when the extra is missing. The download check is then skipped, and onResume never
     * finishes the screen.
     */
    private var appId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (this.supportActionBar != null) this.supportActionBar!!.hide()

        setContentView(R.layout.migrate_to_apk)

        // Creates the storage singleton with this context when none exists; otherwise the existing
        // one is rebound to this activity.
        val storage = StorageHandler.instance
        if (storage == null) {
            StorageHandler.getInstanceWithContext(this)
        } else {
            storage.context = this
        }

        // The background comes from the default app's resources and is left unchanged when the
        // lookup returns null.
        ResourceManager.getManager().getDrawable(ObrolioApp("\$defaultApp"), "@drawable/background")?.let { backgroundDrawable ->
            window.setBackgroundDrawable(backgroundDrawable.drawable)
        }

        // get app state
        appStoreGoogle = intent.getBooleanExtra("isAppStoreGoogle", true)
        intent.getStringExtra("appId")?.let {
            appId = it
        }

        messageView = findViewById(R.id.migrateToApkText)
        actionButton = findViewById(R.id.migrateToApkButton)

        if (appStoreGoogle) {
            showGooglePrompt()
        } else {
          showOtaPrompt()
        }
    }

    private fun showOtaPrompt() {
        // If the lookup or formatting throws, the text falls back to an empty string, so the
        // button still appears with a blank message.
        val text = try {
            // The app's "appName" string fills the template's placeholder; for example, a template
            // "Install %s" with name "Timesheet" gives "Install Timesheet".
            String.format(ResourceManager.getManager().loadString("@string/\$migrateToApkTitleOta"), ResourceManager.getManager().getAppString(ObrolioApp(appId), "@string/appName"))
        } catch (e: Exception) {
            e.printStackTrace(); ""
        }
        // Literal backslash escapes in the resource text, such as \n, become real characters
        // before the HTML is parsed.
        val plainText = StringEscapeUtils.unescapeJava(text)
        messageView?.text = HtmlCompat.fromHtml(plainText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        actionButton?.text = ResourceManager.getManager().loadString("@string/\$migrateToApkButtonStart")
        actionButton?.setOnClickListener { onOtaButtonClick(this, it) }
    }

    private fun showGooglePrompt() {
        val text = try {
            String.format(ResourceManager.getManager().loadString("@string/\$migrateToApkTitleGoogle"), ResourceManager.getManager().getAppString(ObrolioApp(appId), "@string/appName"))
        } catch (e: Exception) {
            e.printStackTrace(); ""
        }
        val plainText = StringEscapeUtils.unescapeJava(text)
        messageView?.text = HtmlCompat.fromHtml(plainText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        actionButton?.text = ResourceManager.getManager().loadString("@string/\$migrateToApkButtonProceed")
        actionButton?.setOnClickListener { onGoogleButtonClick(this, it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered only if a download tap registered one.
        downloadReceiver?.let { unregisterReceiver(it) }
    }

    override fun onPause() {
        super.onPause()
        // The application context is cleared on pause and set again in onResume, so it refers to
        // this activity only while it is in the foreground.
        ObrolioLauncherApplication.setAppContext(null)
    }

    override fun onResume() {
        super.onResume()
        ObrolioLauncherApplication.setAppContext(this)
        // Nothing left to migrate once the app is installed
        if (appId != null && AppShortcuts.isPackageInstalled(this, appId!!)) {
            finish()
        }
    }

}
