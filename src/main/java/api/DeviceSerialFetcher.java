package api;

import android.content.Context;
import android.os.Bundle;

import app.actions.DeviceSerial;
import callbacks.AsyncResponse;

/**
 * Asks the serial service for this device's serial (LayoutActivity does so when the network comes
 * back and no serial is known yet) and keeps the valid serial it answers with.
 */
public class DeviceSerialFetcher implements AsyncResponse {

    public DeviceSerialFetcher(Context context) {
    }

    public void fetch() {
        new DeviceSerial(this).requestSerialFromService();
    }

    /**
     * DeviceSerial hands over only valid serials, under "ASYNC_SERIAL".
     */
    @Override
    public void processFinish(Bundle output) {
        String serial = output.getString("ASYNC_SERIAL");
        if (serial != null) {
            DeviceSerial.setSerial(serial);
        }
    }
}
