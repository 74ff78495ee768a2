/*
 * Sets the enabled state of a view and then, recursively, of every descendant. This is needed
 * because setEnabled on a ViewGroup does not change its children.
 */
package com.obrolio.widgets.internal

import android.view.View
import android.view.ViewGroup

/**
 * Enables and disables a widget together with every view inside it.
 */
class ViewUtils {

    companion object {

        fun disableWidget(view: View?) {
            setEnabledDeep(view, false)
        }

        fun enableWidget(view: View?) {
            setEnabledDeep(view, true)
        }

        /**
         * Checks only the given view itself, not its children.
         */
        fun isWidgetDisabled(view: View): Boolean {
            return !view.isEnabled
        }

        private fun setEnabledDeep(view: View?, enabled: Boolean) {
            // A null view is accepted and does nothing.
            if (view == null) return
            view.isEnabled = enabled
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    setEnabledDeep(view.getChildAt(i), enabled)
                }
            }
        }
    }
}
