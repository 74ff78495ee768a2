package com.obrolio.widgets.internal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.obrolio.layout.LayoutXmlInflater;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import app.diagnostics.LayoutUtils;
import app.resources.ResourceManager;

/**
 * A widget's own control layout: an app-package layout file (in the current app or in $defaultApp)
 * that replaces the widget's bundled layout. It is inflated with a nested LayoutXmlInflater, and
 * the views the widget binds are found by the names of their android:id attributes.
 */
public final class ControlLayout {

    public final View root;
    /** The inflater's table of id names to the view ids it gave. */
    public final Hashtable ids;
    private final Map views;

    private ControlLayout(View root, Hashtable ids, Map views) {
        this.root = root;
        this.ids = ids;
        this.views = views;
    }

    /**
     * Inflates the named layout file and maps the views carrying the given ids. Null when no app
     * has the file or it gives no view; the widget then uses its bundled layout.
     */
    public static ControlLayout inflate(Activity activity, String fileName, String... ids) {
        ResourceManager resources = ResourceManager.getInstance();
        if (fileName == null || resources.getAlternativeXmlPath(fileName) == null) {
            return null;
        }
        String layoutXml = resources.getLayoutXml(fileName);
        if (layoutXml == null) {
            return null;
        }
        LayoutUtils.preloadStyles(layoutXml);
        LayoutXmlInflater inflater = new LayoutXmlInflater(activity);
        View root = inflater.inflateLayout(fileName, layoutXml);
        if (root == null) {
            return null;
        }
        Map views = root instanceof ViewGroup
                ? LayoutUtils.mapViewsByName((ViewGroup) root, new HashSet<>(Arrays.asList(ids))) : null;
        return new ControlLayout(root, inflater.getIds(), views == null ? new HashMap() : views);
    }

    /** The view whose android:id is "@+id/" + id, or null when the layout has none. */
    @SuppressWarnings("unchecked")
    public <T extends View> T get(String id) {
        return (T) views.get(id);
    }
}
