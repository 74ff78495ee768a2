package com.obrolio.entities;

import android.content.Context;

/**
 * A preference as an app's preferences file declares it: its tag, key and whether it is shown.
 */
public class GnPreference {

    private final Context context;
    private String type;
    private String key;
    private Boolean isVisible;

    public GnPreference(Context context) {
        this.context = context;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setIsVisible(Boolean isVisible) {
        this.isVisible = isVisible;
    }
}
