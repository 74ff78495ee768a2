/*
 * Hosts the settings screen: PreferencesFragment sits in R.id.settings, and nested preference
 * fragments are pushed onto the back stack. Input fields are assigned by outside code; once
 * startNfcListening runs, NfcResultListener writes scanned tag IDs into them. onNewIntent forwards
 * intents to the NFC service. onActivityResult writes exports, a zip, a heap dump or a log dump to
 * the URI returned for request codes 9 and 12 to 15.
 */
package com.obrolio.activities

import app.actions.NfcAction
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.R
import com.obrolio.android.nfcservice.NfcService
import com.obrolio.services.KioskService
import app.diagnostics.AppInitializer
import app.diagnostics.TagUtils
import app.diagnostics.XmlDocuments
import files.AppStorage
import files.FileExporter
import nfc.HapticMode
import logging.HeapDumpHelper
import logging.Logger
import logging.Logger.LogCategory.ACTIVITY
import logging.Logger.LogCategory.OTHER
import nfc.NfcServiceData
import app.service.ListenerHost
import app.service.ServiceLifecycle
import app.service.ServiceResult
import app.service.ServiceResultListener
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.charset.Charset
import java.util.HashSet
import org.apache.commons.io.IOUtils
import org.zeroturnaround.zip.ZipUtil

class PreferencesActivity : AppCompatActivity(), ListenerHost, PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * onResume restarts NFC listening only while this dialog is showing.
     */
    var dialog: AlertDialog? = null
    var nfcService: NfcService? = null
    /**
     * The NFC listener fills inputThree when inputOne, inputTwo and inputThree are all set, and
     * otherwise falls back to inputFour.
     */
    var inputOne: EditText? = null
    var inputTwo: EditText? = null
    var inputThree: EditText? = null
    /**
     * Holds the raw tag ID, while inputThree shows the formatted form. The text watchers reset it
     * to null when the user types.
     */
    var lastScannedValue: String? = null
    var inputFour: EditText? = null
    private var inputMethodManager: InputMethodManager? = null

    companion object {
        private val TAG: String = PreferencesActivity::class.java.name
        /**
         * Static, so it outlives single activity instances. It is created on the first onCreate
         * and reused afterwards.
         */
        var sharedSet: HashSet<Int>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Any exception during setup is printed and swallowed, so the activity can remain partly
        // set up instead of crashing.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_settings)

            AppInitializer.init(this)
            Logger.log(ACTIVITY, TAG, "onCreate()")
            if (KioskService.isKioskModeEnabled(this)) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            if (sharedSet == null) sharedSet = HashSet()
            supportFragmentManager.beginTransaction().replace(R.id.settings, PreferencesFragment()).commit()

            val colorDrawable = ColorDrawable(Color.parseColor("#222222"))
            // supportActionBar!! throws if the theme has no action bar; the catch below absorbs
            // that.
            supportActionBar!!.setBackgroundDrawable(colorDrawable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Intents are dropped until startNfcListening has created the service.
     */
    fun dispatchNewIntent(newIntent: Intent) {
        nfcService?.handleIntent(newIntent)
    }

    /**
     * Each call builds a new NfcService and replaces the reference. It sets a five-second read
     * interval, reprocessing off, vibration feedback and this activity's result listener.
     */
    fun startNfcListening() {
        nfcService = NfcService(this).apply {
            NfcAction.localizeNfcService(this)
            setReadIntervalSeconds(5)
            setReading(true)
            setReprocess(false)
            setFeedbackMode(HapticMode.VIBRATE)
            addResultListener(NfcResultListener())
            start2()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        dispatchNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        ObrolioLauncherApplication.setAppContext(null)
    }

    override fun onResume() {
        super.onResume()
        ObrolioLauncherApplication.setAppContext(this)
        if (dialog != null && dialog!!.isShowing) {
            startNfcListening()
        }
    }

    override fun addServiceLifecycle(listener: ServiceLifecycle) {
    }

    /**
     * The preference's extras become the fragment's arguments, and the caller becomes its target.
     * The back stack entry lets onBackPressed return to the caller. Returning true marks the
     * navigation as handled.
     */
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // Instantiate the new Fragment
        val args = pref.extras
        val fragment: Fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, pref.fragment)
        fragment.arguments = args
        fragment.setTargetFragment(caller, 0)
        // Replace the existing Fragment with the new Fragment
        supportFragmentManager.beginTransaction().replace(R.id.settings, fragment).addToBackStack(null).commit()
        title = pref.title
        return true
    }

    inner class NfcResultListener : ServiceResultListener {
        override fun onServiceResult(event: ServiceResult) {
            // Any payload that is not NfcServiceData makes this cast throw.
            val servData = event.data as NfcServiceData

            // Results with an empty tag ID change nothing.
            if (servData.tagId != "") {
                if (inputOne != null && inputTwo != null && inputThree != null) {
                    inputOne!!.setText("")
                    inputTwo!!.setText("")
                    inputOne!!.error = null
                    inputTwo!!.error = null
                    inputThree!!.setText(TagUtils.formatTag(servData.tagId))
                    lastScannedValue = servData.tagId
                } else if (inputFour != null) {
                    // The field is cleared before the new ID is set.
                    inputFour!!.setText("")
                    inputFour!!.setText(servData.tagId)
                }
            }
        }
    }

    /**
     * A null result returns before any request code is handled. Only request 9 checks RESULT_OK;
     * the others act whenever a data URI is present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data == null)
            return;

        val returnValue = data.dataString
        when (requestCode) {
            // Writes the string from FileExporter.export as UTF-8 text to the chosen document.
            12 ->
                if (returnValue != null) {
                    contentResolver.openOutputStream(Uri.parse(returnValue)).use { output ->
                        IOUtils.write(
                                FileExporter.export(AppStorage.getExportRoot(), 1),
                                output,
                                Charset.forName("UTF-8")
                        )
                    }
                }
            // Copies the file that resolveExport finds in the cache directory; nothing is written
            // when none is found.
            13 ->
                if (returnValue != null) {
                    val exported = FileExporter.resolveExport(AppStorage.getCacheDir())
                    if (exported != null) {
                        FileInputStream(exported).use { input ->
                            contentResolver.openOutputStream(Uri.parse(returnValue)).use { IOUtils.copy(input, it) }
                        }
                    }
                }
            // Zips everything under getZipSource straight into the chosen document.
            14 ->
                if (returnValue != null) {
                    ZipUtil.pack(AppStorage.getZipSource(), contentResolver.openOutputStream(Uri.parse(returnValue)))
                }
            // Copies the heap dump file when findHeapDump returns one.
            15 ->
                if (returnValue != null) {
                    Logger.log(OTHER, TAG, "Executing heapdump promo code...")
                    val castDump = HeapDumpHelper.findHeapDump()
                    if (castDump != null) {
                        FileInputStream(castDump).use { input ->
                            contentResolver.openOutputStream(Uri.parse(returnValue)).use { IOUtils.copy(input, it) }
                        }
                    }
                }
            // The log dump is deleted only after the copy succeeds. An I/O error skips the delete,
            // so the file stays on disk.
            9 -> {
                Logger.info(TAG, "Log dump uri result")
                if (resultCode == RESULT_OK && returnValue != null) {
                    val dump = XmlDocuments.getLogDumpFile()
                    try {
                        contentResolver.openOutputStream(Uri.parse(returnValue)).use { destination ->
                            FileInputStream(dump!!).use { IOUtils.copy(it, destination) }
                        }
                        dump!!.delete()
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Pops a nested preference fragment first, and leaves the activity only when the back stack is
     * empty.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }
}
