/*
 * Checks in the background whether the API server answers, then gives the listener an HTTP-style
 * status code on the main thread. checkHost first probes port 443 on the base URL's host and, if a
 * backup server is configured, on the backup host too. It then sends a GET to the ping path and
 * returns that response's code. An unreachable host becomes 404 and the caught I/O failures become
 * 400 or 504, so these failures still reach the listener as a number. notifyResult chooses one of
 * two listener methods by followUp and then drops its references, so a task instance reports once.
 */
package async;

import android.content.Context;
import android.os.AsyncTask;

import app.actions.ServerSettings;
import logging.Logger;
import callbacks.HostCheckListener;
import api.ApiPaths;
import app.diagnostics.NetworkUtils;
import app.diagnostics.TagUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class HostCheckTask extends AsyncTask<String, String, Integer> {
    private final static String TAG = "f5.c";
    private HostCheckListener listener;
    private boolean followUp; // reports through isFollowUpCheck instead of onHostChecked
    private Context context;

    public HostCheckTask(Context context, HostCheckListener listener, boolean followUp) {
        this.listener = listener;
        this.context = context;
        this.followUp = followUp;
    }

    @Override
    protected Integer doInBackground(String... params) {
        return checkHost(params);
    }

    protected Integer checkHost(String... params) {
        final Date startDate = new Date();
        final long startTime = startDate.getTime();
        // The task returns these codes itself for its own failures; they are not read from a
        // response. 404 means a host could not be reached, 400 a bad URL or I/O error, and 504 a
        // socket timeout.
        final Integer HTTP_NOT_FOUND = 404;
        final Integer HTTP_INVALID_REQUEST = 400;
        final Integer HTTP_INVALID_GW = 504;

        String baseUrl = ApiPaths.forPath("").getUrl();
        String apiUrl = ApiPaths.forPath("api/ping").getUrl();
        String backupServerHost = null;

        // The probe runs before any request, so an unreachable base host returns 404 without
        // opening an HTTPS connection.
        if (!NetworkUtils.canReachHost(TagUtils.getHost(baseUrl), 443)) {
            Logger.log(Logger.LogCategory.CONNECTION, TAG, "1. AsyncHostCheck: HTTP_NOT_FOUND: " + baseUrl);
            return HTTP_NOT_FOUND;
        }

        try {
            // The backup host is probed only when a backup server with a URL is set. If that URL
            // is malformed, the exception is printed and the check goes on to the ping request
            // instead of failing.
            if (ServerSettings.getBackupServer() != null && ServerSettings.getBackupServer().getUrl() != null) {
                backupServerHost = new URL(ServerSettings.getBackupServer().getUrl()).getHost();
                if (!NetworkUtils.canReachHost(backupServerHost, 443)) {
                    Logger.log(Logger.LogCategory.CONNECTION, TAG, "2. AsyncHostCheck: HTTP_NOT_FOUND: " + baseUrl);
                    return HTTP_NOT_FOUND;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(apiUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);
            // getResponseCode sends the request and blocks for up to the 20-second connect timeout
            // plus the 20-second read timeout. Any status the server sends, such as 500, is
            // returned unchanged.
            int responseCode = connection.getResponseCode();
            return responseCode;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return HTTP_INVALID_REQUEST;
        } catch (IOException e) {
            e.printStackTrace();
            // SocketTimeoutException is a subclass of IOException, so it has to be tested inside
            // this catch. For example, a read that runs past 20000 ms yields 504, while a refused
            // connection yields 400.
            if (e instanceof SocketTimeoutException) {
                return HTTP_INVALID_GW;
            }
            return HTTP_INVALID_REQUEST;
        } finally {
            // The finally block runs after the return value is computed, so the connection is
            // released on every path that opened it.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        notifyResult(responseCode);
    }

    protected void notifyResult(Integer responseCode) {
        if (followUp) {
            listener.isFollowUpCheck(responseCode);
        } else {
            listener.onHostChecked(responseCode);
        }
        // Clearing the references after the single callback lets the listener and context be
        // garbage-collected even if the finished task object is still held.
        listener = null;
        context = null;
    }
}
