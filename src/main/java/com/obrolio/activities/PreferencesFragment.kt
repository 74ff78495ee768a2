/*
 * Shows the preference screen and reports changes and clicks to the host activity. While the
 * fragment is resumed, each changed key is mapped by changeCodeOf and its code is added to
 * PreferencesActivity.sharedSet. A click on an export entry asks for a new document through the
 * activity, so the result reaches PreferencesActivity. The login entry opens a dialog whose fields
 * live on the activity, where the NFC listening started after show can fill them. The dialog
 * clears those fields when it is dismissed.
 */
package com.obrolio.activities

import android.content.Intent
import android.content.SharedPreferences
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import android.os.Bundle
import app.diagnostics.PrefsHelper
import app.diagnostics.TagUtils
import app.security.StringCipher
import com.obrolio.R

/**
 * The launcher's settings (res/xml/preferences.xml). Each changed setting leaves its change code in
 * PreferencesActivity.sharedSet for LayoutActivity (401 language, 402 restart, 403 location); the
 * export entries ask for a document whose result PreferencesActivity writes; the login data dialog
 * fills its fields from typing or an NFC scan.
 */
class PreferencesFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        const val CHANGE_LOCALE = 401
        const val CHANGE_RESTART = 402
        const val CHANGE_GPS = 403

        /**
         * Any of these keys yields CHANGE_RESTART, for example "PREF_KEY_KIOSK_MODE" gives 402.
         */
        private val RESTART_KEYS = setOf("PREF_KEY_KIOSK_MODE", "PREF_KEY_DEVELOP_MODE", "PREF_KEY_INPUTS_AUTOMATION")

        /** The request code and document name of each export entry (PreferencesActivity.onActivityResult). */
        private val EXPORTS = mapOf(
            "exportLogDump" to Pair(9, "log.txt"),
            "exportDatabase" to Pair(12, "database.txt"),
            "exportFile" to Pair(13, "export.txt"),
            "exportStorage" to Pair(14, "storage.zip"),
            "exportHeapDump" to Pair(15, "heapdump.hprof"))

        /** The change code a setting's key stands for, or null when LayoutActivity needs not hear of it. */
        fun changeCodeOf(key: String?): Int? = when (key) {
            "PREF_KEY_LOCALE" -> CHANGE_LOCALE
            "PREF_KEY_GPS_MOCK" -> CHANGE_GPS
            in RESTART_KEYS -> CHANGE_RESTART
            else -> null
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered only while the screen is resumed, so changes made elsewhere
        // while it is paused are not recorded.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // Keys without a change code are ignored, and when sharedSet is null the code is dropped.
        changeCodeOf(key)?.let { PreferencesActivity.sharedSet?.add(it) }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // For example, the key "exportDatabase" gives request 12 with the suggested name
        // "database.txt".
        val export = EXPORTS[preference.key]
        if (export != null) {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_TITLE, export.second)
            // Starting the intent from the activity, not the fragment, sends the result to the
            // activity's onActivityResult under the plain request code.
            requireActivity().startActivityForResult(intent, export.first)
            return true
        }
        if (preference.key == "loginCredentials") {
            showLoginDialog()
            return true
        }
        // Any other key gets the default handling.
        return super.onPreferenceTreeClick(preference)
    }

    /**
     * User name (input one), password (input two) and the NFC tag (input three, filled by a scan);
     * typing a name or password drops a scanned tag. OK stores the three settings.
     */
    private fun showLoginDialog() {
        // The fragment must be hosted by PreferencesActivity, or this cast throws.
        val activity = requireActivity() as PreferencesActivity
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        activity.inputOne = EditText(activity).apply {
            hint = getString(R.string.prefLoginUserName)
            setText(PrefsHelper.getDefaultString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", ""))
        }
        activity.inputTwo = EditText(activity).apply {
            hint = getString(R.string.prefLoginPassword)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // When decryption yields null, the stored text is shown as it is.
            setText(PrefsHelper.getDefaultString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", "").let { StringCipher.decrypt(it) ?: it })
        }
        activity.inputThree = EditText(activity).apply {
            hint = getString(R.string.prefLoginNfc)
            // This field cannot take focus, so the user cannot type into it.
            isFocusable = false
        }
        // The tag is held decrypted in lastScannedValue, while the field only shows its formatted
        // form.
        activity.lastScannedValue = StringCipher.decrypt(PrefsHelper.getDefaultString("PREF_KEY_LOGIN_NFC", null))
        activity.lastScannedValue?.let { activity.inputThree!!.setText(TagUtils.formatTag(it)) }
        activity.inputOne!!.addTextChangedListener(NoSpaceTextWatcher(this))
        activity.inputTwo!!.addTextChangedListener(NoSpaceResetTextWatcher(this))
        layout.addView(activity.inputOne)
        layout.addView(activity.inputTwo)
        layout.addView(activity.inputThree)

        activity.dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.prefLoginCredentials)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                PrefsHelper.putDefaultString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", activity.inputOne!!.text.toString())
                // The password is stored encrypted and the user name as plain text.
                PrefsHelper.putDefaultString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", StringCipher.encrypt(activity.inputTwo!!.text.toString()))
                // The stored tag is lastScannedValue, not the text shown in the third field.
                PrefsHelper.putDefaultString("PREF_KEY_LOGIN_NFC", StringCipher.encrypt(activity.lastScannedValue))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener {
                // This runs however the dialog closes (OK, cancel or outside touch), and
                // nfcService may be null.
                activity.nfcService?.stop()
                activity.inputOne = null
                activity.inputTwo = null
                activity.inputThree = null
            }
            .create()
        // The dialog is shown before NFC listening starts.
        activity.dialog!!.show()
        activity.startNfcListening()
    }
}
