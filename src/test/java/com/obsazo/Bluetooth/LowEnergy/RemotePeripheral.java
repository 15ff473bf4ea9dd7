package com.obsazo.Bluetooth.LowEnergy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.obsazo.AndroidHost;
import com.obsazo.Bluetooth.LowEnergy.Client.BKBluetoothLEClientBridge;
import com.obsazo.Bluetooth.LowEnergy.Client.BKBluetoothLEClientUnityProxy;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A remote peripheral, played through Robolectric's Bluetooth shadows: it advertises, and serves
 * service 180D with characteristic 2A37 (read, write, notify) and its configuration descriptor.
 */
public class RemotePeripheral {

	public static final String ADDRESS = "AA:BB:CC:DD:EE:01";
	public static final String NAME = "Robot";
	public static final String FULL_NAME = NAME + "/" + ADDRESS;

	public final BluetoothDevice device;
	public final BluetoothGattCharacteristic characteristic;
	public final BluetoothGattDescriptor configuration;

	public RemotePeripheral() {
		device = AndroidHost.adapter().getRemoteDevice(ADDRESS);
		final BluetoothGattService service = new BluetoothGattService(BKBluetoothLEUtils.GetValidUUID("180D"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(BKBluetoothLEUtils.GetValidUUID("2A37"),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		configuration = new BluetoothGattDescriptor(BKBluetoothLEUtils.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
		configuration.setValue(new byte[] {0, 0});
		characteristic.addDescriptor(configuration);
		service.addCharacteristic(characteristic);
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).allowCharacteristicNotification(characteristic);
		});
	}

	/**
	 * Advertising data: the complete name, 16-bit and 128-bit service lists (little-endian, as
	 * sent), and manufacturer data; a null part is left out.
	 */
	public static byte[] advertisement(String name, byte[] services16, byte[] services128, byte[] manufacturer) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		field(out, 0x09, name == null ? null : name.getBytes(StandardCharsets.UTF_8));
		field(out, 0x03, services16);
		field(out, 0x07, services128);
		field(out, 0xFF, manufacturer);
		return out.toByteArray();
	}

	private static void field(ByteArrayOutputStream out, int type, byte[] data) {
		if (data != null) {
			out.write(data.length + 1);
			out.write(type);
			out.write(data, 0, data.length);
		}
	}

	/**
	 * Hands the advertisement to every running scan, as Android's scanner does.
	 */
	public static void advertise(BluetoothDevice device, byte[] record) {
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
		for (ScanCallback callback : shadowOf(AndroidHost.adapter().getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	public void advertise() {
		advertise(device, advertisement(NAME, new byte[] {0x0D, 0x18}, null, new byte[] {0x59, 0x00, 0x01}));
	}

	public BluetoothGatt gatt() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		return gatts.get(gatts.size() - 1);
	}

	/**
	 * Takes the client's callback off the connection. Android calls back later, never from inside
	 * disconnect() and never after close(); the shadow would call back at once.
	 */
	public BluetoothGattCallback detach() {
		BluetoothGattCallback callback = shadowOf(gatt()).getGattCallback();
		shadowOf(gatt()).setGattCallback(null);
		return callback;
	}

	/**
	 * The peer drops the link.
	 */
	public void drop() {
		detach().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
	}

	/**
	 * The peer sends a notification of the characteristic.
	 */
	public void notify(byte[] value) {
		characteristic.setValue(value);
		shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), characteristic);
	}

	/**
	 * With a Unity activity running: a client with Unity's proxy, location granted, and this peripheral found
	 * by a scan, connected and selected with its characteristic.
	 */
	public static RemotePeripheral connected(List<String> calls) {
		AndroidHost.bluetoothPhone(true);
		shadowOf(AndroidHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		BKBluetoothLEClientBridge.SetClientManagerCallbacks(AndroidHost.proxy(BKBluetoothLEClientUnityProxy.class, calls));
		BKBluetoothLEClientBridge.StartClientManager();
		BKBluetoothLEClientBridge.StartScanning("LOW_LATENCY", "Receiver", "OnScan");
		RemotePeripheral peripheral = new RemotePeripheral();
		peripheral.advertise();
		BKBluetoothLEClientBridge.ConnnectToDevice(FULL_NAME, false);
		BKBluetoothLEClientBridge.SelectDevice(FULL_NAME);
		BKBluetoothLEClientBridge.SelectService("180D");
		BKBluetoothLEClientBridge.SelectCharacteristic("2A37");
		return peripheral;
	}
}
