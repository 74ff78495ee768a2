/*
 * Implements a button that opens the signature capture screen and holds the resulting signature
 * file as a DtSignatures value. A click, debounced to one second, hands the widget to the
 * LayoutActivity and starts CaptureSignature. The result comes back through setIntPathToFile or
 * setData. setData also runs the action set named in the tag through the handler given by
 * setGlobalEventHandlerReference. getData returns whatever pathToFile currently holds.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import logging.Logger;

import com.obrolio.activities.CaptureSignature;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.FileInfo;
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
import app.model.ActionSet;
import app.diagnostics.TagUtils;
import callbacks.AsyncResponse;
import app.validation.ValidationRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GnCaptureSignature extends androidx.appcompat.widget.AppCompatButton implements AsyncResponse, GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges, GnWidgetValidation {
    private final String TAG = GnCaptureSignature.class.getName();

    private Context context = null;
    /**
     * Null until setData or one of the setters runs. After that it is always a DtSignatures, which
     * may be empty.
     */
    private DtSignatures pathToFile = null;
    List<ValidationDefinition> validationDefinitions = null;

    /**
     * Elapsed-realtime timestamp of the last accepted click, used to drop clicks that come less
     * than 1000 ms later.
     */
    private long lastClickTime = 0;
    private int orientation;

    /**
     * Tag key whose value is the action set that processFinish executes.
     */
    public static String ACTION_SET_AFTER_SIGNATURE_TAKEN = "gn:act_setAfterSignatureTaken";
    /**
     * Must be set through setGlobalEventHandlerReference before processFinish runs with the tag
     * key present.
     */
    private ActionHandler glEvHandler;

    public GnCaptureSignature(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setGravity(Gravity.CENTER);
        this.context = context;
        createView();
    }

    public GnCaptureSignature(Context context, int orientation) {
        super(context);
        this.context = context;
        setGravity(Gravity.CENTER);
        this.orientation = orientation;
        createView();
    }

    private void createView() {
        setOnFocusChangeListener((v, hasFocus) -> {
            // Once the button has gained focus, focusable-in-touch-mode is turned off.
            if (hasFocus) {
                setFocusableInTouchMode(false);
            }
        });

        setOnClickListener((v) -> {
            // ignore repeated clicks within one second
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            // The context must be a LayoutActivity. The widget is registered with it before
            // CaptureSignature starts with request code 5 and FLAG_ACTIVITY_SINGLE_TOP.
            lastClickTime = SystemClock.elapsedRealtime();
            ((LayoutActivity) this.context).setSignatureWidget(GnCaptureSignature.this);
            ((Activity) this.context).startActivityForResult(
                    new Intent(this.context, CaptureSignature.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),5);
        });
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
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    @Override
    public DataType getDataType() {
        return DataType.SIGNATURES;
    }

    @Override
    public boolean setData(GnValue newData) {
        if (newData == null) {
            Logger.log(Logger.LogCategory.GNVALUE,TAG, "setData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", type: NULL): NULL");
        } else {
            Logger.log(Logger.LogCategory.GNVALUE,TAG, "setData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", type: " + newData.getDataType() + "): " + newData.toString());
        }
        // Null clears the value to an empty DtSignatures and returns false.
        if (newData == null) {
            setPathToFile(null);
            return false;
        }
        // The value must itself be a DtSignatures. Only its first media address is used.
        DtSignatures data = (DtSignatures) newData;
        if (data.getMediaAddress().size() > 0) {
            String filePath = data.getMediaAddress().get(0).getMediaAddress();
            FileInfo fileInfo = data.getMediaAddress().get(0).getFileInfo();
            // With a row id, a new MediaAddress carries the path, the row id and any file info.
            // Without a row id, only the path is kept. Both branches run processFinish and return
            // true. A null path returns false and leaves pathToFile unchanged.
            if (filePath != null && newData.getContainingRow_Id() != null) {
                String containingRowId = newData.getContainingRow_Id();
                MediaAddress mediaAddress = new MediaAddress(filePath, containingRowId);
                if (fileInfo != null) {
                    mediaAddress.setFileInfo(fileInfo);
                }
                setPathToFile(mediaAddress);
                processFinish(null);
                return true;
            } else if (filePath != null) {
                MediaAddress mediaAddress = new MediaAddress(filePath);
                setPathToFile(mediaAddress);
                processFinish(null);
                return true;
            } else {
                return false;
            }
        } else {
            // An empty address list clears the value and returns false.
            setPathToFile(null);
        }
        return false;
    }

    @Override
    public GnValue getData() {
        // Returns the held object itself, not a copy, or null if nothing was ever set.
        DtSignatures signatures = getPathToFile();
        if (signatures != null) {
            Logger.log(Logger.LogCategory.GNVALUE,TAG, "getData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", type: " + signatures.getDataType() + "): " + signatures);
        } else {
            Logger.log(Logger.LogCategory.GNVALUE,TAG, "getData() (id: " + TagUtils.getTagValue("android:id", getTag()) + ", NULL");
        }
        return signatures;
    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void setupWidget() {
        // Parses the validation definitions from the tag string, and a null transformation shows
        // the button text exactly as set.
        setValidationDefinitions((ArrayList) ValidationRunner.parseDefinitions(this.getTag().toString()));
        setTransformationMethod(null);
    }

    @Override
    public void processFinish(Bundle output) {
        // Runs only if the tag has the action key. The output bundle is not read; setData passes
        // null.
        if (TagUtils.hasTagValue(ACTION_SET_AFTER_SIGNATURE_TAKEN, this.getTag())) {
            ActionSet action = new ActionSet(ACTION_SET_AFTER_SIGNATURE_TAKEN, TagUtils.getTagValue(ACTION_SET_AFTER_SIGNATURE_TAKEN, this.getTag()));
            glEvHandler.executeAction(action, this);
        }
    }

    public void setPathToFile(MediaAddress pathToFile) {
        // Each call replaces the whole value with a new DtSignatures holding at most this one
        // address. Null gives an empty one, not null.
        DtSignatures dataType = new DtSignatures();
        if (pathToFile != null) {
            dataType.getMediaAddress().add(pathToFile);
        }
        this.pathToFile = dataType;
    }

    public void setIntPathToFile(Intent data) {
        DtSignatures dataType = new DtSignatures();
        // Reads the path from the KEY_SIGNATURE_PATH extra. No row id is set, and processFinish is
        // not called here.
        Bundle suppliedData = data.getExtras();
        String absolutePath = (String) suppliedData.get("KEY_SIGNATURE_PATH");
        dataType.getMediaAddress().add(new MediaAddress(absolutePath));
        this.pathToFile = dataType;
    }

    public DtSignatures getPathToFile() {
        return pathToFile;
    }

    @Override
    public void onSetTagComplete(Object tag) {

    }

    @NotNull
    @Override
    public View getValidatedView() {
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
