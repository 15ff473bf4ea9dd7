package com.obsazo.Bluetooth.LowEnergy.Server;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;

import com.obsazo.AndroidHost;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A remote central, played through Robolectric's shadows: its requests reach the server's
 * callback, each with a request id of its own, as Android's stack hands them on. What the server
 * sends over the air, responses and notifications, is kept in air.
 */
public class RemoteCentral {

	public static final List<String> air = new ArrayList<String>();
	private static int requestId = 0;

	public final BluetoothDevice device;

	public RemoteCentral(String address) {
		this(AndroidHost.adapter().getRemoteDevice(address));
	}

	public RemoteCentral(BluetoothDevice device) {
		this.device = device;
	}

	public static BluetoothGattServer server() {
		return ReflectionHelpers.getField(BKBluetoothLEServer.getInstance(), "gattServer");
	}

	private static BluetoothGattServerCallback callback() {
		return shadowOf(server()).getGattServerCallback();
	}

	/**
	 * Registers the server with a Bluetooth service that records what it sends. Under the shadow
	 * the server stays unregistered (its id 0), and sends nothing.
	 */
	public static void openAir() throws Exception {
		air.clear();
		Class<?> service = Class.forName("android.bluetooth.IBluetoothGatt");
		ReflectionHelpers.setField(server(), "mServerIf", 1);
		ReflectionHelpers.setField(server(), "mService", Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> {
			if (method.getName().equals("sendResponse")) {
				air.add("response " + args[3] + " " + hex((byte[]) args[5]));
			} else if (method.getName().equals("sendNotification")) {
				air.add("notify " + args[1] + " " + hex((byte[]) args[4]));
			}
			return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		}));
	}

	private static String hex(byte[] value) {
		return value == null ? "null" : BKBluetoothLEUtils.BytesToString(value);
	}

	public static BluetoothGattCharacteristic characteristic(String service, String characteristic) {
		return server().getService(BKBluetoothLEUtils.GetValidUUID(service)).getCharacteristic(BKBluetoothLEUtils.GetValidUUID(characteristic));
	}

	public void read(BluetoothGattCharacteristic characteristic, int offset) {
		callback().onCharacteristicReadRequest(device, ++requestId, offset, characteristic);
	}

	public void write(BluetoothGattCharacteristic characteristic, boolean prepared, int offset, byte[] value) {
		callback().onCharacteristicWriteRequest(device, ++requestId, characteristic, prepared, true, offset, value);
	}

	public void execute() {
		callback().onExecuteWrite(device, ++requestId, true);
	}

	/**
	 * Writes the client configuration descriptor: 0100 subscribes, 0000 unsubscribes.
	 */
	public void configure(BluetoothGattCharacteristic characteristic, byte[] value) {
		callback().onDescriptorWriteRequest(device, ++requestId, characteristic.getDescriptor(BKBluetoothLEUtils.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR), false, true, 0, value);
	}

	/**
	 * The acknowledgement of a notification.
	 */
	public void acknowledge() {
		callback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
	}
}
