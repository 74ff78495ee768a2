/*
 * Lets the user draw a signature with a finger and keeps it as a one-file DtSignatures value.
 * Touch events add to one Path, and each finger lift renders the loaded picture and all strokes
 * into a bitmap, writes it as a PNG under the app's files directory, stores that file's address
 * and runs the taken action. setData either loads a saved file as the shown picture under an empty
 * path or clears everything, and getData returns whatever address was stored last. Validators
 * reach the value through getValidatedView and GnWidgetDataChanges, and actions run through the
 * handler given by setGlobalEventHandlerReference.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import app.action.ActionHandler;
import app.diagnostics.TagUtils;
import app.model.ActionSet;
import app.validation.ValidationRunner;
import logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Signature pad drawn in place: each finished stroke saves the signature as a PNG file held as DtSignatures and runs
 * gn:act_setAfterSignatureTaken; clearing it (setData with no signature) runs gn:act_setAfterSignatureNotTaken.
 * With gn:mergeWithBackground="true" the saved picture has the widget's background under the strokes.
 */
public class GnCaptureSignatureEmbedded extends View implements GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges,
        GnWidgetValidation {
    public static final String ATTRIB_MERGE_WITH_BACKGROUND = "gn:mergeWithBackground";
    public static final String ACTION_SET_AFTER_SIGNATURE_NOT_TAKEN = "gn:act_setAfterSignatureNotTaken";

    private final String TAG = GnCaptureSignatureEmbedded.class.getName();

    /**
     * Holds every stroke since the last clear or setData; each ACTION_DOWN starts a new subpath
     * with moveTo, so separate strokes are not joined by a line.
     */
    private final Path strokes = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Picture decoded from a file passed to setData, or null; it is drawn under the strokes both
     * on screen and in the saved file, so strokes drawn later extend a loaded signature.
     */
    private Bitmap shown;
    /**
     * Value returned by getData: null until a stroke is saved or an address is set.
     */
    private DtSignatures pathToFile;
    private List<ValidationDefinition> validationDefinitions = new ArrayList<>();
    /**
     * Null until setGlobalEventHandlerReference is called; until then runAction does nothing.
     */
    private ActionHandler glEvHandler;

    public GnCaptureSignatureEmbedded(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        createView();
    }

    public GnCaptureSignatureEmbedded(Context context, int orientation) {
        super(context);
        createView();
    }

    private void createView() {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The width is 4 dp converted to pixels, e.g. a display density of 2.0 gives 8 px.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shown != null) {
            // A null source rectangle stretches the whole picture to the view's current size,
            // whatever its own proportions.
            canvas.drawBitmap(shown, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        canvas.drawPath(strokes, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled pad returns false, so it neither draws nor consumes the gesture.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking the gesture over as a scroll while the
                // finger draws.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                strokes.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                strokes.lineTo(event.getX(), event.getY());
                break;
            // Each lift saves a new file holding all strokes so far, so a signature of three
            // strokes writes three files and only the last address is kept.
            case MotionEvent.ACTION_UP:
                strokes.lineTo(event.getX(), event.getY());
                saveSignature();
                break;
            // Other actions, such as a cancel, return false without redrawing or saving.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /** Writes what the pad shows to a new PNG file and holds its path. */
    private void saveSignature() {
        // Before layout the size is zero and a bitmap can't be created, so nothing is saved and no
        // action runs.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background is drawn first so the picture and strokes lie on top of it.
        if ("true".equals(TagUtils.getTagValue(ATTRIB_MERGE_WITH_BACKGROUND, getTag())) && getBackground() != null) {
            getBackground().draw(canvas);
        }
        if (shown != null) {
            canvas.drawBitmap(shown, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        canvas.drawPath(strokes, paint);
        File dir = new File(getContext().getFilesDir(), "signatures");
        // The name comes from the current time in milliseconds, so each save gets its own file
        // beside earlier ones.
        File file = new File(dir, "signature_" + System.currentTimeMillis() + ".png");
        try {
            // The directory is created only when missing; failing to create it takes the same path
            // as a failed write.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            // After a failure the previous address stays and the taken action does not run.
            Logger.error(TAG, "saving the signature failed: " + e);
            return;
        }
        setPathToFile(new MediaAddress(file.getAbsolutePath()));
        runAction(GnCaptureSignature.ACTION_SET_AFTER_SIGNATURE_TAKEN);
    }

    private void runAction(String key) {
        // The action runs only when the tag defines this key, and the tag's value for that key
        // becomes the action set.
        if (glEvHandler != null && TagUtils.hasTagValue(key, getTag())) {
            glEvHandler.executeAction(new ActionSet(key, TagUtils.getTagValue(key, getTag())), this);
        }
    }

    /** Holds the file as the signature, or none for null. */
    public void setPathToFile(MediaAddress address) {
        if (address == null) {
            pathToFile = null;
            return;
        }
        // A new DtSignatures holding exactly one address replaces any earlier value.
        DtSignatures signatures = new DtSignatures();
        signatures.getMediaAddress().add(address);
        pathToFile = signatures;
    }

    /** Empties the pad and runs gn:act_setAfterSignatureNotTaken. */
    public void clear() {
        // State is reset before the action runs, so an action that reads getData already sees
        // null.
        strokes.reset();
        shown = null;
        setPathToFile(null);
        invalidate();
        runAction(ACTION_SET_AFTER_SIGNATURE_NOT_TAKEN);
    }

    @Override
    public boolean setData(GnValue newData) {
        Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getTagValue("android:id", getTag()) + "): " + newData);
        // Null, any other type, an empty address list or a first address without a path all clear
        // the pad, run the not-taken action and return false.
        if (!(newData instanceof DtSignatures) || ((DtSignatures) newData).getMediaAddress().isEmpty()
                || ((DtSignatures) newData).getMediaAddress().get(0).getMediaAddress() == null) {
            clear();
            return false;
        }
        MediaAddress address = ((DtSignatures) newData).getMediaAddress().get(0);
        // The old strokes are dropped so they are not drawn over the loaded picture.
        strokes.reset();
        // decodeFile returns null for a file it cannot read; the pad then shows nothing, yet the
        // address is still held and true is returned.
        shown = BitmapFactory.decodeFile(address.getMediaAddress());
        setPathToFile(address);
        invalidate();
        return true;
    }

    @Override
    public boolean addData(GnValue data) {
        // Values can only be replaced through setData, never added.
        return false;
    }

    @Override
    public GnValue getData() {
        Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getTagValue("android:id", getTag()) + "): " + pathToFile);
        return pathToFile;
    }

    @Override
    public DataType getDataType() {
        return DataType.SIGNATURES;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public void backLoad() {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler handler) {
        this.glEvHandler = handler;
    }

    @Override
    public boolean invokeObrolioMethod(String packageName, View view, String name, String value, LayoutXmlInflater inflater) {
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public void onSetTagComplete(Object tag) {

    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void setupWidget() {
        // Reads the validation definitions from the tag's string form; a RequiredValidator then
        // sees this view as a data widget and fails while getData is null.
        setValidationDefinitions((ArrayList) ValidationRunner.parseDefinitions(this.getTag().toString()));
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    @NotNull
    @Override
    public View getValidatedView() {
        // The pad itself is the view that validators check.
        return this;
    }

    @Override
    public void setValidationDefinitions(@NotNull ArrayList<ValidationDefinition> validationDefinitions) {
        this.validationDefinitions = validationDefinitions;
    }

    @NotNull
    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return validationDefinitions;
    }
}
