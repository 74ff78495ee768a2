package listeners;

import app.service.ResumeListener;

/**
 * An activity that passes its resume on; the ServiceBase constructor adds itself, and
 * LayoutActivity.notifyResume calls each listener once.
 */
public interface LifecycleHost {

    void addResumeListener(ResumeListener listener);
}
