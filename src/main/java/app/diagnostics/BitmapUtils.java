/*
 * Static helpers that decode, resize, compress, rotate and annotate Android bitmaps, convert
 * between bitmaps and drawables, and clear view backgrounds. Files are loaded through
 * loadScaledBitmap or loadScaledBitmapFile, which size the decode to the display using
 * decodeSampledBitmap and calculateInSampleSize. After an OutOfMemoryError they retry through
 * decodeWithFallback with smaller targets each time. compressToMaxKb encodes once as JPEG and
 * hands off to the scale search in compressToSize only when that result is over the limit. Display
 * metrics and Resources come from the StorageHandler singleton's context, so that context must be
 * set before those methods run.
 */
package app.diagnostics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrolio.storage.StorageHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.binary.Base32;

import app.media.ImageScaler;
import app.resources.ResourceManager;

/**
 * Holds only static members, and since it is abstract it cannot be instantiated itself.
 */
public abstract class BitmapUtils {

    /**
     * Works on a mutable ARGB_8888 copy and leaves the input unchanged. It draws a white box at
     * the top left with the current time, formatted by a pattern read from a resource string, on
     * the first line and "lat, lon" on the second.
     */
    public static Bitmap addTimestampOverlay(Bitmap bitmap, double latitude, double longitude, float textSize) {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                ResourceManager.getInstance().getString("@string/$photoServiceTimestampFormat"));
        String formattedDate = dateFormat.format(currentTime);

        NumberFormat nf = new DecimalFormat("#.######");
        String formattedGps = "";
        // A position of exactly 0,0 counts as no fix, so the GPS line stays an empty string. The
        // comma replacement undoes locale decimal separators: 48.1234567 formats with six decimals
        // as "48,123457" in a comma locale and ends up as "48.123457".
        if (latitude != 0.0d || longitude != 0.0d) {
            formattedGps = nf.format(latitude).replace(",", ".") + ", " + nf.format(longitude).replace(",", ".");
        }

        // The copy is needed because drawing with a Canvas requires a mutable bitmap.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(result, 0, 0, null);

        Rect millisRect = new Rect();
        Rect formatedGpsRect = new Rect();
        // Measuring both bounds at the starting size keeps the heights valid even when the loop
        // below exits on its first pass.
        textPaint.getTextBounds(formattedGps, 0, formattedGps.length(), formatedGpsRect);
        textPaint.getTextBounds(formattedDate, 0, formattedDate.length(), millisRect);
        float textWidth = 0;

        // shrink the text until the wider line fits into the bitmap
        while (true) {
            // The loop ends when the size reaches zero or when the wider line fits within the
            // width minus 10 px, leaving a 5 px margin on each side. The paint gets the size from
            // before each decrement, so measurements trail textSize by one step.
            if (!(textSize > 0.0f)) break;

            // textWidth later sets the width of the white box, so it holds the wider of the two
            // lines.
            textWidth = textPaint.measureText(formattedGps) > textPaint.measureText(formattedDate)
                    ? textPaint.measureText(formattedGps)
                    : textPaint.measureText(formattedDate);

            if (!(textWidth > result.getWidth() - 10)) break;

            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(formattedGps, 0, formattedGps.length(), formatedGpsRect);
            textPaint.getTextBounds(formattedDate, 0, formattedDate.length(), millisRect);
            textSize -= 1.0f;
        }

