/*
 * Logs heap and system memory figures every ten seconds on a background thread while the MEMORY
 * log category is enabled. start creates a new thread only when none exists or the last one has
 * finished, then starts it. stop interrupts the thread, and the exception thrown from sleep ends
 * loopTask. Each sample is written as max and used megabytes for the heap, then for the device,
 * all joined by "||".
 */
package app.diagnostics

import android.app.ActivityManager
import android.content.Context
import logging.Logger
import com.obrolio.ObrolioLauncherApplication
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object MemoryLogger {

    private val LOG_TAG = MemoryLogger::class.java.name

    private var logThread: Thread? = null

    private fun formatMegabytes(value: Double): String {
        val format = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US)) // Force '.' as decimal separator
        // CEILING rounds every figure up, so 12.341 becomes "12.35" and a value is never shown
        // below its true size.
        format.roundingMode = RoundingMode.CEILING
        return format.format(value)
    }

    private fun getHeapInfo(): String {
        val rt = Runtime.getRuntime()
        val max = rt.maxMemory()
        val free = rt.freeMemory()
        val total = rt.totalMemory()
        // Used heap is what the runtime has allocated minus its free part, while max is the limit
        // the heap may grow to; dividing by 1048576 turns bytes into megabytes.
        val used = total - free
        return "${formatMegabytes(max / 1048576.0)}||${formatMegabytes(used / 1048576.0)}"
    }

    private fun getSystemMemoryInfo(): String {
        val mi = ActivityManager.MemoryInfo()
        val activityManager = ObrolioLauncherApplication.getInstance().applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        val max = mi.totalMem / 1048576.0
        // Device use is total memory minus available memory, so 4096 MB total with 1024 MB
        // available gives "4096||3072".
        val used = max - mi.availMem / 1048576.0
        return "${formatMegabytes(max)}||${formatMegabytes(used)}"
    }

    fun getMemoryUsageText(): String {
        val mi = ActivityManager.MemoryInfo()
        val activityManager = ObrolioLauncherApplication.getInstance().applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        return ConnectivityUtil.formatBytes(mi.availMem) + "/" + ConnectivityUtil.formatBytes(mi.totalMem)
    }

    private val loopTask = Runnable {
        try {
            while (true) {
                if (!Logger.isEnabled(Logger.LogCategory.MEMORY)) {
                    Thread.sleep(10000) // keep the sleep here so that if it is switched to Enabled we start with a 10 sec delay before the next posting (rather than immediate).
                    continue
                }
                Logger.log(
                    Logger.LogCategory.OTHER, LOG_TAG,
                    "Application lifetime: " + (System.currentTimeMillis() - ObrolioLauncherApplication.launchTime) + "ms"
                )
                Logger.log(Logger.LogCategory.MEMORY_INFO, LOG_TAG, getHeapInfo() + "||" + getSystemMemoryInfo())
                Thread.sleep(10000)
            }
        } catch (e: Exception) {
            // An interrupt from stop() during sleep lands here and ends the loop, which leaves the
            // thread dead so start() can create a new one.
            e.printStackTrace()
        }
    }

    fun start() {
        if (logThread == null || !logThread!!.isAlive) {
            logThread = Thread(loopTask)
        }

        val thread = logThread
        if (thread != null && !thread.isAlive) {
            thread.start()
            Logger.log(Logger.LogCategory.OTHER, LOG_TAG, "Memory log STARTED!")
        }
    }

    fun stop() {
        Logger.log(Logger.LogCategory.OTHER, LOG_TAG, "Memory log INTERRUPTED!")
        logThread?.interrupt()
    }
}
