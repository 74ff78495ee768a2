package device;

/**
 * A device as the IIoT state lookups see it: its serial number and its stored status name.
 */
public interface DeviceInfo {

    String getSerialNumber();

    String getStatus();
}
