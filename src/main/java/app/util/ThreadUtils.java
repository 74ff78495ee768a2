/*
 * Reports whether the caller runs on the main thread by comparing the main Looper with the current
 * thread's Looper.
 */
package app.util;

import android.os.Looper;

public abstract class ThreadUtils {

    public static boolean isMainThread(){

        return ( Looper.getMainLooper() == Looper.myLooper() );
    }
}
