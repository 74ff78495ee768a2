/*
 * Collects the results of one Bluetooth device scan. A subclass is registered with the filter from
 * buildIntentFilter. Discovery start clears the set, each found-device broadcast adds one
 * fingerprint (name, address and signal level), and discovery end passes the set to
 * onDiscoveryFinished.
 */
package com.obrolio.android.btlocationservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import bluetooth.BtFingerprintSet;
import bluetooth.BtFingerprint;

abstract public class BTBroadcastReceiver extends android.content.BroadcastReceiver {

	private BtFingerprintSet foundDevices;

	protected abstract void onDiscoveryFinished(BtFingerprintSet foundDevices);

	public IntentFilter buildIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		return intentFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			// A new set for each discovery, so devices from an earlier scan are not reported
			// again.
			foundDevices = new BtFingerprintSet();
			return;
		}

		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// the RSSI extra is optional
			Object rssiExtra = intent.getExtras().get(BluetoothDevice.EXTRA_RSSI);
			// The RSSI extra is a number, so a value such as -67 becomes "-67" here and -67 below.
			String rssi = rssiExtra == null ? null : rssiExtra.toString();
			BtFingerprint devWFp = new BtFingerprint();

			// A device without a name is stored with an empty name rather than null.
			devWFp.name = device.getName() == null ? "" : device.getName();
			devWFp.address = device.getAddress();
			devWFp.level = rssi == null ? 0 : Integer.parseInt(rssi);
			
			// A found event can arrive without a start event first, for example when the receiver
			// was registered mid-scan, so the set is created lazily.
			if (foundDevices == null) {
				foundDevices = new BtFingerprintSet();
			}
			foundDevices.add(devWFp);

			return;
		}

		if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// This can be null if no start or found event was received.
			onDiscoveryFinished(foundDevices);
		}
	}
}
