package app.diagnostics;

import app.model.ActionSet;
import app.media.MediaSupport;

/**
 * Abstract with only static members, so it is never instantiated.
 */
public abstract class ClassPreloader {

    // instantiates these classes so they are loaded up front
    public static void preload() {
        new ActionSet();
        new DocumentFields();
        new ViewWarmer();
        MediaSupport.initialize("");
    }
}
