/*
 * Sends a user's license-agreement decision to the server as an asynchronous JSON POST, and stores
 * the consent in default preferences when the server accepts an acceptance with status 200. The
 * caller gets no result back; the only outcomes are log lines and that one preference write.
 */
package app.actions;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.services.EULAQuery;

import api.ApiPaths;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.diagnostics.PrefsHelper;

import logging.Logger;

public abstract class EulaConfirmer {

    private static final String TAG = "d5.k";
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    static String tag() {
        return TAG;
    }

    /**
     * userKey only forms the preference key, appUserId is only logged, and apiKey goes into the
     * Authorization header unchanged.
     */
    public static void confirmEula(final String userKey, long appUserId, String apiKey, final boolean confirm) {
        String path = ApiPaths.getPath("save_eula.json");
        // Without a configured endpoint nothing is sent and no preference changes.
        if (path == null) {
            Logger.log(Logger.LogCategory.CONNECTION, TAG, "Api path is null. Aborting");
            return;
        }
        EULAQuery request = new EULAQuery(confirm);
        String requestJson = null;
        try {
            requestJson = ObrolioLauncherApplication.objectMapper.writeValueAsString(request);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        Logger.log(Logger.LogCategory.CONNECTION, TAG, "EULA confirmation started for user: " + appUserId + " , with decision: " + confirm);
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, requestJson);
        Request httpRequest = new Request.Builder().url(path).addHeader("Authorization", apiKey).post(body).build();
        ObrolioLauncherApplication.getHttpClient().newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                Logger.log(Logger.LogCategory.CONNECTION, tag(), "EULA confirmation request failed: " + exception.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing first releases the body, which is never read. The status code stays
                // readable afterwards.
                response.close();
                Logger.log(Logger.LogCategory.CONNECTION, tag(), "EULA confirmation response: " + response.code());
                // A refusal (confirm false), any status other than 200, or a failed call all leave
                // the stored consent as it was.
                if (response.code() == 200) {
                    if (confirm) {
                        // remember user consent
                        PrefsHelper.putDefaultString("xyml" + userKey, "confirmed");
                    }
                }
            }
        });

    }
}
