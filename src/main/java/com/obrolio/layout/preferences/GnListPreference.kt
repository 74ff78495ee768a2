/*
 * Makes a list preference expose its summary text as the content description of its bound row
 * view.
 */
package com.obrolio.layout.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder

/**
 * Preference extension that sets summary as content description.
 */
class GnListPreference(context: Context, attributeSet: AttributeSet)
    : ListPreference(context, attributeSet) {

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        // Runs after the base bind on each rebind, so the description matches the current summary.
        holder?.itemView?.contentDescription = summary
    }
}
