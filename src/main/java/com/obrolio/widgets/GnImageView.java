/*
 * Displays a single picture for a widget bound to a GnValue. setData picks one path from the
 * value: the last entry of a list-shaped value, or the first media address of a DtMedia. It then
 * tries three sources in turn and stops at the first that yields an image: the app's file service
 * for the containing row, a scaled bitmap from that path on disk, and a drawable from
 * ResourceManager. The value is kept in a field, so getData returns exactly what was last set.
 * Several lifecycle hooks are empty, enable/disable delegate to ViewUtils, and setRotation is
 * replaced by a fixed-angle animation.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import logging.Logger;

import com.talrovik.ag.storage.api.entity.NamedFilterInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.List;
import java.util.Map;

import app.action.ActionHandler;
import app.resources.ResourceManager;
import app.diagnostics.BitmapUtils;
import app.diagnostics.DialogHelper;
import app.diagnostics.TagUtils;

/**
 * Image widget that shows the picture held by a GnValue.
 */
public class GnImageView extends AppCompatImageView implements GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges{

    /**
     * Log tag: the fully qualified class name, used by every Logger call here.
     */
    private static final String TAG = GnImageView.class.getName();
    int orientation;
    Context context;
    /**
     * Last value handed to setData, including null. setData stores it before any loading, so it is
     * kept even when loading fails and false is returned.
     */
    GnValue data;

    /**
     * Creates instance of GnImageView
     * @param context a context the widget runs in
     */
    public GnImageView(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
    }

    /**
     * This constructor leaves context null and orientation at 0. The bitmap branch of setData
     * uses the view's own resources.
     */
    public GnImageView(Context context, AttributeSet set) {
        super(context, set);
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
    public void setupWidget() {

    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void backLoad() {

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
    public GnValue getData() {
        // Logs the widget's android:id taken from its tag, plus the value's type and text,
        // printing NULL when nothing has been set.
        Logger.log(Logger.LogCategory.GNVALUE, TAG, "getData() (id: " + TagUtils.getTagAttribute("android:id", this.getTag())  +  ", type: " + ((this.data != null) ? this.data.getDataType() : "NULL") + "): " + ((this.data != null) ? this.data.toString() : "NULL"));
        return this.data;
    }

    @Override
    public DataType getDataType() {
        // Reports a fixed PICTURES type regardless of the stored value.
        return DataType.PICTURES;
    }

    @Override
    public boolean addData(GnValue gnValue) {
        // Appending is not supported: the value is ignored and false is returned.
        return false;
    }

    @Override
    public boolean setData(GnValue gnValue) {
        // Start time for the speed log, which is only written when the ResourceManager fallback is
        // reached; e.g. 250 ms elapsed is logged as 0.25.
        long startTime = System.currentTimeMillis();
        String absolutePath = null;
        if (gnValue == null) {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getTagAttribute("android:id", this.getTag()) + ", type: NULL): NULL");
        }else {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "setData() (id: " + TagUtils.getTagAttribute("android:id", this.getTag()) + ", type: " + gnValue.getDataType() + "): " + gnValue.toString());
        }
        // Stored before validation, so getData reflects the caller's value even if no image can be
        // loaded.
        this.data = gnValue;
        if (gnValue == null) {
            // A null value clears the image and counts as success.
            this.setImageDrawable(null);
            return true;
        }
        // A value that is also a List is read as a list of path strings and the last one wins,
        // e.g. ["a.png", "b.png"] shows b.png; an empty list yields no path.
        if (gnValue instanceof List) {
            List al = (List) gnValue;
            //take last element from array list
            absolutePath = al.isEmpty() ? null : (String) al.get(al.size() - 1);
        }else{
            try{
                // Any other value is cast to DtMedia and only its first media address is used. A
                // failed cast or an empty address list throws and is caught below, leaving no
                // path.
                if(((DtMedia) gnValue).getMediaAddress() != null) {
                    //there is just one picture that we will use if this gets broader sense more than one media file can be rendered in Image View
                    absolutePath = (((DtMedia) gnValue).getMediaAddress().get(0)).getMediaAddress();
                } else {
                    //skipp this because if image is not initialised just leave it
                    Logger.log(Logger.LogCategory.OTHER, TAG, "No image in container skipping setting image to imageView " + TagUtils.getTagAttribute("android:id", this.getTag()));
                    absolutePath = null;
                }
            }catch(Exception e){
                e.printStackTrace();
                absolutePath = null;
            }
        }
        // Both a missing path and the literal text "null" clear the image and return true without
        // attempting a load.
        if (absolutePath == null || absolutePath.equals("null")) {
            this.setImageDrawable(null);
            return true;
        }
        NamedFilterInputStream is = null;
        // Looks the file up in the current app's file service by the containing row's id and the
        // path. Any failure is swallowed, so the code falls through to the on-disk and resource
        // lookups.
        try {
            is = StorageHandler.getInstance().createFileService(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).getFileById(gnValue.getContainingRow_Id(), absolutePath);
        }catch(Exception ignore){}
        try {
            if (is != null) {
                // Decodes the stream into a drawable named after the stream; the stream is closed
                // in finally after decoding.
                this.setImageDrawable(Drawable.createFromStream(is, is.getName()));
                return true;
            } else {
                Logger.log(Logger.LogCategory.GNVALUE, TAG, "ImageView image not found in database, checking absolute path");
                // Second source: treats the path as a filesystem path and loads a scaled bitmap,
                // wrapped with the view's own resources rather than the context field.
                Bitmap bitmap = BitmapUtils.loadScaledBitmap(absolutePath);
                if (bitmap != null) {
                    this.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                    return true;
                } else {
                    Logger.log(Logger.LogCategory.GNVALUE, TAG, "ImageView image not found by absolute path, checking drawable folder");
                    // Last source: the path is used as a resource name; if the lookup or the
                    // drawable access throws, the catch returns false.
                    this.setImageDrawable((ResourceManager.getInstance().getResource(absolutePath)).getDrawable());
                    Logger.log(Logger.LogCategory.SPEED, TAG, "setData END : " + (((double) (System.currentTimeMillis() - startTime)) / 1000));
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit, including the early returns, so the stored-file stream is closed
            // whether or not decoding succeeded; close errors are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {}
            }
        }
    }

    @Override
    public boolean invokeObrolioMethod(String s, View view, String s1, String s2, LayoutXmlInflater layoutXmlInflater) {
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public void onSetTagComplete(Object tag) {

    }

    @Override
    public void setGlobalEventHandlerReference(ActionHandler actionHandler) {
        //do nothing
    }

    // Angles outside [-90, 90] are rejected with a warning dialog
    @Override
    public void setRotation(float angleDegrees) {
        // The negated range keeps both bounds inclusive: 90 and -90 are accepted, while 90.5 is
        // rejected, and so is NaN, since both comparisons fail.
        if (!(angleDegrees <= 90 && angleDegrees >= -90)) {
            DialogHelper.Notifier.showSimpleDialog(DialogHelper.DialogType.WARNING, null, this.getClass().getName() + ResourceManager.getInstance().getString("@string/$msgBoxGnImageViewErrorInvalidAngle"));
        }
        else {
            // Instead of setting the rotation property, attaches an animation whose start and end
            // angles are equal and whose pivot is the view's centre, so the view is drawn held at
            // that angle.
            RotateAnimation anim = new RotateAnimation(angleDegrees, angleDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.INFINITE);
            setAnimation(anim);
        }
    }
}
