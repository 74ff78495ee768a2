package app.service;

/**
 * An activity that keeps the services created on it; the ServiceBase constructor registers itself.
 */
public interface ListenerHost {

    void addServiceLifecycle(ServiceLifecycle serviceLifecycle);
}
