/*
 * Posts a notification for a dialog type, title and text, and skips it when one with the same id
 * is still showing. postNotification derives the id from the title and text and asks
 * hasActiveNotification whether the system lists that id among active notifications. Only then
 * does it build the notification, choose its icon by dialog type, post it and log the post.
 */
package app.diagnostics

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.text.Html
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import logging.Logger
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.R
import app.diagnostics.DialogHelper.DialogType

object NotificationPoster {

    private val LOG_TAG = NotificationPoster::class.java.name

    private fun hasActiveNotification(notifId: Int): Boolean {
        val notificationManager = ObrolioLauncherApplication.application.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val activeNotifications = notificationManager.activeNotifications
        var notificationFound = false
        activeNotifications.forEach { notification ->
            if (notification.id==notifId) notificationFound = true
        }
        return notificationFound

    }

    fun postNotification(dialogType: DialogType, title: String?, text: String?) {
        // The same title and text give the same id, so repeats are dropped; a null title or text
        // is concatenated as the string "null".
        val notifID = (title + text).hashCode()
        var lText = text ?: ""
        if (!hasActiveNotification(notifID)) {
            val builder = NotificationCompat.Builder(ObrolioLauncherApplication.application.applicationContext, "ObrolioServiceChannel")
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle(NotificationCompat.BigTextStyle().bigText(Html.fromHtml(lText)))
            when (dialogType) {
                DialogType.INFORMATION ->    builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                DialogType.QUESTION ->       builder.setSmallIcon(android.R.drawable.ic_menu_help)
                DialogType.WARNING ->        builder.setSmallIcon(android.R.drawable.ic_dialog_alert)
                DialogType.ERROR ->          builder.setSmallIcon(R.drawable.indicator_input_error)
                else -> {}
            }
            val notification: Notification = builder.build()
            val notificationManager = NotificationManagerCompat.from(ObrolioLauncherApplication.application.applicationContext)
            notificationManager.notify(notifID, notification)
            Logger.log(Logger.LogCategory.INFO, LOG_TAG, "createNotification(): $title : $text")
        }
    }
}
