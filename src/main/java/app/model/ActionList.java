package app.model;

import java.util.ArrayList;

/**
 * A run of actions parsed from one action value, in the order they are written. Its key tells
 * lists apart when the action handler marks a list as an active session.
 */
public class ActionList extends ArrayList<ActionSet> {

    private final Object key = new Object();

    public ActionList() {
    }

    /** A new list (with its own key) holding the same actions. */
    public ActionList(ActionList actions) {
        super(actions);
    }

    public Object getKey() {
        return key;
    }
}
