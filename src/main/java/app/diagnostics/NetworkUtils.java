/*
 * Offers two connectivity checks. One reads the platform's active-network state; the other opens a
 * real TCP connection to a host and port and reports whether it succeeded.
 */
package app.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obrolio.ObrolioLauncherApplication;

import logging.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public abstract  class NetworkUtils {
    private static final String TAG = "r5.o0";

    public  static boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) ObrolioLauncherApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network means not connected. The state is then read again inside the try, and
        // any exception there also counts as not connected.
        NetworkInfo anInfo = cm.getActiveNetworkInfo();

        if (anInfo != null) {
            try {
                return cm.getActiveNetworkInfo().isConnected();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else return false;

    }

    /**
     * Resolves the host, then connects with a 20 s timeout that covers only the connect, not the
     * name lookup before it. Any failure is logged and returns false, and the socket is closed
     * whenever it was created.
     */
    public static boolean canReachHost(String host, int port) {

        Socket socket = null;

        try {
            InetAddress inetAddress = InetAddress.getByName(host);
            SocketAddress socketAddress = new InetSocketAddress(inetAddress, port);


            socket = new Socket();
            int timeoutMs = 20000;   // 20 seconds
            socket.connect(socketAddress, timeoutMs);

            return true;
        } catch (Exception e) {
            Logger.log(Logger.LogCategory.CONNECTION, TAG, "1. " + "NetworkUtils ERROR: " + host + " | " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
            e.printStackTrace();
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Logger.log(Logger.LogCategory.DATABASE, TAG, "2. " + "NetworkUtils ERROR: " + host.toString() + " | " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
                }
            }
        }
    }
}
