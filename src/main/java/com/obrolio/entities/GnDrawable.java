/*
 * Wraps a plain drawable, a nine-patch drawable, or both. getDrawableVal picks which one to draw,
 * preferring the nine-patch when one is present.
 */
package com.obrolio.entities;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

public class GnDrawable {

    private Drawable drawable;
    private NinePatchDrawable ninePatchDrawable;

    public GnDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * Java picks this overload for a NinePatchDrawable argument because it is more specific than
     * Drawable, so drawable stays null: getDrawable returns null while getDrawableVal returns the
     * nine-patch.
     */
    public GnDrawable(NinePatchDrawable ninePatchDrawable){
        this.ninePatchDrawable = ninePatchDrawable;
    }

    public GnDrawable(Drawable drawable, NinePatchDrawable ninePatchDrawable) {
        this.drawable = drawable;
        this.ninePatchDrawable = ninePatchDrawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public Drawable getDrawableVal(){
        return ninePatchDrawable == null ? drawable : ninePatchDrawable;
    }

    public NinePatchDrawable getNinePatchDrawable() {
        return ninePatchDrawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setNinePatchDrawable(NinePatchDrawable ninePatchDrawable) {
        this.ninePatchDrawable = ninePatchDrawable;
    }
}
