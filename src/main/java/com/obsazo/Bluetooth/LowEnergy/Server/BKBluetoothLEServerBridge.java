/*
 * Static entry points that Unity calls to drive the Bluetooth LE GATT server reached through
 * BKBluetoothLEServer.getInstance(); each method adapts its arguments and forwards them. UUID
 * strings pass through BKBluetoothLEUtils.GetValidUUID, and latency and transmit power strings are
 * parsed by BKBluetoothLEUtils. The advertising outcome goes back to Unity by UnitySendMessage to
 * a named object and method. Other server events reach Unity through the proxy installed with
 * SetServerManagerCallbacks. DestroyServerInstance hands the shared instance to
 * BKBluetoothLEServer.DestroyInstance.
 */
package com.obsazo.Bluetooth.LowEnergy.Server;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.unity3d.player.UnityPlayer;

public class BKBluetoothLEServerBridge {

	public static void SetServerManagerCallbacks(BKBluetoothLEServerUnityProxy _proxy) {

		BKBluetoothLEServer.getInstance().SetServerManagerCallbacks(_proxy);
	}

	public static void AddService(String serviceUUID, boolean primaryService) {

		// Unity passes UUIDs as plain strings; GetValidUUID turns them into the form the server
		// methods take, and the same conversion is applied wherever a service or characteristic is
		// named.
		BKBluetoothLEServer.getInstance().AddService(BKBluetoothLEUtils.GetValidUUID(serviceUUID), primaryService);
	}
	
	public static void ClearServices() {

		BKBluetoothLEServer.getInstance().ClearServices();
	}
	
	public static void AddCharacteristicForService (String characteristicUUID, String serviceUUID, String properties, String permissions) {

		BKBluetoothLEServer.getInstance().AddCharacteristicToService(BKBluetoothLEUtils.GetValidUUID(characteristicUUID), BKBluetoothLEUtils.GetValidUUID(serviceUUID), properties, permissions);
	}

	public static void StartServerManager() {

		BKBluetoothLEServer.getInstance().StartBluetoothManager();
	}
	
	public static void StartAdvertisement(String devName, String latency,final String callbackObjectName, final String callbackMethodName) {

		// The anonymous callback keeps the two final names, so the advertising result string can
		// be routed back to that Unity object and method when the server reports it.
		BKBluetoothLEServer.getInstance().StartAdvertising(devName, BKBluetoothLEUtils.ParseServerLatencyMode(latency), new BKBluetoothLEUtils.CallBack() {
			@Override
			public void callBack(String result) {

				UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
			}
		});
	}

	public static void StopAdvertisement() {

		BKBluetoothLEServer.getInstance().StopAdvertising();
	}
	
	/**
	 * The select calls return the server's boolean answer unchanged, so Unity learns whether each
	 * selection succeeded.
	 */
	public static boolean SelectDevice(String deviceName) {

		return BKBluetoothLEServer.getInstance().SelectDevice(deviceName);
	}
	
	public static boolean SelectService(String serviceUUID) {

		return BKBluetoothLEServer.getInstance().SelectService(BKBluetoothLEUtils.GetValidUUID(serviceUUID));
	}
	
	public static boolean SelectCharacteristic(String characteristicUUID) {

		return BKBluetoothLEServer.getInstance().SelectCharacteristic(BKBluetoothLEUtils.GetValidUUID(characteristicUUID));
	}
	
	public static void SetAdvertisingData(String _advTimout, String _advTxPower, boolean _advConnectable, int _manufId, byte[] _manufData) {

		// Integer.parseInt throws NumberFormatException before the server is called if the timeout
		// is not a whole decimal number; for example "1000" parses but "1.5" does not.
		BKBluetoothLEServer.getInstance().SetAdvertisingData(Integer.parseInt(_advTimout), BKBluetoothLEUtils.ParseServerTxPower(_advTxPower), _advConnectable, _manufId, _manufData);
	}
	
	/**
	 * This overload gives the server only the bytes, while the next one also names the device,
	 * service and characteristic.
	 */
	public static void NotifyDevice(byte[] _bytes) {

		BKBluetoothLEServer.getInstance().NotifyDevice(_bytes);
	}

	public static void NotifyDevice(String _deviceName, String _serviceUUID, String _characteristicUUID, byte[] _bytes) {

		BKBluetoothLEServer.getInstance().NotifyDevice(_deviceName, BKBluetoothLEUtils.GetValidUUID(_serviceUUID), BKBluetoothLEUtils.GetValidUUID(_characteristicUUID), _bytes);
	}

	public static void SetValueAndNotifyAll(byte[] _bytes, boolean _shouldNotify) {

		BKBluetoothLEServer.getInstance().SetValueAndNotifyAll(_bytes, _shouldNotify);
	}

	public static void SetValueAndNotifyAll(String _serviceUUID, String _characteristicUUID, byte[] _bytes, boolean _shouldNotify) {

		BKBluetoothLEServer.getInstance().SetValueAndNotifyAll(BKBluetoothLEUtils.GetValidUUID(_serviceUUID), BKBluetoothLEUtils.GetValidUUID(_characteristicUUID), _bytes, _shouldNotify);
	}

	public static void PublishL2CapStream() {

		BKBluetoothLEServer.getInstance().PublishL2CapStream();
	}

	public static void UnpublishL2CapStream(int _psm) {

		BKBluetoothLEServer.getInstance().UnpublishL2CapStream(_psm);
	}

	public static void WriteToAllL2CapStream(int _psm, byte[] _data) {

		BKBluetoothLEServer.getInstance().WriteToAllL2CapStream(_psm, _data);
	}

	public static void WriteToL2CapStream(int _psm, String _deviceName, byte[] _data) {

		BKBluetoothLEServer.getInstance().WriteToL2CapStream(_psm, _deviceName, _data);
	}

	/**
	 * Answered by BKBluetoothLEUtils alone, without going through the server instance.
	 */
	public static boolean HasSupportForL2Cap() {

		return BKBluetoothLEUtils.HasSupportForL2Cap();
	}

	public static void DestroyServerInstance() {

		BKBluetoothLEServer.DestroyInstance();
	}
}
