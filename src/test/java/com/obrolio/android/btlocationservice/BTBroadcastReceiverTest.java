/*
 * Drives the Bluetooth receiver with hand-built discovery broadcasts and captures the device set
 * it reports when a discovery finishes, through a subclass that overrides onDiscoveryFinished.
 */
package com.obrolio.android.btlocationservice;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bluetooth.BtFingerprintSet;

@RunWith(RobolectricTestRunner.class)
public class BTBroadcastReceiverTest {

    /**
     * Each finish overwrites this set, so at the assertions it holds the second run's report.
     */
    private BtFingerprintSet reported;

    private final BTBroadcastReceiver receiver = new BTBroadcastReceiver() {
        @Override
        protected void onDiscoveryFinished(BtFingerprintSet foundDevices) {
            reported = foundDevices;
        }
    };

    private void send(Intent intent) {
        receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    /**
     * Builds an ACTION_FOUND intent for a device taken from the default adapter; a null rssi
     * leaves EXTRA_RSSI out entirely.
     */
    private Intent found(String address, Short rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        if (rssi != null) {
            intent.putExtra(BluetoothDevice.EXTRA_RSSI, rssi.shortValue());
        }
        return intent;
    }

    @Test
    public void aRunReportsOnlyItsOwnDevicesWithTheirLevel() {
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        send(found("00:11:22:33:44:55", (short) -70));
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // In the second run the report must hold only its own two devices, in the order found, and
        // not the first run's 00:11:22:33:44:55. The device sent without an RSSI is expected at
        // level 0.
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        send(found("66:77:88:99:AA:BB", (short) -48));
        send(found("00:11:22:33:44:56", null));
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        assertEquals(2, reported.size());
        assertEquals("66:77:88:99:AA:BB", reported.get(0).address);
        assertEquals(-48, reported.get(0).level);
        assertEquals(0, reported.get(1).level);
    }
}
