/*
 * Runs one HTTP GET on a background thread and reports the result on the main thread.
 * doInBackground turns every failure (a non-200 status, an I/O error, bad JSON or a missing field)
 * into null, and onPostExecute branches only on that null. The tracker and its listener field
 * belong to the caller. The attempt number appears only in log text.
 */
package async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.actions.GpsLocationTracker;
import logging.Logger;

/**
 * Reverse geocoding of one fix: GETs the address service's JSON answer (Nominatim's "reverse"
 * shape, the URL built from the PREF_KEY_NOMINATIM setting) and hands its "display_name" with the
 * coordinates to the tracker. A failed lookup reaches the tracker's listener as
 * ASYNC_ADDRESS_ERROR.
 */
public class AddressLookupTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "f5.a";

    private final Context context;
    private final String url;
    private final int attempt;
    private final GpsLocationTracker tracker;
    private final String latitude;
    private final String longitude;

    public AddressLookupTask(Context context, String url, int attempt, GpsLocationTracker tracker, String latitude, String longitude) {
        this.context = context;
        this.url = url;
        this.attempt = attempt;
        this.tracker = tracker;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            // Connecting and reading each time out after 20 000 ms, which lands in the catch and
            // yields null.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() != 200) {
                Logger.log(Logger.LogCategory.CONNECTION, TAG, "address lookup: HTTP " + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    body.write(buf, 0, n);
                }
            }
            // The null fallback makes a 200 answer that has no "display_name" count as a failed
            // lookup.
            return new JSONObject(body.toString("UTF-8")).optString("display_name", null);
        } catch (Exception e) {
            Logger.log(Logger.LogCategory.CONNECTION, TAG, "address lookup (attempt " + attempt + ") failed: " + e.getMessage());
            return null;
        } finally {
            // The connection is still null when building the URL or opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String address) {
        if (address != null) {
            tracker.notifyLocationResult(latitude, longitude, address);
        } else if (tracker.listener != null) {
            Bundle error = new Bundle();
            error.putBoolean("ASYNC_ADDRESS_ERROR", true);
            tracker.listener.processFinish(error);
        }
    }
}
