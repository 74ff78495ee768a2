/*
 * A scroll container whose scrollbar style and thumb color come from gn: attributes passed to
 * invokeObrolioMethod; its other lifecycle methods do nothing.
 */
package com.obrolio.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.ScrollView

import com.obrolio.layout.LayoutXmlInflater
import com.obrolio.widgets.configuration.GnWidgetLifeCycle

import app.action.ActionHandler

/**
 * ScrollView Obrolio equivalent
 */
class GnScrollView(context: Context) : ScrollView(context), GnWidgetLifeCycle {


    /**
     * A style name is resolved through the parser as a constant on View. With no parser or no
     * match, the style stays as it was, but the attribute still counts as handled.
     */
    override fun invokeObrolioMethod(appId: String?, androidElement: View?, attributeName: String?, attributeValue: String?, parser: LayoutXmlInflater?): Boolean {
        if (attributeName == "gn:scrollBarStyle") {
            var scrollbars: Int? = null
            if (parser != null)
                scrollbars = parser.findConstant(View::class.java, attributeValue) as Int?
            if (scrollbars != null)
                scrollBarStyle = scrollbars
            return true
        } else if (attributeName == "gn:scrollBarColor") {
            // Color.parseColor throws IllegalArgumentException on text it can't parse, before
            // either branch runs.
            val drawable = ColorDrawable(Color.parseColor(attributeValue))
            // Below API 29 there is no public thumb setter, so the code reaches View's scroll
            // cache, its scrollBar field and that object's setVerticalThumbDrawable by reflection.
            // Every step is null-guarded, so a view without a scroll cache yet is left unchanged.
            // Any reflection failure is caught and printed, and the default thumb stays.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                verticalScrollbarThumbDrawable = drawable
            } else {
                try {
                    val scrollCache = android.view.View::class.java.getDeclaredField("mScrollCache")
                    scrollCache.isAccessible = true //private
                    val scrollBar= scrollCache.get(this)?.let {
                        it.javaClass.getDeclaredField("scrollBar")
                    }
                    scrollBar?.isAccessible  = true

                    val scrollBarReal = scrollBar?.let {
                        it.get(scrollCache.get(this))
                    }

                    val method = scrollBarReal?.let {
                        it.javaClass.getDeclaredMethod("setVerticalThumbDrawable", Drawable::class.java)
                    }
                    method?.isAccessible = true //private
                    method?.invoke(scrollBarReal, drawable)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return true
        }
        return false
    }

    override fun setGlobalEventHandlerReference(glEvHandler: ActionHandler?) {

    }

    override fun backLoad() {

    }

    override fun layoutConfiguration(): Map<Any, Any>? {
        return null
    }

    override fun onAllMethodsInvoked(androidElement: View?) {

    }

    override fun onSetTagComplete(tag: Any?) {

    }

    override fun removeWidget() {

    }

    override fun setupWidget() {

    }

    override fun storageConfiguration(): Map<Any, Any>? {
        return null
    }


}
