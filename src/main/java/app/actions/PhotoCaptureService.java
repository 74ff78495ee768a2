/*
 * Gets a photo from either the camera app or the gallery and passes its file path to the response.
 * captureImage() creates the target file, registers this object with the hosting activity and
 * starts the camera for request 2. The activity then calls processPhoto or cancelPhoto, which
 * share the photo field. When embedding is on or the file is over the limit, processPhoto rewrites
 * it: it stamps the time and position, then recompresses the JPEG at lower quality until it fits.
 * pickFromGallery() starts request 7, and a path the activity hands to processGalleryImage goes on
 * unchanged.
 */
package app.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.MediaStore;

import com.obrolio.activities.LayoutActivity;

import callbacks.AsyncResponse;
import files.FileExporter;
import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a photo with the camera app (request 2) or picks one from the gallery (request 7) for a GnMediaAction. A taken photo is
 * kept under the app's files folder "media", shrunk to at most the maximum file size (kilobytes) and, when embedding is on,
 * stamped with the time and the last known position; the path goes to the response under "STRING_DATA".
 */
public class PhotoCaptureService {
    private static final String TAG = PhotoCaptureService.class.getName();

    private final Context context;
    private final AsyncResponse response;
    private final int orientation;
    private File photo;
    private int maxFileSize;
    private boolean embedGpsAndTimestamp;
    private float fontSize = 24;
    private boolean forceGpsReception;
    private long gpsWaitingTime;

    public PhotoCaptureService(Context context, AsyncResponse response, int orientation) {
        this.context = context;
        this.response = response;
        this.orientation = orientation;
    }

    /**
     * Creates the media folder if it is missing, but not the file itself. For example, ("photo",
     * ".jpg") at time 12345 gives media/photo_12345.jpg. Two calls with the same prefix in one
     * millisecond give the same name.
     */
    static File newMediaFile(Context context, String prefix, String extension) throws IOException {
        File dir = new File(context.getFilesDir(), "media");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new File(dir, prefix + "_" + System.currentTimeMillis() + extension);
    }

    private void deliver(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        response.processFinish(bundle);
    }

    public void captureImage() {
        try {
            // The file is chosen before the camera starts, because the camera app writes into it
            // through the content URI.
            photo = newMediaFile(context, "photo", ".jpg");
        } catch (IOException e) {
            Logger.error(TAG, "no photo file: " + e);
            return;
        }
        ((LayoutActivity) context).setPhotoService(this);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileExporter.INSTANCE.toContentUri(context, photo))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, 2);
    }

    /** The camera app has written the photo: shrink and stamp it, then hand its path on. */
    public void processPhoto() {
        // The camera app may return without writing anything, so a missing or empty file counts as
        // a cancel.
        if (photo == null || !photo.isFile() || photo.length() == 0) {
            cancelPhoto();
            return;
        }
        try {
            // A maxFileSize of 500 means a limit of 512000 bytes, and 0 means no limit. The 1024L
            // keeps the product in long arithmetic.
            if (embedGpsAndTimestamp || (maxFileSize > 0 && photo.length() > maxFileSize * 1024L)) {
                rewrite(photo);
            }
        } catch (IOException e) {
            // After a failure the path is still delivered.
            Logger.error(TAG, "processing the photo failed: " + e);
        }
        String path = photo.getAbsolutePath();
        // Cleared before delivering, so a later cancelPhoto cannot delete the delivered file.
        photo = null;
        deliver("STRING_DATA", path);
    }

    private void rewrite(File file) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // An undecodable file is left exactly as the camera wrote it.
        if (bitmap == null) {
            return;
        }
        // BitmapFactory returns an immutable bitmap, and a Canvas needs a mutable copy.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (embedGpsAndTimestamp) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.YELLOW);
            paint.setTextSize(fontSize);
            paint.setShadowLayer(2, 1, 1, Color.BLACK);
            Canvas canvas = new Canvas(bitmap);
            // With fontSize 24, the time's baseline is 36 px above the bottom and the coordinates'
            // baseline 12 px above it, both 12 px from the left.
            canvas.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()),
                    fontSize / 2, bitmap.getHeight() - fontSize * 1.5f, paint);
            Location location = lastLocation();
            if (location != null) {
                canvas.drawText(String.format(Locale.ROOT, "%.6f, %.6f", location.getLatitude(), location.getLongitude()),
                        fontSize / 2, bitmap.getHeight() - fontSize / 2, paint);
            }
        }
        byte[] bytes;
        // Quality tries 95, 85 and so on down to 15, stopping once the bytes fit. After the try at
        // 15, quality is 5, so the loop ends and that result is written even if it is still too
        // big. With no limit, only the try at 95 runs.
        int quality = 95;
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bytes = out.toByteArray();
            quality -= 10;
        } while (maxFileSize > 0 && bytes.length > maxFileSize * 1024L && quality > 5);
        // Overwrites the camera's original file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** The newest known position of the GPS or network provider, or null (none yet, or no permission). */
    private Location lastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // The provider order does not matter, because the location with the later getTime()
            // wins.
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.info(TAG, "no position for the photo: " + e);
        }
        return best;
    }

    /** The camera app returned without a photo: the empty file goes. */
    public void cancelPhoto() {
        // Only an empty file is deleted, so a photo that was actually written stays on disk.
        if (photo != null && photo.length() == 0) {
            photo.delete();
        }
        photo = null;
    }

    public void pickFromGallery() {
        ((LayoutActivity) context).setPhotoService(this);
        ((Activity) context).startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 7);
    }

    /** The picked picture's path goes on as it is. */
    public void processGalleryImage(String path) {
        if (path != null) {
            // A gallery picture is neither shrunk nor stamped.
            deliver("STRING_DATA", path);
        }
    }

    public void cancelGallery() {
        Logger.info(TAG, "no picture picked");
    }

    /**
     * Zero or less means no size limit.
     */
    public void setMaxFileSize(int kilobytes) {
        this.maxFileSize = kilobytes;
    }

    public void setEmbedGpsAndTimestamp(boolean embed) {
        this.embedGpsAndTimestamp = embed;
    }

    public boolean isEmbedding() {
        return embedGpsAndTimestamp;
    }

    /**
     * Paint's text size is in pixels, and the same value sets the stamp's offsets from the edge.
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setForceGpsReception(boolean force) {
        this.forceGpsReception = force;
    }

    public void setGpsWaitingTime(long waitingTime) {
        this.gpsWaitingTime = waitingTime;
    }
}
