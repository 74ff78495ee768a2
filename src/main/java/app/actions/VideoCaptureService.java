/*
 * Launches the device's video capture activity from a LayoutActivity and passes the recorded
 * video's address on to the response callback. startRecording has to run first: it registers this
 * object with the activity and then starts the capture activity, whose result the activity
 * receives. processVideo turns that result into the bundle that processFinish receives.
 */
package app.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.obrolio.activities.LayoutActivity;

import callbacks.AsyncResponse;

/**
 * Records a video with the camera app (request 3) for a GnMediaAction; the returned video's URI goes to the response under
 * "VIDEO_URI".
 */
public class VideoCaptureService {
    private final Context context;
    private final AsyncResponse response;
    private final int widgetId;
    private final int orientation;

    public VideoCaptureService(Context context, AsyncResponse response, int widgetId, int orientation) {
        this.context = context;
        this.response = response;
        this.widgetId = widgetId;
        this.orientation = orientation;
    }

    /**
     * The context must be a LayoutActivity, or the first cast throws ClassCastException. The
     * service is registered before the capture activity starts, so the activity already holds it
     * when the result comes back.
     */
    public void startRecording() {
        ((LayoutActivity) context).setVideoService(this);
        ((Activity) context).startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 3);
    }

    /**
     * When the intent or its data URI is null, the response is never called, so callers get no
     * result rather than an empty one.
     */
    public void processVideo(Intent data) {
        if (data != null && data.getData() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("VIDEO_URI", data.getData().toString());
            response.processFinish(bundle);
        }
    }
}