        int timeHeight = millisRect.height();
        int gpsHeight = formatedGpsRect.height();
        int textHeight = timeHeight + gpsHeight;
        // The box height is both line heights plus the 5 px top offset plus 30% spacing. For
        // example, 20 + 20 gives 40 + 5 + 12 = 57.
        float rectBottom = textHeight + 5.0f + (float) (textHeight * 0.3);

        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.WHITE);
        canvas.drawRect(5.0f, 5.0f, (textWidth + 5), rectBottom, bgPaint);

        // The date baseline sits 10% below the date's own height plus the offset, so a height of
        // 20 puts it at 27.
        float timeY = timeHeight + (float) (timeHeight * 0.1) + 5.0f;
        canvas.drawText(formattedDate, 5.0f, timeY, textPaint);

        // The GPS baseline is placed at 90% of the box bottom, so a bottom of 57 puts it at 51.3.
        float gpsY = rectBottom - (float) (rectBottom * 0.1);
        canvas.drawText(formattedGps, 5.0f, gpsY, textPaint);

        return result;
    }

    /**
     * Doubles the factor while both halved dimensions, divided by it, still exceed the request, so
     * the decoded image never falls below the requested size. For example, 4000x3000 with a
     * request of 1000x750 gives halves of 2000x1500, factor 2 passes, 750 > 750 fails, and the
     * result is 2. If no bounds were read (0x0), the result is 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The first pass reads only the dimensions into options without allocating pixels. The second
     * pass decodes with the computed subsampling, and decodeFile returns null if the file cannot
     * be decoded.
     */
    public static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is rendered into a new
     * ARGB_8888 bitmap at its intrinsic size. A null drawable, or one without an intrinsic size
     * (reported as -1), yields null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable == null || drawable.getIntrinsicWidth() < 0 || drawable.getIntrinsicHeight() < 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The input is encoded from its UTF-8 bytes, and padding '=' becomes '0', so "a" encodes to
     * "ME======" and becomes "ME000000". UTF-8 is always available on the JVM, so the catch only
     * satisfies the checked exception.
     */
    public static String encodeBase32(String input) {
        try {
            return new Base32().encodeAsString(input.getBytes("UTF-8")).replaceAll("=", "0");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null path or a missing file returns null. The first attempt targets the full display size.
     * An OutOfMemoryError retries at half the display, and any other exception returns null.
     */
    public static Bitmap loadScaledBitmap(String filePath) {
        if (filePath == null) return null;

        File file = new File(filePath);
        if (!file.exists()) return null;

        try {
            int pixels_w = StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;
            int pixels_h = StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().heightPixels;
            return decodeSampledBitmap(filePath, pixels_w, pixels_h);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();

            return decodeWithFallback(2, filePath);

        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike loadScaledBitmap, this has no null check, so filePath must be non-null: new
     * File(null) throws NullPointerException before the try block.
     */
    public static Bitmap loadScaledBitmapFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) return null;

        try {
            int pixels_w = StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;
            int pixels_h = StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().heightPixels;
            return decodeSampledBitmap(file.getAbsolutePath(), pixels_w, pixels_h);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return decodeWithFallback(2, filePath);

        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null only for a null path. Otherwise it wraps whatever loadScaledBitmap returns,
     * including null for a missing file.
     */
    public static Drawable toBitmapDrawable(String filePath) {

        if (filePath == null) return null;

        return new BitmapDrawable(StorageHandler.getInstance().getContext().getResources(), loadScaledBitmap(filePath));
    }

    /**
     * The scaler decodes the stream, shrinks the image to fit inside the bounds while keeping its
     * aspect ratio, and re-encodes it. Bounds are compared directly with pixel sizes, with no
     * density conversion.
     */
    public static ImageScaler createScaler() {
        return new ImageScaler() {

            private double computeScale(double w, double h, double bound_w, double bound_h) {
                double sx = bound_h / h;
                double sy = bound_w / w;
                return Math.min(sx, sy);
            }

            private int scaledHeight(int field_w, int field_h, int img_width, int img_height) {
                if (!exceedsBounds(field_w, field_h, img_width, img_height))
                    return field_h;
                // Images inside the bounds keep their size and are never enlarged. For example,
                // 2000x1000 within 500x500 gives a scale of min(500/1000, 500/2000) = 0.25, so the
                // result is 500x250.
                return (int) (computeScale(field_w, field_h, img_width, img_height) * (double) field_h);
            }

            private int scaledWidth(int field_w, int field_h, int img_width, int img_height) {
                if (!exceedsBounds(field_w, field_h, img_width, img_height))
                    return field_w;
                return (int) (computeScale(field_w, field_h, img_width, img_height) * (double) field_w);
            }

            private boolean exceedsBounds(int w, int h, int bound_w, int bound_h) {
                return w > bound_w || h > bound_h;
            }

            @Override
            public InputStream scale(InputStream stream, String encoding, int w_in_dp, int h_in_dp) {
                // The stream must hold a decodable image, because decodeStream returns null
                // otherwise.
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                Bitmap scaled = Bitmap.createScaledBitmap(
                        bitmap,
                        scaledWidth(bitmap.getWidth(), bitmap.getHeight(), w_in_dp, h_in_dp),
                        scaledHeight(bitmap.getWidth(), bitmap.getHeight(), w_in_dp, h_in_dp),
                        false);

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // compress - level 90 (from 1 (lowest) to 100 (highest quality))
                if (encoding.equals("png"))
                    scaled.compress(Bitmap.CompressFormat.PNG, 90, output);
                else // jpg
                    scaled.compress(Bitmap.CompressFormat.JPEG, 90, output);

                // The scaled bitmap can be recycled here because its bytes are already copied into
                // output.
                if (scaled != null)
                    scaled.recycle();
                return new ByteArrayInputStream(output.toByteArray());
            }
        };
    }

    /**
     * Returns null for a null bitmap or for a bitmap whose chunk is not a valid nine-patch chunk.
     * The padding comes from the parsed chunk.
     */
    public static NinePatchDrawable toNinePatchDrawable(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        byte[] chunk = bitmap.getNinePatchChunk();
        if (!NinePatch.isNinePatchChunk(chunk))
            return null;

        NinePatchChunk ninePatchChunk = NinePatchChunk.parseChunk(chunk);
        return new NinePatchDrawable(StorageHandler.getInstance().getContext().getResources(), bitmap, chunk, ninePatchChunk.padding, null);
    }

    /**
     * Divides the display size by scale, and each OutOfMemoryError adds 2, giving 2, 4, 6 and so
     * on. On 1080x1920 the targets go 540x960, then 270x480. Other exceptions are not caught here,
     * and sibling catch clauses in the callers do not cover them, so they propagate out.
     */
    private static Bitmap decodeWithFallback(Integer scale, String filePath) {
        try {
            int pixels_w = StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().widthPixels / scale;
            int pixels_h = StorageHandler.getInstance().getContext().getResources().getDisplayMetrics().heightPixels / scale;
            return decodeSampledBitmap(filePath, pixels_w, pixels_h);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return decodeWithFallback(scale + 2, filePath);
        }
    }

    /**
     * Walks the tree depth first. Every view loses its background, nested groups are cleared
     * recursively, and ImageViews also lose their image.
     */
    public static void clearBackgrounds(ViewGroup viewGroup) {
        if (viewGroup == null)
            return;

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);

            if (view instanceof ViewGroup) {
                view.setBackgroundDrawable(null);
                clearBackgrounds((ViewGroup) view);
                continue;
            }

            view.setBackgroundDrawable(null);

            if (view instanceof ImageView)
                ((ImageView) view).setImageBitmap(null);
        }
    }

    // binary search on the scale factor until the JPEG size is just under the desired size
    private static Bitmap compressToSize(Bitmap bmp, float desiredSizeVar) {

        int imageWidth = bmp.getWidth();
        int imageHeight = bmp.getHeight();
        float desiredSize = desiredSizeVar;
        // Halving the step each round walks the scale through 0.5, 0.25 or 0.75, then 0.125 or
        // 0.375, and so on, as a binary search. A JPEG exactly at the target counts as too small
        // and raises the scale.
        float stepScale = 0.5f;
        float newScale = 0.5f;
        int count = 0;
        Bitmap scaledbitmap = null;
        while (true) {
            count++;
            try {

                Matrix matrix = new Matrix();
                matrix.postScale(newScale, newScale);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                scaledbitmap = Bitmap.createBitmap(bmp, 0, 0, imageWidth, imageHeight, matrix, true);

                scaledbitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                byte[] bitmapdata = stream.toByteArray();
                stream.reset();
                stream.close();
                // A result is accepted when it is under the target and within 10% of it. For
                // 102400 bytes, that means lengths from 92161 to 102399. After 10 rounds, any
                // length under the target is accepted, and the loop keeps going while results stay
                // too large.
                if (bitmapdata.length < desiredSize && Math.abs(bitmapdata.length - desiredSize) < desiredSize * 0.1 ||
                        (count >= 10 && bitmapdata.length < desiredSize)) {
                    return scaledbitmap;
                }

                stepScale = stepScale / 2;
                if (bitmapdata.length > desiredSize) {
                    newScale = newScale - stepScale;
                } else {
                    newScale = newScale + stepScale;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Returns the last scaled bitmap, which is null if the very first createBitmap
                // throws.
                return scaledbitmap;
            }
        }
    }

    /**
     * The integer division floors the size, so 110000 bytes counts as 107 KB and passes a limit of
     * 107. When it passes, the input bitmap itself is returned. The search target is passed on in
     * bytes.
     */
    public static Bitmap compressToMaxKb(Bitmap bitmap, int newSizeKB) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] bitmapdata = stream.toByteArray();

        return (bitmapdata.length / 1024 <= newSizeKB) ? bitmap : compressToSize(bitmap, 1024 * newSizeKB);
    }

    /**
     * For a nonzero angle, the source is recycled after copying and must not be used again. If
     * createBitmap throws, the source is returned unrecycled.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {

        if (angle == 0) {
            return source;
        }

        try {
            Matrix matrix = new Matrix();
            matrix.setRotate(angle);
            Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            source.recycle();
            return rotatedBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return source;
        }
    }

    public static BitmapDrawable scaleDrawable(float scale, BitmapDrawable sourceDrawable, String resourcePath) {
        try {
            // Math.round rounds halves up, so a scale of 0.5 on 101x50 gives 51x25. Exceptions,
            // including the one createScaledBitmap throws when a side rounds to 0, make the method
            // return null.
            int width = Math.round(scale * sourceDrawable.getBitmap().getWidth());
            int height = Math.round(scale * sourceDrawable.getBitmap().getHeight());

            return new BitmapDrawable(
                    StorageHandler.getInstance().getContext().getResources(),
                    Bitmap.createScaledBitmap(sourceDrawable.getBitmap(), width, height, false));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
