/*
 * Records microphone audio into an MPEG-4/AAC file in the media folder that
 * PhotoCaptureService.newMediaFile creates. start() prepares and starts a MediaRecorder, and only
 * then may keep the screen on and show a dialog that cannot be cancelled and whose button calls
 * stop(). stop() ends and releases the recorder, works out the duration, removes the dialog and
 * the screen flag, and then calls the callback. A non-null recorder means a recording is running,
 * so a second start() or a stop() with nothing running does nothing.
 */
package app.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.view.WindowManager;

import app.resources.ResourceManager;
import logging.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Records audio from the microphone into a file under the app's files folder "media" for a GnMediaAction. While it records,
 * a dialog with a stop button is shown (and, with keep-alive, the screen stays on); stopping tells the callback.
 */
public class AudioRecordingService {
    private static final String TAG = AudioRecordingService.class.getName();

    public interface RecordingCallback {
        void recordingStopped();
    }

    private final Context context;
    private final RecordingCallback callback;
    private final int orientation;
    private MediaRecorder recorder;
    private AlertDialog dialog;
    private boolean keepAlive;
    private String filePath;
    private Long startTime;
    private Long duration;

    public AudioRecordingService(Context context, RecordingCallback callback, int orientation) {
        this.context = context;
        this.callback = callback;
        this.orientation = orientation;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /** Keeps the screen on while recording. */
    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void start() {
        if (recorder != null) {
            return;
        }
        // Declared outside the try so the catch can release a recorder that was created but then
        // failed in prepare or start.
        MediaRecorder mediaRecorder = null;
        try {
            File file = PhotoCaptureService.newMediaFile(context, "audio", ".m4a");
            file.createNewFile();
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs the source, then the format, then the encoder and the output
            // file, all before prepare().
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            // Set only after start() succeeded, so isRecording stays false after any failure.
            recorder = mediaRecorder;
            filePath = file.getAbsolutePath();
            startTime = System.currentTimeMillis();
            // Cleared so getDuration returns null again while a new recording runs.
            duration = null;
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "recording could not start: " + e);
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            // Returning here means a failed start leaves neither the screen flag nor the dialog
            // behind.
            return;
        }
        if (keepAlive && context instanceof Activity) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Because the dialog cannot be cancelled, back or an outside tap cannot dismiss it; only
        // the button ends the recording.
        dialog = new AlertDialog.Builder(context)
                .setMessage(ResourceManager.getInstance().getString("@string/$gnMediaActionStopAudio"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, which) -> stop())
                .show();
    }

    /** Ends the recording, keeps its length and tells the callback. */
    public void stop() {
        if (recorder == null) {
            return;
        }
        try {
            // MediaRecorder.stop throws a RuntimeException when too little was recorded; catching
            // it lets release() still run.
            recorder.stop();
        } catch (RuntimeException e) {
            Logger.error(TAG, "recording stopped with no data: " + e);
        }
        recorder.release();
        recorder = null;
        // For example, a start at 1000 and a stop at 4500 give 3500 ms.
        duration = System.currentTimeMillis() - startTime;
        // The dialog's own button has already closed it when stop() comes from that click.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The flag is cleared even without keep-alive; clearing a flag that was never set changes
        // nothing.
        if (context instanceof Activity) {
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Called last, after the state is reset, so the callback can read getFilePath and
        // getDuration or start again.
        callback.recordingStopped();
    }

    public String getFilePath() {
        return filePath;
    }

    /** Milliseconds recorded; null until stopped. */
    public Long getDuration() {
        return duration;
    }

    public Long getStartTime() {
        return startTime;
    }
}
