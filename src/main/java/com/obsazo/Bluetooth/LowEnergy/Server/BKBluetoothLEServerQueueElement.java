/*
 * Holds one queued notification for a connected device. The GATT server, target device,
 * characteristic, indication flag and value are fixed at construction, and WriteElementToDevice
 * later pushes the value out. GetDevice lets the queue's owner see which device the element is
 * for.
 */
package com.obsazo.Bluetooth.LowEnergy.Server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

public class BKBluetoothLEServerQueueElement {

	private BluetoothGattServer server;
	private BluetoothDevice device;
	private BluetoothGattCharacteristic characteristic;
	private boolean isIndication;
	private byte[] value;
	
	public BKBluetoothLEServerQueueElement(BluetoothGattServer _server, BluetoothDevice _device, BluetoothGattCharacteristic _characteristic, boolean _isIndication, byte[] _value) {
		
		server = _server;
		device = _device;
		characteristic = _characteristic;
		isIndication = _isIndication;
		value = _value;
	}
	
	protected boolean WriteElementToDevice () {
		
		// If the server, device or characteristic is null, nothing is sent and true is still
		// returned.
		boolean success = true;

		if (server != null && device != null && characteristic != null) {
			
			// The notification carries the value it was queued with.
			characteristic.setValue(value);
			// With isIndication true the client must acknowledge the value; false sends a plain
			// notification.
			success = server.notifyCharacteristicChanged(device, characteristic, isIndication);
		}
		
		return success;
	}
	
	public BluetoothDevice GetDevice() {
		
		return device;
	}
}
