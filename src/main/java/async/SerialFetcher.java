/*
 * Requests a device serial from a server URL with an empty POST and, on success, hands a cleaned
 * serial to the DeviceSerial store. fetchSerial queues the call on the application's shared OkHttp
 * client, so it returns at once and the result arrives later on OkHttp's callback thread. The body
 * is read in full, newlines are stripped, a fixed 7-character prefix is removed, and the rest is
 * stored only if DeviceSerial.isValidSerial accepts it. Failures and rejected values are only
 * logged; the caller gets no return value or error callback.
 */
package async;

import com.obrolio.ObrolioLauncherApplication;

import app.actions.DeviceSerial;

import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SerialFetcher {
    public static final String TAG = "f5.k";
    private String serial = "";
    private String url;
    private DeviceSerial serialStore;

    public SerialFetcher(String url, DeviceSerial serialStore) {
        this.url = url;
        this.serialStore = serialStore;
    }

    public void fetchSerial() {
        Request request = new Request.Builder()
                .url(url)
                .method("POST", RequestBody.create(null, new byte[0]))
                .build();

        ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged; serialStore is not told, so no serial is
                // delivered.
                Logger.log(Logger.LogCategory.CONNECTION, TAG, "getSerialAsync ERROR:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful covers every 2xx code, so the extra check limits handling to
                // exactly 200. For example, a 204 goes to the else branch and is logged as an
                // error.
                if (response.isSuccessful() && response.code() == 200) {
                    InputStream is = response.body().byteStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte buf[] = new byte[1024 * 4];
                    int n;
                    // The body is copied in 4 KB chunks until read returns -1, so bodies of any
                    // length are read whole.
                    while ((n = is.read(buf)) != -1) {
                        baos.write(buf, 0, n);
                    }
                    is.close();
                    // toString decodes the collected bytes with the platform's default charset.
                    String string = baos.toString();
                    Logger.log(Logger.LogCategory.CONNECTION, TAG, "getSerialAsync response from server:" + string);
                    // An empty body skips all further handling, so nothing reaches the store.
                    if (string != null && !string.equals("")) {
                        // Newlines are removed before the prefix is cut, so they never count
                        // toward the 7 characters. For example, "abcdefgXYZ\n" becomes "XYZ", and
                        // a body shorter than 7 characters is rejected here.
                        string = string.replace("\n", "");
                        if (string.length() < 7) {
                            Logger.log(Logger.LogCategory.CONNECTION, TAG, "getSerialAsync invalid serial:" + string);
                            return;
                        }
                        // drop the 7-character prefix of the response
                        string = string.substring(7, string.length());
                        if (DeviceSerial.isValidSerial(string)) {
                            // The store is called on OkHttp's callback thread, not the main
                            // thread.
                            serialStore.onSerialReceived(string);
                            Logger.log(Logger.LogCategory.CONNECTION, TAG, "getSerialAsync " + "serial:" + string);
                        } else {
                            Logger.log(Logger.LogCategory.CONNECTION, TAG, "getSerialAsync invalid serial:" + string);
                        }
                    }
                } else {
                    Logger.log(Logger.LogCategory.CONNECTION, TAG, "getSerialAsync ERROR:" + response.toString());
                    // Closing the response releases its underlying connection back to the client.
                    response.close();
                }
            }
        });
    }
}
