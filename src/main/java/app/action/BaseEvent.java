/*
 * Abstract base for events whose source is always the BaseEvent class object itself.
 */
package app.action;

import java.util.EventObject;

public abstract class BaseEvent extends EventObject {

    public static int DEFAULT_FLAG = 2;

    protected BaseEvent() {
        super(BaseEvent.class);
    }
}
