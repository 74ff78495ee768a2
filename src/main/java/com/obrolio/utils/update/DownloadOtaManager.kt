/*
 * Forwards OTA update operations to an optional implementation object that is looked up by class
 * name at startup, and calls its members by name through Kotlin reflection. When that class is
 * absent, the singleton holds null and each forwarding method falls back to a fixed default
 * (false, null, true or no action) instead of failing. setManager can replace or clear the
 * instance, and every later call uses whatever it holds at that moment. Opening the Play Store and
 * checking the asset flag never touch the instance.
 */
package com.obrolio.utils.update

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import app.diagnostics.AppShortcuts

import logging.Logger

import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.Apk
import com.obrolio.entities.Configuration

import kotlin.reflect.full.functions

object DownloadOtaManager {

    private val TAG = DownloadOtaManager::class.java.name
    const val PREF_DOWNLOADED_IDS = "downloadIds"
    /**
     * Typed as Any so that this file compiles without the implementation class; it is null when
     * nothing was found or after setManager(null).
     */
    private var manager: Any? = null

    init {
        try {
            // objectInstance is null unless the class is a Kotlin object declaration, so a plain
            // class found here still leaves manager null.
            if (manager == null) manager = Class.forName("com.obrolio.utils.update.DownloadOtaService").kotlin.objectInstance
        } catch (e: ClassNotFoundException) {
            Logger.info(TAG, "OTA mechanism not included, Google.")
        }
    }

    fun startUpdateDialog(context: Context): Boolean {
        if (manager == null) return false
        // Finds the first member with this name and calls it with the instance as receiver plus
        // the context; if no member has that name, the result is false.
        return manager!!::class.functions.firstOrNull { it.name == "startUpdateDialog" }?.let { it.call(manager, context) as Boolean } ?: false
    }

    fun getApkInfo(): Apk? {
        if (manager == null) return null
        // The nullable cast lets a null result from the member pass through as null.
        return manager!!::class.functions.firstOrNull { it.name == "getApkInfo" }?.call(manager) as Apk?
    }

    fun getDownloadCompleteReceiver(): BroadcastReceiver? {
        if (manager == null) return null
        return manager!!::class.functions.firstOrNull { it.name == "getDownloadCompleteReceiver" }?.let { it.call(manager) as BroadcastReceiver }
    }

    fun getInstallationCompleteReceiver(): BroadcastReceiver? {
        if (manager == null) return null
        return manager!!::class.functions.firstOrNull { it.name == "getInstallationCompleteReceiver" }?.let { it.call(manager) as BroadcastReceiver }
    }

    fun getManager(): Any? {
        return manager
    }

    fun registerDownloadCompleteReceiver(context: Context, listener: UpdateStatesListener?): BroadcastReceiver? {
        if (manager == null) return null
        return manager!!::class.functions.firstOrNull { it.name == "registerDownloadCompleteReceiver" }?.let { it.call(manager, context, listener) as BroadcastReceiver }
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun setApkUpdateStatesListener(updateStatesListener: UpdateStatesListener?) {
        if (manager == null) return
        // This writes the private field directly rather than calling a setter, and throws
        // NoSuchFieldException when the loaded class declares no field by this exact name.
        val apkUpdateStatesListener = manager!!::class.java.getDeclaredField("apkUpdateStatesListener")
        apkUpdateStatesListener.isAccessible = true
        apkUpdateStatesListener.set(manager, updateStatesListener)
    }

    fun setManager(manager: Any?) {
        this.manager = manager
    }

    fun isOtaEnabled(): Boolean {
        // assets.list("") lists the top-level asset entries, so OTA counts as enabled only when
        // useOta.txt is packaged there, whether or not manager is set.
        val assetList: Array<String>? = ObrolioLauncherApplication.getInstance().getApplicationContext().assets.list("")
        return assetList?.contains("useOta.txt") ?: false
    }

    fun canInstallPackagesLauncherOrNotAvailable(context: Context): Boolean {
        if (manager == null) return true
        // Below Android O (API 26) the check is skipped and true is returned, which is also the
        // result when manager or the member is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return manager!!::class.functions.firstOrNull { it.name == "canInstallPackagesLauncherOrNotAvailable" }?.let { it.call(manager, context) as Boolean } ?: true
    }

    fun isRequestInstallPackagesManifestExists(context: Context): Boolean {
        if (manager == null) return false

        // Only on API 26 and above is the implementation asked; older devices always get false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return manager!!::class.functions.firstOrNull { it.name == "isRequestInstallPackagesManifestExists" }?.let { it.call(manager, context) as Boolean } ?: false
        }

        return false
    }

    fun checkPermissions(context: Context): Boolean {
        if (manager == null) return false
        return manager!!::class.functions.firstOrNull { it.name == "checkPermissions" }?.let { it.call(manager, context) as Boolean } ?: false
    }

    fun getApkUrl(): String? {
        if (manager == null) return null
        return manager!!::class.functions.firstOrNull { it.name == "getApkUrl" }?.call(manager) as String?
    }

    fun getConfigurationAll(): Configuration? {
        if (manager == null) return null
        return manager!!::class.functions.firstOrNull { it.name == "getConfigurationAll" }?.call(manager) as Configuration?
    }

    fun getConfigurationInfo(appId: String): Apk? {
        if (manager == null) return null
        return manager!!::class.functions.firstOrNull { it.name == "getConfigurationInfo" }?.call(manager, appId) as Apk?
    }


    fun checkAndStoreOTARepoUsed(context: Context) {
        try {
            // Any exception from the lookup or the call is swallowed here, while the other
            // forwarders let exceptions reach the caller.
            if (manager == null) return
            manager!!::class.functions.firstOrNull { it.name == "checkAndStoreOTARepoUsed" }?.call(manager, context)
        } catch (ex: Exception) {
        }
    }

    fun check(context: Context) {
        if (manager == null) return
        manager!!::class.functions.firstOrNull{ it.name == "check"}?.call(manager, context)
    }

    fun startGooglePlayStoreInstaller(context: Context, appId: String) {
        try {
            // Tries the market: scheme first; when no activity handles it, the catch opens the
            // same package id through the web URL instead.
            context.startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + AppShortcuts.buildPackageName(appId))
            ))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + AppShortcuts.buildPackageName(appId))
            ))
        }
    }

    fun downloadApkFromObrolio(activity: Activity, uri: Uri, appId: String) {
        if (manager == null) return
        // Returns silently when manager or the member is missing, and ignores any value the member
        // returns.
        manager!!::class.functions.firstOrNull { it.name == "downloadApkFromObrolio" }?.call(manager, activity, uri, appId)

    }
}
