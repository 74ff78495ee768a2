/*
 * Runs a block on the main thread and returns its result to a caller on any thread. runBlockOnMain
 * posts the block through the app context cast to an Activity, or calls it directly when already
 * on the main thread; runAndPut then queues the result, and take() waits for it.
 */
package app.diagnostics

import android.app.Activity
import android.os.Looper
import logging.Logger
import com.obrolio.ObrolioLauncherApplication
import java.util.concurrent.LinkedBlockingQueue

class MainThreadRunner {

    private fun isOnMainThread(): Boolean {
        return Looper.getMainLooper().thread == Thread.currentThread()
    }

    private fun runAndPut(queue: LinkedBlockingQueue<Any?>, block: () -> Any?) {
        val result = block()
        // The result is wrapped in a one-element list because LinkedBlockingQueue rejects null
        // elements, so a block that returns null still gives take() something to return.
        queue.put(listOf(result))
    }

    // Block will run on the main (UI) thread. Call from any thread. This method blocks the calling thread until finished
    fun runBlockOnMain(block: () -> Any?): Any? {
        if (ObrolioLauncherApplication.getAppContext()==null) {
            Logger.log(Logger.LogCategory.EXCEPTION, MainThreadRunner::class.simpleName, "Activity must be present. Block was not executed")
            return null
        }
        val resultQueue = LinkedBlockingQueue<Any?>()
        if (!isOnMainThread()) {
            (ObrolioLauncherApplication.getAppContext() as Activity).runOnUiThread(Runnable {
                runAndPut(resultQueue, block);
            })
        } else {
            runAndPut(resultQueue, block);
        }
        return (resultQueue.take() as List<*>)[0]
    }
}
