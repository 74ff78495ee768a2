package refs;

import java.util.List;

/**
 * The ids of the apps a configuration set refers to.
 */
public class AppRefs {

    private List<String> appRefs;

    public List<String> getAppRefs() {
        return appRefs;
    }

    public void setAppRefs(final List<String> appRefs) {
        this.appRefs = appRefs;
    }
}
