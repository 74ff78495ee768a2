package app.service;

/**
 * A service whose host can end it; ServiceBase implements it.
 */
public interface ServiceLifecycle {

    void destroy();
}
