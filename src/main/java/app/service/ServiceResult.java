/*
 * Holds one untyped payload delivered to result listeners.
 */
package app.service;

public class ServiceResult {

    Object data;

    public ServiceResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
