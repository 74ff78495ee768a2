package com.obrolio.activities

import android.text.Editable
import android.text.TextWatcher

/**
 * Removes spaces from inputOne after each edit, clears inputThree and drops lastScannedValue, so
 * typing discards a scanned tag. The fragment's activity must be a PreferencesActivity with both
 * fields set.
 */
class NoSpaceTextWatcher(private val fragment: PreferencesFragment) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
        //Nothing for now...
    }

    override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
        //Nothing for now...
    }

    override fun afterTextChanged(s: Editable) {
        val code: String = s.toString()
        val trimmedCode: String = Regex(" ").replace(code, "")

        // Text is reset only if spaces were removed, so the watcher call triggered by setText sees
        // no change and stops.
        if (s.toString() != trimmedCode) {
            (fragment.activity as PreferencesActivity).inputOne!!.setText(trimmedCode)
            (fragment.activity as PreferencesActivity).inputOne!!.setSelection(trimmedCode.length)
        }

        (fragment.activity as PreferencesActivity).inputThree!!.setText("")
        (fragment.activity as PreferencesActivity).lastScannedValue = null
    }
}
