package com.obrolio.widgets.configuration;

import android.view.View;

import com.obrolio.layout.LayoutXmlInflater;

import java.util.Map;

import app.action.ActionHandler;

/**
 * A widget created by LayoutXmlInflater from its tag: it gets its tag map, its gn: attributes and the
 * ActionHandler, and is set up, reloaded and removed with its screen.
 */
public interface GnWidgetLifeCycle {

    Map layoutConfiguration();

    Map storageConfiguration();

    void backLoad();

    void setGlobalEventHandlerReference(ActionHandler actionHandler);

    /**
     * Applies one gn: attribute of the layout XML; returns whether the widget handled it.
     */
    boolean invokeObrolioMethod(String appId, View view, String attributeName, String value,
                                LayoutXmlInflater inflater);

    void onAllMethodsInvoked(View view);

    void onSetTagComplete(Object tag);

    void removeWidget();

    void setupWidget();
}
