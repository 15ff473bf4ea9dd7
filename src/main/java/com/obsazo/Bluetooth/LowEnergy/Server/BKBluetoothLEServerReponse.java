/*
 * Holds a client request that still needs an answer from the GATT server, with the request id,
 * offset and value captured when it arrived. WriteElementToDevice stores the value on a readable
 * characteristic and sends a success response. SendDisconnected sends a failure response for the
 * same request id. The getters expose the stored characteristic, value and offset.
 */
package com.obsazo.Bluetooth.LowEnergy.Server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;

public class BKBluetoothLEServerReponse {

	private BluetoothGattServer server;
	private BluetoothDevice device;
	private BluetoothGattCharacteristic characteristic;
	private int requestId;
	private int offset;
	private byte[] value;
	private boolean responseNeeded;

	public BKBluetoothLEServerReponse(BluetoothGattServer _server, BluetoothDevice _device, BluetoothGattCharacteristic _characteristic, int _requestId, boolean _responseNeeded, int _offset, byte[] _value ) {

		server = _server;
		device = _device;
		characteristic = _characteristic;
		requestId = _requestId;
		offset = _offset;
		value = _value;
		responseNeeded = _responseNeeded;
	}

	protected boolean WriteElementToDevice () {

		boolean success = true;

		// The characteristic is used here without a null check, so it must be set when this runs.
		if (BKBluetoothLEUtils.IsReadCharacteristic(characteristic.getProperties())) {

			// If setValue fails, success turns false and no response is sent.
			success = characteristic.setValue(value);
		}

		// A null value or responseNeeded false skips the response but keeps the result true.
		if (success && server != null && device != null && value != null && responseNeeded) {			

			success = server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
		}

		return success;
	}

	protected boolean SendDisconnected() {

		boolean success = true;

		if (server != null && device != null && value != null) {

			success = server.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, value);
		}

		return success;
	}

	protected BluetoothGattCharacteristic GetCharacteristic() {

		return characteristic;
	}
	
	protected byte[] GetValue() {
		
		return value;
	}
	
	protected int GetOffset() {
		
		return offset;
	}
}
